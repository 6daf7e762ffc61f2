/*
 * Runs a siren soundboard screen whose buttons start and stop looping sounds, with ads, consent
 * and an in-app purchase that turns ads off. onCreate wires everything in a fixed order:
 * analytics, tracker, billing, ads, consent, then the sound pool and finally the buttons that read
 * from it. A playing button keeps its playback handle in its view tag, which is a SoundClip, an
 * Integer SoundPool stream id or the QSirenPlayer. A null tag means the button is idle.
 * activeButtons lists the playing buttons oldest first, and the stop, pause, resume and power-off
 * paths all work from these tags and that list.
 */
package com.fennevan.firetrucksirens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.billingclient.api.Purchase;
import com.fennevan.firetrucksirens.siren.QSirenListener;
import com.fennevan.firetrucksirens.siren.QSirenPlayer;
import com.fennevan.self.ads.SelfAdsInterstitial;
import com.fennevan.self.ads.listener.InterstitialListener;

import lib.shared.core.ads.AdClosedListener;
import lib.shared.core.ads.AdLoadedListener;
import lib.shared.core.ads.AdManager;
import lib.shared.core.ads.AdProvider;
import lib.shared.core.ads.AdShownListener;
import lib.shared.core.sound.SoundClip;
import lib.shared.core.billing.BillingManager;
import lib.shared.core.billing.callback.BillingListener;
import lib.shared.core.consent.ConsentForm;
import lib.shared.core.consent.ConsentListener;
import lib.shared.core.consent.ConsentOptions;
import lib.shared.core.layout.LayoutAnimator;
import lib.shared.core.privacy.PrivacyDialog;
import lib.shared.core.social.share.Analytics;
import lib.shared.core.tracking.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives purchase results as the BillingListener and Q-siren end notices as the QSirenListener.
 * Every UI handler is built in bindButtons.
 */
