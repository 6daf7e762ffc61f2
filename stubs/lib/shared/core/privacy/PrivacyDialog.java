// Replacement for the outside library's privacy dialog: shows the given text with an OK button.
package lib.shared.core.privacy;

import android.app.Activity;
import android.app.AlertDialog;

public class
  PrivacyDialog  {

  public static final int
    policyVersion = 1;

  public static void
    show(Activity activity, String text)  {
      new AlertDialog.Builder(activity)
        .setMessage(text)
        .setNeutralButton(android.R.string.ok, null)
        .show();
    }
}
