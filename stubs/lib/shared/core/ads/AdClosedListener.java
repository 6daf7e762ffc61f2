// Stand-in for the ad library's listener: the ad manager stand-in calls it.
package lib.shared.core.ads;

import android.content.Context;

public interface
  AdClosedListener  {

  void
    onAdClosed(Context context);
}
