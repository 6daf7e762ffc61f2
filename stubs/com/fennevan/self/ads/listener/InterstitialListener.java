// Stand-in for the house promo library's listener: SelfAdsInterstitial's stand-in calls it.
package com.fennevan.self.ads.listener;

public interface
  InterstitialListener  {

  void
    onLoaded();
  void
    onShown();
  void
    onClicked();
  void
    onClosed();
  void
    onError(Exception ex);
}
