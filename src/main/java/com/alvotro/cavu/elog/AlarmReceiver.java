/*
 * Reacts to the poll alarm broadcast: it reloads and reschedules the provider returned by the
 * TransitSelector context, then does the same for the provider registered in elogDataProvider when
 * that is a different object, so each alarm arms the next one.
 */
package com.alvotro.cavu.elog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvotro.cavu.api371.TransitSelector;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = AlarmReceiver.class.getSimpleName();
	/**
	 * Set by the two-argument ELogAutoPollingDataProvider constructor and cleared by that
	 * provider's close().
	 */
	static volatile IELogDataProvider elogDataProvider = null;
	@Override
	public void onReceive(Context c, Intent intent) {
		IELogDataProviderContext context;
		IELogDataProvider provider;
		
		Log.d(TAG, "Received alarm! Action=" + intent.getAction());
		context = TransitSelector.getInstance();
		provider = context == null ? null : context.getELogDataProvider();
		
		if (provider != null) {
			provider.loadData();
			provider.schedule();
		}
		// An event-log screen's own provider polls on the same alarm.
		if (elogDataProvider != null && elogDataProvider != provider) {
			elogDataProvider.loadData();
			elogDataProvider.schedule();
		}
		
	}

}
