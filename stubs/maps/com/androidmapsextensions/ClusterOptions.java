// Stand-in for Android Maps Extensions (it needs Google Maps from Google Play services, absent here): written from this app's calls.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

/**
 * Icon and anchor of a cluster marker; the map copies them when it makes the cluster.
 */
public class ClusterOptions {
	BitmapDescriptor icon;
	float anchorU = 0.5f, anchorV = 1f;

	public ClusterOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public ClusterOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