@SuppressWarnings("deprecation")
public class
  Main
  extends Activity
  implements BillingListener, QSirenListener  {

  /**
   * Passed to the self-promo interstitial in initAds. That interstitial is only shown on exit.
   */
  private static final char[]
    promoUrl = "https://promo.example/promo.json".toCharArray();

  /**
   * Handed to the ad manager only inside its loaded callback, together with the interstitial unit.
   */
  private static final char[]
    bannerAdUnit = "YOUR_BANNER_AD_UNIT_ID".toCharArray();

  private static final char[]
    interstitialAdUnit = "YOUR_INTERSTITIAL_AD_UNIT_ID".toCharArray();
  /**
   * Passed to the BillingManager constructor. If that constructor throws, billing stays disabled.
   */
  private static final char[]
    billingPublicKey = "YOUR_BILLING_PUBLIC_KEY".toCharArray();

  /**
   * Passed unchanged to Analytics.share when the app is shared.
   */
  private static final char[]
    storeUrl = {
      'h', 't', 't', 'p', 's', ':', '/', '/', 'p', 'l', 'a', 'y', '.',
      'g', 'o', 'o', 'g', 'l', 'e', '.', 'c', 'o', 'm', '/', 's', 't',
      'o', 'r', 'e', '/', 'a', 'p', 'p', 's', '/', 'd', 'e', 't', 'a',
      'i', 'l', 's', '?', 'i', 'd', '=', 'c', 'o', 'm', '.', 'e', 'a',
      's', 't', 'c', 'o', 'd', 'e', 'r', 's', '.', 'f', 'i', 'r', 'e',
      't', 'r', 'u', 'c', 'k', 's', 'i', 'r', 'e', 'n', 's'
    };

  /**
   * Priority argument for every soundPool.play call.
   */
  private int
    soundPriority = 1;
  /**
   * Loop argument for soundPool.play. The value -1 makes the horn sounds repeat until stopped or
   * released.
   */
  private int
    loopMode = -1;
  /**
   * Stream limit for the SoundPool in both the builder path and the legacy constructor path.
   */
  private int
    maxStreams = 5;
  /**
   * Cap on playing buttons for the toggle and Q-siren paths. Reaching it stops and evicts
   * activeButtons.get(0) before a new sound starts.
   */
  private int
    maxActiveButtons = 6;

  private BillingManager
    billingManager;
  private LayoutAnimator
    innerLayoutHelper;

  /**
   * Buttons in the order their sounds started, so index 0 is always the oldest. Each entry has a
   * non-null tag while it is listed.
   */
  private ArrayList<Button>
    activeButtons = new ArrayList<>();

  private ImageView
    titleImage;
  private Button
    powerButton;
  private Button
    qSirenButton;
  private QSirenPlayer
    qSirenPlayer;
  private RelativeLayout
    hiloLayout;
  private RelativeLayout
    wailLayout;
  private RelativeLayout
    yelpLayout;
  /**
   * Maps a key to either a SoundClip (looping sirens) or an Integer SoundPool sound id (horns).
   * The bind methods and stopButton branch on that runtime type.
   */
  private HashMap<String, Object>
    soundMap;
  private SoundPool
    soundPool;
  private ConsentForm
    consentForm;
  private Tracker
    tracker;
  private SelfAdsInterstitial
    interstitialAd;
  private AdManager
    adManager;
  /**
   * Selects the visible siren page: 0 hilo, 1 wail, 2 yelp. bindPageButton keeps it in this range.
   */
  private int
    pageIndex = 0;

  /**
   * Set only by the ad manager's shown and closed callbacks. tickAdTimer counts time only while it
   * is true.
   */
  private boolean
    adShown = false;
  /**
   * Play-time units added by tickAdTimer: 1 per toggle start, 0.3 per Q-siren release and 0.2 per
   * horn release.
   */
  private float
    adCounter = 0f;
  /**
   * Starts at 5. It grows after each interstitial, giving thresholds 5, 10, 20, 40, 80, then 100
   * from then on.
   */
  private float
    adThreshold = 5f;

  /**
   * Null until onCreateOptionsMenu runs, so the menu-item helpers do nothing before then.
   */
  private Menu
    optionsMenu;

  private void
    showConsent()  {
      consentForm.show();
    }
  /**
   * The power button acts as a global stop. It only does anything when its tag is set, which
   * activatePowerButton does.
   */
  private void
    bindPowerButton()  {
      powerButton.setOnClickListener(new View.OnClickListener()  {
          public void
            onClick(View v)  {

              if (powerButton.getTag() != null)  {

                // stopButton leaves the list alone, so it is safe to iterate here and clear the
                // list afterwards without a ConcurrentModificationException.
                if (!activeButtons.isEmpty())  {

                  for (Button b : activeButtons)  {
                    stopButton(b);
                  }
                  activeButtons.clear();
                }
                resetPowerButton();
              }
            }
        });
    }

  /**
   * Makes the Q-siren a press-and-hold control. Press starts it, moving the finger keeps
   * re-holding it, and lifting releases it. The player ends on its own later and reports that
   * through onSirenStopped.
   */
  private void
    bindQSirenButton()  {
      qSirenButton.setOnTouchListener(new View.OnTouchListener()  {
          public boolean
            onTouch(View v, MotionEvent event)  {

              // Move and down are tested separately rather than as one chain. A move keeps calling
              // hold and shows the held drawable.
              if (event.getAction() == MotionEvent.ACTION_MOVE)  {

                qSirenPlayer.hold();
                qSirenButton.setBackgroundResource(R.drawable.qsiren_held);
              }
              if (event.getAction() == MotionEvent.ACTION_DOWN)  {

                // A press while the player is still winding down does not restart it or add the
                // button to the list a second time.
                if (!qSirenPlayer.isRunning())  {

                  if (activeButtons.size() >= maxActiveButtons)  {
                    stopButton(activeButtons.get(0));
                    activeButtons.remove(0);
                  }
                  qSirenPlayer.start();
                  qSirenPlayer.hold();
                  // The tag is set again because a previous stopButton call cleared it, and
                  // stopButton, pauseSounds and resumeSounds find the player through the tag.
                  qSirenButton.setTag(qSirenPlayer);
                  activeButtons.add(qSirenButton);
                  activatePowerButton();
                }
              }
              else if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL)  {

                qSirenPlayer.release();
                qSirenButton.setBackgroundResource(R.drawable.round_on);
                tickAdTimer(0.3f);
              }
              // Returning true consumes every event, so this view keeps receiving the move and up
              // events that follow a down.
              return true;
            }
        });
    }
  private void
    shareApp()  {
      Analytics.share(this, storeUrl);
    }

  /**
   * Stops every listed button and empties the list before leaving through exitApp. It does nothing
   * when the list is empty.
   */
  private void
    stopAllSounds()  {

      if (activeButtons != null && !activeButtons.isEmpty())  {

        for (Button b : activeButtons)  {
          stopButton(b);
        }
        activeButtons.clear();

        if (qSirenPlayer != null)  {
          qSirenPlayer.stop();
        }
      }
    }
  // Shows an interstitial once enough play time has accumulated; the interval doubles each time, up to 100.
  private void
    tickAdTimer(float timeSpent)  {

      // Nothing accumulates for premium users or while no ad is shown. adShown turns true when
      // the ad manager reports an ad shown and false when it is closed.
      if (!isPremium() && adShown)  {

        adCounter += timeSpent;

        // Example with adThreshold at 20: after 20 toggle taps the counter reaches 20, resets to
        // 0, and the threshold becomes 40 before the interstitial is requested.
        if (adCounter >= adThreshold)  {
          adCounter = 0f;

          if (adThreshold > 50f)  {
            adThreshold = 100f;
          }
          else  {
            adThreshold *= 2;
          }
          adManager.showInterstitial();
        }
      }
    }
  /**
   * Stops whatever the tag holds and marks the button idle. It does not touch activeButtons, so
   * the caller must remove or clear the entry.
   */
  private void
    stopButton(Button b)  {

      if (b.getTag() != null)  {

        if (b.getTag() instanceof SoundClip)  {
          ((SoundClip)b.getTag()).stop();
        }
        if (b.getTag() instanceof Integer)  {
          soundPool.stop(((Integer)b.getTag()));
        }
        if (b.getTag() instanceof QSirenPlayer)  {
          ((QSirenPlayer)b.getTag()).stop();
        }
        // Round controls (power call and Q-siren) return to the round idle drawable, and all other
        // buttons return to the rectangular one.
        b.setBackgroundResource(
          (b.getId() == R.id.btnPowerCall || b.getId() == R.id.btnQSiren) ?
          R.drawable.round_idle : R.drawable.btn_idle);
        // Clearing the tag is what the click and touch handlers read as idle. A later tap then
        // starts the sound instead of stopping it.
        b.setTag(null);
      }
    }
  /**
   * Makes a toggle: a tap on an idle button starts its sound, and a tap on a playing one releases
   * it. A null sound, meaning a key missing from soundMap, leaves the button without a listener.
   */
  private void
    bindSoundButton(final Button b, final Object sound)  {

      if (sound != null)  {
        b.setOnClickListener(new View.OnClickListener()  {
            public void
              onClick(View v)  {

              if (b.getTag() == null)  {

                // Example: with six buttons playing, a seventh tap stops and removes the oldest
                // first, so the list stays at six.
                if (activeButtons.size() >= maxActiveButtons)  {
                  stopButton(activeButtons.get(0));
                  activeButtons.remove(0);
                }

                if (sound instanceof SoundClip)  {
                  ((SoundClip)sound).play();
                  b.setTag(sound);
                }

                if (sound instanceof Integer)  {

                  // The stored value is the stream id returned by play, not the sound id, because
                  // stop, pause and resume act on streams. The arguments are sound id, left and
                  // right volume, priority, loop (-1 loops until
                  // stopped) and rate 1.
                  b.setTag(soundPool.play(
                    (Integer)sound, 1, 1, soundPriority, loopMode, 1));
                }
                // Only the power-call button uses the round "on" drawable. Every other toggle uses
                // the rectangular one.
                b.setBackgroundResource(
                  (b.getId() == R.id.btnPowerCall) ? R.drawable.round_on
                  : R.drawable.btn_on);
                activeButtons.add(b);
                activatePowerButton();
                // A toggle start counts as a full unit toward the next interstitial.
                tickAdTimer(1f);
              }
              else if (b.getTag() != null)   {
                releaseButton(b);
              }
            }
          });
      }
    }
  /**
   * Billing callbacks pass their message here. A null or empty message shows no dialog.
   */
  private void
    showMessage(String text)  {

      if (TextUtils.isEmpty(text))  {
        return;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(text);
      builder.setNeutralButton(android.R.string.ok, null);

      AlertDialog dialog = builder.create();
      dialog.show();
    }
  /**
   * Shared stop path for toggles and for the Q-siren's own end. Once the last sound is removed,
   * the power button goes back to off.
   */
  private void
    releaseButton(Button b)  {

      stopButton(b);
      activeButtons.remove(b);

      if (activeButtons.isEmpty())  {
        resetPowerButton();
      }
    }
  /**
   * Plays only while the finger is down and stops on up or cancel. Unlike the toggle path, this
   * does not evict the oldest sound.
   */
  private void
    bindHoldSoundButton(final Button b, final Object sound)  {

      if (sound != null)  {
        b.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean
            onTouch(View v, MotionEvent event) {

              if (event.getAction() == MotionEvent.ACTION_DOWN)  {

                if (b.getTag() == null)  {

                  if (sound instanceof SoundClip)  {
                    ((SoundClip)sound).play();
                    b.setTag(sound);
                  }

                  if (sound instanceof Integer)  {

                    b.setTag(soundPool.play(
                      (Integer)sound, 1, 1, soundPriority, loopMode, 1));
                  }
                  b.setBackgroundResource(R.drawable.btn_on);
                  activeButtons.add(b);
                  activatePowerButton();
                }
              }
              else if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL)  {

                if (b.getTag() != null)  {

                  if (sound instanceof SoundClip)  {
                    ((SoundClip)sound).stop();
                  }
                  if (sound instanceof Integer)  {
                    // For SoundPool sounds the tag holds the stream id returned by play, and that
                    // id is what stop needs.
                    soundPool.stop(((Integer)b.getTag()));
                  }
                  b.setBackgroundResource(R.drawable.btn_idle);
                  b.setTag(null);

                  // Removal is guarded because power-off may already have stopped this button and
                  // cleared the list.
                  if (activeButtons.contains(b))  {
                    activeButtons.remove(b);
                  }

                  if (activeButtons.isEmpty())  {
                    resetPowerButton();
                  }
                  tickAdTimer(0.2f);
                }
              }
              return true;
            }
          });
      }
    }
  /**
   * Next and Prev share this handler and branch on the view id. Presses at either end (0 or 2)
   * only change the button drawable.
   */
  private void
    bindPageButton(final Button b)  {

      b.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean
            onTouch(View v, MotionEvent event) {

              if (event.getAction() == MotionEvent.ACTION_DOWN)  {

                if (b.getId() == R.id.btnNext)  {

                  if (pageIndex < 2)  {
                    pageIndex++;
                    updatePage();
                  }
                }
                else if (b.getId() == R.id.btnPrev)  {

                  if (pageIndex > 0)  {
                    pageIndex--;
                    updatePage();
                  }
                }
                b.setBackgroundResource(R.drawable.btn_on);
              }
              else if (event.getAction() == MotionEvent.ACTION_UP)  {
                b.setBackgroundResource(R.drawable.btn_idle);
              }
              return true;
            }
          });
    }
  /**
   * Logs the tap every time, but launches a purchase only when initBilling created a manager
   * without throwing.
   */
  private void
    buyPremium()  {

      tracker.logEvent("MainActivity", "Menu Buy Click");

      if (billingManager != null)  {
        billingManager.launchPurchase();
      }
    }
  /**
   * No effect until the menu exists. onCreateOptionsMenu repeats this check itself.
   */
  private void
    hidePremiumItem()  {

      if (optionsMenu != null)  {
        optionsMenu.findItem(R.id.buy_premium).setVisible(false);
      }
    }
  private void
    showConsentItem()  {

      if (optionsMenu != null)  {
        optionsMenu.findItem(R.id.consent).setVisible(true);
      }
    }
  private void
    showPremiumItem()  {

      if (optionsMenu != null)  {
        optionsMenu.findItem(R.id.buy_premium).setVisible(true);
      }
    }
  private void
    finishApp()  {
      this.finish();
    }
  /**
   * Non-premium users see the ready promo interstitial, and the app finishes from that ad's
   * onClosed callback. In every other case the app finishes at once.
   */
  private void
    exitApp()  {
      stopAllSounds();

      if (!isPremium() && interstitialAd != null && interstitialAd.isReady())  {
        interstitialAd.show();
      }
      else  {
        finishApp();
      }
    }
  /**
   * Sets up two separate ad paths. The promo interstitial is loaded with auto-show off and is
   * shown only from exitApp. The ad manager supplies the banner and the play-time interstitials.
   * All listeners are attached before initialize is called.
   */
  private void
    initAds()  {

      interstitialAd = new SelfAdsInterstitial(this, promoUrl);
      interstitialAd.setListener(new InterstitialListener()  {

          @Override
          public void
            onClosed()  {
              finishApp();
            }
          @Override
          public void
            onLoaded()  {}
          @Override
          public void
            onShown()  {}
          @Override
          public void
            onClicked()  {}
          @Override
          public void
            onError(Exception ex)  {}
        });
      interstitialAd.setAutoShow(false);

      adManager = new AdProvider(this);
      adManager.setShownListener(new AdShownListener()  {

          @Override
          public void
            onAdShown(Context context)  {
              adShown = true;
            }
         });
      // Each close clears adShown and loads the next interstitial, so a later threshold hit has
      // one ready.
      adManager.setClosedListener(new AdClosedListener()  {

          @Override
          public void
            onAdClosed(Context context)  {
              adShown = false;
              adManager.loadInterstitial();
            }
        });
      adManager.setLoadedListener(new AdLoadedListener()  {

          // The banner goes into the adView container and ads are enabled here only when the user
          // is not premium. A purchase made later calls disableAds from onPremiumActivated.
          @Override
          public void
            onAdLoaded(Context context)  {
              adManager.setBannerAdUnit(bannerAdUnit);
              adManager.setInterstitialAdUnit(interstitialAdUnit);
              RelativeLayout adLayout = findViewById(R.id.adView);
              adLayout.addView(adManager.getBannerView());
              adManager.loadInterstitial();

              if (!isPremium())  {

                if (adManager != null)  {
                  adManager.enableAds();
                }
              }
            }
        });
      adManager.initialize();
    }
  /**
   * Builds the consent form from string resources. If the user revokes consent, analytics is
   * turned off and the app leaves through exitApp.
   */
  private void
    initConsent()  {
      ConsentOptions consentOptions = new ConsentOptions();
      consentOptions.privacyText = getResources().getString(R.string.privacy);
      consentOptions.revokeInfoText = getResources().getString(R.string.consent_revoke_info);

      consentForm = new ConsentForm(this, consentOptions);
      consentForm.setListener(new ConsentListener()  {

          @Override
          public void
            onConsentRevoked(Context context)  {
              Analytics.disable();
              exitApp();
            }
        });
    }
  private void
    initSdk()  {
      Analytics.initialize();
    }
  /**
   * Reads soundMap, so it must run after initSoundPool. Each key here must match a key put there,
   * or that button stays unbound.
   */
  private void
    bindButtons()  {

      bindSoundButton(findViewById(R.id.btnHiLo1),
        soundMap.get("hilo1"));
      bindSoundButton(findViewById(R.id.btnHiLo2),
        soundMap.get("hilo2"));
      bindSoundButton(findViewById(R.id.btnHiLo3),
        soundMap.get("hilo3"));
      bindSoundButton(findViewById(R.id.btnHiLo4),
        soundMap.get("hilo4"));
      bindSoundButton(findViewById(R.id.btnHiLo5),
        soundMap.get("hilo5"));
      bindSoundButton(findViewById(R.id.btnHiLo6),
        soundMap.get("hilo6"));

      bindSoundButton(findViewById(R.id.btnWail1),
        soundMap.get("wail1"));
      bindSoundButton(findViewById(R.id.btnWail2),
        soundMap.get("wail2"));
      bindSoundButton(findViewById(R.id.btnWail3),
        soundMap.get("wail3"));
      bindSoundButton(findViewById(R.id.btnWail4),
        soundMap.get("wail4"));
      bindSoundButton(findViewById(R.id.btnWail5),
        soundMap.get("wail5"));
      bindSoundButton(findViewById(R.id.btnWail6),
        soundMap.get("wail6"));

      bindSoundButton(findViewById(R.id.btnYelp1),
        soundMap.get("yelp1"));
      bindSoundButton(findViewById(R.id.btnYelp2),
        soundMap.get("yelp2"));
      bindSoundButton(findViewById(R.id.btnYelp3),
        soundMap.get("yelp3"));
      bindSoundButton(findViewById(R.id.btnYelp4),
        soundMap.get("yelp4"));
      bindSoundButton(findViewById(R.id.btnYelp5),
        soundMap.get("yelp5"));
      bindSoundButton(findViewById(R.id.btnYelp6),
        soundMap.get("yelp6"));

      bindSoundButton(findViewById(R.id.btnMix1),
        soundMap.get("mix1"));
      bindSoundButton(findViewById(R.id.btnMix2),
        soundMap.get("mix2"));
      bindSoundButton(findViewById(R.id.btnMix3),
        soundMap.get("mix3"));

      bindHoldSoundButton(findViewById(R.id.btnHorn1),
        soundMap.get("horn1"));
      bindHoldSoundButton(findViewById(R.id.btnHorn2),
        soundMap.get("horn2"));
      bindHoldSoundButton(findViewById(R.id.btnPriority1),
        soundMap.get("priority1"));

      // Power call is an ordinary toggle. Its round drawables come from the id checks in
      // stopButton and bindSoundButton.
      bindSoundButton(findViewById(R.id.btnPowerCall),
        soundMap.get("powercall"));
      // The cast holds because "qsiren" is stored as a SoundClip.
      qSirenPlayer = new QSirenPlayer(this, (SoundClip)soundMap.get("qsiren"));
      qSirenButton = findViewById(R.id.btnQSiren);
      qSirenButton.setTag(qSirenPlayer);
      bindQSirenButton();

      // The page views must be looked up before updatePage, which writes to all four of them.
      hiloLayout = findViewById(R.id.hiloLayout);
      wailLayout = findViewById(R.id.wailLayout);
      yelpLayout = findViewById(R.id.yelpLayout);
      titleImage = findViewById(R.id.imgMainPanelTitle);
      updatePage();

      Button bNext = findViewById(R.id.btnNext);
      Button bPrev = findViewById(R.id.btnPrev);
      bindPageButton(bNext);
      bindPageButton(bPrev);

      // The sound listeners read powerButton only when an event fires, so assigning it after they
      // are bound is fine.
      powerButton = findViewById(R.id.btnPwr);
      bindPowerButton();
      innerLayoutHelper = new LayoutAnimator(this,
        findViewById(R.id.innerLayout));
      innerLayoutHelper.apply();

      findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener()  {
          public void
            onClick(View v)  {
              tracker.logEvent("MainActivity", "Button Menu Click");
              openOptionsMenu();
            }
        });
      findViewById(R.id.social).setOnClickListener(new View.OnClickListener()  {
          public void
            onClick(View v)  {
              tracker.logEvent("MainActivity", "Button Share Click");
              shareApp();
            }
        });
    }
  /**
   * Touches the default shared preferences and keeps no reference to them.
   */
  private void
    initPreferences()  {
      PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    }
  /**
   * Any exception leaves billingManager null. isPremium then reports false and buyPremium does
   * nothing.
   */
  private void
    initBilling()  {

      try  {
        billingManager = new BillingManager(this, this, billingPublicKey);
        billingManager.connect();
      }
      catch (Exception ex)  {
        billingManager = null;
      }
    }
  /**
   * On API 21 and later the pool is built with media usage and music content attributes. Older
   * devices use the legacy constructor on the music stream. Both paths cap playback at maxStreams.
   */
  private void
    initSoundPool()  {

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  {
        SoundPool.Builder b = new SoundPool.Builder();

        b.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        b.setMaxStreams(maxStreams);

        soundPool = b.build();
      }
      else  {

        soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 100);
      }
      soundMap = new HashMap<String, Object>();

      SoundClip clip = new SoundClip(this);
      clip.setResource(R.raw.hilo1);
      clip.setLooping(true);
      soundMap.put("hilo1", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.hilo2);
      clip.setLooping(true);
      soundMap.put("hilo2", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.hilo3);
      clip.setLooping(true);
      soundMap.put("hilo3", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.hilo4);
      clip.setLooping(true);
      soundMap.put("hilo4", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.hilo5);
      clip.setLooping(true);
      soundMap.put("hilo5", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.hilo6);
      clip.setLooping(true);
      soundMap.put("hilo6", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.wail1);
      clip.setLooping(true);
      soundMap.put("wail1", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.wail2);
      clip.setLooping(true);
      soundMap.put("wail2", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.wail3);
      clip.setLooping(true);
      soundMap.put("wail3", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.wail4);
      clip.setLooping(true);
      soundMap.put("wail4", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.wail5);
      clip.setLooping(true);
      soundMap.put("wail5", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.wail6);
      clip.setLooping(true);
      soundMap.put("wail6", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.yelp1);
      clip.setLooping(true);
      soundMap.put("yelp1", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.yelp2);
      clip.setLooping(true);
      soundMap.put("yelp2", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.yelp3);
      clip.setLooping(true);
      soundMap.put("yelp3", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.yelp4);
      clip.setLooping(true);
      soundMap.put("yelp4", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.yelp5);
      clip.setLooping(true);
      soundMap.put("yelp5", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.yelp6);
      clip.setLooping(true);
      soundMap.put("yelp6", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.mix1);
      clip.setLooping(true);
      soundMap.put("mix1", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.mix2);
      clip.setLooping(true);
      soundMap.put("mix2", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.mix3);
      clip.setLooping(true);
      soundMap.put("mix3", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.qsiren);
      clip.setLooping(true);
      soundMap.put("qsiren", clip);

      clip = new SoundClip(this);
      clip.setResource(R.raw.powercall);
      clip.setLooping(true);
      soundMap.put("powercall", clip);

      // Horns are loaded into the SoundPool and stored as Integer sound ids. The hold handler
      // passes them to soundPool.play.
      soundMap.put("horn1", soundPool.load(this, R.raw.horn1, 1));
      soundMap.put("horn2", soundPool.load(this, R.raw.horn2, 1));
      soundMap.put("priority1", soundPool.load(this, R.raw.priority1, 1));
    }
  private void
    initTracker()  {
      tracker = new Tracker(this);
    }
  /**
   * A null manager, meaning billing failed to start, counts as not premium.
   */
  private boolean
    isPremium()  {
      return billingManager != null ? billingManager.isPurchased() : false;
    }
  /**
   * Pauses playback without clearing tags or the list, so resumeSounds can restart exactly the
   * same sounds and streams.
   */
  private void
    pauseSounds()  {

      if (!activeButtons.isEmpty())  {

        for (Button b : activeButtons)  {

          if (b.getTag() instanceof SoundClip)  {
            ((SoundClip)b.getTag()).pause();
          }
          if (b.getTag() instanceof Integer)  {
            soundPool.pause(((Integer)b.getTag()));
          }
          if (b.getTag() instanceof QSirenPlayer)  {
            ((QSirenPlayer)b.getTag()).pause();
          }
        }
      }
    }
  private void
    showPrivacyInfo()  {
      PrivacyDialog.show(this, getResources().getString(R.string.privacy_info).replace("{0}", String.valueOf(PrivacyDialog.policyVersion)));
    }
  /**
   * A null tag marks the power button as off, and bindPowerButton then ignores taps on it.
   */
  private void
    resetPowerButton()  {
      powerButton.setTag(null);
      powerButton.setBackgroundResource(R.drawable.power_off);
    }
  /**
   * The tag value only needs to be non-null. bindPowerButton tests it against null.
   */
  private void
    activatePowerButton()  {
      powerButton.setTag("buttonon");
      powerButton.setBackgroundResource(R.drawable.power_on);
    }
  /**
   * Shows exactly one of the three layouts and its matching title. Values outside 0 to 2 leave the
   * views as they are.
   */
  private void
    updatePage()  {

      switch (pageIndex)  {
        case 0:
          titleImage.setImageResource(R.drawable.title_hilo);
          hiloLayout.setVisibility(View.VISIBLE);
          wailLayout.setVisibility(View.GONE);
          yelpLayout.setVisibility(View.GONE);
          break;
        case 1:
          titleImage.setImageResource(R.drawable.title_wail);
          hiloLayout.setVisibility(View.GONE);
          wailLayout.setVisibility(View.VISIBLE);
          yelpLayout.setVisibility(View.GONE);
          break;
        case 2:
          titleImage.setImageResource(R.drawable.title_yelp);
          hiloLayout.setVisibility(View.GONE);
          wailLayout.setVisibility(View.GONE);
          yelpLayout.setVisibility(View.VISIBLE);
          break;
      }
    }
  private void
    resumeSounds()  {

      if (!activeButtons.isEmpty())  {

        for (Button b : activeButtons)  {

          if (b.getTag() instanceof SoundClip)  {
            ((SoundClip)b.getTag()).resume();
          }
          if (b.getTag() instanceof Integer)  {
            soundPool.resume(((Integer)b.getTag()));
          }
          if (b.getTag() instanceof QSirenPlayer)  {
            ((QSirenPlayer)b.getTag()).resume();
          }
        }
      }
    }
  /**
   * Posted to the UI thread so the view and activeButtons changes made by releaseButton run there,
   * whatever thread the player reports from.
   */
  @Override
  public void
    onSirenStopped()  {

      runOnUiThread(new Runnable()  {

          @Override
          public void
            run()  {
              releaseButton(qSirenButton);
            }
        });
    }
  @Override
  public void
    onPurchaseFailed(int resultCode, String message)  {
      showMessage(message);
      tracker.logEvent("MainActivity", "Buy - Failed");
    }
  @Override
  public void
    onPurchasePending(Purchase purchase, String message)  {
      showMessage(message);
      tracker.logEvent("MainActivity", "Buy - Pending");
    }
  /**
   * Ads and the buy menu item follow the purchase state. The deactivated callback below reverses
   * both steps.
   */
  @Override
  public void
    onPremiumActivated()  {

      if (adManager != null)  {
        adManager.disableAds();
      }

      if (optionsMenu != null)  {
        hidePremiumItem();
      }
    }
  @Override
  public void
    onPurchaseSuccess(Purchase purchase, String message)  {
      showMessage(message);
      tracker.logEvent("MainActivity", "Buy - Success");
    }
  @Override
  public void
    onPremiumDeactivated()  {

      if (adManager != null)  {
        adManager.enableAds();
      }

      if (optionsMenu != null)  {
        showPremiumItem();
      }
    }
  @Override
  public void
    onPurchaseVoided(Purchase purchase, String message)  {
      showMessage(message);
      tracker.logEvent("MainActivity", "Buy - Voided");
    }
  /**
   * The ad manager can veto a touch. When it returns false, the event is reported as consumed and
   * never reaches the screen's views.
   */
  @Override
  public boolean
    dispatchTouchEvent(MotionEvent event)  {

      if (adManager != null)  {

        if (adManager.dispatchTouchEvent(event))  {
          return super.dispatchTouchEvent(event);
        }
        else  {
          return true;
        }
      }
      return super.dispatchTouchEvent(event);
    }
  @Override
  protected void
    onActivityResult(int requestCode, int resultCode, Intent data)  {

      if (requestCode == Analytics.shareRequestCode)  {
        // A cancelled share is logged as failed.
        String shareResult = (resultCode == RESULT_CANCELED) ? "Share - Failed" : "Share - Success";
        tracker.logEvent("MainActivity", shareResult);
      }
      super.onActivityResult(requestCode, resultCode, data);
    }
  @Override
  public void
    onBackPressed()  {
      exitApp();
    }
  @Override
  public void
    onConfigurationChanged(Configuration newConfig)  {

      super.onConfigurationChanged(newConfig);

      if (innerLayoutHelper != null)  {
        innerLayoutHelper.apply();
      }
    }
  @Override
  protected void
    onCreate(Bundle savedInstanceState)  {

      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);

      initSdk();
      initTracker();
      initPreferences();
      initBilling();
      initAds();
      initConsent();
      initSoundPool();
      bindButtons();
    }
  @Override
  public boolean
    onCreateOptionsMenu(Menu menu)  {
      this.getMenuInflater().inflate(R.menu.menu, menu);
      optionsMenu = menu;

      // The consent item is hidden in the menu resource by default and shown only when the consent
      // form says it is required.
      if (consentForm.isRequired())  {
        showConsentItem();
      }

      if (isPremium())  {
        hidePremiumItem();
      }
      return super.onCreateOptionsMenu(menu);
    }
  /**
   * Releases the sound pool, billing connection and ad manager. Any stream ids still held in
   * button tags stop being valid after this.
   */
  @Override
  protected void
    onDestroy()  {

      if (soundPool != null)  {
        soundPool.release();
      }
      super.onDestroy();

      if (billingManager != null)  {
        billingManager.release();
      }

      if (adManager != null)  {
        adManager.onDestroy();
      }
    }
  @Override
  public boolean
    onKeyDown(int keyCode, KeyEvent event)  {

      // The hardware menu key goes through the openOptionsMenu override below.
      switch (keyCode)  {
        case KeyEvent.KEYCODE_MENU:
          openOptionsMenu();
          return true;
      }
      return super.onKeyDown(keyCode, event);
    }
  @Override
  public boolean
    onOptionsItemSelected(MenuItem item)  {
      switch(item.getItemId())  {
        case R.id.exit:
          exitApp();
          return true;
        case R.id.privacy:
          showPrivacyInfo();
          return true;
        case R.id.share:
          tracker.logEvent("MainActivity", "Menu Share Click");
          shareApp();
          return true;
        case R.id.buy_premium:
          buyPremium();
          return true;
        case R.id.consent:
          showConsent();
          return true;
        default:
          return super.onOptionsItemSelected(item);
      }
    }
  /**
   * Pausing sounds here and resuming them in onResume keeps playback tied to the screen being in
   * the foreground.
   */
  @Override
  protected void
    onPause()  {
      super.onPause();

      if (adManager != null)  {
        adManager.onPause();
      }
      pauseSounds();
    }
  @Override
  protected void
    onResume()  {
      super.onResume();

      if (adManager != null)  {
        adManager.onResume();
      }
      resumeSounds();
    }
  @Override
  protected void
    onStart()  {
      super.onStart();

      if (adManager != null)  {
        adManager.onStart();
      }
    }
  @Override
  protected void
    onStop()  {
      super.onStop();

      if (adManager != null)  {
        adManager.onStop();
      }
    }
  // Temporarily reports a large screen layout on bigger screens while the options menu opens.
  @Override
  public void
    openOptionsMenu()  {

      Configuration conf = getResources().getConfiguration();
      int actualLayout = conf.screenLayout;

      // The size bits are masked out. Only xlarge, which is the one size above large, takes this
      // branch, and the full original value is restored once super has been called.
      if ((actualLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >
        Configuration.SCREENLAYOUT_SIZE_LARGE)  {
        conf.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
        super.openOptionsMenu();
        conf.screenLayout = actualLayout;
      }
      else  {
        super.openOptionsMenu();
      }
    }
}
