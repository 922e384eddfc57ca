/*
 * Builds a floating overlay window that takes typed or pasted text, translates it through a
 * Translator on background threads, and shows the result above the input box. One onTouch handler
 * routes each touch by its source view: a bar button, the result area, the alert icon or the
 * window itself. Expanded, the window holds focus for typing. Collapsed, it shrinks to a title
 * bar, gives up focus and polls the clipboard through a ClipboardMonitor that runs on the same
 * Handler as the translation callbacks. OperationCount ties the spinner and the error icon to the
 * number of requests still in flight.
 */
package com.talmeTor.OnScreenTranslator;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A LinearLayout added straight to the WindowManager. It moves itself by rewriting Layout.x and
 * Layout.y and calling updateViewLayout, so Desktop and Layout must be the pair the view was added
 * with.
 */
public
class TranslationView
extends LinearLayout
implements Translator.Asyncable, View.OnTouchListener, TextView.OnEditorActionListener
{
  /**
   * When set, closing the window is handed to this object instead of removing the view from
   * Desktop directly.
   */
  public OnScreenTranslatorApplication.Aperture Control;
  private WindowManager Desktop;
  private WindowManager.LayoutParams Layout;
  private Translator Bridge;
  /**
   * Created on the constructing thread; translation results and clipboard polls run through it,
   * and Release clears it.
   */
  private Handler Operation;
  /**
   * Counts translation requests sent but not yet answered; the spinner stays visible until this
   * returns to zero.
   */
  private int OperationCount;
  private ClipboardManager CopyPaste;
  private ClipboardMonitor Monitor;
  
  private TextView Title;
  private String DefaultOutputSentence;
  private EditText Screen;
  private EditText Keyboard;
  private ImageView Alert;
  private ProgressBar Process;
  private ImageView[] Buttons;
  
  private static final String TITLE_SENTENCE = "On-Screen Translation";
  /**
   * The result area gets ratio/(ratio+1) of the given height, and the input box gets the rest.
   */
  private static final float SCREEN_KEYBOARD_RATIO = 2.0F;
  /**
   * Pixels a touch on the collapsed window must travel on either axis before it counts as a drag
   * rather than a tap.
   */
  private static final float MOVE_CONFIRM_LENGTH = 60.0F;
  /**
   * A touch on the result area that stays within this many pixels on both axes counts as a tap and
   * copies the result.
   */
  private static final float COPY_CONFIRM_LENGTH = 15.0F;
  
  private boolean LayoutCollapsed;
  /**
   * Set once a touch has moved past its threshold; it blocks the tap action (expand or copy) on
   * release.
   */
  private boolean ImplicitMoved;
  private float MoveAnchorX, MoveAnchorY;
  /**
   * Offset from the finger's raw position to the window origin, captured on press so the window
   * keeps the same grip point while dragging.
   */
  private float MoveCorrectionX, MoveCorrectionY;
  
  private TextView NewTitle(Context Parent) {
    TextView Title;
    
    Title = new TextView(Parent);
    Title.setTextAppearance(Parent, android.R.style.TextAppearance_Small);
    Title.setText(TITLE_SENTENCE);
    Title.setTextColor(Color.WHITE);
    // Disabled and unfocusable, so the title only labels the collapsed window.
    Title.setEnabled(false);
    Title.setFocusable(false);
    
    return Title;
  }
  
  private EditText NewScreen(Context Parent, String DefaultText) {
    EditText Screen;
    
    Screen = new EditText(Parent);
    Screen.setTextAppearance(Parent, android.R.style.TextAppearance_Medium);
    Screen.setBackgroundColor(Color.TRANSPARENT);
    // With no background the field loses its edit-box look. It stays enabled for touches but is
    // not focusable, so it cannot be edited.
    Screen.setBackgroundDrawable(null);
    Screen.setText(DefaultText);
    Screen.setTextColor(Color.WHITE);
    Screen.setEnabled(true);
    Screen.setFocusable(false);
    
    return Screen;
  }
  
  private EditText NewKeyboard(Context Parent, String DefaultText) {
    EditText Keyboard;
    
    Keyboard = new EditText(Parent);
    Keyboard.setInputType(EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
    Keyboard.setTextAppearance(Parent, android.R.style.TextAppearance_Small);
    Keyboard.setBackgroundResource(R.drawable.line);
    Keyboard.setText(DefaultText);
    Keyboard.setTextColor(Color.WHITE);
    // The IME send action reaches onEditorAction, which starts a translation.
    Keyboard.setImeOptions(EditorInfo.IME_ACTION_SEND);
    Keyboard.setOnEditorActionListener(this);
    
    return Keyboard;
  }
  
  private RelativeLayout NewBar(Context Parent) {
    RelativeLayout Bar;
    
    Bar = new RelativeLayout(Parent);
    
    // Assigns the Process, Alert and Buttons fields as a side effect; the constructor relies on
    // this before it touches Process.
    Process = new ProgressBar(Parent);
    RelativeLayout.LayoutParams LeftParams = new RelativeLayout.LayoutParams(30, 30);
    LeftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    LeftParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    Bar.addView(Process, LeftParams);
    
    Alert = new ImageView(Parent);
    Alert.setImageResource(R.drawable.alert);
    Alert.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    Alert.setOnTouchListener(this);
    // Alert shares the spinner's layout params, so the error icon sits in the same top-left slot.
    Bar.addView(Alert, LeftParams);
    Alert.setVisibility(View.GONE);
    
    Buttons = NewButtons(Parent);
    LinearLayout Options = new LinearLayout(Parent);
    for (ImageView Button: Buttons)
      Options.addView(Button, new LinearLayout.LayoutParams(40, 30));
    RelativeLayout.LayoutParams RightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    RightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    RightParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    Bar.addView(Options, RightParams);
    
    return Bar;
  }
  
  private ImageView[] NewButtons(Context Parent) {
    ImageView[] Buttons;
    
    // Array positions must match the BUTTONS_ constants in OnTouch and the indices used by
    // SetLayoutCollapsed: 0 submit, 1 paste, 2 collapse/expand, 3 move, 4 close.
    Buttons = new ImageView[5];
    int[] Figures = new int[] {
      R.drawable.button_submit, R.drawable.button_paste, R.drawable.button_collapse, R.drawable.button_move, R.drawable.button_close
    };
    // Runs backward but stores each button at its own index, so the array order still follows
    // Figures.
    for (int Index = Buttons.length - 1; Index >= 0; Index--) {
      ImageView Button = new ImageView(Parent);
      Button.setImageResource(Figures[Index]);
      Button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      Button.setOnTouchListener(this);
      Buttons[Index] = Button;
    }
    
    return Buttons;
  }
  
  public TranslationView(int FromLanguage, int ToLanguage, Context Parent, int Height, WindowManager Desktop, WindowManager.LayoutParams Layout, ClipboardManager CopyPaste) {
    super(Parent);
    
    setBackgroundResource(R.drawable.background);
    
    this.Desktop = Desktop;
    this.Layout = Layout;
    
    Bridge = new Translator(this);
    Bridge.Set(
      OnScreenTranslatorApplication.LanguageCodes[FromLanguage],
      OnScreenTranslatorApplication.LanguageCodes[ToLanguage]
    );
    Operation = new Handler();
    OperationCount = 0;
    
    this.CopyPaste = CopyPaste;
    Monitor = new ClipboardMonitor();
    
    setOrientation(LinearLayout.VERTICAL);
    Title = NewTitle(Parent);
    addView(Title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    Title.setVisibility(View.GONE);
    DefaultOutputSentence = OnScreenTranslatorApplication.DefaultLanguageSentences[ToLanguage];
    Screen = NewScreen(Parent, DefaultOutputSentence);
    Screen.setOnTouchListener(this);
    // Example: Height 300 gives 300*2/3 = 200 for the result area and 100 for the input box.
    int ScreenHeight = (int)(Height * SCREEN_KEYBOARD_RATIO / (SCREEN_KEYBOARD_RATIO + 1.0F));
    addView(Screen, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, ScreenHeight));
    Keyboard = NewKeyboard(Parent, OnScreenTranslatorApplication.DefaultLanguageSentences[FromLanguage]);
    addView(Keyboard, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Height - ScreenHeight));
    Keyboard.requestFocus();
    addView(NewBar(Parent), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    
    // Only valid after NewBar has assigned Process above.
    Process.setVisibility(View.INVISIBLE);
    
    LayoutCollapsed = false;
    
    setOnTouchListener(this);
  }
  
  /**
   * Checks each axis on its own, a square rather than a circle. For example, Dx -20 and Dy 10 with
   * Length 15 fails because |-20| exceeds 15.
   */
  private static boolean WithinLength(float Dx, float Dy, float Length) {
    float AbsDx, AbsDy;
    
    AbsDx = Dx >= 0.0F? Dx: -Dx;
    AbsDy = Dy >= 0.0F? Dy: -Dy;
    
    return AbsDx <= Length && AbsDy <= Length;
  }
  
  /**
   * Cancels every pending Handler task first, including the clipboard poll, then closes the
   * window. Returns false only if removing the view from Desktop throws.
   */
  private boolean Release() {
    Operation.removeCallbacksAndMessages(null);
    if (Control != null)
      Control.Release();
    else try {
      Desktop.removeView(this);
    } catch (Exception E) {
      return false;
    }
    return true;
  }
  
  /**
   * Handles a touch on bar button Index and returns whether it was consumed. Commit acts on press,
   * paste, expand and exit act on release, and move acts on both move and release.
   */
  private boolean OnTouch(int Index, MotionEvent Event) {
    final int BUTTONS_COMMIT = 0;
    final int BUTTONS_PASTE = 1;
    final int BUTTONS_EXPAND = 2;
    final int BUTTONS_DRAG = 3;
    final int BUTTONS_EXIT = 4;
    
    boolean Processed = true;
    switch (Event.getAction()) {
      case MotionEvent.ACTION_DOWN:
      switch (Index) {
          case BUTTONS_COMMIT:
          Processed = TriggerTranslation();
          break;
          case BUTTONS_PASTE:
          // Paste is accepted on press only when the clipboard holds text.
          Processed = CopyPaste.hasText();
          break;
          case BUTTONS_EXPAND:
          break;
          case BUTTONS_DRAG:
          // Remembers the finger's offset from the window origin, which MoveWindow adds back. For
          // example, Layout.x 100 pressed at raw x 150 gives -50, so a move to 170 places the
          // window at 120.
          MoveCorrectionX = Layout.x - Event.getRawX();
          MoveCorrectionY = Layout.y - Event.getRawY();
          break;
          case BUTTONS_EXIT:
          break;
          default:
          Processed = false;
        }
      break;
      case MotionEvent.ACTION_UP:
      switch (Index) {
          case BUTTONS_COMMIT:
          break;
          case BUTTONS_PASTE:
          if (CopyPaste.hasText()) {
            CharSequence Text = CopyPaste.getText();
            if (Text != null)
              Keyboard.setText(Text.toString());
          }
          break;
          case BUTTONS_EXPAND:
          SetLayoutCollapsed(!LayoutCollapsed);
          break;
          case BUTTONS_DRAG:
          MoveWindow(Event.getRawX(), Event.getRawY());
          break;
          case BUTTONS_EXIT:
          Release();
          break;
        }
      break;
      case MotionEvent.ACTION_MOVE:
      switch (Index) {
          case BUTTONS_COMMIT:
          break;
          case BUTTONS_PASTE:
          break;
          case BUTTONS_EXPAND:
          break;
          case BUTTONS_DRAG:
          MoveWindow(Event.getRawX(), Event.getRawY());
          break;
          case BUTTONS_EXIT:
          break;
        }
      break;
      default:
      Processed = false;
    }
    
    return Processed;
  }
  
  /**
   * Handles touches on the window body. While collapsed, a press and release within 60 px expands
   * the window and a longer move drags it. While expanded, only a touch outside the window
   * matters, and it collapses the window.
   */
  private boolean OnTouch(MotionEvent Event) {
    boolean Processed = true;
    switch (Event.getAction()) {
      case MotionEvent.ACTION_DOWN:
      if (LayoutCollapsed) {
        ImplicitMoved = false;
        MoveAnchorX = Event.getRawX();
        MoveAnchorY = Event.getRawY();
        // Unlike the move button, this path also keeps the anchor, so the drag threshold can be
        // measured from the press point.
        MoveCorrectionX = Layout.x - MoveAnchorX;
        MoveCorrectionY = Layout.y - MoveAnchorY;
      }
      break;
      case MotionEvent.ACTION_UP:
      if (LayoutCollapsed && !ImplicitMoved)
        SetLayoutCollapsed(false);
      break;
      case MotionEvent.ACTION_MOVE:
      if (LayoutCollapsed) {
        // Once past the threshold the gesture stays a drag, even if the finger comes back near the
        // anchor.
        if (!ImplicitMoved && !WithinLength(Event.getRawX() - MoveAnchorX, Event.getRawY() - MoveAnchorY, MOVE_CONFIRM_LENGTH))
          ImplicitMoved = true;
        if (ImplicitMoved)
          MoveWindow(Event.getRawX(), Event.getRawY());
      }
      break;
      case MotionEvent.ACTION_OUTSIDE:
      if (!LayoutCollapsed)
        SetLayoutCollapsed(true);
      break;
      default:
      Processed = false;
    }
    
    return Processed;
  }
  
  /**
   * One listener serves every touchable child and the window itself; the branch is chosen by
   * comparing the source view with the known views.
   */
  @Override
  public boolean onTouch(View View, MotionEvent Event) {
    boolean Processed = true;
    
    {
      int Action = Event.getAction();
      String Type =
        Action == MotionEvent.ACTION_DOWN? "Down": Action == MotionEvent.ACTION_UP? "Up":
        Action == MotionEvent.ACTION_MOVE? "Move": Action == MotionEvent.ACTION_OUTSIDE? "Outside":
        "Unknown";
      Log.d("onTouch", Type);
    }
    
    int Index;
    for (Index = 0; Index < Buttons.length; Index++)
      if (View == Buttons[Index]) {
        Log.d("onTouch", "button[" + Index + "]");
        break;
      }
    // Index equals Buttons.length when the source is not a button.
    if (Index < Buttons.length) {
      Processed = OnTouch(Index, Event);
      if (Processed)
        switch (Event.getAction()) {
          case MotionEvent.ACTION_DOWN:
          // Hiding the button while it is pressed acts as press feedback. It reappears on release,
          // or at once when OnTouch declines the event.
          Buttons[Index].setVisibility(View.INVISIBLE);
          break;
          case MotionEvent.ACTION_UP:
          Buttons[Index].setVisibility(View.VISIBLE);
          break;
        }
      else
        Buttons[Index].setVisibility(View.VISIBLE);
    } else
    if (View == Screen) {
      switch (Event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        ImplicitMoved = false;
        MoveAnchorX = Event.getRawX();
        MoveAnchorY = Event.getRawY();
        break;
        case MotionEvent.ACTION_UP:
        // A tap that stays within 15 px copies a non-empty result to the clipboard. A move beyond
        // that sets ImplicitMoved, and nothing is copied.
        if (!ImplicitMoved && WithinLength(Event.getRawX() - MoveAnchorX, Event.getRawY() - MoveAnchorY, COPY_CONFIRM_LENGTH) && Screen.getText().toString().length() > 0)
          CopyPaste.setText(Screen.getText().toString());
        break;
        case MotionEvent.ACTION_MOVE:
        if (!ImplicitMoved && !WithinLength(Event.getRawX() - MoveAnchorX, Event.getRawY() - MoveAnchorY, COPY_CONFIRM_LENGTH))
          ImplicitMoved = true;
        break;
      }
      // Returns false so the EditText still gets the event for its own handling.
      Processed = false;
    } else
    if (View == Alert && Event.getAction() == MotionEvent.ACTION_DOWN) {
      Alert.setVisibility(View.GONE);
    } else
    if (View == this) {
      Log.d("onTouch", "main view");
      Processed = OnTouch(Event);
    } else
      Processed = false;
    
    return Processed;
  }
  
  @Override
  public boolean onEditorAction(TextView View, int ActionID, KeyEvent Event) {
    // Only the send action is handled; other IME actions fall through to default handling.
    return ActionID == EditorInfo.IME_ACTION_SEND && TriggerTranslation();
  }
  
  /**
   * Trims the input and does nothing for empty text. Otherwise it clears a previous error icon,
   * starts one background request and counts it. Returns whether a request was sent, which the
   * commit button and the clipboard monitor both use.
   */
  private boolean TriggerTranslation() {
    boolean Processed = false;
    
    String Text = Keyboard.getText().toString().trim();
    if (Text.length() > 0) {
      if (Alert.getVisibility() != View.GONE)
        Alert.setVisibility(View.GONE);
      Bridge.AsyncTranslate(Text, Operation);
      Process.setVisibility(View.VISIBLE);
      OperationCount++;
      Processed = true;
    }
    
    return Processed;
  }
  
  /**
   * Adds the drag correction to the raw finger position, then clamps the origin to 0..width-1 and
   * 0..height-1 of the default display before applying it.
   */
  private void MoveWindow(float X, float Y) {
    X += MoveCorrectionX;
    Y += MoveCorrectionY;
    
    Display Display = Desktop.getDefaultDisplay();
    if (X < 0)
      X = 0;
    else {
      int MaxX = Display.getWidth();
      if (X >= MaxX)
        X = MaxX - 1;
    }
    if (Y < 0)
      Y = 0;
    else {
      int MaxY = Display.getHeight();
      if (Y >= MaxY)
        Y = MaxY - 1;
    }
    Layout.x = (int)X;
    Layout.y = (int)Y;
    Desktop.updateViewLayout(this, Layout);
  }
  
  /**
   * Collapsing hides the submit and paste buttons, the result area and the input box, shows the
   * title, starts clipboard polling and stops the window taking focus. Expanding reverses this,
   * stopping the polling before it checks Monitor.Recent. If no clipboard translation started
   * within the last minute, the input box is cleared.
   */
  private void SetLayoutCollapsed(boolean Collapsed) {
    LayoutCollapsed = Collapsed;
    if (Collapsed) {
      Buttons[0].setVisibility(View.GONE);
      Buttons[1].setVisibility(View.GONE);
      Buttons[2].setImageResource(R.drawable.button_expand);
      Screen.setVisibility(View.GONE);
      Monitor.Start();
      Keyboard.setEnabled(false);
      Keyboard.setVisibility(View.GONE);
      Title.setVisibility(View.VISIBLE);
      // FLAG_NOT_FOCUSABLE lets key and IME input go to the windows underneath while collapsed;
      // clearing it on expand lets the input box take the keyboard again.
      Layout.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
      Desktop.updateViewLayout(this, Layout);
    } else {
      Title.setVisibility(View.GONE);
      Buttons[0].setVisibility(View.VISIBLE);
      Buttons[1].setVisibility(View.VISIBLE);
      Buttons[2].setImageResource(R.drawable.button_collapse);
      Operation.removeCallbacks(Monitor);
      if (!Monitor.Recent())
        Keyboard.setText("");
      Screen.setVisibility(View.VISIBLE);
      Keyboard.setVisibility(View.VISIBLE);
      Keyboard.setEnabled(true);
      Layout.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
      Desktop.updateViewLayout(this, Layout);
    }
  }
  
  /**
   * Empty: this view only asks for translations.
   */
  @Override
  public void GetSupportedLanguagesFinished(Translator.LanguageDisplay[] SupportedLanguages, String DisplayLanguage) {}
  
  @Override
  public void TranslateFinished(String Translated, String Text) {
    // Example: two requests in flight give a count of 2. The first answer drops it to 1 and the
    // spinner stays. The second drops it to 0, hides the spinner, and shows the error icon only if
    // that last answer failed.
    if (--OperationCount <= 0) {
      Process.setVisibility(View.INVISIBLE);
      if (Translated == null)
        PromptError();
    }
    // A result is shown only if the trimmed Keyboard still begins with the trimmed text that was
    // sent. Results for replaced text are dropped; results for text that was only extended are kept.
    if (Translated != null && Keyboard.getText().toString().trim().startsWith(Text))
      Screen.setText(Translated);
  }
  
  // Polls the clipboard while collapsed and translates newly copied text.
  private class ClipboardMonitor
  implements Runnable {
    
    /**
     * Poll interval in milliseconds. Each run reschedules itself, so polling continues until its
     * callbacks are removed from Operation.
     */
    private static final long MONITOR_CLIPBOARD_PERIOD = 800;
    /**
     * A clipboard translation started within this many milliseconds counts as recent.
     */
    private static final long RECENT_LIMIT = 60000;
    
    private String Text;
    private long Time;
    
    /**
     * Time is 0 after Start, so this is false until a poll has actually sent a translation.
     */
    public boolean Recent() {
      return System.currentTimeMillis() - Time <= RECENT_LIMIT;
    }
    
    private String GetText() {
      String Text = null;
      if (CopyPaste.hasText()) {
        CharSequence Value = CopyPaste.getText();
        if (Value != null)
          Text = Value.toString();
      }
      return Text;
    }
    
    public void Start() {
      // Snapshots the current clipboard, so only text copied after collapsing is translated.
      Text = GetText();
      Time = 0;
      Operation.postDelayed(this, MONITOR_CLIPBOARD_PERIOD);
    }
    
    @Override
    public void run() {
      String Text = GetText();
      // Only a change since the previous poll triggers a translation; copying the same text again
      // is ignored. The cursor is then moved to the end of the inserted text.
      if (Text != null && !Text.equals(this.Text)) {
        Keyboard.setText(Text);
        Keyboard.setSelection(Text.length());
        // Time is updated only when a request was really sent, so a whitespace-only clip does not
        // count as recent.
        if (TriggerTranslation())
          Time = System.currentTimeMillis();
      }
      this.Text = Text;
      Operation.postDelayed(this, MONITOR_CLIPBOARD_PERIOD);
    }
  }
  
  /**
   * Only shows the icon. It is hidden again by a tap on it or by the next request.
   */
  private void PromptError() {
    if (Alert.getVisibility() != View.VISIBLE)
      Alert.setVisibility(View.VISIBLE);
  }
}
