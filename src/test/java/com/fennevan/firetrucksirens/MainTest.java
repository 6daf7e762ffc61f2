/*
 * Each test drives Main only through Start, which taps, holds and lets go of views by id and then
 * runs the main looper. The tests read the result back as drawable names, view visibility, dialog
 * text and messages logged under the Tracker tag. Whether a sound plays is checked through the
 * SoundClip that a playing button carries as its tag. The ad and billing behaviour seen here comes
 * from the classes under stubs.
 */
package com.fennevan.firetrucksirens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import lib.shared.core.billing.BillingManager;
import lib.shared.core.sound.SoundClip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** What the siren board does, through Main as Robolectric builds it and the start's presses. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

  /**
   * JUnit makes a new instance for each test, so every test gets a fresh Start and a freshly built
   * Main.
   */
  private final Start app = new Start();
  private Main main;

  @Before
  public void open() {
    app.open();
    main = app.main;
  }

  /**
   * Gives the name of the drawable resource behind the view's background, such as btn_on or
   * btn_idle.
   */
  private String background(String id) {
    return app.background(view(id));
  }

  private View view(String id) {
    return main.findViewById(app.id(id));
  }

  private View banner() {
    // The banner is the first child placed in adView, so that child must exist when this is
    // called.
    return ((ViewGroup) view("adView")).getChildAt(0);
  }

  /**
   * getDeclaredField looks only at the owner's own runtime class, not its superclasses, so the
   * field must be declared there.
   */
  private static Object field(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  private boolean playing(String id) throws Exception {
    // Reads the private MediaPlayer of the clip held in the button's tag; a null player counts as
    // not playing. The tag must be set, or field() fails on the null owner.
    MediaPlayer player = (MediaPlayer) field((SoundClip) view(id).getTag(), "player");
    return player != null && player.isPlaying();
  }

  private String dialogText() {
    // Gives null when no dialog is showing, so assertions can tell a closed dialog from one with
    // an empty message.
    AlertDialog d = (AlertDialog) Start.dialog();
    return d == null ? null : String.valueOf(shadowOf(d).getMessage());
  }

  private List<String> trackerLog() {
    List<String> events = new ArrayList<>();
    // ShadowLog keeps every android.util.Log call; only messages under the Tracker tag are
    // gathered here, in the order they were logged.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
      events.add(item.msg);
    }
    return events;
  }

  @Test
  public void openShowsHiLoPageDarkPowerAndBanner() {
    // Main opens on the hi-lo page with nothing playing, so the power light is off.
    assertEquals(View.VISIBLE, view("hiloLayout").getVisibility());
    assertEquals(View.GONE, view("wailLayout").getVisibility());
    assertEquals("title_hilo", app.title());
    assertEquals("power_off", background("btnPwr"));
    assertTrue(view("btnHiLo1").hasOnClickListeners());
    assertEquals(View.VISIBLE, banner().getVisibility());
  }

  @Test
  public void pagesStopAtBothEnds() {
    // Prev on the first page leaves it shown. Of the three Next presses from hi-lo, the first
    // shows wail, the second yelp, and the third stays on yelp, which Prev then turns back to
    // wail.
    app.press("btnPrev");
    assertEquals(View.VISIBLE, view("hiloLayout").getVisibility());
    app.press("btnNext");
    assertEquals(View.VISIBLE, view("wailLayout").getVisibility());
    app.press("btnNext");
    app.press("btnNext");
    assertEquals(View.VISIBLE, view("yelpLayout").getVisibility());
    assertEquals(View.GONE, view("wailLayout").getVisibility());
    app.press("btnPrev");
    assertEquals(View.VISIBLE, view("wailLayout").getVisibility());
    assertEquals("title_wail", app.title());
  }

  @Test
  public void toggleStartsAndStopsLoopingSound() throws Exception {
    app.press("btnHiLo1");
    // Two looping sounds play together. Stopping one leaves the other playing, and the power light
    // stays on until both are stopped.
    app.press("btnMix2");
    assertTrue(playing("btnHiLo1"));
    assertEquals("btn_on", background("btnHiLo1"));
    assertEquals("power_on", background("btnPwr"));
    app.press("btnHiLo1");
    // Stopping a sound clears the button's tag, which is how an idle button is told apart here.
    assertNull(view("btnHiLo1").getTag());
    assertEquals("btn_idle", background("btnHiLo1"));
    assertTrue(playing("btnMix2"));
    assertEquals("power_on", background("btnPwr"));
    app.press("btnMix2");
    assertEquals("power_off", background("btnPwr"));
    // btnPowerCall toggles in the same way, with round_on and round_idle as its backgrounds.
    app.press("btnPowerCall");
    assertEquals("round_on", background("btnPowerCall"));
    app.press("btnPowerCall");
    assertEquals("round_idle", background("btnPowerCall"));
  }

  @Test
  public void seventhStartStopsTheOldest() throws Exception {
    // These five starts also bring the first interstitial. It must be closed before further
    // touches are taken.
    for (String id : new String[] {"btnHiLo1", "btnHiLo2", "btnHiLo3", "btnHiLo4", "btnHiLo5"}) {
      app.press(id);
    }
    app.press("ok"); // the interstitial that five starts bring
    SoundClip oldest = (SoundClip) view("btnHiLo1").getTag();
    // With btnHiLo1 to btnHiLo6 and btnMix1 started, the seventh start drops the oldest, btnHiLo1,
    // and leaves six playing.
    app.press("btnHiLo6");
    app.press("btnMix1");
    assertNull(view("btnHiLo1").getTag());
    assertEquals("btn_idle", background("btnHiLo1"));
    // The dropped clip's player field is null, not merely paused.
    assertNull(field(oldest, "player"));
    assertTrue(playing("btnHiLo2"));
    assertTrue(playing("btnMix1"));
  }

  @Test
  public void holdPlaysPoolSoundUntilRelease() throws Exception {
    // Horn sounds go through Main's SoundPool rather than a SoundClip, so the check is on the
    // resource the pool played.
    app.press("hold:btnHorn1");
    assertEquals("btn_on", background("btnHorn1"));
    assertTrue(shadowOf((SoundPool) field(main, "soundPool")).wasResourcePlayed(R.raw.horn1));
    app.press("up:btnHorn1");
    assertEquals("btn_idle", background("btnHorn1"));
    assertNull(view("btnHorn1").getTag());
  }

  @Test
  public void qSirenWindsDownAfterReleaseThenGoesIdle() {
    // The Q siren shows qsiren_held while held and round_on while it winds down after release.
    app.press("hold:btnQSiren");
    assertEquals("qsiren_held", background("btnQSiren"));
    assertEquals("power_on", background("btnPwr"));
    app.press("up:btnQSiren");
    assertEquals("round_on", background("btnQSiren"));
    // Traced against QSirenPlayer: 1000 ms into the two-second wind-down the siren is at about
    // half volume. Holding again winds it back to full, and the second release starts a new two
    // seconds.
    app.press("wait:1000");
    app.press("hold:btnQSiren"); // pressed again while winding down: wound back up
    app.press("up:btnQSiren");
    // At 1500 ms after the second release the siren is still winding down. By 2500 ms the listener
    // has reported the stop, so the button goes idle, and with nothing else playing the power
    // light goes off.
    app.press("wait:1500");
    assertEquals("round_on", background("btnQSiren"));
    app.press("wait:1000");
    assertEquals("round_idle", background("btnQSiren"));
    assertEquals("power_off", background("btnPwr"));
  }

  @Test
  public void powerStopsEverySound() throws Exception {
    // With nothing playing, the power button changes nothing visible.
    app.press("btnPwr");
    assertEquals("power_off", background("btnPwr"));
    app.press("btnHiLo1");
    app.press("hold:btnQSiren");
    // Power stops the looping sound and the held Q siren at once, with no wind-down.
    app.press("btnPwr");
    assertNull(view("btnHiLo1").getTag());
    assertEquals("btn_idle", background("btnHiLo1"));
    assertEquals("round_idle", background("btnQSiren"));
    assertEquals("power_off", background("btnPwr"));
    // This rests on QSirenPlayer.stop() removing the posted steps before any of them can run.
    app.press("wait:3000"); // the stopped Q siren reports nothing later
    assertEquals("power_off", background("btnPwr"));
  }

  @Test
  public void menuShowsItemsAndPrivacyInfo() {
    // btnMenu opens the options menu and is logged under Tracker as a menu click.
    app.press("btnMenu");
    Menu menu = shadowOf(main).getOptionsMenu();
    for (int id : new int[] {R.id.exit, R.id.privacy, R.id.share, R.id.buy_premium, R.id.consent}) {
      assertTrue(menu.findItem(id).isVisible());
    }
    assertTrue(trackerLog().contains("MainActivity: Button Menu Click"));
    app.press("menu:privacy");
    assertTrue(dialogText().endsWith("version 1."));
  }

  @Test
  public void shareStartsShareSheetAndLogsResult() {
    app.press("social");
    // peek leaves the started intent queued, so the later result:ok can still take it.
    ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
    assertEquals(64207, started.requestCode);
    Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    // Each result answers the oldest share still queued: ok answers the button share and cancel
    // answers the menu share. That gives one Success line and one Failed line in the log.
    app.press("result:ok");
    app.press("menu:share");
    app.press("result:cancel");
    List<String> log = trackerLog();
    assertTrue(log.contains("MainActivity: Button Share Click"));
    assertTrue(log.contains("MainActivity: Share - Success"));
    assertTrue(log.contains("MainActivity: Menu Share Click"));
    assertTrue(log.contains("MainActivity: Share - Failed"));
  }

  @Test
  public void buyPremiumFailsUnpaid() {
    app.press("menu:buy_premium");
    // The BillingManager under stubs always fails a purchase as unavailable. The error dialog and
    // the Failed log line follow, and Buy stays offered.
    assertTrue(dialogText().contains("can't be made"));
    assertTrue(trackerLog().contains("MainActivity: Buy - Failed"));
    assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.buy_premium).isVisible());
    app.press("ok");
    // A failure reported with code 0 and an empty message brings up no dialog.
    main.onPurchaseFailed(0, "");
    assertNull(Start.dialog());
  }

  @Test
  public void premiumHidesBuyStopsAdsAndExitsAtOnce() throws Exception {
    BillingManager billing = (BillingManager) field(main, "billingManager");
    // setPurchased reconnects, which reports premium to Main at once: the Buy item hides and the
    // banner goes.
    billing.setPurchased(true);
    assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.buy_premium).isVisible());
    assertEquals(View.GONE, banner().getVisibility());
    // Six start-stop pairs pass the five starts after which an unpaid user sees an interstitial,
    // yet none shows.
    for (int i = 0; i < 6; i++) {
      app.press("btnHiLo1");
      app.press("btnHiLo1");
    }
    assertNull(Start.dialog());
    // With premium, Back finishes straight away instead of first showing the house promo.
    app.press("back");
    assertTrue(main.isFinishing());
    // Turning premium off reports deactivation, and Buy is offered again.
    billing.setPurchased(false);
    assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.buy_premium).isVisible());
  }

  @Test
  public void revokingConsentStopsTrackingAndExits() {
    // Confirming the revoke dialog leads to the same house promo that exit brings. The share tap
    // made after it is no longer logged.
    app.press("menu:consent");
    assertTrue(dialogText().startsWith("Revoking"));
    app.press("ok");
    app.press("social");
    assertFalse(trackerLog().contains("MainActivity: Button Share Click"));
    assertEquals("House promo", dialogText());
  }

  @Test
  public void exitStopsSoundsAndFinishesWhenPromoCloses() {
    // Back with a sound playing stops the sound, then shows the house promo. Main finishes only
    // once the promo is closed with ok.
    app.press("btnHiLo1");
    app.press("back");
    assertNull(view("btnHiLo1").getTag());
    assertEquals("House promo", dialogText());
    assertFalse(main.isFinishing());
    app.press("ok");
    assertTrue(main.isFinishing());
  }

  @Test
  public void interstitialPacingDoublesToHundredAndRefusesTouches() {
    List<Integer> gaps = new ArrayList<>();
    int starts = 0;
    // Each start is a tap on and a tap off of btnHiLo1. A dialog showing after a pair ends the
    // gap, and gaps records how many starts it took.
    while (gaps.size() < 7) {
      app.press("btnHiLo1");
      app.press("btnHiLo1");
      starts++;
      if (Start.dialog() != null) {
        gaps.add(starts);
        starts = 0;
        // The AdManager under stubs refuses touches while its interstitial is up, so this tap
        // starts nothing.
        app.press("btnHiLo2"); // refused while the interstitial is up
        assertNull(view("btnHiLo2").getTag());
        app.press("ok");
      }
    }
    // The first interstitial comes after 5 starts, and each later gap doubles up to a cap of 100.
    // So 5, 10, 20, 40 and 80 are followed by 100 rather than 160, then 100 again.
    assertEquals(List.of(5, 10, 20, 40, 80, 100, 100), gaps);
  }

  @Test
  public void pauseAndResumeFollowTheActivity() throws Exception {
    app.press("btnHiLo1");
    // The clip pauses and resumes with the activity. destroy hides the banner, as the stubbed
    // AdManager does in onDestroy.
    app.press("pause");
    assertFalse(playing("btnHiLo1"));
    app.press("resume");
    assertTrue(playing("btnHiLo1"));
    app.press("destroy");
    assertEquals(View.GONE, banner().getVisibility());
  }

  @Test
  public void configurationChangeAppliesLayoutAnimationAgain() {
    // Clearing first means that any animation found afterwards was set by the configuration
    // change. perform is used, so the looper is not run.
    view("innerLayout").clearAnimation();
    app.perform("config");
    assertNotNull(view("innerLayout").getAnimation());
  }
}
