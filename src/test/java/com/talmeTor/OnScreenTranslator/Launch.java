/*
 * Runs the app once from end to end and prints what it shows, asserting nothing. A local
 * translation server is started on a free port and named in Requesting.Base before the activity
 * exists. The view tree's texts, spinner picks and image resources are then printed and the decor
 * view is drawn to a PNG. Start is pressed and the floating window's sentence is sent. The
 * launching, window lookup and waiting all come from MainScreenTest's helpers.
 */
package com.talmeTor.OnScreenTranslator;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import translationservice.TranslationService;

/**
 * The start: Robolectric, as the host, creates the application and the main screen as Android
 * would, with the app pointed at the stand-in service. It prints what the main screen shows, saves
 * it as target/main-screen.png, then presses Start and sends the floating window's sentence.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(HttpClientTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  @Test
  public void Run() throws Exception {
    // Port 0 lets the server take any free port, which Port() then reads back.
    TranslationService Service = new TranslationService(0);
    // Set before anything is launched, so nothing the activity starts can run ahead of it.
    System.setProperty("Requesting.Base", "127.0.0.1:" + Service.Port());
    OnScreenTranslatorActivity Activity = MainScreenTest.Launch();
    Print((ViewGroup) Activity.findViewById(android.R.id.content));
    View Screen = Activity.getWindow().getDecorView();
    // Launch has laid out the decor view, so its size is the screen's. The class's NATIVE graphics
    // mode is what makes draw produce real pixels.
    Bitmap Picture = Bitmap.createBitmap(Screen.getWidth(), Screen.getHeight(), Bitmap.Config.ARGB_8888);
    Screen.draw(new Canvas(Picture));
    try (FileOutputStream File = new FileOutputStream("target/main-screen.png")) {
      Picture.compress(Bitmap.CompressFormat.PNG, 100, File);
    }
    System.out.println("Saved target/main-screen.png");

    Activity.findViewById(R.id.button1).performClick();
    // Runs what the click posted to the main looper, so the floating window has been added before
    // Windows looks for it.
    shadowOf(Looper.getMainLooper()).idle();
    TranslationView Window = MainScreenTest.Windows().get(0);
    ((EditText) Window.getChildAt(2)).onEditorAction(EditorInfo.IME_ACTION_SEND);
    // Child 3 is the window's bar, and its first child is the progress view. Await pumps the
    // looper while that view is VISIBLE, for 5 s at most.
    View Process = ((ViewGroup) Window.getChildAt(3)).getChildAt(0);
    MainScreenTest.Await(() -> Process.getVisibility() == View.VISIBLE);
    // Child 2 is the input and child 1 the output, the same layout that TranslationViewTest relies
    // on.
    System.out.println("Floating window: input \"" + ((EditText) Window.getChildAt(2)).getText()
      + "\", output \"" + ((EditText) Window.getChildAt(1)).getText() + "\"");
    Service.Stop();
  }

  /**
   * Walks the tree depth first. Each leaf is printed as its resource entry name, or an empty name
   * where the view has no id, followed by its value.
   */
  private static void Print(ViewGroup Group) {
    for (int Index = 0; Index < Group.getChildCount(); Index++) {
      View Child = Group.getChildAt(Index);
      // A view without an id has View.NO_ID, which is -1, so the > 0 test skips the resource
      // lookup that would fail for it.
      String Name = Child.getId() > 0? Child.getResources().getResourceEntryName(Child.getId()): "";
      // Spinner is tested first because it is also a ViewGroup. TextView covers Button and
      // EditText. For an ImageView, the shadow's getCreatedFromResId gives the drawable resource
      // it was built from. A ViewGroup that is none of these is descended into.
      if (Child instanceof Spinner)
        System.out.println(Name + ": " + ((Spinner) Child).getSelectedItem());
      else if (Child instanceof TextView)
        System.out.println(Name + ": [" + ((TextView) Child).getText() + "]");
      else if (Child instanceof ImageView)
        System.out.println(Name + ": image " + Child.getResources().getResourceEntryName(
          shadowOf(((ImageView) Child).getDrawable()).getCreatedFromResId()));
      else if (Child instanceof ViewGroup)
        Print((ViewGroup) Child);
    }
  }
}
