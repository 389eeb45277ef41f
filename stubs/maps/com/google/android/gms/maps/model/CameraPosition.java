// Stand-in for Google Maps Android API v2 (Google Play services is absent here): written from this app's calls.
package com.google.android.gms.maps.model;

/**
 * Where the map looks: the point at the view's centre and the zoom (world width 256 * 2^zoom px).
 */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
