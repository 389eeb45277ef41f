/*
 * Drives event notifications against the in-process server. Each test turns notifications on from
 * the main grid's menu, waits for the first load to post the notification under id 1234, then
 * appends events to the data file and fires the poll alarm by hand. The summary and inbox lines
 * are read back from the notification's extras. Every helper here depends on notificationsOn
 * having run first, because that call sets main and nm. Sounds are counted through Robolectric's
 * MediaPlayer create listener.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;

import com.alvotro.utl.Utl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Event notifications, the new-events count with its inbox lines, and the sound rule. */
@RunWith(RobolectricTestRunner.class)
public class EventNotificationTest extends EventTestBase {
	/**
	 * Set by notificationsOn. notification() reads through it, so it is null until that call has
	 * run.
	 */
	private NotificationManager nm;
	/**
	 * Registered with the base class through mainGrid, so it is paused after the test even when
	 * the test pauses it itself.
	 */
	private ActivityController<TransitSelector> main;

	/** Opens the main grid and turns "Events notifications" on in its menu; waits for the first load. */
	private TransitSelector notificationsOn() throws Exception {
		main = mainGrid(1);
		TransitSelector ts = main.get();
		nm = (NotificationManager) ts.getSystemService(Context.NOTIFICATION_SERVICE);
		// Item 3 is the events-notifications toggle. The first wait ends once the first load has
		// posted the notification. waitLoaded then waits for the wake lock to be released, so
		// later polls start after a finished load.
		ts.onOptionsItemSelected(new RoboMenuItem(3));
		waitFor(() -> notification() != null);
		waitLoaded();
		return ts;
	}

	private Notification notification() {
		// Returns null when nothing is posted under this id, which the turn-off test asserts.
		return shadowOf(nm).getNotification(1234);
	}

	private String summary() {
		// Assumes a notification is posted: with none, notification() is null and this throws.
		return notification().extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString();
	}

	private CharSequence[] lines() {
		// Holds two lines per event, as the tests assert: first "id | obj | local time", then "
		// | message".
		return notification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
	}

	/** Fires the poll and waits for the notification to say s and the load to end. */
	private void poll(TransitSelector ts, String s) throws Exception {
		// Waits on the summary rather than on notification(), because the notification already
		// exists after the first load. Only a changed text shows that this poll has been handled.
		fireAlarm(ts);
		waitFor(() -> summary().equals(s));
		waitLoaded();
	}

	@Test
	public void newEventRaisesNotificationThatOpensItsListAndCanBeTurnedOff() throws Exception {
		TransitSelector ts = notificationsOn();
		main.pause(); // the user leaves the grid; the option is kept
		addEvent(108, 12, "2025-01-15 09:10:00", "3", "Window broken");
		poll(ts, "You have 1 new event");
		// The notification must carry the ongoing flag. In this test only the menu toggle removes
		// it.
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// The saved intent inside the PendingIntent must target the notification event list. The
		// test builds that activity from it directly instead of sending the PendingIntent.
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(NotificationEventLogContainer.class.getName(), tap.getComponent().getClassName());
		NotificationEventLogContainer list = Robolectric.buildActivity(NotificationEventLogContainer.class, tap).setup().get();
		// Eight rows: the seven events from the first load plus event 108.
		waitRows(list, 8);
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(1));
		assertNotNull(menu.findItem(2));
		list.onOptionsItemSelected(menu.findItem(3)); // Events notifications: off
		assertNull(notification());
		assertTrue(list.isFinishing());
		assertFalse(list.getSharedPreferences("prefs", 0).getBoolean("elognotifications", true));

		// A new event followed by a fired alarm checks that the off state holds for later polls,
		// not just for the notification already shown.
		addEvent(109, 13, "2025-01-15 09:20:00", "3", "Gate forced");
		fireAlarm(ts);
		waitLoaded();
		assertNull(notification());
	}

	@Test
	public void notificationCountsNewEventsAndListsThem() throws Exception {
		TransitSelector ts = notificationsOn();
		// The first load's summary names the seven events loaded rather than giving a count of new
		// events.
		assertEquals("Last 7 events", summary());
		CharSequence[] l = lines();
		// Fourteen lines means two per event.
		assertEquals(14, l.length); // the 7 events loaded, though ids jump by 107
		// The newest event comes first. The expected time is built with Utl.convertToLocalTime,
		// the same conversion the lines use, so the check does not depend on the machine's time
		// zone.
		assertEquals("107 | 13 | " + Utl.convertToLocalTime("2025-01-15 09:00:02"), l[0].toString());
		assertEquals("   | Gate left open", l[1].toString());

		addEvent(108, 12, "2025-01-15 09:10:00", "3", "Window broken");
		addEvent(109, 14, "2025-01-15 09:20:00", "3", "Car alarm");
		// The poll counts only events 108 and 109, added since the last load. The lines shrink to
		// those two events, four lines, newest first.
		poll(ts, "You have 2 new events");
		l = lines();
		assertEquals(4, l.length);
		assertEquals("109 | 14 | " + Utl.convertToLocalTime("2025-01-15 09:20:00"), l[0].toString());
		assertEquals("   | Car alarm", l[1].toString());
		assertEquals("108 | 12 | " + Utl.convertToLocalTime("2025-01-15 09:10:00"), l[2].toString());
	}

	@Test
	public void soundOnlyForNewEventsWithoutTags9Or8Or4() throws Exception {
		// The count is kept in an array so the lambda can change it. players keeps each player's
		// shadow in creation order, so each one can be checked for release.
		int[] sounds = {0};
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> { sounds[0]++; players.add(shadow); });
		Context c = RuntimeEnvironment.getApplication();
		// Registers the default notification sound as 500 ms of media, so the shadow player has a
		// known source to prepare and play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		// A non-zero notification volume lets the first sound play. The last step sets the volume
		// to zero to test the silent path.
		am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		TransitSelector ts = notificationsOn();
		assertEquals(1, sounds[0]); // one per load: 103 (tag 3) is the first new event not muted
		// Advancing one second lets the 500 ms sound finish, after which the player must have been
		// released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // released once played

		// Events tagged 9, 8 and 4 (4 sits inside "4,7") count as new, so the summary says three.
		// Yet no player is created for them.
		addEvent(108, 11, "2025-01-15 09:10:00", "9", "Silent");
		addEvent(109, 12, "2025-01-15 09:11:00", "8", "Cleared");
		addEvent(110, 14, "2025-01-15 09:12:00", "4,7", "Acknowledged");
		poll(ts, "You have 3 new events");
		assertEquals(1, sounds[0]);

		// The tags "3,7" carry none of the muted tags, so a player is created even at volume 0. At
		// volume 0 it is released at once instead of played.
		addEvent(111, 13, "2025-01-15 09:13:00", "3,7", "Loud");
		am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
		poll(ts, "You have 1 new event");
		assertEquals(2, sounds[0]);
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState()); // silent: released at once
	}
}
