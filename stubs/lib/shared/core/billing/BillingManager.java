// Stand-in for the billing library's manager. No store is reached and it always answers unpaid:
// a purchase fails, and only a test's own call to setPurchased changes that. The key is unused.
package lib.shared.core.billing;

import android.app.Activity;

import lib.shared.core.billing.callback.BillingListener;

public class
  BillingManager  {

  // The billing client's result code for a service that can't be used.
  private static final int
    billingUnavailable = 3;

  private final BillingListener
    listener;
  private boolean
    purchased = false;

  public
    BillingManager(Activity activity, BillingListener listener, char[] publicKey)  {
      this.listener = listener;
    }
  public void
    connect()  {

      if (purchased)  {
        listener.onPremiumActivated();
      }
      else  {
        listener.onPremiumDeactivated();
      }
    }
  public void
    launchPurchase()  {
      listener.onPurchaseFailed(billingUnavailable, "The purchase can't be made: billing is unavailable.");
    }
  public boolean
    isPurchased()  {
      return purchased;
    }
  // For tests only.
  public void
    setPurchased(boolean purchased)  {
      this.purchased = purchased;
      connect();
    }
  public void
    release()  {}
}
