// Stand-in for the ad library's provider: all its work is AdManager's plain stand-in.
package lib.shared.core.ads;

import android.app.Activity;

public class
  AdProvider
  extends AdManager  {

  public
    AdProvider(Activity activity)  {
      super(activity);
    }
}
