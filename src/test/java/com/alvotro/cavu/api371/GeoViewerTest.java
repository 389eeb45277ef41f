/*
 * Tests the map screen opened from the main grid's Map tile and from the camera grid's menu. Each
 * test works on the extended GoogleMap and view taken from the map fragment once the looper has
 * idled. Helpers turn a marker position into a screen point with Web Mercator math around the
 * camera target and zoom, then dispatch raw touch events there, so markers, clusters and info
 * windows are hit as a user would hit them. Markers are identified by the object id in their data
 * map. The mobile-report tests rewrite the data file and wait for the map's refresh to move or
 * regroup markers. TargetItems is also checked directly after connect().
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotro.utl.ListDevMapAdapter;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * The map: opened from the main grid (all cameras) and from the camera grid (current set),
 * its markers, clusters, menu and taps, the no-geo-devices case, and the rules it rests on
 * (TargetItems, the 15 s mobile refresh).
 */
@RunWith(RobolectricTestRunner.class)
public class GeoViewerTest extends ServerTestBase {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Set by openMap together with map and mapView. Each test calls openMap before any helper that
	 * reads these fields.
	 */
	private ActivityController<GeoViewer> geo;
	private GoogleMap map;
	private View mapView;

	@Test
	public void mainGridMapShowsAllGeoCamerasAndOpensLiveVideo() throws Exception {
		openMap(fromMainGrid(mainGrid(1), 2, GeoViewer.class));
		assertEquals(new TreeSet<>(Arrays.asList(11, 12, 14, 15, 16)), ids(map.getMarkers()));
		// At the fitted zoom, the patrol car 16 stands alone while the four fixed cameras merge
		// into one cluster, so exactly two markers are displayed.
		Marker mobile = shown(false), cluster = shown(true);
		assertEquals(2, map.getDisplayedMarkers().size());
		// Group values are the ones the app assigns: these tests pin 1 for a live mobile marker, 2
		// for a stale one and 3 for this cluster.
		assertEquals(1, mobile.getClusterGroup());
		assertEquals(3, cluster.getClusterGroup());
		assertEquals(new TreeSet<>(Arrays.asList(11, 12, 14, 15)), ids(cluster.getMarkers()));
		// Marker positions are in degrees, while TargetItems keeps millionths: 52.52016 here,
		// 52520160 in the TargetItems test.
		assertEquals(52.52016, marker(12).getPosition().latitude, 1e-9);
		assertEquals(13.40502, marker(12).getPosition().longitude, 1e-9);
		// Every marker must project inside the view, which shows the fitted camera takes in all of
		// them. A marker off screen fails here before any tap.
		for (Marker m : map.getMarkers()) {
			float[] p = point(m.getPosition());
			assertTrue(p[0] > 0 && p[0] < mapView.getWidth() && p[1] > 0 && p[1] < mapView.getHeight());
		}

		tapMarker(mobile);
		// After the tap, the info window is the map view's first child. Tapping its centre must
		// open live video for the car.
		View window = ((ViewGroup) mapView).getChildAt(0);
		assertEquals("[MOB-016] Patrol Car", ((TextView) window.findViewById(R.id.cameraObj)).getText());
		tap((window.getLeft() + window.getRight()) / 2f, (window.getTop() + window.getBottom()) / 2f);
		assertLiveVideo(16, "[MOB-016] Patrol Car");

		// The cluster tap opens a dialog listing its four cameras. Idling lets the list lay out
		// its rows so that getChildAt finds them.
		tapMarker(cluster);
		Dialog list = ShadowDialog.getLatestDialog();
		idle();
		ListView rows = list.findViewById(R.id.camerasgroupslist);
		assertEquals(4, rows.getCount());
		// The expected id and title come from the second row's own marker, so the check does not
		// depend on the order the app sorts the rows in.
		Marker second = (Marker) rows.getItemAtPosition(1);
		rows.getChildAt(1).findViewById(R.id.gotocam).performClick();
		assertLiveVideo(id(second), second.getTitle());
		assertFalse(list.isShowing());
	}

