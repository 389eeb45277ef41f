/*
 * Robolectric tests for an event's details, shown both in DetailActivity on a phone and beside the
 * list on an xlarge landscape tablet, and for OneEventView playback of an event. Event log rows
 * run from event 107 at row 0 down to 101 at row 6. Acknowledge and clear are checked by polling
 * the tags the server now holds through serverTags, since the screens change them asynchronously.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotro.utl.GlobalAppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;

/** Event details (phone and tablet), event video, and the playback window. */
@RunWith(RobolectricTestRunner.class)
public class EventDetailsTest extends EventTestBase {

	/** The event's tags as the server holds them now. */
	private String serverTags(Activity a, int event, int obj) throws Exception {
		// Fetches the events of object obj and picks the one with the given id. get() throws when
		// it is absent, and the waitFor lambdas turn that into false.
		return GlobalAppContext.getInstance().getEventsList(a, -1, obj).stream()
				.filter(e -> e.getEventId() == event).findFirst().get().getTags();
	}

	private static Bitmap bitmap(View image) {
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
	}

	/** Taps row in the event log and opens the details screen it starts. */
	private static Activity details(EventlogContainer log, ListView lv, int row) {
		// Clicks the row through the shadow, then builds DetailActivity from the intent the log
		// started, with a full setup.
		shadowOf(lv).performItemClick(row);
		Intent i = shadowOf(log).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), i.getComponent().getClassName());
		Activity d = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
		// Runs the work posted on the main looper during setup, so the details are filled in
		// before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	@Test
	public void detailsShowWitnessesAndAcknowledge() throws Exception {
		EventlogContainer log = openEventLog(mainGrid(1));
		ListView lv = waitRows(log, 7);
		// Row 4 holds event 103, because rows are in descending id order.
		Activity d = details(log, lv, 4); // 103: the door sensor, witnesses 11 and 13
		assertEquals(" Event : 103", text(d, R.id.eventTitle));
		assertEquals("[SEN-021] Door Sensor", text(d, R.id.eventCamName));
		assertEquals("Priority : Medium", text(d, R.id.eventPriority));
		// Medium priority colours the priority field orange (#FFA500).
		assertEquals(Color.parseColor("#FFA500"), ((ColorDrawable) d.findViewById(R.id.eventPriority).getBackground()).getColor());
		assertEquals("Door forced open", text(d, R.id.eventSysMsgLong));
		// Event 103 has no user note, so the long note field is hidden.
		assertEquals(View.GONE, d.findViewById(R.id.eventUserMsgLong).getVisibility());
		GlobalAppContext app = GlobalAppContext.getInstance();
		String when = "2025-01-15 08:20:00";
		// The preview is the snapshot of camera 11 at the event's time. sameAs compares pixels,
		// not identity.
		assertTrue(bitmap(d.findViewById(R.id.videopreview)).sameAs(app.getSnapshot(11, when)));
		ListView witnesses = d.findViewById(R.id.view_witnesses);
		assertEquals(2, witnesses.getAdapter().getCount());
		View second = witnesses.getAdapter().getView(1, null, witnesses);
		assertEquals("[CAM-013] Side Gate", ((TextView) second.findViewById(R.id.screenshot_text)).getText().toString());
		assertTrue(bitmap(second.findViewById(R.id.screenshot_image)).sameAs(app.getSnapshot(13, when)));

		// Clear is hidden until the event is acknowledged. After acknowledge, the test polls until
		// the server's tags for 103 read "4".
		assertEquals(View.GONE, d.findViewById(R.id.clear).getVisibility());
		d.findViewById(R.id.acknowledge).performClick();
		waitFor(() -> { try { return serverTags(d, 103, 21).equals("4"); } catch (Exception e) { return false; } });

		// 105, the loading dock: its first witness, Front Door, gives no snapshot now; the second keeps its place
		edit("13.40490|subtype=C", "13.40490|subtype=S");
		witnesses = details(log, lv, 2).findViewById(R.id.view_witnesses);
		assertNull(bitmap(witnesses.getAdapter().getView(0, null, witnesses).findViewById(R.id.screenshot_image)));
		second = witnesses.getAdapter().getView(1, null, witnesses);
		assertTrue(bitmap(second.findViewById(R.id.screenshot_image)).sameAs(app.getSnapshot(12, "2025-01-15 08:40:03")));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletShowsDetailsBesideTheListAndClears() throws Exception {
		EventlogContainer log = openEventLog(mainGrid(1));
		// With the xlarge-land qualifier, a row click fills a pane in the log itself and starts no
		// activity.
		shadowOf(waitRows(log, 7)).performItemClick(2); // 105: acknowledged, to clear
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(log).getNextStartedActivity());
		assertEquals(" Event : 105", text(log, R.id.eventTitle));
		assertEquals(2, ((ListView) log.findViewById(R.id.view_witnesses)).getAdapter().getCount());
		Button ack = log.findViewById(R.id.acknowledge);
		assertEquals("Acknowledged", ack.getText().toString());
		// Event 105 is already acknowledged, so the button shows "Acknowledged" and is disabled.
		assertFalse(ack.isEnabled());
		log.findViewById(R.id.clear).performClick();
		// After clear, the server's tags for 105 must read "4,8".
		waitFor(() -> { try { return serverTags(log, 105, 18).equals("4,8"); } catch (Exception e) { return false; } });

		// the same pane then shows 101's own note, buttons and (no) witnesses
		shadowOf((ListView) log.findViewById(android.R.id.list)).performItemClick(6); // 101: Front Door, 3,7
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(" Event : 101", text(log, R.id.eventTitle));
		assertEquals(View.VISIBLE, log.findViewById(R.id.eventUserMsgLong).getVisibility());
		assertEquals("Check the badge", text(log, R.id.eventUserMsgLong));
		for (int id : new int[] {R.id.acknowledge, R.id.clear}) {
			assertEquals(View.VISIBLE, log.findViewById(id).getVisibility());
			assertTrue(log.findViewById(id).isEnabled());
		}
		// The same Button object is reused for event 101 and its text is reset to "Acknowledge".
		assertEquals("Acknowledge", ack.getText().toString());
		assertEquals("Clear", text(log, R.id.clear));
		assertEquals(0, ((ListView) log.findViewById(R.id.view_witnesses)).getAdapter().getCount());
		// With no witnesses, the list is empty and the label says so.
		assertEquals("No associated devices", text(log, R.id.wtn));
		assertTrue(bitmap(log.findViewById(R.id.videopreview)).sameAs(GlobalAppContext.getInstance().getSnapshot(11, "2025-01-15 08:00:05")));
	}

	@Test
	public void previewPlaysTheEventsArchive() throws Exception {
		EventlogContainer log = openEventLog(mainGrid(1));
		ListView lv = waitRows(log, 7);
		// The preview image in row 4 starts OneEventView directly, without the details screen.
		lv.getChildAt(4).findViewById(R.id.eventpreview).performClick(); // 103, seen by camera 11
		Intent i = shadowOf(log).getNextStartedActivity();
		ActivityController<OneEventView> c = Robolectric.buildActivity(OneEventView.class, i).setup();
		OneEventView v = c.get();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The clock first shows other text. The test waits until it starts with a four-digit year
		// before parsing it.
		waitFor(() -> text(v, R.id.onecam_text_clock).matches("\\d{4}-.*"));
		// Converts the shown local time to seconds, so it can be compared with the event's start
		// plus at most five seconds of progress.
		long shown = f.parse(text(v, R.id.onecam_text_clock)).getTime() / 1000;
		c.pause();
		assertEquals("Event : 103 | [CAM-011] Front Door", text(v, R.id.onecam_player_info));
		assertTrue(shown >= 1736929200 && shown <= 1736929205);
		// three brief repeats of the clock, each followed by progress: the player is not flagged stopped
		for (int tick = 0; tick < 12; tick++) {
			Message m = new Message();
			m.getData().putBoolean("alreadyInit", true);
			// tick / 4 makes each startTime repeat four times before advancing one second. For
			// example, tick 5 gives 5 / 4 = 1, so the value is 1736940001000.
			m.getData().putLong("startTime", 1736940000000L + tick / 4 * 1000);
			// The static handler is called directly on the test thread, with alreadyInit set for
			// each message.
			OneEventView.handler.handleMessage(m);
		}
		// The info text is unchanged, which shows the player was not flagged stopped by the
		// repeats.
		assertEquals("Event : 103 | [CAM-011] Front Door", text(v, R.id.onecam_player_info));

		// the playback window is the event's start and length, from the list and from the details
		lv.getChildAt(3).findViewById(R.id.eventpreview).performClick(); // 104: 08:30:00 UTC, 00:10:00
		Intent fromList = shadowOf(log).getNextStartedActivity();
		// Opens the same row, event 104, through the details screen. Its preview click must give
		// the same window as the list's preview.
		Activity d = details(log, lv, 3);
		d.findViewById(R.id.videopreview).performClick();
		Intent fromDetails = shadowOf(d).getNextStartedActivity();
		for (Intent w : new Intent[] {fromList, fromDetails}) {
			assertEquals(OneEventView.class.getName(), w.getComponent().getClassName());
			assertEquals(1736929800L, w.getLongExtra("startTimestamp", 0));
			// The end is the start plus 600 seconds, which is the event's length of 00:10:00.
			assertEquals(1736929800L + 600, w.getLongExtra("endTimestamp", 0));
			assertEquals(14, w.getIntExtra("objId", 0));
			assertEquals("104", w.getStringExtra("eventNumber"));
		}
	}
}
