// Stand-in for the outside analytics and share library: analytics is only a switch that
// Tracker reads; share starts Android's own share sheet.
package lib.shared.core.social.share;

import android.app.Activity;
import android.content.Intent;

public class
  Analytics  {

  // The request code that the share sheet is started for.
  public static final int
    shareRequestCode = 64207;

  private static boolean
    enabled = false;

  public static void
    initialize()  {
      enabled = true;
    }
  public static void
    disable()  {
      enabled = false;
    }
  public static boolean
    isEnabled()  {
      return enabled;
    }
  public static void
    share(Activity activity, char[] address)  {
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("text/plain");
      send.putExtra(Intent.EXTRA_TEXT, new String(address));
      activity.startActivityForResult(Intent.createChooser(send, null), shareRequestCode);
    }
}
