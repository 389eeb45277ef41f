/*
 * Shows a full-screen camera preview and, on tap, streams its frames together with the latest
 * device location through MediaStreamer. onResume opens the camera, asks for a 640x480 preview at
 * 15 fps, starts location updates and sets up the tap toggle. startStreaming installs the preview
 * callback and opens the stream for this user's device, and stopStreaming removes the callback.
 * onPause records whether streaming was on, stops it, releases the camera, destroys the streamer
 * and stops location updates, so every resume starts idle.
 */
package com.alvotro.cavu.api371;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotro.MediaStreamer;
import com.alvotro.utl.GlobalAppContext;

import java.util.List;

public class CameraStream extends Activity {

	/**
	 * Images will be shown as frames (640 x 480 )is the original size
	 * 15 frames per second
	 */

	private final static String TAG = "CameraStream";

	private static final int FRAMERATE = 15;
	private static final int HEIGHT = 480;
	private static final int WIDTH = 640;
	protected static final int STARTSTRIMMING = 1;

	public static final int GETCURENTDEVICEOBJ = 0;

	private TextView recording;
	/**
	 * Device id of the current user, used by startStreaming to look up the live stream URL.
	 */
	private int devObjForCurrentSystem;
	private TextView info;
	Camera camera;
	/**
	 * Read by the preview callback to decide whether to send a frame; it is saved across pauses in
	 * shared preferences.
	 */
	private boolean isRecording;
	private GlobalAppContext appContext;
	private int fullHeight;
	private int fullWidth;
	private int previewHeight;
	private int previewWidth;

	private int currentHeight;
	/**
	 * Last known position, sent with every frame; it stays zero until the first location fix.
	 */
	private float longitude;
	private float latitude;
	private float altitude;
	private MediaStreamer streamer;
	Context mContext;
	CameraPreview preview;
	private LocationManager myLocationManager;
	private MyLocationListener myLocationListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mContext = this;
		isRecording = false;
		latitude = longitude = altitude = 0;
		streamer = new MediaStreamer();

