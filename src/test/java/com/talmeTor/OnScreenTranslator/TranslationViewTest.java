/*
 * Drives the floating window that Start opens, against a local translation server that is started
 * before and stopped after every test. Open reaches the window's parts by child index. 0 is the
 * collapsed view, 1 the output and 2 the input. 3 is a bar holding progress, an alert and a row of
 * five buttons: submit, paste, collapse, move and close. Touches are raw MotionEvents dispatched
 * straight to the views. Results come back through the main looper, so AwaitResult pumps it until
 * progress hides. Expected texts follow the server's glossary, with the output in Traditional
 * Chinese.
 */
package com.talmeTor.OnScreenTranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import translationservice.TranslationService;

@RunWith(HttpClientTestRunner.class)
public class TranslationViewTest {
  private TranslationService Service;
  private TranslationView Window;
  private EditText Screen, Keyboard;
  private View Process, Alert;
  private View[] Buttons = new View[5];
  private ClipboardManager Clip;

  @Before
  public void Open() throws Exception {
    Service = new TranslationService(0);
    // Set before Launch so the window's requests reach this server. Close clears it so no later
    // test inherits a stopped port.
    System.setProperty("Requesting.Base", "127.0.0.1:" + Service.Port());
    MainScreenTest.Launch().findViewById(R.id.button1).performClick();
    // Runs what the click posted, which is what adds the window before Windows is read.
    shadowOf(Looper.getMainLooper()).idle();
    Window = MainScreenTest.Windows().get(0);
    Screen = (EditText) Window.getChildAt(1);
    Keyboard = (EditText) Window.getChildAt(2);
    ViewGroup Bar = (ViewGroup) Window.getChildAt(3);
    Process = Bar.getChildAt(0);
    Alert = Bar.getChildAt(1);
    for (int Index = 0; Index < 5; Index++)
      Buttons[Index] = ((ViewGroup) Bar.getChildAt(2)).getChildAt(Index);
    // The clipboard service's manager extends android.text.ClipboardManager, so this cast works
    // and gives plain-text setText and getText.
    Clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
  }

  @After
  public void Close() {
    Service.Stop();
    System.clearProperty("Requesting.Base");
  }

  private static void Touch(View V, int Action, float X, float Y) {
    // Down time, event time and meta state are all 0. Each call makes a fresh one-pointer event at
    // X, Y in the view's own coordinates.
    V.dispatchTouchEvent(MotionEvent.obtain(0, 0, Action, X, Y, 0));
  }

  private static void Tap(View V) {
    Touch(V, MotionEvent.ACTION_DOWN, 5, 5);
    Touch(V, MotionEvent.ACTION_UP, 5, 5);
  }

  private void AwaitResult() throws InterruptedException {
    // Waits while progress is VISIBLE. If it still is after 5 s, the assertion below fails instead
    // of the test hanging.
    MainScreenTest.Await(() -> Process.getVisibility() == View.VISIBLE);
    assertEquals(View.INVISIBLE, Process.getVisibility());
  }

  private WindowManager.LayoutParams Layout() {
    // The window was added through WindowManager, so its params are WindowManager.LayoutParams,
    // whose x, y and flags the tests read.
    return (WindowManager.LayoutParams) Window.getLayoutParams();
  }

  @Test
  public void SendTranslatesTypedText() throws Exception {
    // hello, the space, world and the full stop each map through the glossary to Traditional
    // Chinese, giving 你好 世界。. Progress shows as soon as send is pressed.
    Keyboard.setText("Hello world.");
    Keyboard.onEditorAction(EditorInfo.IME_ACTION_SEND);
    assertEquals(View.VISIBLE, Process.getVisibility());
    AwaitResult();
    assertEquals("你好 世界。", Screen.getText().toString());
    // The leading line break does not reach the output, which is only 早安.
    Keyboard.setText("\ngood morning");
    Keyboard.onEditorAction(EditorInfo.IME_ACTION_SEND);
    AwaitResult();
    assertEquals("早安", Screen.getText().toString());
  }

  @Test
  public void SubmitRetriesUnchangedTextTheOtherWay() throws Exception {
    // From English, 謝謝 matches no glossary word and comes back unchanged. The expected thank you
    // can therefore only come from a second request from Traditional Chinese to English. Progress
    // already shows on ACTION_DOWN.
    Keyboard.setText("謝謝");
    Touch(Buttons[0], MotionEvent.ACTION_DOWN, 5, 5);
    assertEquals(View.VISIBLE, Process.getVisibility());
    Touch(Buttons[0], MotionEvent.ACTION_UP, 5, 5);
    AwaitResult();
    assertEquals("thank you", Screen.getText().toString());
  }

  @Test
  public void EmptyInputSendsNothing() {
    // With whitespace only, ACTION_DOWN on submit leaves progress hidden and the button shown.
    Keyboard.setText("  ");
    Touch(Buttons[0], MotionEvent.ACTION_DOWN, 5, 5);
    assertEquals(View.INVISIBLE, Process.getVisibility());
    assertEquals(View.VISIBLE, Buttons[0].getVisibility());
  }

