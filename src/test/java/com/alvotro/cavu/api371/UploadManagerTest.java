/*
 * Builds UploadManager from share intents whose stream Uris come from FakeMediaStore. It waits
 * until every adapter item has a row view, then checks each row's fields and the play/pause
 * control, the downscale toggle, the login path and the failure toasts. Bytes received are read
 * from the SurveillanceServer stub per user device. Helpers such as connect, waitFor, tmp and
 * addSystem are inherited from ServerTestBase. The default time zone is pinned before each test
 * and restored after it, because creation times are formatted in that zone.
 */
package com.alvotro.cavu.api371;

import static com.alvotro.cavu.api371.FakeMediaStore.TAKEN;
import static com.alvotro.cavu.api371.FakeMediaStore.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvotro.stubs.SurveillanceServer;
import com.alvotro.utl.GlobalAppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Videos shared with the app (UploadManager) listed and uploaded to the server. */
@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest extends ServerTestBase {
	private TimeZone zone;

	@Before
	public void mediaStore() {
		// Every shared Uri in these tests comes from FakeMediaStore.add, so the store is installed
		// before each test.
		FakeMediaStore.install();
		// TimeZone.setDefault changes the whole JVM, so the old zone is kept and restored in
		// @After rather than leaking into other tests.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void sharedVideosAreListedAndPlayUploadsOneToFinished() throws Exception {
		GlobalAppContext app = connect();
		File a = video(tmp, "a.mp4", 300_000);
		String path = a.getAbsolutePath();
		// Metadata and a frame are registered for a's path only. b's row is checked just for size
		// and duration.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "80");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "60");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		// The frame time is in microseconds: 2,500,000 µs is the middle of the 5000 ms duration
		// set above.
		ShadowMediaMetadataRetriever.addFrame(path, 2_500_000, Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888));
		UploadManager m = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
						FakeMediaStore.add(a, TAKEN, 5_000, "1280x720"),
						FakeMediaStore.add(video(tmp, "b.mp4", 100_000), TAKEN + 60_000, 61_250, "640x480")))));
		// There are two rows, one per Uri in the SEND_MULTIPLE list.
		assertEquals(2, m.getListView().getChildCount());
		assertEquals("2024-05-01 14:30:00", text(m, 0, R.id.shared_item_creation_time));
		assertEquals("00:00:05.000", text(m, 0, R.id.shared_item_duration));
		assertEquals("1280x720", text(m, 0, R.id.shared_item_resolution));
		// Size is the file's byte length as given to video(): 300_000 becomes "300000".
		assertEquals("300000", text(m, 0, R.id.shared_item_size));
		assertEquals("PENDING", text(m, 0, R.id.shared_item_status));
		// 61_250 ms is 1 minute, 1 second and 250 ms, hence "00:01:01.250".
		assertEquals("00:01:01.250", text(m, 1, R.id.shared_item_duration));
		assertEquals("100000", text(m, 1, R.id.shared_item_size));
		ImageView preview = (ImageView) row(m, 0, R.id.shared_item_video_preview);
		// The preview is waited for rather than checked at once, as it appears only after the list
		// is shown.
		waitFor(() -> ((BitmapDrawable) preview.getDrawable()).getBitmap() != null);

		// One click starts the upload. The row switches to RUNNING and shows its progress bar
		// before the upload ends.
		row(m, 0, R.id.control_btn).performClick();
		assertEquals("RUNNING", text(m, 0, R.id.shared_item_status));
		assertEquals(View.VISIBLE, row(m, 0, R.id.upload_progress).getVisibility());
		waitFor(() -> "FINISHED".equals(text(m, 0, R.id.shared_item_status)));
		// The server holds exactly the file's length, so nothing was sent twice.
		assertEquals(a.length(), SurveillanceServer.bytes(app.getUserDeviceObj(m)));
		assertEquals(100, ((ProgressBar) row(m, 0, R.id.upload_progress)).getProgress());
		// A finished row's control is disabled. The second row was never started and stays
		// PENDING, so uploads are per row.
		assertFalse(row(m, 0, R.id.control_btn).isEnabled());
		assertEquals("PENDING", text(m, 1, R.id.shared_item_status));

		m.findViewById(R.id.cancel).performClick();
		assertTrue(m.isFinishing());
	}

	@Test
	public void pausedUploadIsCancelledAndPlayAgainSendsTheRest() throws Exception {
		GlobalAppContext app = connect();
		// At 2,000,000 bytes the upload is still running when the second click pauses it.
		File a = video(tmp, "a.mp4", 2_000_000);
		UploadManager m = share(new Intent(Intent.ACTION_SEND).setType("video/mp4")
				.putExtra(Intent.EXTRA_STREAM, FakeMediaStore.add(a, TAKEN, 5_000, "1280x720")));
		row(m, 0, R.id.control_btn).performClick();
		row(m, 0, R.id.control_btn).performClick();
		// a second pause before the cancelled task is done
		row(m, 0, R.id.control_btn).performClick();
		// A paused upload ends CANCELLED, with play and downscale enabled again.
		waitFor(() -> "CANCELLED".equals(text(m, 0, R.id.shared_item_status)));
		assertTrue(row(m, 0, R.id.control_btn).isEnabled());
		assertTrue(row(m, 0, R.id.downscale).isEnabled());

		row(m, 0, R.id.control_btn).performClick();
		waitFor(() -> "FINISHED".equals(text(m, 0, R.id.shared_item_status)));
		// The total on the server equals the file length after the resumed upload, so the second
		// run adds only what was missing.
		assertEquals(a.length(), SurveillanceServer.bytes(app.getUserDeviceObj(m)));
	}

	@Test
	public void uploadOfAVanishedFileEndsCancelled() throws Exception {
		connect();
		File a = video(tmp, "a.mp4", 100_000);
		UploadManager m = share(new Intent(Intent.ACTION_SEND).setType("video/mp4")
				.putExtra(Intent.EXTRA_STREAM, FakeMediaStore.add(a, TAKEN, 5_000, "1280x720")));
		// The file is deleted after listing but before play, so the upload cannot read it.
		assertTrue(a.delete());
		row(m, 0, R.id.control_btn).performClick();
		waitFor(() -> "CANCELLED".equals(text(m, 0, R.id.shared_item_status)));
	}

	@Test
	public void downscaleShowsAndUploadsTheScaledCopy() throws Exception {
		GlobalAppContext app = connect();
		File a = video(tmp, "a.mp4", 400_000);
		UploadManager m = share(new Intent(Intent.ACTION_SEND).setType("video/mp4")
				.putExtra(Intent.EXTRA_STREAM, FakeMediaStore.add(a, TAKEN, 5_000, "1280x720")));
		row(m, 0, R.id.downscale).performClick();
		// Downscaling shows a quarter of the bytes (400000 / 4 = 100000) and 320x240 instead of
		// 1280x720.
		assertEquals("100000", text(m, 0, R.id.shared_item_size));
		assertEquals("320x240", text(m, 0, R.id.shared_item_resolution));
		// A second click restores the original size and resolution. The third click turns
		// downscaling on again before play.
		row(m, 0, R.id.downscale).performClick();
		assertEquals("400000", text(m, 0, R.id.shared_item_size));
		assertEquals("1280x720", text(m, 0, R.id.shared_item_resolution));
		row(m, 0, R.id.downscale).performClick();

		row(m, 0, R.id.control_btn).performClick();
		waitFor(() -> "FINISHED".equals(text(m, 0, R.id.shared_item_status)));
		// Only the scaled copy is sent: 400,000 / 4 = 100,000 bytes.
		assertEquals(a.length() / 4, SurveillanceServer.bytes(app.getUserDeviceObj(m)));
	}

	@Test
	public void withoutALoginLoginLeadsThroughTheSystemsListBackWithDetectedLogin() throws Exception {
		// nullContent leaves no login, so the row's control starts disabled.
		GlobalAppContext.getInstance().nullContent();
		addSystem("Home", "operator", "watch371", 0);
		ActivityController<UploadManager> c = Robolectric.buildActivity(UploadManager.class, new Intent(Intent.ACTION_SEND)
				.setType("video/mp4").putExtra(Intent.EXTRA_STREAM, FakeMediaStore.add(video(tmp, "a.mp4", 1000), TAKEN, 5_000, "1280x720")));
		UploadManager m = listed(c.setup().get());
		assertFalse(row(m, 0, R.id.control_btn).isEnabled());

		m.findViewById(R.id.save_for_upload_later).performClick();
		Intent later = shadowOf(m).getNextStartedActivity();
		assertEquals(SystemList.class.getName(), later.getComponent().getClassName());
		// "Save for later" opens the system list with requestCode 0, while login below uses 7.
		assertEquals(0, later.getIntExtra("requestCode", 0));

		m.findViewById(R.id.login).performClick();
		Intent login = shadowOf(m).getNextStartedActivity();
		assertEquals(7, login.getIntExtra("requestCode", 0));
		SystemList list = Robolectric.buildActivity(SystemList.class, login).setup().get();
		ShadowLooper.idleMainLooper();
		tap(list.getListView(), 0);
		TransitSelector ts = open(TransitSelector.class, started(list)).get();
		Intent back = shadowOf(ts).getNextStartedActivity();
		assertEquals(UploadManager.class.getName(), back.getComponent().getClassName());

		// newIntent delivers the intent to the same UploadManager instance, which reports the
		// login and enables the row's play button.
		c.newIntent(back);
		assertEquals("Detected login to '127.0.0.1'", ShadowToast.getTextOfLatestToast());
		assertTrue(row(m, 0, R.id.control_btn).isEnabled());
	}

	@Test
	public void sharesWithoutAVideoSayNoneParsedAndClose() throws Exception {
		connect();
		UploadManager m = Robolectric.buildActivity(UploadManager.class,
				new Intent(Intent.ACTION_SEND).setType("video/mp4")).setup().get();
		waitFor(() -> "Fail to get video Uri".equals(ShadowToast.getTextOfLatestToast()));
		// The manager finishes only after the main looper has advanced by 2 s.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(m.isFinishing());

		File gone = video(tmp, "gone.mp4", 1000);
		Uri uri = FakeMediaStore.add(gone, TAKEN, 5_000, "1280x720");
		assertTrue(gone.delete());
		Robolectric.buildActivity(UploadManager.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uri)))).setup();
		waitFor(() -> "None video parsed (wrong file type?). Please try again...".equals(ShadowToast.getTextOfLatestToast()));

		// none of the items can be queried: the one toast says so
		int shown = ShadowToast.shownToastCount();
		Robolectric.buildActivity(UploadManager.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.parse("content://nowhere/1"))))).setup();
		waitFor(() -> ShadowToast.shownToastCount() > shown
				&& "None video parsed (wrong file type?). Please try again...".equals(ShadowToast.getTextOfLatestToast()));
		// The Uri has no entry in the store, yet exactly one toast is added.
		assertEquals(shown + 1, ShadowToast.shownToastCount());
	}

	private UploadManager share(Intent intent) throws Exception {
		return listed(Robolectric.buildActivity(UploadManager.class, intent).setup().get());
	}

	private UploadManager listed(UploadManager m) throws Exception {
		// The adapter being set is not enough: the wait also needs one child view per adapter
		// item, as rows are read through getChildAt.
		waitFor(() -> m.getListAdapter() != null && m.getListView().getChildCount() == m.getListAdapter().getCount());
		return m;
	}

	private static View row(UploadManager m, int i, int id) {
		return m.getListView().getChildAt(i).findViewById(id);
	}

	private static String text(UploadManager m, int i, int id) {
		return ((TextView) row(m, i, id)).getText().toString();
	}
}