		// full-screen setting
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Hiding the title bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.camera_stream);
		info = (TextView) findViewById(R.id.textstream);
		recording = (TextView) findViewById(R.id.rstream);
		recording.setText("");

		preview = new CameraPreview(this,
				(SurfaceView) findViewById(R.id.camera_surfaceView));
		preview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		FrameLayout previewFrame = (FrameLayout) findViewById(R.id.camera_preview);

		fullHeight = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getHeight();
		fullWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth();
		// Leaves room below the preview for one line of the info text.
		currentHeight = fullHeight - info.getLineHeight();
		// The width keeps the display's aspect ratio at the reduced height: a 1280x720 display
		// with a 40 px line gives 680 * 1280 / 720 = 1208 px.
		previewFrame.getLayoutParams().width = currentHeight * fullWidth
				/ fullHeight;

		previewFrame.addView(preview);
		// keeps screen on while recording
		preview.setKeepScreenOn(true);

		appContext = GlobalAppContext.getInstance();
		devObjForCurrentSystem = appContext.getUserDeviceObj(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// checking if it's in the temporary memory
		SharedPreferences settings = getSharedPreferences("HwidPref", Context.MODE_PRIVATE);
		// Only a notice is shown; streaming does not restart until the user taps again.
		boolean recordingTemp = settings.getBoolean("isRecording", false);
		if (recordingTemp) {
			Toast.makeText(
					mContext,
					"Streaming was paused due to the context switch. Click on the screen to start streaming",
					Toast.LENGTH_LONG).show();
		}

		camera = null;
		try {
			// Create an instance of Camera
			camera = Camera.open();
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
			Log.e("Camera.open()",
					"Camera is not available: " + e.getMessage());
			Toast.makeText(mContext,
					"Camera is not available (in use or does not exist): "
							+ e.getMessage(), Toast.LENGTH_LONG).show();
			// Returning early skips the tap listener and location setup, so taps do nothing;
			// onPause checks camera and the location fields for null.
			return;
		}

		if (camera == null) {
			Toast.makeText(mContext, "Camera is unavailable", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// set Camera parameters
		Camera.Parameters parameters = camera.getParameters();

		List<Camera.Size> supportedPreviewSizes = parameters
				.getSupportedPreviewSizes();
		previewHeight = HEIGHT; // default
		previewWidth = WIDTH;
		// Looks for an exact 640x480 entry; null entries are skipped, and without a match the
		// defaults above stay.
		for (int i = 0; i < supportedPreviewSizes.size(); i++) {
			if (supportedPreviewSizes.get(i) == null)
				continue;
			if (supportedPreviewSizes.get(i).height == HEIGHT
					&& supportedPreviewSizes.get(i).width == WIDTH) {
				previewHeight = supportedPreviewSizes.get(i).height;
				previewWidth = supportedPreviewSizes.get(i).width;
				break;
			}

		}
		parameters.setPreviewSize(previewWidth, previewHeight);
		parameters.setPreviewFrameRate(FRAMERATE);

		camera.setParameters(parameters);
		// No callback is set until streaming starts, so frames are not delivered while idle.
		camera.setPreviewCallback(null);

		// start preview with new settings
		camera.startPreview();
		preview.setCamera(camera);

		try {
			myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			String providerName = myLocationManager.getBestProvider(criteria,
					true);
			myLocationListener = new MyLocationListener();
			// Updates come at most every 1000 ms with no minimum distance. Any failure here, such
			// as having no enabled provider, is only logged, and frames then carry zero
			// coordinates.
			myLocationManager.requestLocationUpdates(providerName, 1000, 0,
					myLocationListener);

		} catch (Exception e) {
			if (e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
			}
		}

		preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isRecording) {
					stopStreaming();
				} else {
					startStreaming();
				}
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferences settings = getSharedPreferences("HwidPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		// Saved before stopStreaming clears isRecording, so the next onResume knows that streaming
		// had been on.
		edit.putBoolean("isRecording", isRecording);
		edit.commit();

		if (isRecording) // isRecording turns false
			stopStreaming();

		// Streaming is stopped before the camera is released, because stopStreaming calls into the
		// camera.
		if (camera != null) {
			camera.stopPreview();
			preview.setCamera(null);
			// release the camera for other applications
			camera.release();
			camera = null;
		}
		// Destroyed on every pause; startStreaming initialises it again on the next tap.
		streamer.destroyLiveStreamer();
		preview.setOnClickListener(null);

		// the location manager is not set up when the camera could not be opened
		if (myLocationManager != null && myLocationListener != null)
			myLocationManager.removeUpdates(myLocationListener);
	}

	/**
	 * Installs the callback before initialising the streamer; if initialisation throws, the
	 * callback is removed again and isRecording stays false.
	 */
	private void startStreaming() {

		camera.setPreviewCallback(previewCallback);
		try {
			String stream_url_Str = appContext.getLiveMediaUrl(
					devObjForCurrentSystem, false);
			// The frame size passed to the streamer matches the preview size chosen in onResume.
			streamer.initLiveStreamer(stream_url_Str, previewWidth,
					previewHeight);

			info.setText("Click on the screen to stop");
			isRecording = true;
			recording.setText("[R]");
		} catch (Exception e) {
			camera.setPreviewCallback(null);
			if (e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
				Toast.makeText(mContext, e.getMessage() + ". Please try again ...",
						Toast.LENGTH_SHORT).show();
			} else {
				Log.e(TAG, "NULL Error Message");
				Toast.makeText(mContext, "NULL Error Message",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	private void stopStreaming() {
		camera.setPreviewCallback(null);
		info.setText("Click on the screen to start");
		isRecording = false;
		recording.setText("");
	}

	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] b, Camera c) {
			// send the frame with the current location through the live streamer
			try {
				// Frames delivered after startStreaming sets the callback but before isRecording
				// becomes true are skipped here.
				if (isRecording) {
					streamer.sendFrameThroughLiveStreamer(b, latitude,
							longitude, altitude);
				}
			} catch (Exception e) {
				if (e.getMessage() != null) {
					Log.e(TAG, e.getMessage());
				} else {
					Log.e(TAG, "NULL Error Message");
				}
			}
		}
	};

	private class MyLocationListener implements LocationListener {

		/**
		 * Resets the shared coordinates, so a new listener never carries the fix from the previous
		 * session.
		 */
		public MyLocationListener() {
			latitude = 0;
			longitude = 0;
			altitude = 0;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				// Coordinates are narrowed to float for the streamer.
				latitude = (float) location.getLatitude();
				longitude = (float) location.getLongitude();
				altitude = (float) location.getAltitude();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			Toast.makeText(getApplicationContext(), "Gps Disabled",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProviderEnabled(String provider) {
			Toast.makeText(getApplicationContext(), "Gps Enabled",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

}
