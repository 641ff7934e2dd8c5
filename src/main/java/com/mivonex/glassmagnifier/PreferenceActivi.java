package com.mivonex.glassmagnifier;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The options screen. MagnifierActivity reads the two keys again on resume.
 */
public class PreferenceActivi extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each preference is saved in the default shared preferences under the key its XML gives.
		addPreferencesFromResource(R.xml.preference);
	}
}
