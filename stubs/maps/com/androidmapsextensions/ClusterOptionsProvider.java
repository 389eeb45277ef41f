// Stand-in for Android Maps Extensions (it needs Google Maps from Google Play services, absent here): written from this app's calls.
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {
	ClusterOptions getClusterOptions(List<Marker> markers);
}
