// Stand-in for the Google Mobile Ads service: a native ad that carries nothing.
package com.google.android.gms.ads.nativead;

/**
 * Concrete and empty here, unlike the SDK's abstract NativeAd, which has asset getters.
 */
public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
