// Replacement for the outside library's SoundClip: a small working player of one raw resource,
// built on android.media.MediaPlayer, with only the members that the app calls.
package lib.shared.core.sound;

import android.content.Context;
import android.media.MediaPlayer;

public class
  SoundClip  {

  private final Context
    context;
  private int
    resource;
  private boolean
    looping = false;
  private float
    volume = 1f;
  private MediaPlayer
    player;

  public
    SoundClip(Context context)  {
      this.context = context;
    }
  public void
    setResource(int resource)  {
      this.resource = resource;
    }
  public void
    setLooping(boolean looping)  {
      this.looping = looping;
    }
  public void
    setVolume(float volume)  {
      this.volume = volume;

      if (player != null)  {
        player.setVolume(volume, volume);
      }
    }
  // Plays the resource from its start.
  public void
    play()  {
      stop();
      player = MediaPlayer.create(context, resource);

      if (player != null)  {
        player.setLooping(looping);
        player.setVolume(volume, volume);
        player.start();
      }
    }
  public void
    stop()  {

      if (player != null)  {
        player.stop();
        player.release();
        player = null;
      }
    }
  public void
    pause()  {

      if (player != null && player.isPlaying())  {
        player.pause();
      }
    }
  public void
    resume()  {

      if (player != null && !player.isPlaying())  {
        player.start();
      }
    }
}
