/*
 * Configuration screen for a clock widget: it reads the widget id from the launching intent and
 * shows skin previews in a ViewPager. The user picks a skin by swiping, which sets type, and
 * changes the digital, 24-hour and colour options through preference callbacks that redraw every
 * preview. OK stores these settings in a preferences file named after the widget id, draws the
 * widget at once, returns RESULT_OK with the id and starts the minute alarm if the provider holds
 * none. Any other way of closing keeps the RESULT_CANCELED set in onCreate, and onPause then
 * releases the widget id.
 */
package com.lanmevex.holoclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.viewpagerindicator.LinePageIndicator;

import java.util.Calendar;

public class ConfigureActivity extends FragmentActivity implements
		View.OnClickListener, SupportPreferenceFragment.OnPrefsChangedListener {
	SkinsPagerAdapter adapter;
	ViewPager pager;

	/**
	 * Stays true until OK is pressed; onPause reads it to decide whether the widget id must be
	 * released.
	 */
	Boolean canceled = true;
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	Calendar cal = Calendar.getInstance();
	boolean drawDigitalClock = true;
	boolean use24format = false;

	int color = R.id.color_blue;
	/**
	 * Index of the selected pager page; it stays 0, the first skin, if the user never swipes.
	 */
	int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Setting the cancel result first means back, or an early finish, tells the host that
		// configuration failed.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.config_layout);

		Button okButton = (Button) findViewById(R.id.ok_button);
		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new SkinsPagerAdapter(this);
		pager.setAdapter(adapter);
		pager.setBackgroundDrawable(getWallpaper());
		
		// The AM/PM value comes from cal, taken once when the activity is created and never
		// refreshed.
		adapter.updateSkins(color, drawDigitalClock, use24format, cal.get(Calendar.AM_PM));
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If this activity was started with an intent without an app widget ID,
		// finish with an error.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish() only schedules closing, so the indicator setup below still runs.
			finish();
		}
		LinePageIndicator lineIndicator = (LinePageIndicator) findViewById(R.id.titles);
		lineIndicator.setViewPager(pager);
		// The listener goes on the indicator because the indicator takes over the pager's
		// page-change listener and forwards events to it.
		lineIndicator.setOnPageChangeListener(pageListener);
	}

	ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			type = position;
		}
	};

	@Override
	protected void onPause() {
		// Finishing by cancel, back or a missing id releases the widget id the host allocated, so
		// no empty widget is left behind; a pause that keeps the screen open keeps the id for OK.
		if (canceled && isFinishing()) {
			AppWidgetHost mAppWidgetHost = new AppWidgetHost(this, 1);
			mAppWidgetHost.deleteAppWidgetId(mAppWidgetId);
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		Intent resultValue = new Intent();

		switch (v.getId()) {
		case R.id.cancel_button:
			finish();
			break;
		case R.id.ok_button:
			// Cleared before finish() so onPause keeps the id that has just been configured.
			canceled = false;
			// commit() writes synchronously, so the settings are stored before updateAppWidget
			// runs.
			savePreferenceForWidgetId();

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(this);
			HoloClockWidgetProvider.updateAppWidget(this, appWidgetManager,
					mAppWidgetId);

			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					mAppWidgetId);
			setResult(RESULT_OK, resultValue);

			// The alarm is registered only when the provider's static field holds none, for
			// example on the first widget or after the process was restarted.
			if (HoloClockWidgetProvider.alarmManager == null) {
				ConfigureActivity.setAlarmManager(this);
			}

			finish();
			break;
		}
	}

	public void savePreferenceForWidgetId() {
		// Each widget gets its own file named by its decimal id, e.g. id 42 gives file "42", so
		// widgets keep separate settings.
		SharedPreferences sharedPr = getSharedPreferences(String.valueOf(mAppWidgetId), MODE_PRIVATE);

		SharedPreferences.Editor sharedEditor = sharedPr.edit();

		sharedEditor.putInt("type", type);
		sharedEditor.putBoolean("digital_enabled", drawDigitalClock);
		sharedEditor.putBoolean("24_format", use24format);
		sharedEditor.putInt("color", color);
		sharedEditor.commit();
	}

	public static void setAlarmManager(Context context) {
		Intent intentAlarm = new Intent(HoloClockWidgetProvider.MY_WIDGET_UPDATE);
		// Request code 0 with an equal intent yields the same PendingIntent, so setRepeating
		// replaces any earlier alarm rather than adding a second.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intentAlarm, 0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Truncating the time to the minute, e.g. 10:15:37.250 to 10:15:00.000, makes the start
		// time already past, so the first update fires at once and later ones repeat a minute
		// apart.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		// RTC does not wake the device, so updates wait while it sleeps.
		alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
				DateUtils.MINUTE_IN_MILLIS, pendingIntent);
		// Stores the alarm in the provider, which is what the null check in onClick tests.
		HoloClockWidgetProvider.SaveAlarmManager(alarmManager, pendingIntent);
	}
	@Override
	public void onDigitalChanged(boolean val) {
		drawDigitalClock = val;
		// Each option callback stores its value and re-renders all previews with the full current
		// option set.
		adapter.updateSkins(color, drawDigitalClock, use24format,cal.get(Calendar.AM_PM));
	}
	@Override
	public  void onColorChanged(int color)
	{
		this.color=color;
		adapter.updateSkins(color, drawDigitalClock, use24format,cal.get(Calendar.AM_PM));
	}
	@Override
	public void on24FormatChanged(boolean val) {
			use24format=val;
			adapter.updateSkins(color, drawDigitalClock, use24format,cal.get(Calendar.AM_PM));
	}
}
