/*
 * Shows a summary URI built from a scheme and a host that are stored in the default shared
 * preferences under keys derived from this preference's key. A click removes both stored values.
 * getSummary reads the values on each call, and the listeners call notifyChanged so the displayed
 * summary is rebuilt.
 */
package com.zenteno.artisto.fragment.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class UrlResetPreference extends Preference {
	public UrlResetPreference(Context context) {
		super(context);
		registerListeners();
	}

	public UrlResetPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		registerListeners();
	}

	public UrlResetPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		registerListeners();
	}

	private void registerListeners() {
		setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Refreshes only when the changed key is one of the derived scheme or host keys;
				// returning true accepts the new value either way.
				if (preference.getKey().equals("ru.pelraro.preference_scheme_" + getKey()) ||
						preference.getKey().equals("ru.pelraro.preference_host_" + getKey())) {
					notifyChanged();
				}

				return true;
			}
		});
		setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Only a click on this preference's own key clears the two derived entries; apply
				// writes them asynchronously.
				if (preference.getKey().equals(getKey())) {
					final String schemeKey = "ru.pelraro.preference_scheme_" + getKey();
					final String hostKey = "ru.pelraro.preference_host_" + getKey();

					PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
							.remove(schemeKey)
							.remove(hostKey)
							.apply();

					notifyChanged();
				}
				return true;
			}
		});
	}

	@Override
	public CharSequence getSummary() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

		final String schemeKey = "ru.pelraro.preference_scheme_" + getKey();
		final String hostKey = "ru.pelraro.preference_host_" + getKey();

		// A missing entry reads as null and is passed to the builder as null.
		String scheme = preferences.getString(schemeKey, null);
		String host = preferences.getString(hostKey, null);

		// encodedAuthority takes the stored host string as already encoded.
		return new Uri.Builder().scheme(scheme).encodedAuthority(host).build().toString();
	}

}
