// Stand-in for Android Maps Extensions (it needs Google Maps from Google Play services, absent here): written from this app's calls.
package com.androidmapsextensions;

/**
 * Markers of one cluster group within clusterSize pixels of each other are shown as one cluster.
 * The stand-in always shows every marker, so addMarkersDynamically changes nothing.
 */
public class ClusteringSettings {
	ClusterOptionsProvider provider;
	double size = 180;
	boolean dynamic;

	public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
		this.provider = provider;
		return this;
	}

	public ClusteringSettings addMarkersDynamically(boolean dynamic) {
		this.dynamic = dynamic;
		return this;
	}

	public ClusteringSettings clusterSize(double size) {
		this.size = size;
		return this;
	}
}
