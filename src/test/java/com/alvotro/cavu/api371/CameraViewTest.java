/*
 * Tests OneCameraView against the stub server: live frames and clock, the archive window and its
 * playback, the PTZ dialog, and which menu items each camera gets. It also checks the message
 * shown when no frame comes. Clock text is read with clockFormat through clockAt as epoch seconds.
 * draw renders the video panel to a bitmap so pixels can be checked.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.alvotro.stubs.SurveillanceServer;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.OneDevInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Live video, archive video, PTZ; and the menu and player rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest extends ServerTestBase {
	/**
	 * The format of the clock TextView's text.
	 */
	private final SimpleDateFormat clockFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Test
	public void liveVideoDrawsFramesWithAMovingClockAndTheOverlay() throws Exception {
		// Cell 0 of a one-page camera grid is camera 11, "[CAM-011] Front Door".
		ActivityController<OneCameraView> c = liveVideo(cameraGrid(1), 0);
		OneCameraView live = c.get();
		assertEquals("Live : [CAM-011] Front Door", menu(live).getItem(0).getTitle().toString());
		TextView clock = live.findViewById(R.id.onecam_text_clock);
		waitFor(() -> clock.length() > 0);
		String first = clock.getText().toString();
		// The first clock value must lie within 60 s of the test machine's time. The next wait
		// proves the clock moves.
		assertTrue(Math.abs(clockFormat.parse(first).getTime() - Instant.now().toEpochMilli()) < 60000);
		waitFor(() -> !clock.getText().toString().equals(first));

		// The frame fills the panel's top 320x240; the overlay's red box has its left edge at x 120.
		Bitmap screen = draw(live);
		// (10, 10) lies in the frame, so it must not be black. (120, 120) lies on the overlay
		// box's left edge, so it must be strongly red: red over 200, green and blue under 60.
		assertNotEquals(Color.BLACK, screen.getPixel(10, 10));
		int edge = screen.getPixel(120, 120);
		assertTrue(Integer.toHexString(edge), Color.red(edge) > 200 && Color.green(edge) < 60 && Color.blue(edge) < 60);

		// the menu's events: this camera's event log
		live.onOptionsItemSelected(menu(live).findItem(3));
		// Menu item 3 opens this camera's event log. The object id travels as the string "11".
		Intent events = started(live);
		assertEquals(EventlogContainer.class.getName(), events.getComponent().getClassName());
		assertEquals("onecam", events.getType());
		assertEquals("11", events.getStringExtra("objId"));
	}

	@Test
	public void archiveWindowPlaysFromItsStartAndAStalledClockStopsThePlayer() throws Exception {
		ActivityController<OneCameraView> c = liveVideo(cameraGrid(1), 0);
		OneCameraView view = c.get();
		// Item 2 opens the archive window dialog. Its 10-minute button gives end - start = 600 s,
		// and mode 2 marks archive playback.
		view.onOptionsItemSelected(menu(view).findItem(2));
		ShadowDialog.getLatestDialog().findViewById(R.id.button_10min).performClick();
		Intent archive = started(view);
		long from = archive.getLongExtra("startTimestamp", 0);
		assertEquals(2, archive.getIntExtra("mode", 0));
		assertEquals(600, archive.getLongExtra("endTimestamp", 0) - from);
		// the picker opens 15 minutes back
		assertTrue(Math.abs(Instant.now().getEpochSecond() - 900 - from) < 120);

		// The archive intent is delivered to the same activity, which switches to archive. PTZ
		// (item 4) is then gone from the menu.
		deliver(c, archive);
		assertEquals("Archive : [CAM-011] Front Door", menu(view).getItem(0).getTitle().toString());
		assertNull(menu(view).findItem(4));
		TextView clock = view.findViewById(R.id.onecam_text_clock);
		// Playback must start within the window's first 10 s, then the clock must advance past
		// that first value.
		waitFor(() -> clockAt(clock) >= from && clockAt(clock) < from + 10);
		long shown = clockAt(clock);
		waitFor(() -> clockAt(clock) > shown);

		// paused and resumed: the playback goes on where it stopped, not from the window's start
		long stopped = clockAt(clock);
		c.pause().resume();
		TextView resumed = view.findViewById(R.id.onecam_text_clock); // the view is built anew
		// clockAt gives 0 while the rebuilt clock is still empty, so 0 is excluded.
		waitFor(() -> clockAt(resumed) != 0 && clockAt(resumed) != stopped);
		assertTrue(clockAt(resumed) > stopped);

		// the server goes away: the clock stands still
		SurveillanceServer.stop();
		TextView info = view.findViewById(R.id.onecam_player_info);
		waitFor(() -> info.getText().toString().equals("Player stopped"));
	}

	@Test
	public void ptzDialogStepsZoomsAndSavesAndRecallsPresets() throws Exception {
		OneCameraView view = liveVideo(cameraGrid(1), 0).get();
		view.onOptionsItemSelected(menu(view).findItem(4));
		Dialog ptz = ShadowDialog.getLatestDialog();
		// button, then the camera's pan, tilt and zoom after it
		int[][] steps = {{R.id.ptzup, 0, 10, 1}, {R.id.ptzupright, 10, 20, 1}, {R.id.ptzright, 20, 20, 1},
				{R.id.ptzdwright, 30, 10, 1}, {R.id.ptzdw, 30, 0, 1}, {R.id.ptzdwleft, 20, -10, 1},
				{R.id.ptzleft, 10, -10, 1}, {R.id.ptzupleft, 0, 0, 1}, {R.id.ptzzoomin, 0, 0, 2},
				{R.id.ptzzoomin, 0, 0, 3}, {R.id.ptzzoomout, 0, 0, 2}};
		for (int[] s : steps) {
			ptz.findViewById(s[0]).performClick();
			assertArrayEquals(new int[] {s[1], s[2], s[3]}, SurveillanceServer.ptzState(11));
		}
		// The long press saves preset 3 at (0, 0, 2). Moving left and zooming out give (-10, 0,
		// 1), and a short press on preset 3 brings back (0, 0, 2).
		assertTrue(ptz.findViewById(R.id.ptzpreset3).performLongClick());
		assertEquals("Preset was saved", ShadowToast.getTextOfLatestToast());
		ptz.findViewById(R.id.ptzleft).performClick();
		ptz.findViewById(R.id.ptzzoomout).performClick();
		assertArrayEquals(new int[] {-10, 0, 1}, SurveillanceServer.ptzState(11));
		ptz.findViewById(R.id.ptzpreset3).performClick();
		assertArrayEquals(new int[] {0, 0, 2}, SurveillanceServer.ptzState(11));
	}

	@Test
	public void menuOffersArchiveEventsAndPtzByCredentialsAndPtzCameras() throws Exception {
		edit("credentials=LAv|POSITIONCTL=none", "credentials=LAPv|POSITIONCTL=none"); // Reception: P, no PTZ
		edit("credentials=LAPv|POSITIONCTL=ptz", "credentials=LAv|POSITIONCTL=ptz"); // Loading Dock: PTZ, no P or p
		GlobalAppContext app = connect();
		// Menu item ids per camera, where 2, 3 and 4 are archive, events and PTZ as the tests
		// above use them. For example, camera 13 has PTZ but no archive, and camera 19 has neither
		// events nor PTZ.
		Map<Integer, String> expected = new TreeMap<>(Map.of(11, "[0, 1, 2, 3, 4]", 12, "[0, 1, 2, 3]", 13, "[0, 1, 3, 4]",
				18, "[0, 1, 2, 3]", 19, "[0, 1, 2]"));
		Map<Integer, String> offered = new TreeMap<>();
		for (OneDevInfo cam : app.getAllCamerasForSystem()) {
			// Only the cameras listed in expected are opened.
			if (!expected.containsKey(cam.getObjId())) continue;
			ActivityController<OneCameraView> c = open(OneCameraView.class, liveIntent(cam));
			Menu m = menu(c.get());
			List<Integer> ids = new ArrayList<>();
			for (int i = 0; i < m.size(); i++)
				ids.add(m.getItem(i).getItemId());
			offered.put(cam.getObjId(), ids.toString());
			// a long press on the video opens the PTZ dialog where the menu offers it
			Dialog before = ShadowDialog.getLatestDialog();
			c.get().findViewById(R.id.onecam_layout).performLongClick();
			// A new dialog after the long press means the PTZ dialog opened. That must happen
			// exactly when the menu holds item 4.
			assertEquals(ids.contains(4), ShadowDialog.getLatestDialog() != before);
			if (cam.getObjId() == 13) {
				// p without P: presets can be recalled, not saved
				assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.ptzpreset1).performLongClick());
				assertEquals("Preset was not saved", ShadowToast.getTextOfLatestToast());
			}
			// Each camera's activity is paused before the next one opens.
			c.pause();
		}
		// The maps are equal only if every expected camera was in the system's camera list and got
		// exactly its listed items.
		assertEquals(expected, offered);
	}

	@Test
	public void playerSaysVideoNotAccessibleWhenNoFrameComes() throws Exception {
		ActivityController<CameraMatrix> grid = cameraGrid(1);
		GridView cells = grid.get().findViewById(R.id.gridview);
		// Cell 1 is tapped, and the server is stopped before the player opens, so no frame can
		// arrive.
		cells.getAdapter().getView(1, null, cells).performClick();
		SurveillanceServer.stop();
		OneCameraView view = next(grid, OneCameraView.class).get();
		TextView info = view.findViewById(R.id.onecam_player_info);
		// The player waits 10 s from its first tick: the looper's clock goes 1 s on every 100 ms.
		for (int i = 0; i < 100 && info.length() == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertEquals("Video not accessible", info.getText().toString());
		assertEquals("Video not accessible", ShadowToast.getTextOfLatestToast());
	}

	/** The intent the camera grid builds for cam. */
	private static Intent liveIntent(OneDevInfo cam) {
		// The same extras the camera grid puts, with mode 1 for live video where archive uses 2.
		Bundle b = new Bundle();
		b.putString("camName", cam.getName());
		b.putString("camUdId", cam.getUdid());
		b.putInt("objId", cam.getObjId());
		b.putInt("mode", 1);
		b.putString("credentials", cam.getCredentials());
		b.putBoolean("analytic", cam.getAnalytic());
		return new Intent(RuntimeEnvironment.getApplication(), OneCameraView.class).putExtras(b);
	}

	private static Menu menu(OneCameraView view) {
		return shadowOf(view).getOptionsMenu();
	}

	private long clockAt(TextView clock) {
		try {
			return clockFormat.parse(clock.getText().toString()).getTime() / 1000;
		} catch (java.text.ParseException e) {
			// An empty or partly drawn clock reads as 0, which the waits treat as not shown yet.
			return 0;
		}
	}

	/** The video panel as it draws itself. */
	private static Bitmap draw(OneCameraView view) {
		ViewGroup layout = view.findViewById(R.id.onecam_layout);
		// The panel is the last child of the layout that is not a TextView.
		View panel = null;
		for (int i = 0; i < layout.getChildCount(); i++)
			if (!(layout.getChildAt(i) instanceof TextView)) panel = layout.getChildAt(i);
		Bitmap b = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
		panel.draw(new Canvas(b));
		return b;
	}
}
