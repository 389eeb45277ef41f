/*
 * Opens the main grid (mainGrid(1) from ServerTestBase) and toggles its options-menu items by
 * title. It then adds videos to FakeMediaStore and follows the upload through the first posted
 * notification and the bytes the server stub received. The tests cover the upload with its
 * notification, the Wi-Fi-only option on a mobile network, and a downscale option that survives
 * pause and resume. A last test checks that a recreated grid leaves one content observer and a
 * single upload.
 */
package com.alvotro.cavu.api371;

import static com.alvotro.cavu.api371.FakeMediaStore.TAKEN;
import static com.alvotro.cavu.api371.FakeMediaStore.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.view.Menu;

import com.alvotro.stubs.SurveillanceServer;
import com.alvotro.utl.GlobalAppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** With auto upload on in the main grid's menu, new videos of the media store are uploaded. */
@RunWith(RobolectricTestRunner.class)
public class VideoObserverTest extends ServerTestBase {
	private GlobalAppContext app;
	private ActivityController<TransitSelector> grid;
	private ShadowNotificationManager notes;

	@Before
	public void openMainGrid() throws Exception {
		FakeMediaStore.install();
		grid = mainGrid(1);
		app = GlobalAppContext.getInstance();
		// Taken once per test, as the notification manager of the grid built in this setup.
		notes = shadowOf((NotificationManager) grid.get().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void newVideoIsUploadedWithAProgressNotification() throws Exception {
		option(R.string.auto_upload_new_videos);
		File v = video(tmp, "v.mp4", 300_000);
		FakeMediaStore.add(v, TAKEN, 5_000, "1280x720");
		// The notification is read right after add() without waiting, so it is posted before add()
		// returns. Its title uses the same pattern applied to TAKEN in the default zone.
		Notification n = notes.getAllNotifications().get(0);
		assertEquals("Upload " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(TAKEN)),
				n.extras.getString(Notification.EXTRA_TITLE));
		// The progress maximum is 100, i.e. percent.
		assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		waitFor(() -> "Status: FINISHED".equals(text()));
		assertEquals(v.length(), SurveillanceServer.bytes(app.getUserDeviceObj(grid.get())));
	}

	@Test
	public void wifiOnlyUploadsNothingOnMobileData() throws Exception {
		option(R.string.auto_upload_new_videos);
		option(R.string.upload_on_wifi_only);
		network(ConnectivityManager.TYPE_MOBILE);
		FakeMediaStore.add(video(tmp, "a.mp4", 100_000), TAKEN, 5_000, "1280x720");
		// On mobile data with Wi-Fi only set, the new video posts no notification at all.
		assertTrue(notes.getAllNotifications().isEmpty());

		network(ConnectivityManager.TYPE_WIFI);
		File b = video(tmp, "b.mp4", 200_000);
		FakeMediaStore.add(b, TAKEN, 5_000, "1280x720");
		waitFor(() -> "Status: FINISHED".equals(text()));
		// The server holds just b's length, so a was not uploaded once Wi-Fi came back.
		assertEquals(b.length(), SurveillanceServer.bytes(app.getUserDeviceObj(grid.get())));
	}

	@Test
	public void downscaleOptionOutlastsAResumeAndUploadsTheScaledCopy() throws Exception {
		option(R.string.auto_upload_new_videos);
		option(R.string.downscale);
		// The downscale choice must survive this pause and resume for the upload below to be the
		// quarter-size copy.
		grid.pause().resume();
		File v = video(tmp, "v.mp4", 400_000);
		FakeMediaStore.add(v, TAKEN, 5_000, "1280x720");
		waitFor(() -> "Status: FINISHED".equals(text()));
		assertEquals(v.length() / 4, SurveillanceServer.bytes(app.getUserDeviceObj(grid.get())));
	}

	@Test
	public void aRecreatedGridUploadsANewVideoOnce() throws Exception {
		option(R.string.auto_upload_new_videos);
		grid.recreate();
		// the destroyed grid's observer is gone, the new one's registered
		assertEquals(1, shadowOf(grid.get().getApplicationContext().getContentResolver())
				.getContentObservers(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).size());
		File v = video(tmp, "v.mp4", 300_000);
		FakeMediaStore.add(v, TAKEN, 5_000, "1280x720");
		waitFor(() -> "Status: FINISHED".equals(text()));
		assertEquals(v.length(), SurveillanceServer.bytes(app.getUserDeviceObj(grid.get())));
	}

	/** Picks the menu item with that title, as a tap does. */
	private void option(int title) {
		Menu menu = shadowOf(grid.get()).getOptionsMenu();
		// If no item has the title, nothing is selected. The item is passed straight to
		// onOptionsItemSelected, as a tap would.
		for (int i = 0; i < menu.size(); i++)
			if (grid.get().getString(title).equals(menu.getItem(i).getTitle().toString()))
				grid.get().onOptionsItemSelected(menu.getItem(i));
	}

	private void network(int type) {
		// Arguments are the detailed state, network type, subtype 0, available, and connected.
		shadowOf((ConnectivityManager) grid.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private String text() {
		Notification n = notes.getAllNotifications().get(0);
		// The first notification's text carries the status. This throws if no notification has
		// been posted yet.
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
