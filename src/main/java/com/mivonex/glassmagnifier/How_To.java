/*
 * Displays the how-to layout as a plain activity and keeps the default back behaviour.
 */
package com.mivonex.glassmagnifier;

import android.app.Activity;
import android.os.Bundle;

public class How_To extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how__to);
    }



    public void onBackPressed() {
        super.onBackPressed();
    }
}
