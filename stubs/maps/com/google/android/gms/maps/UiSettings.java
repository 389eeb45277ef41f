// Stand-in for Google Maps Android API v2 (Google Play services is absent here): written from this app's calls.
package com.google.android.gms.maps;

/**
 * The map's UI flags; the stand-in keeps them and draws no controls.
 */
public final class UiSettings {
	private boolean compass, zoomControls, myLocationButton;

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}
}