  @Test
  public void FailureRaisesAlertThatATapHides() throws Exception {
    // With the server stopped the request fails. The output keeps 翻譯。, the text the window opened
    // with, and the alert stays up until an ACTION_DOWN on it.
    Service.Stop();
    Tap(Buttons[0]);
    AwaitResult();
    assertEquals(View.VISIBLE, Alert.getVisibility());
    assertEquals("翻譯。", Screen.getText().toString());
    Touch(Alert, MotionEvent.ACTION_DOWN, 5, 5);
    assertEquals(View.GONE, Alert.getVisibility());
  }

  @Test
  public void PastePutsClipboardInInput() {
    Clip.setText("good morning");
    Tap(Buttons[1]);
    assertEquals("good morning", Keyboard.getText().toString());
  }

  @Test
  public void ShortTapOnOutputCopiesItAndADragDoesNot() {
    Clip.setText("before");
    // Down, a 35 px move and up back at the start count as a drag and leave the clipboard alone. A
    // tap with no move copies the output, 翻譯。.
    Touch(Screen, MotionEvent.ACTION_DOWN, 5, 5);
    Touch(Screen, MotionEvent.ACTION_MOVE, 40, 5);
    Touch(Screen, MotionEvent.ACTION_UP, 5, 5);
    assertEquals("before", Clip.getText().toString());
    Tap(Screen);
    assertEquals("翻譯。", Clip.getText().toString());
  }

  /**
   * Collapsed means output, input and submit are GONE, child 0 is shown and FLAG_NOT_FOCUSABLE is
   * set. Expanded is the reverse.
   */
  private void AssertCollapsed(boolean Collapsed) {
    assertEquals(Collapsed? View.GONE: View.VISIBLE, Screen.getVisibility());
    assertEquals(Collapsed? View.GONE: View.VISIBLE, Keyboard.getVisibility());
    assertEquals(Collapsed? View.GONE: View.VISIBLE, Buttons[0].getVisibility());
    assertEquals(Collapsed? View.VISIBLE: View.GONE, Window.getChildAt(0).getVisibility());
    assertEquals(Collapsed, (Layout().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
  }

  @Test
  public void CollapseAndExpandByButtonOutsideTouchAndTap() {
    // Button 2 toggles collapse. An ACTION_OUTSIDE event dispatched to the window also collapses
    // it, and a tap on the collapsed window expands it.
    Tap(Buttons[2]);
    AssertCollapsed(true);
    Tap(Buttons[2]);
    AssertCollapsed(false);
    Touch(Window, MotionEvent.ACTION_OUTSIDE, 500, 500);
    AssertCollapsed(true);
    Tap(Window);
    AssertCollapsed(false);
  }

  @Test
  public void TextCopiedWhileCollapsedIsTranslated() throws Exception {
    // Text already on the clipboard at collapse is not taken: after 2 s the input still holds
    // Translate.. Text set after that appears within 1 s and is sent. idleFor advances
    // Robolectric's clock, so no real time passes.
    Clip.setText("already there");
    Tap(Buttons[2]);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals("Translate.", Keyboard.getText().toString());
    Clip.setText("hello");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("hello", Keyboard.getText().toString());
    AwaitResult();
    assertEquals("你好", Screen.getText().toString());
  }

  @Test
  public void MoveButtonMovesWindowKeptOnDisplay() {
    // The window moves by the pointer's delta, (150 - 100, 180 - 100) = (50, 80), so it started at
    // 0, 0. On a release far off the display, x is clamped to 0 and y to the display height minus
    // 1.
    Touch(Buttons[3], MotionEvent.ACTION_DOWN, 100, 100);
    Touch(Buttons[3], MotionEvent.ACTION_MOVE, 150, 180);
    assertEquals(50, Layout().x);
    assertEquals(80, Layout().y);
    Touch(Buttons[3], MotionEvent.ACTION_UP, -500, 100000);
    assertEquals(0, Layout().x);
    assertEquals(Window.getDisplay().getHeight() - 1, Layout().y);
  }

  @Test
  public void CollapsedWindowMovesOnlyPast60() {
    // While collapsed, a drag of 50 in each axis leaves x at 0. At (100, 80) from the down point
    // the window follows. The release that ends the drag leaves it collapsed rather than acting as
    // an expanding tap.
    Tap(Buttons[2]);
    Touch(Window, MotionEvent.ACTION_DOWN, 10, 10);
    Touch(Window, MotionEvent.ACTION_MOVE, 60, 60);
    assertEquals(0, Layout().x);
    Touch(Window, MotionEvent.ACTION_MOVE, 110, 90);
    Touch(Window, MotionEvent.ACTION_UP, 110, 90);
    assertEquals(100, Layout().x);
    assertEquals(80, Layout().y);
    AssertCollapsed(true);
  }

  @Test
  public void CloseRemovesWindow() {
    Tap(Buttons[4]);
    // Close removes the window from the window manager, so none is found afterwards.
    assertTrue(MainScreenTest.Windows().isEmpty());
  }
}
