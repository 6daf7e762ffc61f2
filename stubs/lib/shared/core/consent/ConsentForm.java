// Stand-in for the consent library's form. No consent service is asked: every user is one whom
// consent is required of, and the form is a plain dialog whose Revoke button revokes it.
package lib.shared.core.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class
  ConsentForm  {

  private final Activity
    activity;
  private final ConsentOptions
    options;
  private ConsentListener
    listener;

  public
    ConsentForm(Activity activity, ConsentOptions options)  {
      this.activity = activity;
      this.options = options;
    }
  public void
    setListener(ConsentListener listener)  {
      this.listener = listener;
    }
  public boolean
    isRequired()  {
      return true;
    }
  public void
    show()  {
      new AlertDialog.Builder(activity)
        .setTitle(options.privacyText)
        .setMessage(options.revokeInfoText)
        .setPositiveButton("Revoke", new DialogInterface.OnClickListener()  {
            @Override
            public void
              onClick(DialogInterface dialog, int which)  {

                if (listener != null)  {
                  listener.onConsentRevoked(activity);
                }
              }
          })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
    }
}
