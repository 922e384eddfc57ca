/*
 * Checks the main screen under Robolectric and holds the helpers that the other test classes
 * share. Launch creates and settles the activity, Windows finds the floating windows added through
 * the window manager, and Await pumps the main looper while a condition holds. Picker, Item, Pick
 * and Image read or set spinners and the drawable resources of images. The tests compare spinner
 * texts and image resources after picks, taps, locale qualifiers and Start. This class starts no
 * translation server.
 */
package com.talmeTor.OnScreenTranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Uses the same runner as the other classes, so the app's HTTP client classes load the same way
 * here.
 */
@RunWith(HttpClientTestRunner.class)
public class MainScreenTest {

  static OnScreenTranslatorActivity Launch() {
    // setupActivity takes the activity through create, start and resume. Idling afterwards runs
    // what those steps posted to the main looper, so the screen is settled when it is returned.
    OnScreenTranslatorActivity Activity = Robolectric.setupActivity(OnScreenTranslatorActivity.class);
    shadowOf(Looper.getMainLooper()).idle();
    return Activity;
  }

  static List<TranslationView> Windows() {
    List<TranslationView> Windows = new ArrayList<TranslationView>();
    // The list comes from the shadow of the application's window manager. It therefore sees views
    // added with WindowManager.addView, not the activity's own hierarchy. Views that are not
    // TranslationView are dropped, and callers take get(0) as the open window.
    WindowManager Desktop = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
    for (View V: ((ShadowWindowManagerImpl) Shadow.extract(Desktop)).getViews())
      if (V instanceof TranslationView)
        Windows.add((TranslationView) V);
    return Windows;
  }

