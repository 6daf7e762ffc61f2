/*
 * Each test starts a looping qsiren clip in a QSirenPlayer whose listener counts its reports in
 * stopped. The test then releases, holds, pauses or stops the siren while stepping the main
 * looper's clock. This shows when the wind-down ends and how often it is reported.
 */
package com.fennevan.firetrucksirens.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fennevan.firetrucksirens.R;

import java.time.Duration;

import lib.shared.core.sound.SoundClip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The wind-down rules that the Q siren button rests on. */
@RunWith(RobolectricTestRunner.class)
public class QSirenPlayerTest {

  private int stopped;
  private QSirenPlayer player;

  @Before
  public void startSiren() {
    // Gives every source 300 ms of media info, as Start does, so the clip can be prepared.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    SoundClip clip = new SoundClip(RuntimeEnvironment.getApplication());
    clip.setResource(R.raw.qsiren);
    clip.setLooping(true);
    player = new QSirenPlayer(() -> stopped++, clip);
    player.start();
  }

  private void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void windDownEndsOnceAndReports() {
    player.release();
    // The second release is ignored, so there is one chain of steps and a single report.
    player.release();
    // After 1900 ms the volume is still above zero. By 2100 ms the steps, 0.05 every 100 ms, have
    // taken it to zero.
    idleFor(1900);
    assertTrue(player.isRunning());
    idleFor(200);
    assertFalse(player.isRunning());
    idleFor(3000);
    assertEquals(1, stopped);
  }

  @Test
  public void stopCancelsWindDownWithoutReport() {
    player.release();
    player.stop();
    idleFor(3000);
    assertFalse(player.isRunning());
    assertEquals(0, stopped);
  }

  @Test
  public void holdAndPauseKeepTheSirenRunning() {
    player.release();
    idleFor(1500);
    player.hold();
    idleFor(3000);
    assertTrue(player.isRunning());
    player.release();
    idleFor(1000);
    // At 1000 ms after release the volume is about half. pause removes the steps but keeps the
    // wind-down pending. resume then needs about ten more steps, which 1100 ms covers.
    player.pause();
    idleFor(3000);
    assertTrue(player.isRunning());
    player.resume();
    idleFor(1100);
    assertEquals(1, stopped);
  }
}
