// Replacement for the outside layout helper: runs the framework's fade-in on the view.
package lib.shared.core.layout;

import android.app.Activity;
import android.view.View;
import android.view.animation.AnimationUtils;

public class
  LayoutAnimator  {

  private final Activity
    activity;
  private final View
    view;

  public
    LayoutAnimator(Activity activity, View view)  {
      this.activity = activity;
      this.view = view;
    }
  public void
    apply()  {
      view.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
    }
}
