/*
 * Fills the screen from R.xml.preferences on each creation, so its check boxes write straight into
 * the default shared preferences that the app reads.
 */
package com.elberen.tcc;

import android.os.Bundle;

/**
 * The settings screen opened from the Settings menu item. It shows R.xml.preferences, which the
 * activities and GCMIntentService read from the default shared preferences.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity
{

	@SuppressWarnings( "deprecation" )
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		addPreferencesFromResource( R.xml.preferences );
	}

}
