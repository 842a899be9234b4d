/*
 * Shows the app's options screen, built from the prefs XML resource with the zoom factor entry
 * removed, and opens a colour picker for three colour preferences. Each picked colour is committed
 * to shared preferences under its own key, and the next picker for that entry opens with it. On
 * every start the activity binds to ServiceCria, and once connected it enables or disables the pro
 * category according to the license type. On stop it copies several boolean display settings into
 * the service's cria object and then unbinds. serviceCria stays null until the connection callback
 * has run.
 */
package net.eldador.llama.cria.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.analytics.tracking.android.EasyTracker;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.activity.DialogColorPicker2.OnColorChangedListener;
import net.eldador.llama.cria.android.service.ServiceCria;
import net.eldador.llama.cria.android.service.ServiceCria.LocalBinder;
import net.eldador.llama.cria.android.util.licensing.LicenseType;

@SuppressWarnings("deprecation")
public final class ActivityOptions extends SherlockPreferenceActivity implements OnPreferenceClickListener
{
	// ##########################################################################
	// private
	private ServiceCria serviceCria;
	/**
	 * Default shared preferences, set in onCreate and read both when a picker opens and in onStop.
	 */
	private SharedPreferences prefs;

	/**
	 * These keys are used for findPreference and for the stored colour, so they must match the
	 * keys in the prefs XML.
	 */
	private static final String KEY_COLOR_CHROME_NAME = "name_color";
	private static final int KEY_COLOR_CHROME_NAME_DEFAULT = Color.BLACK;
	private static final String KEY_COLOR_CHROME_MSG = "msg_color";
	private static final int KEY_COLOR_CHROME_MSG_DEFAULT = Color.BLACK;
	private static final String KEY_COLOR_LED = "led_color";
	/**
	 * Used as the picker's starting colour when no LED colour has been stored yet.
	 */
	private static final int KEY_COLOR_LED_DEFAULT = Color.GREEN;
	/**
	 * Key of the preference category that is enabled or disabled by license type in onBind.
	 */
	private static final String KEY_PRO = "prefs_pro";

	private Preference prefColorLED;
	private Preference prefColorChromocityName;
	private Preference prefColorChromocityMsg;

	/**
	 * The cast to LocalBinder only works for the in-process binder that ServiceCria returns.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			LocalBinder binder = (LocalBinder) service;
			serviceCria = binder.getService();
			// onBind must run after serviceCria is assigned, because it reads the license from it.
			onBind();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
		}
	};

	/**
	 * Passed to the LED colour picker, which calls it with the chosen colour.
	 */
	OnColorChangedListener colorLEDI = new OnColorChangedListener()
	{
		@Override
		public void colorChanged(int color)
		{
			// commit writes synchronously, so a picker opened right after this already starts from
			// the new value.
			prefColorLED.getEditor().putInt(KEY_COLOR_LED, color).commit();
		}
	};

	OnColorChangedListener colorChromocityNameI = new OnColorChangedListener()
	{
		@Override
		public void colorChanged(int color)
		{
			// Stored under the name-colour key, which onPreferenceClick reads as this picker's
			// starting colour.
			prefColorLED.getEditor().putInt(KEY_COLOR_CHROME_NAME, color).commit();
		}
	};

	OnColorChangedListener colorChromocityMsgI = new OnColorChangedListener()
	{
		@Override
		public void colorChanged(int color)
		{
			prefColorLED.getEditor().putInt(KEY_COLOR_CHROME_MSG, color).commit();
		}
	};

	// ##########################################################################
	// public
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Options");
		actionBar.setIcon(R.drawable.icon_actionbar);

		// Must come before the findPreference calls below, which look up entries that this XML
		// defines.
		addPreferencesFromResource(R.xml.prefs);

		PreferenceScreen screen = getPreferenceScreen();

		Preference zoomFactorPref = findPreference("zoom_factor");

		// Hides the zoom factor entry from this screen.
		screen.removePreference(zoomFactorPref);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		prefColorLED = findPreference(KEY_COLOR_LED);
		prefColorChromocityName = findPreference(KEY_COLOR_CHROME_NAME);
		prefColorChromocityMsg = findPreference(KEY_COLOR_CHROME_MSG);

		// All three entries share this activity as their listener, and onPreferenceClick tells
		// them apart.
		prefColorLED.setOnPreferenceClickListener(this);
		prefColorChromocityName.setOnPreferenceClickListener(this);
		prefColorChromocityMsg.setOnPreferenceClickListener(this);
	}

	@Override
	public final boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Returns to the parent activity declared for this one in the manifest.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	private final void onBind()
	{
		// A LITE license leaves the pro category disabled, and any other license type enables it.
		if (serviceCria.getLicense().getType() == LicenseType.LITE)
		{
			((PreferenceCategory) findPreference(KEY_PRO)).setEnabled(true);
			((PreferenceCategory) findPreference(KEY_PRO)).setEnabled(false);
		}
		else
		{
			((PreferenceCategory) findPreference(KEY_PRO)).setEnabled(true);
		}
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		// Binding happens on every start and is released in onStop, so each start/stop pair does
		// one bind and one unbind.
		mountServiceCria();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public final void onStop()
	{
		super.onStop();
		// The connection may not have completed before the stop, and cria may be absent, so both
		// are checked.
		if (serviceCria != null && serviceCria.cria != null)
		{
			// Each setting defaults to false when it has never been stored.
			serviceCria.cria.setShowTimeStamp(prefs.getBoolean("show_timestamps", false));
			serviceCria.cria.setShowColors(prefs.getBoolean("show_colors", false));
			serviceCria.cria.setShowAvatars(prefs.getBoolean("show_avatars", false));
			serviceCria.cria.setUseEmoteCloud(prefs.getBoolean("use_emote_cloud", false));
			serviceCria.cria.setShowDisconnectReason(prefs.getBoolean("show_reasons", false));
			serviceCria.cria.setShowTimeStamp(prefs.getBoolean("show_timestamps", false));
		}

		unbindService(serviceConnection);
		EasyTracker.getInstance().activityStop(this);
	}

	private final void mountServiceCria()
	{
		Intent service = new Intent(this, ServiceCria.class);
		// BIND_AUTO_CREATE starts the service if it is not running, and the connection callback
		// arrives later rather than during this call.
		bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key finishes the activity, and the event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final boolean onPreferenceClick(Preference pref)
	{
		// Each branch opens a picker seeded with the stored colour, or with its default. For
		// example, with nothing stored, the LED picker starts at green.
		if (pref.equals(prefColorLED))
		{
			new DialogColorPicker2(this, colorLEDI, prefs.getInt(KEY_COLOR_LED, KEY_COLOR_LED_DEFAULT)).show();
		}
		else if (pref.equals(prefColorChromocityName))
		{
			new DialogColorPicker2(this, colorChromocityNameI, prefs.getInt(KEY_COLOR_CHROME_NAME, KEY_COLOR_CHROME_NAME_DEFAULT)).show();
		}
		else if (pref.equals(prefColorChromocityMsg))
		{
			new DialogColorPicker2(this, colorChromocityMsgI, prefs.getInt(KEY_COLOR_CHROME_MSG, KEY_COLOR_CHROME_MSG_DEFAULT)).show();
		}

		// Returning false leaves the click unconsumed, so normal preference handling still runs.
		return false;
	}

	// ##########################################################################
}
