/*
 * Every press goes through press(), which hands the string to perform() and then runs whatever the
 * main looper has ready. perform() turns the string into a touch, a key event, a menu action, a
 * dialog click, an activity result or a lifecycle call on the controller. screen() reads the state
 * back as one text line. MainTest builds its assertions on the same open, press and lookup
 * helpers, so both run Main the same way.
 */
package com.fennevan.firetrucksirens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start. Robolectric is the app's host, so this builds the real Main inside it and
 * performs the presses given in -Dpresses, printing what the screen shows after each one and
 * saving the screen as target/screen.png at the end. Presses: a view id taps it; hold:ID presses
 * and holds; up:ID lets go; cancel:ID cancels the touch; menu:ID picks an options-menu item;
 * key:menu and back press those keys; ok presses the dialog's first button; result:ok and
 * result:cancel answer the share sheet; config changes the orientation; pause, resume and destroy
 * drive the activity; wait:N lets N ms pass.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  /**
   * The controller is kept so that later presses can drive Main's lifecycle and configuration
   * changes.
   */
  ActivityController<Main> controller;
  Main main;

  @Test
  public void run() throws Exception {
    // Log output, including the Tracker lines, goes to standard output next to each screen line.
    ShadowLog.stream = System.out;
    open();
    System.out.println("start: " + screen());
    // An unset or blank property splits into one empty string, which the isEmpty check skips; runs
    // of spaces between presses are absorbed by the \s+ pattern.
    for (String press : System.getProperty("presses", "").trim().split("\\s+")) {
      if (!press.isEmpty()) {
        press(press);
        System.out.println(press + ": " + screen());
      }
    }
    save("target/screen.png");
  }

  /** Starts Main as the host does; raw resources play in Robolectric's media player. */
  void open() {
    // Every data source is reported as 300 ms long with no preparation delay. Without media info,
    // Robolectric's media player rejects a data source.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    // setup() takes the activity through create, start, post-create, resume and visible, so its
    // views are attached to a window.
    controller = Robolectric.buildActivity(Main.class).setup();
    main = controller.get();
  }

  void press(String press) {
    perform(press);
    // idle() runs only tasks that are due now. Delayed posts, such as the Q siren's wind-down
    // steps, wait for a wait:N press.
    shadowOf(Looper.getMainLooper()).idle();
  }

  void perform(String press) {
    // The limit of 2 keeps any further colons in the argument. A press with no colon gets an empty
    // argument and falls to the default tap, with the whole string as the id.
    String[] p = press.split(":", 2);
    String arg = p.length > 1 ? p[1] : "";
    switch (p[0]) {
      // A hold is a down followed by a move at the same point, with no up, so the view stays
      // pressed until an up: or cancel: press.
      case "hold": touch(arg, MotionEvent.ACTION_DOWN); touch(arg, MotionEvent.ACTION_MOVE); break;
      case "up": touch(arg, MotionEvent.ACTION_UP); break;
      case "cancel": touch(arg, MotionEvent.ACTION_CANCEL); break;
      case "menu": menuItem(arg); break;
      // The argument is ignored: any key: press sends the menu key.
      case "key": key(KeyEvent.KEYCODE_MENU); break;
      case "back": key(KeyEvent.KEYCODE_BACK); break;
      case "ok": clickDialog(); break;
      case "result": shareResult(arg.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED); break;
      case "config": rotate(); break;
      case "pause": controller.pause(); break;
      case "resume": controller.resume(); break;
      case "destroy": controller.pause().stop().destroy(); break;
      // Advances the main looper's clock by N ms, running each delayed task as its time comes; an
      // argument that is not a number throws.
      case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg))); break;
      // A bare id is a tap: a down and an up at the same point.
      default: touch(press, MotionEvent.ACTION_DOWN); touch(press, MotionEvent.ACTION_UP);
    }
  }

  int id(String name) {
    // Gives 0 for a name that is not an id resource.
    return main.getResources().getIdentifier(name, "id", main.getPackageName());
  }

  /** Sends a touch through the activity at the centre of the view, as a finger would. */
  private void touch(String name, int action) {
    View v = main.findViewById(id(name));
    int[] at = new int[2];
    // Window coordinates are used because the event enters at the activity and travels down its
    // window's view tree. For example, a view at (100, 400) sized 200 by 80 is touched at (200,
    // 440).
    v.getLocationInWindow(at);
    long now = SystemClock.uptimeMillis();
    MotionEvent e = MotionEvent.obtain(now, now, action,
        at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
    main.dispatchTouchEvent(e);
    // The event came from obtain()'s pool and goes back to it after dispatch.
    e.recycle();
  }

  private void key(int code) {
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  private void menuItem(String name) {
    Menu menu = shadowOf(main).getOptionsMenu();
    // Before the options menu exists there is no Menu to act on, so the shadow's clickMenuItem is
    // used instead.
    if (menu == null) {
      shadowOf(main).clickMenuItem(id(name));
    } else {
      menu.performIdentifierAction(id(name), 0);
    }
  }

  static Dialog dialog() {
    // Only the most recent dialog counts, and only while it is showing, so a dismissed dialog
    // reads as none.
    Dialog d = ShadowDialog.getLatestDialog();
    return d != null && d.isShowing() ? d : null;
  }

  private static void clickDialog() {
    AlertDialog d = (AlertDialog) dialog();
    // The positive button is tried first, then the neutral one; with neither visible, nothing is
    // clicked. A dialog must be showing, since dialog() gives null otherwise.
    for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
      Button b = d.getButton(which);
      if (b != null && b.getVisibility() == View.VISIBLE) {
        b.performClick();
        return;
      }
    }
  }

  private void shareResult(int resultCode) {
    // get, unlike peek, removes the oldest started-for-result intent, so each result answers the
    // next share still waiting. With nothing queued, this fails.
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    shadowOf(main).receiveResult(started.intent, resultCode, null);
  }

  private void rotate() {
    boolean land = main.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE;
    // Switches to the other orientation's qualifiers and has the controller apply the change to
    // Main.
    RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
    controller.configurationChange();
  }

  private String screen() {
    StringBuilder s = new StringBuilder();
    ViewGroup page = null;
    // page stays null if none of the three pages is visible, and appendButtons then adds nothing
    // for it.
    for (String name : new String[] {"hiloLayout", "wailLayout", "yelpLayout"}) {
      View v = main.findViewById(id(name));
      if (v.getVisibility() == View.VISIBLE) {
        page = (ViewGroup) v;
        s.append("page ").append(name);
      }
    }
    s.append(" title ").append(title());
    s.append(" |");
    appendButtons(s, page);
    appendButtons(s, (ViewGroup) main.findViewById(id("innerLayout")));
    Menu menu = shadowOf(main).getOptionsMenu();
    if (menu != null) {
      s.append(" | menu:");
      for (int i = 0; i < menu.size(); i++) {
        MenuItem item = menu.getItem(i);
        if (item.isVisible()) {
          s.append(' ').append(item.getTitle());
        }
      }
    }
    ViewGroup ad = main.findViewById(id("adView"));
    // The banner counts as shown only if adView has a first child and that child is visible.
    s.append(" | banner ").append(ad.getChildCount() > 0
        && ad.getChildAt(0).getVisibility() == View.VISIBLE ? "shown" : "none");
    Dialog d = dialog();
    if (d instanceof AlertDialog) {
      CharSequence title = shadowOf((AlertDialog) d).getTitle();
      // An empty or missing title is left out, giving just the message after "dialog:".
      s.append(" | dialog: ").append(title == null || title.length() == 0 ? "" : title + ": ")
          .append(shadowOf((AlertDialog) d).getMessage());
    }
    // peek is used so that reading the screen does not use up a share that a later result: press
    // answers.
    ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
    if (started != null) {
      Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
      s.append(" | started ").append(started.intent.getAction()).append(" of ")
          .append(inner == null ? "" : inner.getAction() + " " + inner.getType())
          .append(" for result ").append(started.requestCode);
    }
    if (main.isFinishing()) {
      s.append(" | finishing");
    }
    return s.toString();
  }

  private void appendButtons(StringBuilder s, ViewGroup group) {
    // Only direct Button children are listed, each as its id's entry name and background drawable,
    // for example btnHiLo1=btn_on.
    for (int i = 0; group != null && i < group.getChildCount(); i++) {
      if (group.getChildAt(i) instanceof Button) {
        Button b = (Button) group.getChildAt(i);
        s.append(' ').append(main.getResources().getResourceEntryName(b.getId())).append('=')
            .append(background(b));
      }
    }
  }

  /** The name of the page title's drawable. */
  String title() {
    ImageView title = main.findViewById(id("imgMainPanelTitle"));
    return drawable(shadowOf(title.getDrawable()).getCreatedFromResId());
  }

  /** The name of the drawable that the view shows as its background. */
  String background(View v) {
    return drawable(shadowOf(v.getBackground()).getCreatedFromResId());
  }

  private String drawable(int resId) {
    // A resource id of 0 means the drawable was not made from a resource, and it is shown as ?.
    return resId == 0 ? "?" : main.getResources().getResourceEntryName(resId);
  }

  private void save(String path) throws Exception {
    View root = main.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw() render
    // real pixels.
    Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    root.draw(canvas);
    Dialog d = dialog();
    if (d != null) {
      View top = d.getWindow().getDecorView();
      // A dialog has its own window, so it is drawn on top and centred. A 1080-wide screen and a
      // 900-wide dialog give an x offset of (1080 - 900) / 2 = 90.
      canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
      top.draw(canvas);
    }
    try (FileOutputStream out = new FileOutputStream(path)) {
      // PNG is lossless, so the quality of 100 has no effect.
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen saved: " + path);
  }
}
