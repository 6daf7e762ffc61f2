/*
 * Two flags carry the player's state: running is set by start() and cleared by stop(), and
 * windingDown marks a wind-down begun by release(). The wind-down itself is a chain of delayed
 * posts of windDownStep on the main looper. Each step reposts itself until the volume runs out.
 * windUp(), stop() and pause() remove the pending post to break the chain, and resume() posts it
 * again.
 */
package com.fennevan.firetrucksirens.siren;

import android.os.Handler;
import android.os.Looper;

import lib.shared.core.sound.SoundClip;

/**
 * A Q siren winds up while held and winds down once let go: after release() the clip fades out
 * over windDownMillis on the main looper, then stops and the listener hears onSirenStopped.
 */
public class
  QSirenPlayer  {

  private static final long
    windDownMillis = 2000;
  private static final long
    stepMillis = 100;

  private final QSirenListener
    listener;
  private final SoundClip
    clip;
  private final Handler
    handler = new Handler(Looper.getMainLooper());

  private boolean
    running = false;
  private boolean
    windingDown = false;
  private float
    volume = 1f;

  private final Runnable
    windDownStep = new Runnable()  {
        @Override
        public void
          run()  {
            // Each step takes 100 / 2000 = 0.05 off the volume. From full volume it reaches zero
            // after about twenty steps, roughly two seconds after release().
            volume -= (float)stepMillis / windDownMillis;

            if (volume <= 0f)  {
              // stop() runs before the report, so the listener already sees isRunning() false, and
              // the chain is not posted again.
              stop();
              listener.onSirenStopped();
            }
            else  {
              clip.setVolume(volume);
              handler.postDelayed(this, stepMillis);
            }
          }
      };

  public
    QSirenPlayer(QSirenListener listener, SoundClip clip)  {
      this.listener = listener;
      this.clip = clip;
    }
  public void
    start()  {
      windUp();
      clip.play();
      running = true;
    }
  // Keeps the siren wound up; a siren that is winding down is wound back up.
  public void
    hold()  {

      if (windingDown)  {
        windUp();
      }
    }
  public void
    release()  {

      // A repeated release() while winding down does nothing, so it never posts a second chain.
      // Before start() nothing happens.
      if (running && !windingDown)  {
        windingDown = true;
        handler.postDelayed(windDownStep, stepMillis);
      }
    }
  // Stops at once; a wind-down in progress is cancelled and nothing is reported.
  public void
    stop()  {
      handler.removeCallbacks(windDownStep);
      windingDown = false;

      if (running)  {
        clip.stop();
        running = false;
      }
    }
  public void
    pause()  {
      // windingDown stays set, so resume() can post the chain again and carry on from the volume
      // already reached.
      handler.removeCallbacks(windDownStep);

      if (running)  {
        clip.pause();
      }
    }
  public void
    resume()  {

      if (running)  {
        clip.resume();

        if (windingDown)  {
          handler.postDelayed(windDownStep, stepMillis);
        }
      }
    }
  public boolean
    isRunning()  {
      return running;
    }
  private void
    windUp()  {
      // Pending steps are removed first so that an old chain cannot lower the volume that was just
      // restored to full.
      handler.removeCallbacks(windDownStep);
      windingDown = false;
      volume = 1f;
      clip.setVolume(volume);
    }
}
