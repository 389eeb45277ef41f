/*
 * Extends the simple provider with timed polling: it reads the poll interval from preferences and
 * arms a one-shot wakeup alarm aimed at AlarmReceiver. AlarmReceiver then reloads and reschedules
 * the providers it can reach, so each alarm arms the next. The two-argument constructor also
 * registers the instance with AlarmReceiver, and close() removes it.
 */
package com.alvotro.cavu.elog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/*
 * Data provider with autopolling
 * 
 */
public class ELogAutoPollingDataProvider extends ELogSimpleDataProvider {
	
	private static final String TAG = "ELogAutoPollingDataProvider";
	private long updateInterval = 0;
	private AlarmManager am = null;
	private PendingIntent pIntent = null;
	private Intent intent = null;
	
	public ELogAutoPollingDataProvider(int filter, Context context) {
		super(filter, context);
		// Stored in milliseconds, so the default of 15 seconds becomes 15000.
		updateInterval = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("elogupdate", 15) * 1000;
		
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("com.alvotro.cavu.alarm");
		// Request code 0 and the same action every time, so all instances get matching
		// PendingIntents and a new alarm replaces the pending one instead of adding another.
		pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		this.schedule();
		// An event-log screen's provider: AlarmReceiver polls it on each alarm.
		AlarmReceiver.elogDataProvider = this;
	}

	public ELogAutoPollingDataProvider(int filter, Context context, boolean extNotifications) {
		super(filter, context, extNotifications);
		updateInterval = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("elogupdate", 15) * 1000;
		
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("com.alvotro.cavu.alarm");
		pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		this.schedule();
	}

	
	private void restart() {
		am.cancel(pIntent);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime(),
				updateInterval, pIntent);
	}
	
	@Override
	public void schedule() {
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
        			SystemClock.elapsedRealtime() + updateInterval, pIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
            		SystemClock.elapsedRealtime() + updateInterval,
            		pIntent);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
            		SystemClock.elapsedRealtime() + updateInterval, pIntent);
        }
	}
	
	@Override
	public int getUpdatePeriod() {
		// Reports whole seconds, truncating, so 15500 ms gives 15.
		return (int)(updateInterval/1000);
	}

	@Override
	public void setUpdatePeriod(long period) throws Exception {
		// Taken as milliseconds, since schedule() adds it to the clock; 30000 makes
		// getUpdatePeriod() return 30. It affects only the next alarm armed.
		updateInterval = period;
	}
	
	@Override
	public void close() {
		// Clears the slot only while it still holds this instance, so closing an older provider
		// leaves a newer one registered.
		if (AlarmReceiver.elogDataProvider == this)
			AlarmReceiver.elogDataProvider = null;
	}

}
