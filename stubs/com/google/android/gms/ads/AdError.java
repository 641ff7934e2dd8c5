// Stand-in for the Google Mobile Ads service: the error that an ad that fails to show reports.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