  // Runs what worker threads post to the main looper while Pending holds, 5 s at most.
  static void Await(BooleanSupplier Pending) throws InterruptedException {
    // The condition is checked before each sleep, so one that is already false returns at once.
    // After 500 rounds the method returns without failing and leaves the assertion to the caller.
    for (int Wait = 0; Wait < 500 && Pending.getAsBoolean(); Wait++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  static Spinner Picker(OnScreenTranslatorActivity Activity, int Id) {
    return (Spinner) Activity.findViewById(Id);
  }

  static String Item(Spinner Picker, int Index) {
    // Reads from the adapter, so any index works whatever is selected. The cast needs the adapter
    // to hold strings.
    return (String) Picker.getAdapter().getItem(Index);
  }

  static void Pick(OnScreenTranslatorActivity Activity, int Id, int Index) {
    Picker(Activity, Id).setSelection(Index);
    // Runs whatever the selection change posted to the main looper before the caller checks its
    // effects.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static int Image(OnScreenTranslatorActivity Activity, int Id) {
    // The shadow records the resource id each drawable was created from, so callers compare the
    // result with R.drawable constants.
    return shadowOf(((ImageView) Activity.findViewById(Id)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void LaunchShowsPickersWithDefaults() {
    OnScreenTranslatorActivity Activity = Launch();
    Spinner Input = Picker(Activity, R.id.InputLanguageSpinner);
    assertEquals(5, Input.getCount());
    assertEquals("Korean", Item(Input, 4));
    assertEquals("English", Input.getSelectedItem());
    assertEquals("Chinese Traditional", Picker(Activity, R.id.OutputLanguageSpinner).getSelectedItem());
    Spinner Display = Picker(Activity, R.id.DisplayLanguageSpinner);
    assertEquals("English", Display.getSelectedItem());
    assertEquals("繁體中文", Item(Display, 1));
    assertEquals("简体中文", Item(Display, 2));
    assertEquals("Start", ((Button) Activity.findViewById(R.id.button1)).getText().toString());
    assertEquals(R.drawable.inputen, Image(Activity, R.id.InputImage));
    assertEquals(R.drawable.displayen, Image(Activity, R.id.DisplayImage));
    assertEquals(R.drawable.line0en, Image(Activity, R.id.line0));
    assertEquals(R.drawable.line2ct, Image(Activity, R.id.line2));
    assertEquals(R.drawable.line4en, Image(Activity, R.id.line4));
    assertEquals(R.drawable.line6en, Image(Activity, R.id.line6));
  }

  @Test
  public void DisplayLanguageRenamesAndSwapsImages() {
    OnScreenTranslatorActivity Activity = Launch();
    // Display index 2 is Simplified Chinese. After the pick, every language picker names its items
    // in it and keeps its selection, and the images switch to their cs version. The exception is
    // line2, which stays tied to the output language.
    Pick(Activity, R.id.DisplayLanguageSpinner, 2);
    Spinner Output = Picker(Activity, R.id.OutputLanguageSpinner);
    assertEquals("繁体中文", Output.getSelectedItem());
    assertEquals("朝鲜语", Item(Output, 4));
    assertEquals("英语", Picker(Activity, R.id.InputLanguageSpinner).getSelectedItem());
    assertEquals("启动", ((Button) Activity.findViewById(R.id.button1)).getText().toString());
    assertEquals(R.drawable.outputcs, Image(Activity, R.id.OutputImage));
    assertEquals(R.drawable.displaycs, Image(Activity, R.id.DisplayImage));
    assertEquals(R.drawable.line0cs, Image(Activity, R.id.line0));
    assertEquals(R.drawable.line6cs, Image(Activity, R.id.line6));
    assertEquals(R.drawable.line2ct, Image(Activity, R.id.line2));
  }

  @Test
  @Config(qualifiers = "zh-rTW")
  public void TaiwanLocaleDisplaysTraditional() {
    OnScreenTranslatorActivity Activity = Launch();
    assertEquals("繁體中文", Picker(Activity, R.id.DisplayLanguageSpinner).getSelectedItem());
    assertEquals("開始", ((Button) Activity.findViewById(R.id.button1)).getText().toString());
    assertEquals(R.drawable.inputct, Image(Activity, R.id.InputImage));
  }

  @Test
  @Config(qualifiers = "zh-rCN")
  public void ChinaLocaleDisplaysSimplified() {
    assertEquals("简体中文", Picker(Launch(), R.id.DisplayLanguageSpinner).getSelectedItem());
  }

  @Test
  public void LanguagePicksSwapLinesAndAreRestoredAfterStart() {
    OnScreenTranslatorActivity Activity = Launch();
    // In the order the first test shows, index 3 is Japanese and index 4 is Korean. line4 follows
    // the input and line2 the output. After Start, a fresh Launch must show both picks again, so
    // the choice outlives the finished activity.
    Pick(Activity, R.id.InputLanguageSpinner, 3);
    Pick(Activity, R.id.OutputLanguageSpinner, 4);
    assertEquals(R.drawable.line4ja, Image(Activity, R.id.line4));
    assertEquals(R.drawable.line2ko, Image(Activity, R.id.line2));
    Activity.findViewById(R.id.button1).performClick();
    Activity = Launch();
    assertEquals("Japanese", Picker(Activity, R.id.InputLanguageSpinner).getSelectedItem());
    assertEquals("Korean", Picker(Activity, R.id.OutputLanguageSpinner).getSelectedItem());
    assertEquals(R.drawable.line4ja, Image(Activity, R.id.line4));
  }

  @Test
  public void TapsStepThroughFourPages() {
    OnScreenTranslatorActivity Activity = Launch();
    // The line0 image expected after each tap, in tap order. The last one is the image shown at
    // launch, so four taps make a full cycle.
    int[] Line0 = { R.drawable.line0ben, R.drawable.line0cen, R.drawable.line0den, R.drawable.line0en };
    for (int Page = 0; Page < 4; Page++) {
      Activity.findViewById(Page % 2 == 0? R.id.line0: R.id.line6)
        .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
      assertEquals(Line0[Page], Image(Activity, R.id.line0));
      int Visibility = Page == 2? View.GONE: View.VISIBLE;
      for (int Id: new int[] { R.id.line2, R.id.line3, R.id.line4, R.id.line5 })
        assertEquals(Visibility, Activity.findViewById(Id).getVisibility());
    }
    // line1 keeps the same image through all four pages.
    assertEquals(R.drawable.line1, Image(Activity, R.id.line1));
  }

  @Test
  public void StartOpensWindowAndNextLaunchClearsIt() {
    OnScreenTranslatorActivity Activity = Launch();
    // Index 3 makes the output Japanese. The window's texts are checked right after the click,
    // with no looper idle. Start also finishes the activity. The second Launch alone must remove
    // the window it opened.
    Pick(Activity, R.id.OutputLanguageSpinner, 3);
    Activity.findViewById(R.id.button1).performClick();
    assertTrue(Activity.isFinishing());
    List<TranslationView> Opened = Windows();
    assertEquals(1, Opened.size());
    assertEquals("翻訳。", ((EditText) Opened.get(0).getChildAt(1)).getText().toString());
    assertEquals("Translate.", ((EditText) Opened.get(0).getChildAt(2)).getText().toString());
    Launch();
    assertTrue(Windows().isEmpty());
  }
}
