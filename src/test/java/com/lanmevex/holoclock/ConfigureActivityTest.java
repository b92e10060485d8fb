/*
 * Drives the widget's configuration screen under Robolectric the way a launcher does. Each test
 * binds a widget id to the provider, starts ConfigureActivity with the configure intent, and acts
 * on its pager, settings rows and buttons. It then checks the previews, the saved preferences, the
 * drawn widget, the activity's result and the alarm. The helpers build on each other: configure
 * builds and sets up the activity, start unwraps it, row reaches a settings row through the
 * preference fragment's list, and saved clicks OK before reading that widget's preferences.
 */
package com.lanmevex.holoclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetHost;

/** The configuration screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigureActivityTest {
	Context context = RuntimeEnvironment.getApplication();

	/**
	 * Resetting the provider's saved alarm manager and the recorded ids lets every test start as a
	 * fresh process would. Without the clear, ids from earlier tests would pile up and break the
	 * exact list compared at the end of the cancel test.
	 */
	@Before
	public void forgetStaticState() {
		// Static state outlives a test in Robolectric, as it outlives a widget in the app's process.
		HoloClockWidgetProvider.alarmManager = null;
		RecordingAppWidgetHost.deleted.clear();
	}

	/** Records the widget ids released to the host, which Robolectric's host drops. */
	@Implements(AppWidgetHost.class)
	public static class RecordingAppWidgetHost extends ShadowAppWidgetHost {
		/**
		 * It is static because Robolectric creates the shadow itself, so the test can reach the
		 * list only through the class.
		 */
		static final List<Integer> deleted = new ArrayList<Integer>();

		@Implementation
		protected void deleteAppWidgetId(int appWidgetId) {
			// Replaces the host's release so that only the id is kept, in call order.
			deleted.add(appWidgetId);
		}
	}

	/**
	 * Binding first makes the id known to AppWidgetManager, so OK has a widget to draw into. setup
	 * runs create, start, postCreate, resume and visible, so the screen is laid out on return.
	 */
	ActivityController<ConfigureActivity> configure(int widgetId) {
		shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(widgetId,
				new ComponentName(context, HoloClockWidgetProvider.class));
		// The extra carries the widget id; the no-id case in the cancel test builds the activity
		// without this intent.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(context, ConfigureActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(ConfigureActivity.class, intent).setup();
	}

	ConfigureActivity start(int widgetId) {
		return configure(widgetId).get();
	}

	/**
	 * Reaches the settings list through the fragment added under the tag "preferences".
	 */
	static ListView settings(ConfigureActivity activity) {
		return ((SupportPreferenceFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("preferences")).getListView();
	}

	static View row(ConfigureActivity activity, int position) {
		// The adapter's items are the row views themselves, as the cast expects. The tests use
		// position 0 for colours, 1 for the digital clock, 2 for the hour format and 3 for rate.
		return (View) settings(activity).getAdapter().getItem(position);
	}

	static Bitmap preview(ConfigureActivity activity, int page) {
		// Reads the adapter's page array directly, so the page must already be instantiated; a
		// destroyed page is null there.
		return bitmapOf(activity.adapter.pages[page]);
	}

	static Bitmap bitmapOf(View image) {
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
	}

	SharedPreferences saved(int widgetId, ConfigureActivity activity) {
		// Clicking OK saves and finishes the activity, so call this once per activity.
		activity.findViewById(R.id.ok_button).performClick();
		// The preferences file is named by the widget id, so widget 2 is read from the file "2".
		return context.getSharedPreferences(String.valueOf(widgetId), Context.MODE_PRIVATE);
	}

	/** Whether the bitmap is the skin getBitmap draws for these settings now or a minute ago. */
	static boolean showsSkin(Bitmap shown, int type, int color, boolean digital, boolean use24format) {
		Calendar time = Calendar.getInstance();
		// Trying the current minute and then the one before tolerates a minute boundary passed
		// between drawing and checking. For example, drawn at 10:59:59 and checked at 11:00:00,
		// the second try compares 10:59.
		for (int tries = 0; tries < 2; tries++, time.add(Calendar.MINUTE, -1)) {
			// sameAs compares size, config and every pixel, so any change of colour, type or
			// format fails the match.
			if (shown.sameAs(HoloClockWidgetProvider.getBitmap(RuntimeEnvironment.getApplication(),
					time.get(Calendar.MINUTE), time.get(Calendar.HOUR), time.get(Calendar.AM_PM), color,
					digital, use24format, type))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void screenShowsBothSkinsTheSettingsAndTheButtons() {
		ConfigureActivity activity = start(1);
		// With the pager's default offscreen limit of one, both pages exist at once, so preview
		// can read page 1 without paging.
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getChildCount());
		// The defaults are blue, the digital clock on and the 12-hour format.
		assertTrue(showsSkin(preview(activity, 0), 0, R.id.color_blue, true, false));
		assertTrue(showsSkin(preview(activity, 1), 1, R.id.color_blue, true, false));
		assertNotNull(activity.findViewById(R.id.titles));
		// The four rows are colours, digital clock, hour format and rate.
		assertEquals(4, settings(activity).getAdapter().getCount());
		assertTrue(activity.findViewById(R.id.ok_button).isShown());
		assertTrue(activity.findViewById(R.id.cancel_button).isShown());
	}

	@Test
	public void pagingToTheClassicDialSavesItsType() {
		ConfigureActivity activity = start(1);
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		// The default of -1 makes the assertion fail if no type was written.
		assertEquals(1, saved(1, activity).getInt("type", -1));
	}

	@Test
	public void tappingASwatchPicksItsColour() {
		ConfigureActivity activity = start(1);
		View colours = row(activity, 0);
		colours.findViewById(R.id.color_green).performClick();
		// The picked swatch shows its full colour while blue drops to its alpha shade, so only one
		// swatch stands out.
		assertEquals(context.getResources().getColor(R.color.Green),
				((ColorDrawable) ((ImageView) colours.findViewById(R.id.color_green)).getDrawable()).getColor());
		assertEquals(context.getResources().getColor(R.color.BlueAlpha),
				((ColorDrawable) ((ImageView) colours.findViewById(R.id.color_blue)).getDrawable()).getColor());
		assertTrue(showsSkin(preview(activity, 0), 0, R.id.color_green, true, false));
		assertTrue(showsSkin(preview(activity, 1), 1, R.id.color_green, true, false));
		// The colour is stored as the swatch's view id, the same id getBitmap takes.
		assertEquals(R.id.color_green, saved(1, activity).getInt("color", -1));
	}

	@Test
	public void digitalClockOffDisablesThe24HourRow() {
		ConfigureActivity activity = start(1);
		View digital = row(activity, 1).findViewById(android.R.id.checkbox);
		View format = row(activity, 2);
		Bitmap before = preview(activity, 0);
		digital.performClick();
		assertFalse(format.findViewById(android.R.id.title).isEnabled());
		assertFalse(format.findViewById(android.R.id.checkbox).isEnabled());
		// assertNotSame only proves that a new bitmap object was set, not that its pixels differ.
		assertNotSame(before, preview(activity, 0));
		// The default of true makes a missing key fail the check.
		assertFalse(saved(1, activity).getBoolean("digital_enabled", true));
		digital.performClick();
		assertTrue(format.findViewById(android.R.id.title).isEnabled());
		assertTrue(format.findViewById(android.R.id.checkbox).isEnabled());
	}

	@Test
	public void hourFormatOnRedrawsAndIsSaved() {
		ConfigureActivity activity = start(1);
		Bitmap before = preview(activity, 1);
		row(activity, 2).findViewById(android.R.id.checkbox).performClick();
		// Page 1 is redrawn too, because updateSkins redraws every page that currently exists.
		assertNotSame(before, preview(activity, 1));
		assertTrue(saved(1, activity).getBoolean("24_format", false));
	}

	@Test
	public void rateOpensTheStorePage() {
		ConfigureActivity activity = start(1);
		row(activity, 3).performClick();
		// Robolectric records the started intent instead of launching it.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.lanmevex.holoclock"),
				started.getData());
	}

	@Test
	public void okSavesDrawsTheWidgetAndSchedulesOneAlarm() {
		ConfigureActivity activity = start(1);
		SharedPreferences prefs = saved(1, activity);
		// Each default passed below is the opposite of the expected value, so a missing key fails.
		assertEquals(0, prefs.getInt("type", -1));
		assertEquals(R.id.color_blue, prefs.getInt("color", -1));
		assertTrue(prefs.getBoolean("digital_enabled", false));
		assertFalse(prefs.getBoolean("24_format", true));
		// getViewFor returns the layout applied to widget 1, so its image is the bitmap OK drew.
		View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(1);
		assertTrue(showsSkin(bitmapOf(widget.findViewById(R.id.image)), 0, R.id.color_blue, true, false));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result intent hands the configured id back with RESULT_OK.
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(activity.isFinishing());

		// After configuring a second widget there is still exactly one repeating alarm, with a
		// one-minute interval.
		saved(2, start(2));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(DateUtils.MINUTE_IN_MILLIS, alarms.getNextScheduledAlarm().getIntervalMs());
	}

	@Test
	@Config(shadows = RecordingAppWidgetHost.class)
	public void okAfterAPauseKeepsTheWidgetId() {
		// OK after a pause and resume still saves the preferences and releases no id.
		ConfigureActivity activity = configure(1).pause().resume().get();
		assertTrue(saved(1, activity).contains("type"));
		assertTrue(RecordingAppWidgetHost.deleted.isEmpty());
	}

	@Test
	@Config(shadows = RecordingAppWidgetHost.class)
	public void cancelBackOrNoWidgetIdEndCanceledAndReleaseTheId() {
		ActivityController<ConfigureActivity> cancelled = configure(1);
		cancelled.get().findViewById(R.id.cancel_button).performClick();
		ActivityController<ConfigureActivity> backed = configure(2);
		backed.get().onBackPressed();
		// Built without an intent, so the activity receives no widget id.
		ActivityController<ConfigureActivity> withoutId = Robolectric.buildActivity(ConfigureActivity.class).setup();
		for (ActivityController<ConfigureActivity> controller : Arrays.asList(cancelled, backed, withoutId)) {
			controller.pause();
			assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
			assertTrue(controller.get().isFinishing());
		}
		// The ids are released in the order the three activities ended; the one with no id
		// releases INVALID_APPWIDGET_ID.
		assertEquals(Arrays.asList(1, 2, AppWidgetManager.INVALID_APPWIDGET_ID), RecordingAppWidgetHost.deleted);
	}
}
