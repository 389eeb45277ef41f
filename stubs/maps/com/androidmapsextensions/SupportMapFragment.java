// Stand-in for Android Maps Extensions (it needs Google Maps from Google Play services, absent here): written from this app's calls.
package com.androidmapsextensions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The fragment whose view is the map.
 */
public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(inflater.getContext());
		return map.view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back on screen after the first layout: the map reports its camera again.
		if (map.view.getWidth() > 0) map.view.post(map::cameraChanged);
	}

	public GoogleMap getExtendedMap() {
		return map;
	}
}
