/*
 * Builds its preference screen from the prefs XML resource and keeps no state itself, so each
 * change is stored by the preference framework in the default shared preferences.
 */
package com.solravel.blindkeyboard;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: vibration, suggestion language and keyboard type. BlindIME reads them
 * from the default shared preferences at the next field.
 */
public class BlindPrefs extends PreferenceActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