	@Test
	public void cameraGridMapShowsCurrentSetAndItsMenuMovesTheMap() throws Exception {
		// Menu item 2 of the set-2 camera grid opens the map with that set only, titled "Set :
		// Parking" in its menu.
		openMap(fromCameraGrid(2));
		assertEquals(new TreeSet<>(Arrays.asList(14, 15, 16)), ids(map.getMarkers()));
		assertEquals("Set : Parking", shadowOf(geo.get()).getOptionsMenu().getItem(0).getTitle());
		// Kept to check that picking a camera keeps this zoom and that menu item 2 returns to this
		// fitted target.
		CameraPosition fitted = map.getCameraPosition();

		// Menu item 4 opens a camera finder. Clicking a row centres the map on that camera at the
		// same zoom and closes the dialog.
		geo.get().onOptionsItemSelected(new RoboMenuItem(4));
		Dialog find = ShadowDialog.getLatestDialog();
		idle();
		ExpandableListView list = find.findViewById(R.id.listView);
		View row = list.getChildAt(2); // Static, Parking North, Parking South
		assertEquals("[CAM-015] Parking South", ((TextView) row.findViewById(R.id.name)).getText());
		row.performClick();
		assertEquals(52.527, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(13.423, map.getCameraPosition().target.longitude, 1e-9);
		assertEquals(fitted.zoom, map.getCameraPosition().zoom, 1e-6);
		assertFalse(find.isShowing());

		geo.get().onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals(fitted.target.latitude, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(fitted.target.longitude, map.getCameraPosition().target.longitude, 1e-9);

		// corner draws the map and samples one pixel. Switching to satellite must change it, and
		// switching back must restore it, while the menu title flips between on and off.
		int normal = corner();
		geo.get().onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals("Satellite off", shadowOf(geo.get()).getOptionsMenu().findItem(1).getTitle());
		assertTrue(corner() != normal);
		geo.get().onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals("Satellite on", shadowOf(geo.get()).getOptionsMenu().findItem(1).getTitle());
		assertEquals(normal, corner());
	}

	@Test
	public void setWithoutGeoDevicesCentresOnLastKnownLocation() throws Exception {
		// Set 3 has no geo devices, so the map stays open, centres on this last GPS fix at zoom 9
		// and shows a toast.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.1372);
		here.setLongitude(11.5756);
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		openMap(fromCameraGrid(3));
		assertFalse(geo.get().isFinishing());
		assertTrue(map.getMarkers().isEmpty());
		assertEquals(48.1372, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(11.5756, map.getCameraPosition().target.longitude, 1e-9);
		assertEquals(9, map.getCameraPosition().zoom, 0);
		assertEquals("You have no geo devices configured", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void targetItemsKeepCalibratedDevicesWithAPositionScaled() throws Exception {
		// Puts fixed camera 15 at (0,0), which TargetItems must drop, as noted below.
		edit("CAM_GEO_LAT=52.52700|CAM_GEO_LONG=13.42300", "CAM_GEO_LAT=0|CAM_GEO_LONG=0");
		connect();
		// Built after connect(), which logs in and loads roles, sets and objects.
		TargetItems items = new TargetItems(true);
		// 13, 18, 19 not calibrated; 15 fixed at (0,0); 17 mobile with no report
		assertEquals(new HashSet<>(Arrays.asList(11, 12, 14, 16)), items.getItemsArray().keySet());
		// TargetItems keeps positions as integers in millionths of a degree: 52.52016 becomes
		// 52520160.
		assertEquals(52520160, items.getGeoTarget(12).getLatitude());
		assertEquals(13405020, items.getGeoTarget(12).getLongitude());
		assertEquals(52525000, items.getGeoTarget(16).getLatitude());
		assertEquals(13412000, items.getGeoTarget(16).getLongitude());
		assertTrue(items.isMobileDevice(16));
		assertFalse(items.isMobileDevice(11));
		// Mobile 16 is absent here. The static map holds the three fixed devices, keyed and sorted
		// by name.
		assertEquals(Arrays.asList("Front Door", "Parking North", "Reception"), new ArrayList<>(items.getStaticDevTreeMap().keySet()));
	}

	@Test
	public void mobileMarkerMovesOnANewerReportAndGraysWhenItsReportIsOlderThan20s() throws Exception {
		// Gives drone 17, which is dynamic with no position, a first report at 52.523, 13.410, so
		// both mobile devices get markers.
		edit("CAM_GEO_CALIBRATION=dynamic|CAM_GEO_LAT=|CAM_GEO_LONG=", "CAM_GEO_CALIBRATION=dynamic|CAM_GEO_LAT=52.52300|CAM_GEO_LONG=13.41000");
		openMap(fromMainGrid(mainGrid(1), 2, GeoViewer.class));
		Marker car = marker(16), drone = marker(17);
		// Moves car 16 in the file from 52.525, 13.412 to 52.510, 13.390.
		edit("CAM_GEO_LAT=52.52500|CAM_GEO_LONG=13.41200", "CAM_GEO_LAT=52.51000|CAM_GEO_LONG=13.39000");
		// the drone's marker already has its report, received 21 s ago
		long now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
		// Rewrites the drone's marker data: its kept report must not be older than the file's, and
		// its UTC time lies 21 s back, past the 20 s limit. So the drone stays at 52.523 and turns
		// to group 2, while the car takes its new position and stays in group 1.
		HashMap<Integer, Object> data = (HashMap<Integer, Object>) drone.getData();
		data.put(ListDevMapAdapter.LASTREPORTEDTIME, now * 1000);
		data.put(ListDevMapAdapter.LASTUTCTIME, now - 21000);

		// waitFor keeps idling the looper while the map's refresh reads the changed file.
		waitFor(() -> car.getPosition().latitude == 52.51 && drone.getClusterGroup() == 2);
		assertEquals(52.51, car.getPosition().latitude, 0);
		assertEquals(13.39, car.getPosition().longitude, 0);
		assertEquals(1, car.getClusterGroup());
		assertEquals(2, drone.getClusterGroup());
		assertEquals(52.523, drone.getPosition().latitude, 0);
	}

	@Test
	public void mobileMarkersWhoseReportsCarryTheSameTimeBothMove() throws Exception {
		edit("CAM_GEO_CALIBRATION=dynamic|CAM_GEO_LAT=|CAM_GEO_LONG=", "CAM_GEO_CALIBRATION=dynamic|CAM_GEO_LAT=52.52300|CAM_GEO_LONG=13.41000");
		openMap(fromMainGrid(mainGrid(1), 2, GeoViewer.class));
		Marker car = marker(16), drone = marker(17);
		// one change of the data file: both new reports are made at the same time
		write(Files.readString(data.toPath()).replace("CAM_GEO_LAT=52.52500|CAM_GEO_LONG=13.41200", "CAM_GEO_LAT=52.51000|CAM_GEO_LONG=13.39000")
				.replace("CAM_GEO_LAT=52.52300|CAM_GEO_LONG=13.41000", "CAM_GEO_LAT=52.54000|CAM_GEO_LONG=13.43000"));
		// One write carries both new positions, so both reports have the same time. Both markers
		// must still move, not just the first one handled.
		waitFor(() -> car.getPosition().latitude == 52.51 && drone.getPosition().latitude == 52.54);
		assertEquals(13.43, drone.getPosition().longitude, 0);
		assertEquals(1, drone.getClusterGroup());
	}

	// ---------------------------------------------------------------- helpers

	private void openMap(ActivityController<GeoViewer> c) {
		// Idling first lets the fragment set up its map before map and mapView are read from it.
		geo = c;
		idle();
		SupportMapFragment f = (SupportMapFragment) geo.get().getSupportFragmentManager().findFragmentById(R.id.mapview);
		map = f.getExtendedMap();
		mapView = f.getView();
	}

	private Marker shown(boolean cluster) {
		// Returns the first displayed marker of the wanted kind and fails the test when none is
		// shown.
		for (Marker m : map.getDisplayedMarkers())
			if (m.isCluster() == cluster) return m;
		throw new AssertionError("no " + (cluster ? "cluster" : "lone marker") + " shown");
	}

	private static int id(Marker m) {
		// The object id sits in the marker's data map under ListDevMapAdapter.OBJ. A marker
		// without it throws here.
		return (Integer) ((HashMap<?, ?>) m.getData()).get(ListDevMapAdapter.OBJ);
	}

	private static Set<Integer> ids(Collection<Marker> markers) {
		// A sorted set, so comparisons with expected sets ignore marker order.
		Set<Integer> s = new TreeSet<>();
		for (Marker m : markers) s.add(id(m));
		return s;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The camera grid of set, then Map in its menu. */
	private ActivityController<GeoViewer> fromCameraGrid(int set) throws Exception {
		ActivityController<CameraMatrix> matrix = cameraGrid(set);
		// Menu item 2 of the camera grid is Map. next() waits for the started intent, pauses the
		// grid and opens GeoViewer with that intent.
		matrix.get().onOptionsItemSelected(new RoboMenuItem(2));
		return next(matrix, GeoViewer.class);
	}

	/** Live video (mode 1) of the camera with this id and marker title ("[udid] name"). */
	private void assertLiveVideo(int objId, String title) {
		Intent video = shadowOf(geo.get()).getNextStartedActivity();
		assertEquals(OneCameraView.class.getName(), video.getComponent().getClassName());
		assertEquals(objId, video.getIntExtra("objId", 0));
		// Rebuilds the "[udid] name" marker title from the two extras to match the title shown on
		// the map.
		assertEquals(title, "[" + video.getStringExtra("camUdId") + "] " + video.getStringExtra("camName"));
		assertEquals(1, video.getIntExtra("mode", 0));
	}

	/** Where the map draws a position: Web Mercator, a world 256 * 2^zoom px wide, camera target at the centre. */
	private float[] point(LatLng p) {
		CameraPosition c = map.getCameraPosition();
		// Worked example: at zoom 0 the world is 256 px wide and longitude 0 gives wx 128. Each
		// zoom step doubles every offset from the target.
		double s = Math.pow(2, c.zoom);
		return new float[] {(float) (mapView.getWidth() / 2.0 + (wx(p) - wx(c.target)) * s),
				(float) (mapView.getHeight() / 2.0 + (wy(p) - wy(c.target)) * s)};
	}

	private static double wx(LatLng p) {
		return (p.longitude + 180) / 360 * 256;
	}

	private static double wy(LatLng p) {
		double s = Math.sin(Math.toRadians(p.latitude));
		// Latitude 0 gives sin 0 and log 1 = 0, so wy is 128, the middle of the world. Northern
		// latitudes give smaller y, which is higher on screen.
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * 256;
	}

	/** A cluster's icon is centred on its position; a lone marker's 48 px icon stands above it. */
	private void tapMarker(Marker m) {
		float[] p = point(m.getPosition());
		// Lifts the tap by 24 px, half of the 48 px icon, so it lands in the middle of the lone
		// marker's icon.
		tap(p[0], p[1] - (m.isCluster() ? 0 : 24));
	}

	private void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap. The idle after them runs the
		// click handlers.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private int corner() {
		Bitmap b = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(b));
		// Pixel (1,1) is enough to tell the normal and satellite maps apart in the menu test.
		return b.getPixel(1, 1);
	}

	private Marker marker(int objId) {
		// Searches every marker, not just the displayed ones, so markers folded into a cluster are
		// found too.
		for (Marker m : map.getMarkers())
			if (id(m) == objId) return m;
		throw new AssertionError("no marker for " + objId);
	}
}
