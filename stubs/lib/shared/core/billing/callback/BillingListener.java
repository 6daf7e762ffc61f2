// Stand-in for the billing library's callbacks, which the app implements.
package lib.shared.core.billing.callback;

import com.android.billingclient.api.Purchase;

public interface
  BillingListener  {

  void
    onPurchaseFailed(int resultCode, String message);
  void
    onPurchasePending(Purchase purchase, String message);
  void
    onPurchaseSuccess(Purchase purchase, String message);
  void
    onPurchaseVoided(Purchase purchase, String message);
  void
    onPremiumActivated();
  void
    onPremiumDeactivated();
}
