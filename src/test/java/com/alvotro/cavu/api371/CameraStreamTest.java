/*
 * Drives CameraStream in Robolectric against the stub SurveillanceServer. The first test fires the
 * surface callbacks by hand, feeds preview frames through the shadow camera, and checks the frame
 * count and position the server got for the user's device object. It also checks the "[R]" marker
 * and that pausing releases the camera. The two nested shadows replace Camera.open to model a
 * camera that another app holds from the start or takes later.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.alvotro.stubs.SurveillanceServer;
import com.alvotro.utl.GlobalAppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The main grid's Stream cell, the phone camera's preview and streaming to the server. */
@RunWith(RobolectricTestRunner.class)
public class CameraStreamTest extends ServerTestBase {

	@Test
	public void streamCellShowsThePreviewAndTapsStartAndStopSendingFramesWithThePosition() throws Exception {
		// Cell 3 is Stream in TransitImgAdp's order (Cameras, Event Log, Map, Stream).
		ActivityController<CameraStream> controller = fromMainGrid(mainGrid(1), 3, CameraStream.class);
		GlobalAppContext app = GlobalAppContext.getInstance();
		CameraStream stream = controller.get();
		SurfaceView surface = (SurfaceView) stream.findViewById(R.id.camera_surfaceView);
		SurfaceHolder holder = surface.getHolder();
		// The test fires surfaceCreated on each callback the fake holder has. CameraPreview is
		// among them, because it added itself in its constructor, so its startPreview sets this
		// holder as the display and starts the preview.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(holder);
		ShadowCamera camera = shadowOf(stream.camera);
		assertEquals(holder, camera.getPreviewDisplay());
		assertTrue(camera.isPreviewing());

		// A fixed GPS fix goes through the shadow LocationManager, and idling the main looper
		// delivers it before the tap. The frames sent next then carry this position.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.8566);
		here.setLongitude(2.3522);
		here.setAltitude(35);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) stream.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		ShadowLooper.idleMainLooper();

		// The first tap on the preview starts streaming, shown as "[R]".
		stream.preview.performClick();
		assertEquals("[R]", ((TextView) stream.findViewById(R.id.rstream)).getText().toString());
		int obj = app.getUserDeviceObj(stream);
		// 640 * 480 * 3 / 2 = 460800 bytes, the size of one 640x480 frame at 12 bits per pixel (a
		// YUV 4:2:0 layout such as NV21).
		camera.invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		camera.invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertEquals(2, SurveillanceServer.frames(obj));
		// The stub server keeps the last position sent with the frames. It is compared to 1e-4
		// degrees because it travels as float and comes back as text.
		Map<String, String> geo = app.getMobileDeviceGEO(obj);
		assertEquals(48.8566, Double.parseDouble(geo.get("lat")), 1e-4);
		assertEquals(2.3522, Double.parseDouble(geo.get("lng")), 1e-4);

		// The second tap stops streaming, so the third preview frame must not reach the server and
		// the marker is cleared.
		stream.preview.performClick();
		camera.invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertEquals(2, SurveillanceServer.frames(obj));
		assertEquals("", ((TextView) stream.findViewById(R.id.rstream)).getText().toString());

		// Pausing must stop the preview and release the camera.
		controller.pause();
		assertFalse(camera.isPreviewing());
		assertTrue(camera.isReleased());
	}

	/** Camera.open as Android answers when another app holds the camera. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			// The message ends up inside the toast text that busyCameraGivesAToast expects.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void busyCameraGivesAToast() throws Exception {
		connect();
		Robolectric.buildActivity(CameraStream.class).setup();
		assertEquals("Camera is not available (in use or does not exist): Fail to connect to camera service",
				ShadowToast.getTextOfLatestToast());
	}

	/** The camera is free until another app takes it. */
	@Implements(Camera.class)
	public static class TakenLater extends ShadowCamera {
		/**
		 * Static and shared by every test run with this shadow, so the test sets it before each
		 * use.
		 */
		static boolean taken;

		@Implementation
		protected static Camera open() {
			if (taken)
				throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open();
		}
	}

	@Test
	@Config(shadows = TakenLater.class)
	public void tapAfterAResumeWithoutTheCameraStartsNothing() throws Exception {
		connect();
		TakenLater.taken = false;
		// Setup opens the free camera. Then taken is set, so the open that happens on resume
		// fails.
		ActivityController<CameraStream> c = Robolectric.buildActivity(CameraStream.class).setup();
		TakenLater.taken = true;
		c.pause().resume();
		// A tap after that resume, with no camera, must not start streaming: the marker stays
		// empty.
		c.get().preview.performClick();
		assertEquals("", ((TextView) c.get().findViewById(R.id.rstream)).getText().toString());
		c.pause();
	}
}
