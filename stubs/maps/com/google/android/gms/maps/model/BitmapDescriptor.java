// Stand-in for Google Maps Android API v2 (Google Play services is absent here): written from this app's calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker icon: holds its bitmap, which the map draws.
 */
public final class BitmapDescriptor {
	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** Stand-in's own accessor, used by the map to draw the icon. */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
