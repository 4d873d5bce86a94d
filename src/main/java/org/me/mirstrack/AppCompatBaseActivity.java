package org.me.mirstrack;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen: applies the theme chosen in SettingsListActivity (default preferences,
 * AppConfiguration.AppTheme_TypeString). The value is read once and kept in AppConfiguration.AppTheme;
 * GridActivity resets it to 0 at start, so a change applies after a restart.
 */
public class AppCompatBaseActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (AppConfiguration.AppTheme == 0)
			AppConfiguration.AppTheme = PreferenceManager.getDefaultSharedPreferences(this).getInt(AppConfiguration.AppTheme_TypeString, R.style.AppTheme);
		setTheme(AppConfiguration.AppTheme);
		super.onCreate(savedInstanceState);
	}
}
