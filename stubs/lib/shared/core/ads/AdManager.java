// Stand-in for the ad library's manager. No ad service is reached: the banner is a plain
// placeholder view and the interstitial a plain placeholder dialog.
package lib.shared.core.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class
  AdManager  {

  private final Activity
    activity;
  private AdLoadedListener
    loadedListener;
  private AdShownListener
    shownListener;
  private AdClosedListener
    closedListener;
  private TextView
    bannerView;
  private AlertDialog
    interstitial;
  private boolean
    adsEnabled = false;
  private boolean
    interstitialReady = false;

  protected
    AdManager(Activity activity)  {
      this.activity = activity;
    }
  public void
    setLoadedListener(AdLoadedListener listener)  {
      loadedListener = listener;
    }
  public void
    setShownListener(AdShownListener listener)  {
      shownListener = listener;
    }
  public void
    setClosedListener(AdClosedListener listener)  {
      closedListener = listener;
    }
  // No ad service is reached, so the ad units are unused.
  public void
    setBannerAdUnit(char[] unit)  {}
  public void
    setInterstitialAdUnit(char[] unit)  {}
  public void
    initialize()  {

      if (loadedListener != null)  {
        loadedListener.onAdLoaded(activity);
      }
    }
  public View
    getBannerView()  {

      if (bannerView == null)  {
        bannerView = new TextView(activity);
        bannerView.setText("Ad");
        bannerView.setGravity(Gravity.CENTER);
        bannerView.setTextColor(Color.WHITE);
        bannerView.setBackgroundColor(0xFF1565C0);
        bannerView.setLayoutParams(new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bannerView.setVisibility(View.GONE);
      }
      return bannerView;
    }
  public void
    enableAds()  {
      adsEnabled = true;
      showBanner();
    }
  public void
    disableAds()  {
      adsEnabled = false;

      if (bannerView != null)  {
        bannerView.setVisibility(View.GONE);
      }
    }
  public void
    loadInterstitial()  {
      interstitialReady = true;
    }
  public void
    showInterstitial()  {

      if (adsEnabled && interstitialReady && interstitial == null)  {
        interstitialReady = false;
        interstitial = new AlertDialog.Builder(activity)
          .setMessage("Interstitial ad")
          .setPositiveButton(android.R.string.ok, null)
          .create();
        interstitial.setOnDismissListener(new DialogInterface.OnDismissListener()  {
            @Override
            public void
              onDismiss(DialogInterface dialog)  {
                interstitial = null;

                if (closedListener != null)  {
                  closedListener.onAdClosed(activity);
                }
                // The banner is back in view.
                if (adsEnabled)  {
                  showBanner();
                }
              }
          });
        interstitial.show();
      }
    }
  // Touches are refused while the interstitial is up.
  public boolean
    dispatchTouchEvent(MotionEvent event)  {
      return interstitial == null;
    }
  public void
    onStart()  {}
  public void
    onResume()  {}
  public void
    onPause()  {}
  public void
    onStop()  {}
  public void
    onDestroy()  {
      disableAds();

      if (interstitial != null)  {
        interstitial.dismiss();
      }
    }
  private void
    showBanner()  {

      if (bannerView != null)  {
        bannerView.setVisibility(View.VISIBLE);
      }
      if (shownListener != null)  {
        shownListener.onAdShown(activity);
      }
    }
}
