package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotro.utl.OneEventInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * The event log from the grid and from a camera, its menus and polling, the single-list event log
 * screens, and the badge colours.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest extends EventTestBase {

	private static String rowText(ListView lv, int row, int id) {
		return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
	}

	private static int badge(ListView lv, int row) {
		return ((ColorDrawable) lv.getChildAt(row).findViewById(R.id.duration).getBackground()).getColor();
	}

	private static void assertPreview(ListView lv, int row) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) lv.getChildAt(row).findViewById(R.id.eventpreview)).getDrawable();
		assertNotNull("preview of row " + row, d.getBitmap());
	}

	/** Taps the camera in cell of the camera grid, picks Events in its live video's menu and opens the log. */
	private EventlogContainer cameraEvents(ActivityController<CameraMatrix> grid, int cell) throws InterruptedException {
		ActivityController<OneCameraView> cam = liveVideo(grid, cell);
		cam.get().onOptionsItemSelected(new RoboMenuItem(3));
		return next(cam, EventlogContainer.class).get();
	}

	@Test
	public void eventLogFromTheGridWithItsMenus() throws Exception {
		EventlogContainer log = openEventLog(mainGrid(1));
		ListView lv = waitRows(log, 7);
		assertEquals("", text(log, R.id.noevents));
		assertEquals("Event: 107", rowText(lv, 0, R.id.eventId));
		assertEquals("[CAM-013] Side Gate", rowText(lv, 0, R.id.eventCamName));
		assertEquals("System message: Gate left open", rowText(lv, 0, R.id.eventSysMsgShort));
		assertEquals("00:00:12", rowText(lv, 0, R.id.duration));
		assertEquals("Note: Delivery expected", rowText(lv, 1, R.id.eventUserMsgShort));
		assertEquals("[SEN-021] Door Sensor", rowText(lv, 4, R.id.eventCamName));
		assertPreview(lv, 0);
		assertPreview(lv, 4); // a sensor's preview comes from its first camera witness
		// the duration badge's colour follows the tags
		assertEquals(Color.WHITE, badge(lv, 0));  // 107: 3,9
		assertEquals(Color.WHITE, badge(lv, 1));  // 106: 8
		assertEquals(Color.YELLOW, badge(lv, 2)); // 105: 4,7
		assertEquals(Color.WHITE, badge(lv, 3));  // 104: 4,8
		assertEquals(Color.RED, badge(lv, 4));    // 103: 3

		List<OneEventInfo> shown = EventlogContainer.elogDataProvider.getEvents();
		log.onOptionsItemSelected(new RoboMenuItem(EventlogContainer.CHANGESIZE));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 5
		waitRows(log, 5);
		assertEquals(7, shown.size()); // the next load leaves a list handed out as it was
		log.onOptionsItemSelected(new RoboMenuItem(EventlogContainer.CHANGETIME));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 30 sec
		SharedPreferences prefs = log.getSharedPreferences("prefs", 0);
		assertEquals(5, prefs.getInt("elogsize", 0));
		assertEquals(30, prefs.getInt("elogupdate", 0));
		assertEquals(30, EventlogContainer.elogDataProvider.getUpdatePeriod());
	}

	@Test
	public void eventLogFromACameraShowsOnlyItsEvents() throws Exception {
		ActivityController<CameraMatrix> grid = cameraGrid(1);
		EventlogContainer log = cameraEvents(grid, 0); // Front Door
		ListView lv = waitRows(log, 2);
		assertEquals("Event: 106", rowText(lv, 0, R.id.eventId));
		assertEquals("Event: 101", rowText(lv, 1, R.id.eventId));

		grid.resume(); // back in the camera grid: its Warehouse set, whose first camera is the Drone
		grid.get().onOptionsItemSelected(shadowOf(grid.get()).getOptionsMenu().findItem(1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		deliver(grid, started(grid.get()));
		log = cameraEvents(grid, 0);
		waitLoaded();
		waitRows(log, 0);
		assertEquals("No events", text(log, R.id.noevents));
	}

	/** Adds event id for obj to a log of rows events, fires the poll alarm and checks the event is on top. */
	private void assertAlarmShowsNewEvent(Activity log, int rows, int id, int obj, String when) throws Exception {
		waitRows(log, rows);
		addEvent(id, obj, when, "3", "New event " + id);
		fireAlarm(log);
		assertEquals("Event: " + id, rowText(waitRows(log, rows + 1), 0, R.id.eventId));
	}

	@Test
	public void openLogsFollowThePolls() throws Exception {
		ActivityController<TransitSelector> main = mainGrid(1); // events notifications off, the default
		ActivityController<EventlogContainer> log = fromMainGrid(main, 1, EventlogContainer.class);
		assertAlarmShowsNewEvent(log.get(), 7, 108, 12, "2025-01-15 09:10:00");

		log.pause(); // back in the main grid, then a camera's own log: Front Door's
		main.resume();
		ActivityController<CameraMatrix> grid = fromMainGrid(main, 0, CameraMatrix.class);
		EventlogContainer camLog = cameraEvents(grid, 0);
		assertAlarmShowsNewEvent(camLog, 2, 109, 11, "2025-01-15 09:20:00");

		camLog.onPause();
		EventLogView view = open(EventLogView.class, new Intent().setType("onecam").putExtra("objId", "11")).get();
		assertAlarmShowsNewEvent(view, 3, 110, 11, "2025-01-15 09:30:00");
	}

	@Test
	public void eventLogPollsWithTheStoredIntervalAgainAfterAPause() throws Exception {
		ActivityController<TransitSelector> main = mainGrid(1);
		main.get().getSharedPreferences("prefs", 0).edit().putInt("elogupdate", 60).commit();
		ActivityController<EventlogContainer> log = fromMainGrid(main, 1, EventlogContainer.class);
		assertEquals(60, EventlogContainer.elogDataProvider.getUpdatePeriod());
		log.pause().resume(); // another screen on top, then back: onPause closed the provider
		assertFalse(log.get().isFinishing());
		assertEquals(60, EventlogContainer.elogDataProvider.getUpdatePeriod());
		assertAlarmShowsNewEvent(log.get(), 7, 108, 12, "2025-01-15 09:10:00");
	}

	@Test
	public void eventLogViewsStartedByTypeShowTheList() throws Exception {
		TransitSelector ts = mainGrid(1).get();
		ListView lv = waitRows(Robolectric.buildActivity(EventLogView.class, new Intent().setType("all/set")).setup().get(), 7);
		assertEquals("Event: 107", rowText(lv, 0, R.id.eventId));
		Intent one = new Intent().setType("onecam").putExtra("objId", "11");
		lv = waitRows(Robolectric.buildActivity(EventLogView.class, one).setup().get(), 2);
		assertEquals("Event: 106", rowText(lv, 0, R.id.eventId));

		ts.onOptionsItemSelected(new RoboMenuItem(3)); // its provider is the one NotificationEventLogView shows
		NotificationEventLogView nv = Robolectric.buildActivity(NotificationEventLogView.class, new Intent().setType("all/set")).setup().get();
		assertEquals("Event: 107", rowText(waitRows(nv, 7), 0, R.id.eventId));
		assertEquals("", text(nv, R.id.noevents));
		assertTrue(nv.getSharedPreferences("prefs", 0).getBoolean("elognotifications", false));
	}
}
