// Stand-in for the house promo interstitial. It fetches and decodes nothing: its promo is a plain
// placeholder dialog, ready once the main looper has run the load.
package com.fennevan.self.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.fennevan.self.ads.listener.InterstitialListener;

public class
  SelfAdsInterstitial  {

  private final Context
    context;
  private InterstitialListener
    listener;
  private boolean
    autoShow = true;
  private boolean
    ready = false;

  public
    SelfAdsInterstitial(Context context, char[] promoUrl)  {
      this.context = context;
      new Handler(Looper.getMainLooper()).post(new Runnable()  {
          @Override
          public void
            run()  {
              ready = true;

              if (listener != null)  {
                listener.onLoaded();
              }
              if (autoShow)  {
                show();
              }
            }
        });
    }
  public void
    setListener(InterstitialListener listener)  {
      this.listener = listener;
    }
  public void
    setAutoShow(boolean autoShow)  {
      this.autoShow = autoShow;
    }
  public boolean
    isReady()  {
      return ready;
    }
  public void
    show()  {

      if (ready)  {
        AlertDialog dialog = new AlertDialog.Builder(context)
          .setMessage("House promo")
          .setPositiveButton(android.R.string.ok, null)
          .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()  {
            @Override
            public void
              onDismiss(DialogInterface d)  {

                if (listener != null)  {
                  listener.onClosed();
                }
              }
          });
        dialog.show();

        if (listener != null)  {
          listener.onShown();
        }
      }
    }
}
