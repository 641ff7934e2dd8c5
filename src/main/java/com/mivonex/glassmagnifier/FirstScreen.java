/*
 * Lets the start button open MagnifierActivity, first showing a preloaded interstitial when one is
 * held. mInterstitialAd is the shared state: loadAd fills it on success and clears it on failure,
 * and the show callbacks clear it once it has been used. A banner and a native template ad are
 * each requested once when the screen is created, apart from the interstitial.
 */
package com.mivonex.glassmagnifier;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Start screen that shows a banner, a native ad and, when one has loaded, an interstitial before
 * opening MagnifierActivity.
 */
public class FirstScreen extends AppCompatActivity {
    public static final String TAG = "FirstScreen";
    AdView adView;
    /**
     * Holds a loaded interstitial until it is shown or fails to show; null means none is ready.
     */
    InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_screen);
        MobileAds.initialize(this);
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Preloads the interstitial so it may be ready by the first tap.
        loadAd();
        TextView start = findViewById(R.id.start);
        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The field is read once into a local, so the check and the show use the same
                // object.
                InterstitialAd interstitialAd = mInterstitialAd;
                if (interstitialAd != null) {
                    // The callback is attached before show, so no event is missed. Navigation to
                    // MagnifierActivity waits for the ad to be dismissed or to fail to show.
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        public void onAdDismissedFullScreenContent() {
                            Log.d("TAG", "The ad was dismissed.");
                            FirstScreen.this.startActivity(new Intent(FirstScreen.this, MagnifierActivity.class));
                        }


                        public void onAdShowedFullScreenContent() {
                            // Cleared on show so a later tap does not reuse it; that tap then
                            // starts a new load.
                            mInterstitialAd = null;
                            Log.d("TAG", "The ad was shown.");
                        }

                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // The ad is dropped, so the next tap loads a fresh one.
                            Log.i(FirstScreen.TAG, adError.getMessage());
                            mInterstitialAd = null;
                            FirstScreen.this.startActivity(new Intent(FirstScreen.this, MagnifierActivity.class));
                        }
                    });
                    interstitialAd.show(FirstScreen.this);
                    return;
                }
                // With no ad ready, a new load starts and navigation goes ahead at once without an
                // ad.
                if (mInterstitialAd == null) {
                    loadAd();
                }
                FirstScreen.this.startActivity(new Intent(FirstScreen.this, MagnifierActivity.class));
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
        });


        // Requested independently of the interstitial; when a native ad arrives it gets default
        // template styles and is bound to the template view.
        new AdLoader.Builder(this, this.getResources().getString(R.string.native_ads_unit_id)).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                TemplateView template = findViewById(R.id.my_template);
                template.setStyles(styles);
                template.setNativeAd(nativeAd);
            }
        }).build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * The load is asynchronous and its result reaches mInterstitialAd only through these
     * callbacks, so a tap before it finishes goes on without an ad.
     */
    public void loadAd() {
        InterstitialAd.load(this, getResources().getString(R.string.interstial_ads_unit_id), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                Log.i(FirstScreen.TAG, "onAdLoaded");
            }

            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i(FirstScreen.TAG, loadAdError.getMessage());
                mInterstitialAd = null;
            }
        });
    }
}
