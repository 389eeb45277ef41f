// Stand-in for Android Maps Extensions (it needs Google Maps from Google Play services, absent here): written from this app's calls.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A marker added to the map, or a cluster the map made of several (getMarkers not null).
 */
public class Marker {
	private final GoogleMap map;
	private final List<Marker> markers;
	private final String title;
	private final Object data;
	private LatLng position;
	private int clusterGroup;
	BitmapDescriptor icon;
	float anchorU = 0.5f, anchorV = 1f;

	Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		markers = null;
		title = options.title;
		data = options.data;
		position = options.position;
		icon = options.icon;
	}

	/** A cluster at the mean position of its markers. */
	Marker(GoogleMap map, List<Marker> markers, ClusterOptions options) {
		this.map = map;
		this.markers = markers;
		title = null;
		data = null;
		double lat = 0, lng = 0;
		for (Marker m : markers) {
			lat += m.position.latitude;
			lng += m.position.longitude;
		}
		position = new LatLng(lat / markers.size(), lng / markers.size());
		clusterGroup = markers.get(0).clusterGroup;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
	}

	public boolean isCluster() {
		return markers != null;
	}

	/** The cluster's markers; null for a marker that is not a cluster. */
	public List<Marker> getMarkers() {
		return markers;
	}

	public Object getData() {
		return data;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		map.recluster();
	}

	public int getClusterGroup() {
		return clusterGroup;
	}

	public void setClusterGroup(int clusterGroup) {
		this.clusterGroup = clusterGroup;
		map.recluster();
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		map.redraw();
	}

	public void setAnchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		map.redraw();
	}

	public void hideInfoWindow() {
		if (map.infoMarker == this) map.hideInfoWindow();
	}
}
