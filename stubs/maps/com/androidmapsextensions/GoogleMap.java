// Stand-in for Android Maps Extensions (it needs Google Maps from Google Play services, absent here): written from this app's calls.
package com.androidmapsextensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * The map: its markers, clusters, camera and listeners, and the view that draws them on a plain
 * background. Positions are projected with Web Mercator (world width 256 * 2^zoom px).
 */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	final MapView view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private List<Marker> displayed = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private ClusteringSettings clustering;
	private OnCameraChangeListener cameraChangeListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	Marker infoMarker;
	private View infoWindow;

	GoogleMap(Context context) {
		view = new MapView(context);
	}

	public void setMapType(int type) {
		mapType = type;
		view.invalidate();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setClustering(ClusteringSettings settings) {
		clustering = settings;
		recluster();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(this, options);
		markers.add(m);
		recluster();
		return m;
	}

	/** Every marker added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** The clusters and the markers shown alone. */
	public List<Marker> getDisplayedMarkers() {
		return new ArrayList<Marker>(displayed);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/**
	 * The camera jumps at once and the listener is called before this returns, whereas the real
	 * map animates the move over time.
	 */
	public void animateCamera(CameraUpdate update) {
		camera = update.bounds == null ? new CameraPosition(update.target, update.zoom)
				: fit(update.bounds, update.padding);
		cameraChanged();
	}

	void cameraChanged() {
		recluster();
		if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
	}

	/** The bounds' centre at the largest zoom (2 to 21) that fits them, with the padding, into the view. */
	private CameraPosition fit(LatLngBounds b, int padding) {
		double x0 = worldX(b.southwest), x1 = worldX(b.northeast);
		double y0 = worldY(b.northeast), y1 = worldY(b.southwest);
		double scale = Math.min((view.getWidth() - 2 * padding) / (x1 - x0),
				(view.getHeight() - 2 * padding) / (y1 - y0));
		double zoom = Math.max(2, Math.min(21, Math.log(scale) / Math.log(2)));
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - (y0 + y1) / 256))));
		return new CameraPosition(new LatLng(lat, (b.southwest.longitude + b.northeast.longitude) / 2), (float) zoom);
	}

	private static double worldX(LatLng p) {
		return (p.longitude + 180) / 360 * 256;
	}

	private static double worldY(LatLng p) {
		double s = Math.sin(Math.toRadians(p.latitude));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * 256;
	}

	/** Groups each marker with the first earlier one of its cluster group within clusterSize px. */
	void recluster() {
		List<Marker> shown = new ArrayList<Marker>();
		if (clustering == null) shown.addAll(markers);
		else {
			double scale = Math.pow(2, camera.zoom);
			List<List<Marker>> groups = new ArrayList<List<Marker>>();
			for (Marker m : markers) {
				List<Marker> home = null;
				for (List<Marker> g : groups) {
					Marker f = g.get(0);
					double d = Math.hypot(worldX(f.getPosition()) - worldX(m.getPosition()),
							worldY(f.getPosition()) - worldY(m.getPosition())) * scale;
					if (f.getClusterGroup() == m.getClusterGroup() && d <= clustering.size) {
						home = g;
						break;
					}
				}
				if (home == null) groups.add(home = new ArrayList<Marker>());
				home.add(m);
			}
			for (List<Marker> g : groups) {
				shown.add(g.size() == 1 ? g.get(0) : new Marker(this, g, clustering.provider.getClusterOptions(g)));
			}
		}
		displayed = shown;
		if (infoMarker != null && !shown.contains(infoMarker)) hideInfoWindow();
		redraw();
	}

	void redraw() {
		view.requestLayout();
		view.invalidate();
	}

	private RectF iconRect(Marker m) {
		double scale = Math.pow(2, camera.zoom);
		float x = (float) (view.getWidth() / 2.0 + (worldX(m.getPosition()) - worldX(camera.target)) * scale);
		float y = (float) (view.getHeight() / 2.0 + (worldY(m.getPosition()) - worldY(camera.target)) * scale);
		Bitmap b = m.icon.getBitmap();
		float left = x - m.anchorU * b.getWidth(), top = y - m.anchorV * b.getHeight();
		return new RectF(left, top, left + b.getWidth(), top + b.getHeight());
	}

	/** The adapter's window, else its contents in a white frame, else the title in one. */
	void showInfoWindow(final Marker m) {
		hideInfoWindow();
		infoMarker = m;
		View v = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(m);
		View contents = (v != null || infoWindowAdapter == null) ? null : infoWindowAdapter.getInfoContents(m);
		// The adapter may have closed it (a cluster's list opens instead).
		if (infoMarker != m) return;
		if (v == null) {
			if (contents == null) {
				TextView t = new TextView(view.getContext());
				t.setTextColor(Color.BLACK);
				t.setText(m.getTitle());
				contents = t;
			}
			FrameLayout frame = new FrameLayout(view.getContext());
			frame.setBackgroundColor(Color.WHITE);
			frame.setPadding(8, 8, 8, 8);
			frame.addView(contents, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			v = frame;
		}
		v.setOnClickListener(w -> {
			if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(m);
		});
		infoWindow = v;
		view.addView(v, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	void hideInfoWindow() {
		if (infoWindow != null) view.removeView(infoWindow);
		infoWindow = null;
		infoMarker = null;
	}

	/** Taps: the info window, else the topmost marker under the finger, else the map (closes the window). */
	private void tap(float x, float y) {
		if (infoWindow != null && x >= infoWindow.getLeft() && x < infoWindow.getRight()
				&& y >= infoWindow.getTop() && y < infoWindow.getBottom()) {
			infoWindow.performClick();
			return;
		}
		for (int i = displayed.size() - 1; i >= 0; i--) {
			if (iconRect(displayed.get(i)).contains(x, y)) {
				showInfoWindow(displayed.get(i));
				return;
			}
		}
		hideInfoWindow();
	}

	class MapView extends FrameLayout {

		MapView(Context context) {
			super(context);
			setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? 0xFF2F4F33 : 0xFFEDE9E0);
			for (Marker m : displayed) {
				RectF r = iconRect(m);
				canvas.drawBitmap(m.icon.getBitmap(), r.left, r.top, null);
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// The first layout gives the map its size: it reports its camera then.
			if (oldw == 0 && oldh == 0) post(GoogleMap.this::cameraChanged);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			if (infoWindow != null) {
				RectF icon = iconRect(infoMarker);
				int w = infoWindow.getMeasuredWidth(), h = infoWindow.getMeasuredHeight();
				int left = Math.round(icon.centerX()) - w / 2, top = Math.round(icon.top) - h;
				infoWindow.layout(left, top, left + w, top + h);
			}
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_UP) tap(e.getX(), e.getY());
			return true;
		}
	}
}
