// Replacement for the outside event tracker: logs each event while analytics is on.
package lib.shared.core.tracking;

import android.content.Context;
import android.util.Log;

import lib.shared.core.social.share.Analytics;

public class
  Tracker  {

  public
    Tracker(Context context)  {}

  public void
    logEvent(String category, String action)  {

      if (Analytics.isEnabled())  {
        Log.i("Tracker", category + ": " + action);
      }
    }
}
