// Stand-in for the consent library's listener: ConsentForm's stand-in calls it.
package lib.shared.core.consent;

import android.content.Context;

public interface
  ConsentListener  {

  void
    onConsentRevoked(Context context);
}
