package com.lanmevex.holoclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfigureActivityTest {

	ConfigureActivity start(int widgetId) {
		Context context = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(widgetId,
				new ComponentName(context, HoloClockWidgetProvider.class));
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(context, ConfigureActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(ConfigureActivity.class, intent).setup().get();
	}

	@Test
	public void screenOpens() {
		ConfigureActivity activity = start(7);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		ListView list = ((SupportPreferenceFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("preferences")).getListView();
		assertEquals(4, list.getAdapter().getCount());
		assertNotNull(activity.findViewById(R.id.ok_button));
	}
}
