package com.alvotro.cavu.api371;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;
import java.nio.file.Files;

/**
 * What the event tests share: the event log opened from the main grid, waiting for the app's
 * background loads, events added to the data file while the server runs, and the event-poll alarm.
 */
public abstract class EventTestBase extends ServerTestBase {

	/** Taps the main grid's "Event Log" cell and opens the screen it starts. */
	protected EventlogContainer openEventLog(ActivityController<TransitSelector> main) throws InterruptedException {
		return fromMainGrid(main, 1, EventlogContainer.class).get();
	}

	/** Waits for the event list of a to hold n rows, then lets it lay them out. */
	protected static ListView waitRows(Activity a, int n) throws InterruptedException {
		ListView lv = a.findViewById(android.R.id.list);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == n);
		shadowOf(Looper.getMainLooper()).idle();
		return lv;
	}

	/** Waits for the last event load to end (the provider holds its wake lock until then). */
	protected static void waitLoaded() throws InterruptedException {
		waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Appends an event to the data file. */
	protected void addEvent(int id, int obj, String when, String tags, String message) throws IOException {
		write(Files.readString(data.toPath()) + "event|eventid=" + id + "|objid=" + obj + "|utc_from=" + when + "|utc_when=" + when
				+ "|length=00:00:30|priority_name=High|priority_color=#FF0000|message=" + message + "|note=|taglist=" + tags + "\n");
	}

	/** Fires the event-poll alarm the app has set, as AlarmManager would. */
	protected static void fireAlarm(Context c) throws Exception {
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
