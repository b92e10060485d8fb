/*
 * Re-registers the once-a-minute widget update alarm on each received broadcast, since
 * AlarmManager alarms are cleared on reboot.
 */
package com.lanmevex.holoclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleted extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConfigureActivity.setAlarmManager(context);
	}

}
