/*
 * Sends the widget's broadcasts to the provider under Robolectric and checks what each one does.
 * The minute alarm and the update broadcast redraw widgets from the preferences saved under each
 * widget id. Boot reschedules the alarm and redraws, disable cancels the alarm, and a tap launches
 * a clock app if one is installed. addWidget binds an id and writes the keys OK writes, deliver
 * sends a broadcast and runs the main looper, and shown reads the drawn image. getBitmap is also
 * checked directly for colour and hour format.
 */
package com.lanmevex.holoclock;

import static com.lanmevex.holoclock.ConfigureActivityTest.bitmapOf;
import static com.lanmevex.holoclock.ConfigureActivityTest.showsSkin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/** The widget's broadcasts, delivered to the receivers the manifest registers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HoloClockWidgetProviderTest {
	Context context = RuntimeEnvironment.getApplication();
	AppWidgetManager widgets = AppWidgetManager.getInstance(context);
	/**
	 * The shadow of the application's alarm service, where the scheduled repeating alarm is
	 * recorded.
	 */
	ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

	@Before
	public void forgetSavedAlarm() {
		// The static manager would otherwise carry over from an earlier test;
		// removingTheLastWidgetCancelsTheAlarm checks that disable clears it.
		HoloClockWidgetProvider.alarmManager = null;
	}

	/** A widget bound to the provider, with the preferences that the configuration screen's OK writes. */
	void addWidget(int widgetId, int type, int color) {
		shadowOf(widgets).bindAppWidgetId(widgetId, new ComponentName(context, HoloClockWidgetProvider.class));
		// commit writes synchronously, so the preferences are in place before the broadcast reads
		// them.
		context.getSharedPreferences(String.valueOf(widgetId), Context.MODE_PRIVATE).edit()
				.putInt("type", type).putBoolean("digital_enabled", true).putBoolean("24_format", false)
				.putInt("color", color).commit();
	}

	View shown(int widgetId) {
		return shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.image);
	}

	/** The widget broadcasts that Android addresses to the provider itself. */
	Intent toProvider(String action) {
		// setClass makes the broadcast explicit, so it reaches the provider directly.
		return new Intent(action).setClass(context, HoloClockWidgetProvider.class);
	}

	void deliver(Intent broadcast) {
		context.sendBroadcast(broadcast);
		// sendBroadcast only queues delivery; idling the main looper runs the receiver before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void minuteAlarmRedrawsEveryWidgetFromItsOwnPreferences() throws Exception {
		addWidget(1, 0, R.id.color_blue);
		addWidget(2, 1, R.id.color_red);
		ConfigureActivity.setAlarmManager(context);
		// Sending the alarm's PendingIntent delivers what the system would send each minute; the
		// idle on the next line runs the receiver.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(showsSkin(bitmapOf(shown(1)), 0, R.id.color_blue, true, false));
		assertTrue(showsSkin(bitmapOf(shown(2)), 1, R.id.color_red, true, false));
	}

	@Test
	public void updateBroadcastRedrawsTheWidgetsItNames() {
		addWidget(1, 0, R.id.color_blue);
		addWidget(2, 1, R.id.color_yellow);
		deliver(toProvider(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 2 }));
		assertTrue(showsSkin(bitmapOf(shown(2)), 1, R.id.color_yellow, true, false));
		assertNull(shadowOf(widgets).getViewFor(1));
	}

	@Test
	public void tapOpensAnInstalledClockAppAndNothingWithoutOne() {
		addWidget(1, 0, R.id.color_blue);
		HoloClockWidgetProvider.updateAppWidget(context, widgets, 1);
		// With no clock activity installed the image gets no click listener. Once the desk clock
		// component is added, updating again attaches one that starts it.
		assertFalse(shown(1).hasOnClickListeners());
		ComponentName clock = new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(clock);
		HoloClockWidgetProvider.updateAppWidget(context, widgets, 1);
		shown(1).performClick();
		// The launch started from the widget's click is recorded on the application.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(clock, started.getComponent());
	}

	@Test
	public void removingTheLastWidgetCancelsTheAlarm() {
		ConfigureActivity.setAlarmManager(context);
		Intent disabled = toProvider(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		deliver(disabled);
		// Disable cancels the repeating alarm and drops the saved manager.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertNull(HoloClockWidgetProvider.alarmManager);
		// With no alarm saved in this process, cancelling fails and is passed over.
		deliver(disabled);
	}

	@Test
	public void bootSchedulesTheAlarmAgainAndRedraws() {
		addWidget(1, 1, R.id.color_purple);
		// The boot broadcast names no class; the manifest routes it to the provider, which
		// schedules one alarm and redraws widget 1.
		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertTrue(showsSkin(bitmapOf(shown(1)), 1, R.id.color_purple, true, false));
	}

	@Test
	public void dialTakesTheSkinColourAndTheHourFormatCountsOnlyAfterNoon() {
		for (int type = 0; type < 2; type++) {
			// 12:00 with no digital clock: no arc covers the background at half past four.
			Bitmap red = HoloClockWidgetProvider.getBitmap(context, 0, 0, Calendar.AM, R.id.color_red, false, false, type);
			// For a bitmap 200 wide, quarter is 150, so the sampled pixel is (142, 142), lower
			// right of centre. A red value above 40 there shows the skin colour was applied.
			int quarter = red.getWidth() * 3 / 4;
			assertTrue(Color.red(red.getPixel(quarter - 8, quarter - 8)) > 40);
			Bitmap am12 = HoloClockWidgetProvider.getBitmap(context, 5, 3, Calendar.AM, R.id.color_red, true, false, type);
			Bitmap am24 = HoloClockWidgetProvider.getBitmap(context, 5, 3, Calendar.AM, R.id.color_red, true, true, type);
			Bitmap pm12 = HoloClockWidgetProvider.getBitmap(context, 5, 3, Calendar.PM, R.id.color_red, true, false, type);
			Bitmap pm24 = HoloClockWidgetProvider.getBitmap(context, 5, 3, Calendar.PM, R.id.color_red, true, true, type);
			// At 3:05 the 24-hour flag changes nothing before noon, and AM matches PM in 12-hour
			// format; only PM in 24-hour format draws a different image.
			assertTrue(am12.sameAs(am24));
			assertTrue(am12.sameAs(pm12));
			assertFalse(pm12.sameAs(pm24));
		}
	}
}
