/*
 * Shows the items of a set (or all items) as clustered markers on a map and keeps the positions of
 * mobile ones current. createActivity builds one marker per item with a data map holding its index
 * and timestamps, and onResume starts a thread that posts to the static handler every 15 seconds.
 * The handler runs updateMobilePositions, which moves orange mobile markers or turns them gray
 * when their reports go stale. Tapping a single marker's info window, or a row in a cluster's list
 * dialog, opens OneCameraView. Static fields (map, devLoc, paint, base bitmaps) are shared so the
 * static update path can reach them, and setUpPaint must run before any marker is built.
 */
package com.alvotro.cavu.api371;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.ListDevMapAdapter;
import com.alvotro.utl.Utl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

public class GeoViewer extends FragmentActivity  {

	private static final String TAG = "GeoViewer";
	/**
	 * Age limit in milliseconds: a mobile marker with no accepted report for more than 20 seconds
	 * is turned gray (cluster group 2).
	 */
	private static final int TIMEINTERVALTOMAKEDYNAMICOLD = 20 * 1000;

    private ProgressDialog waitToLoad;

    private GlobalAppContext appContext;
    private GeoViewer mContext;
    
    /**
     * Shared by every label drawn in this class; boundsR is overwritten by each getTextBounds
     * call, so it is only valid until the next measurement.
     */
    private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Rect boundsR = new Rect();
    
    private Bitmap baseStatic;
    /**
     * Base icons are static so the static update methods can copy them; they are only copied,
     * never drawn on.
     */
    private static Bitmap baseDynamicFresh;
    private static Bitmap baseDynamicOld;

	/**
	 * Static so the handler-driven update path, which has no instance, can reach the map.
	 */
	private static GoogleMap mapView;
	/**
	 * A single instance reused for every cluster; each getClusterOptions call overwrites its
	 * anchor and icon.
	 */
	private ClusterOptions clusterOptions = new ClusterOptions();
	private boolean isSat;

	private LatLngBounds bounds;

	/**
	 * Sleep period of the background refresh thread, in milliseconds.
	 */
	private static final long TIMEREFRESH = 15000; // 15 secs
	
	private Thread background;
	
	private Menu myMenu;
	
	// Menu items
	private static final int TITLE = 0;
	/**
	 * Item ids passed to menu.add and matched again in onOptionsItemSelected.
	 */
	private static final int SELECTSAT = 1;
	private static final int SETUPBOUNDS = 2;
	private static final int FINDDEVICE = 4;
	
	/**
	 * Static so the update path and both list adapters read the same items.
	 */
	private static TargetItems devLoc;
	private String titleSetName;
	private boolean showAllCameas;
	
	/**
	 * Each empty message from the refresh thread triggers one position update; exceptions are only
	 * logged so one failed pass does not stop later ones.
	 */
	private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				updateMobilePositions();
			} catch (Exception e) {
				Log.e(TAG,(e.getMessage()!=null ? e.getMessage() : "exception"));
			}
		};
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Always call the superclass method first

        // Any setup failure is logged and the activity finishes instead of showing a half-built
        // map.
        try {
	        createActivity();
        }
        catch (Exception e1) {
        	ShowErrorAndFinish(e1,"Error in OnCreate");
		}
        
    }

      @Override
    protected void onResume() {
		super.onResume();

		try {
			resumeActivity();
		} catch (Exception e) {
			ShowErrorAndFinish(e,"Error in onResume");

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			pauseActivity();
		} catch (Exception e) {
			ShowErrorAndFinish(e,"Error in onPause");
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		
		 try {
			getMenuInflater().inflate(R.menu.emptymenu, menu);
			// Reset with every menu build so the flag matches the satelite_on label added next.
			isSat=false;
			
			
			menu.add(0, SELECTSAT, 1, getString(R.string.satelite_on));
			menu.add(0, SETUPBOUNDS, 2, getString(R.string.show_all_objects));
			menu.add(0, FINDDEVICE, 4, getString(R.string.find_device));
			
			// Disabled title item that only displays the set name, always shown in the action bar.
			MenuItem settings = menu.add(0, TITLE, 0, getString(R.string.set)+" : " + titleSetName);
			settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.getItem(TITLE).setCheckable(false);
			menu.getItem(TITLE).setEnabled(false);

			myMenu = menu;
		} catch (Exception e1) {
			ShowErrorAndFinish(e1,"Error in onCreateOptionsMenu");
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {

		case SELECTSAT:
			// Removing and re-adding the item swaps its label, which names the next action: from
			// normal (isSat false) the label becomes satelite_off, the flag flips to true and the
			// map goes satellite.
			myMenu.removeItem(SELECTSAT);
			if (isSat) {
				myMenu.add(0, SELECTSAT, 1, getString(R.string.satelite_on));
			} else { 
				myMenu.add(0, SELECTSAT, 1, getString(R.string.satelite_off)); 
			}
			isSat = !isSat;
			if (isSat) { mapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE); } 
			else { mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL); }				
			break;
		case SETUPBOUNDS:
			setUpBounds();
			break;
		case FINDDEVICE:
			findDeviceOnMap();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void createActivity()  {

		// Window features must be requested before setContentView, or the call throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.target_map);

		// Read once, so every marker starts with the same LASTUTCTIME.
		Calendar cals = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		mContext = this;

		appContext = GlobalAppContext.getInstance();
		
		// Check if we are doing a general view of ALL cameras
		try {
			// getExtras() is null when the intent carries no extras; the resulting exception is
			// caught and defaults to false.
			showAllCameas = getIntent().getExtras().getBoolean("allcam",false);
		}
		catch (Exception e1) {
			showAllCameas = false;
		}
		titleSetName = showAllCameas ? getString(R.string.all_visible_objects) : appContext.getCurrentSetName();

		// setUpPaint needs mContext (set above) and must load the base bitmaps before the icon
		// copies below.
		setUpPaint();
		setUpMapView();

		LatLngBounds.Builder b = new LatLngBounds.Builder();
		// Read the set
		devLoc = new TargetItems(showAllCameas);

		if (devLoc.getItemsArray().size() > 0) {
			Enumeration<Integer> en = devLoc.getItemsArray().keys();

			// One orange and one green icon labelled "1" are built once and shared by all single
			// markers.
			Bitmap fresh   = baseDynamicFresh.copy(Bitmap.Config.ARGB_8888,true);
			Bitmap nodyn   = baseStatic.copy(Bitmap.Config.ARGB_8888,true);

			paint.getTextBounds("1", 0, 1, boundsR);
			float x = baseStatic.getWidth()/2.0f;
			// Puts the text's vertical centre on the bitmap's centre: with height 60, text bounds
			// top -18 and height 18, y = (60-18)/2 + 18 = 39 as baseline.
			float y = ( baseStatic.getHeight() - boundsR.height() )/2.0f - boundsR.top;

			// Static = green
			// Dynamic = orange
			Canvas canvasHot  = new Canvas(fresh);
			canvasHot.drawText("1", x, y, paint);
			Canvas canvasCold = new Canvas(nodyn);
			canvasCold.drawText("1", x, y, paint);


			while (en.hasMoreElements()) {
				int itemIndex = en.nextElement();

				// Stored coordinates are divided by getAdjustment(); for example, with an
				// adjustment of 1000000, 45500000 gives 45.5 degrees.
				LatLng geo = new 
						LatLng(devLoc.getGeoTarget(itemIndex).getLatitude()/devLoc.getAdjustment(), 
								devLoc.getGeoTarget(itemIndex).getLongitude()/devLoc.getAdjustment());
				String udid = devLoc.getUdid(itemIndex);

				int clusterGroup;
				Bitmap bitmapToUse;
				// Mobile items start orange in group 1, others green in group 3; group 2 (gray) is
				// only set later by markerNotUpdated.
				if (devLoc.isMobileDevice(itemIndex)) {
					bitmapToUse  = fresh;
					clusterGroup = 1;
				}
				else {
					bitmapToUse = nodyn;
					clusterGroup = 3;
				}

				HashMap<Integer, Object> mapInfo1 = new HashMap<Integer, Object>();
				// The info window, the list adapter and the update loop read the item index back.
				mapInfo1.put(ListDevMapAdapter.OBJ, itemIndex);
				mapInfo1.put(ListDevMapAdapter.UDID, udid);
				// Zero makes the first report with a positive time count as newer in handleMarker.
				mapInfo1.put(ListDevMapAdapter.LASTREPORTEDTIME, 0L);
				mapInfo1.put(ListDevMapAdapter.LASTUTCTIME, cals.getTimeInMillis());

				// Prefix is the udid in brackets when present, else the index: udid "abc" gives
				// "[abc] ", empty udid with index 7 gives "#7 ".
				String title = (udid.length()>0) ? "["+udid+"] " : "#"+itemIndex+" ";				
					
				MarkerOptions mapInfoPointTemp = new MarkerOptions()
				.position(geo)
				.title(title+devLoc.getName(itemIndex))
				.snippet(getString(R.string.click_see_video )+" >>")
				.data(mapInfo1)
				.icon(BitmapDescriptorFactory.fromBitmap(bitmapToUse));
				Marker markerTemp = mapView.addMarker(mapInfoPointTemp);
				// Also registers the options with devLoc under the item index.
				devLoc.checkAndAddMarker(itemIndex, mapInfoPointTemp);
				markerTemp.setClusterGroup(clusterGroup);
				// Every marker widens the bounds later used by setUpBounds.
				b.include(markerTemp.getPosition());
			}
			// build() throws with no point included; setUpBounds then centres on the user instead.
			bounds = b.build();
		}
		
		
		
		// Set up actionbar items
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		// decodeFile returns null when the logo file is missing or unreadable, leaving the default
		// icon.
		Bitmap logo = BitmapFactory.decodeFile(getFilesDir().toString()+"/logo.png");
		if (logo!=null)  ab.setIcon(new BitmapDrawable(getResources(), logo));
		ab.show();
		
	}

	private void setUpMapInfoWindowClickListener() {
		// Handle click on the infowindow
		mapView.setOnInfoWindowClickListener(new  GoogleMap.OnInfoWindowClickListener() {
            public void onInfoWindowClick(Marker markerInfoWindow) {
                try {
                	
        			// Reads back the item index and udid stored in the marker's data map by
        			// createActivity; any failure is caught below.
        			int objId = (Integer)((HashMap) markerInfoWindow.getData()).get(ListDevMapAdapter.OBJ);
        			String udId = (String)((HashMap) markerInfoWindow.getData()).get(ListDevMapAdapter.UDID);
        			
        			startVideo(devLoc.getName(objId), udId, objId,
        					devLoc.getCredentials(objId), devLoc.getAnalytic(objId));
			
				} catch (Exception e1) {
					// Exceptions with a message are logged and shown as a toast; others only log.
					if (e1.getMessage() != null)  {
						Log.e(TAG, e1.getMessage());
						Toast.makeText(mContext,e1.getMessage(),Toast.LENGTH_SHORT).show();
					}
					else  Log.e(TAG, ":(");
				}
            }
        });

	}

	/**
	 * Clusters markers with a large cluster size and adds markers dynamically; each cluster's look
	 * comes from the group of its first marker.
	 */
	private void setUpMapClustering() {
		// Set up map clustering
		mapView.setClustering(new ClusteringSettings()
		.clusterOptionsProvider(new ClusterOptionsProvider() {

		// Example: five orange markers give group 1, a fresh orange copy labelled "5" and anchor
		// (0.8, 0.8); gray uses (0.2, 0.2) and green (0.5, 0.5), the same anchors single markers
		// get.
		public ClusterOptions getClusterOptions(List<Marker> markers) {

			// update cluster background resource and marker anchors

			int markersCount = markers.size();
			BitmapDescriptor clusterBackground = getIcon(getBitmap(getClusterGroup(markers)), markersCount);
			if (getClusterGroup(markers) == 1)  {
				clusterOptions.anchor(0.8f,0.8f);
			}
			else {
				if (getClusterGroup(markers) == 2) {
					clusterOptions.anchor(0.2f,0.2f);
				}
				else {
					clusterOptions.anchor(0.5f,0.5f);
				}
			}

			return clusterOptions
					.icon(clusterBackground);
		}

		// Draws the count centred on the given bitmap, changing it, which is why getBitmap hands
		// out a fresh copy.
		private BitmapDescriptor getIcon(Bitmap bitmap, int markersCount) {
			String label = String.valueOf(markersCount);

			paint.getTextBounds(label, 0, label.length(), boundsR);
			float x = bitmap.getWidth()/2.0f;
			float y = ( bitmap.getHeight() - boundsR.height() )/2.0f - boundsR.top;

			Canvas canvas = new Canvas(bitmap);
			canvas.drawText(label, x, y, paint);

			return BitmapDescriptorFactory.fromBitmap(bitmap);
		}

		// Group 3 gives green, 1 orange, any other value gray; the base bitmaps stay unlabelled.
		private Bitmap getBitmap(int clusterGroup) {
			if (clusterGroup == 3) {
				return baseStatic.copy(Bitmap.Config.ARGB_8888, true);
			}
			else  {
				if (clusterGroup == 1) {
					return baseDynamicFresh.copy(Bitmap.Config.ARGB_8888, true);	
				}
				else return baseDynamicOld.copy(Bitmap.Config.ARGB_8888, true);					
			}
		}

		// Group of the first marker, static (3) when there is none
		private int getClusterGroup(List<Marker> markers) {

			ListIterator<Marker> markerList = markers.listIterator();
			if (markerList.hasNext()) {
				return markerList.next().getClusterGroup();
			}

			return 3;
		}
		})
		.addMarkersDynamically(true)
		.clusterSize(1000.0));
	}

	private void setUpPaint() {
		// Text style for all count labels; CENTER alignment makes x the horizontal middle of the
		// text.
		paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(25);
        
		// Green marks static items, orange mobile items with fresh reports, gray mobile items gone
		// stale.
		baseStatic = 
				BitmapFactory.decodeResource(mContext.getResources(), R.drawable.groupgreen);
		baseDynamicFresh = 
				BitmapFactory.decodeResource(mContext.getResources(), R.drawable.grouporange);
		baseDynamicOld = 
				BitmapFactory.decodeResource(mContext.getResources(), R.drawable.groupgray);
	}

	private void setUpMapView() {
		SupportMapFragment mapFragment = (SupportMapFragment)
				getSupportFragmentManager().findFragmentById(R.id.mapview);
		// The extended map adds clustering, per-marker data and cluster groups used throughout.
		mapView = mapFragment.getExtendedMap();
		mapView.setMapType (GoogleMap.MAP_TYPE_NORMAL); 
        mapView.setMyLocationEnabled(true);
        setUpMapClustering();
        setUpMapInfoWindowClickListener();
        
	}

	private void resumeActivity() {
		// Installed on each resume, together with the listeners below.
		mapView.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		
		UiSettings us = mapView.getUiSettings();
        us.setCompassEnabled(true);
        us.setZoomControlsEnabled(true);
        us.setMyLocationButtonEnabled(true);
		
				

		// Fit the markers on the first camera change
		mapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
		    // A new listener with its own flag is set on every resume, so the markers are refitted
		    // once after each resume.
		    boolean firstChange = true;
			@Override
			public void onCameraChange(CameraPosition position) {
		        if (firstChange) {
		            firstChange = false;
		            setUpBounds();	
		        }
		    }
		});

		// Set up to refresh at intervals

		background = new Thread(new Runnable() {
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						// An interrupt during sleep throws and breaks the loop; one arriving
						// elsewhere leaves the flag set, which ends the while check.
						Thread.sleep(TIMEREFRESH);
						handler.sendEmptyMessage(0);
					}
					catch (InterruptedException e) { break; }
				}
			}
		});
		// A new thread starts on each resume; pauseActivity stops it, so only one runs at a time.
		background.start();
	}

	private void pauseActivity() {
		if (background != null) {
			// Interrupts and waits for the loop to end before dropping the reference; messages
			// already posted may still run.
			background.interrupt();
			try {
				background.join();
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			} finally {
				background = null;
			}
		}
	}


	private void findDeviceOnMap() {
		final Dialog d = new Dialog(mContext);
		d.setContentView(R.layout.find_device_layout);
		d.setCancelable(true);
		d.setTitle(getString(R.string.select_a_device)+ " : ");
		ExpandableListView list = (ExpandableListView) d.findViewById(R.id.listView);
		list.setDividerHeight(3);
		list.setIndicatorBounds(250, 230);
		list.setAdapter(new ListDevMapAdapter(devLoc, mapView, d));

		// Set up first opened list.

		if (devLoc.getStaticDevTreeMap().size() > 0)  { list.expandGroup(0); }
		else { if (devLoc.getDynamicDevTreeMap().size() > 0) { list.expandGroup(1);}	}			

		d.show();			
	}



	/**
	 * Format the marker info window
	 * 
	 */
	private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		
		/**
		 * Replaced with the tapped cluster's markers each time one is tapped.
		 */
		private List<Marker> markersToShow = new ArrayList<Marker>();

		public CustomInfoWindowAdapter() {
		}

		public View getInfoWindow(Marker marker) {
			// Returning null keeps the default window frame and uses getInfoContents for its
			// content.
			return null;
		}

		public View getInfoContents(Marker marker) {

			// Determine how to populate the popup

			// If single marker
			
			if (marker == null || marker.getMarkers() == null) {

				// Standard
				View v = getLayoutInflater().inflate(R.layout.camera_map_info, null);
		
				String snippet = marker.getTitle();
				int objId = (Integer)((HashMap) marker.getData()).get(ListDevMapAdapter.OBJ);

				Bitmap preview = devLoc.getPreview(objId);
				if (preview!=null) {
					ImageView previewImage = (ImageView) v.findViewById(R.id.preview);
					previewImage.setImageBitmap(preview);
				}

				TextView snippetId = ((TextView) v.findViewById(R.id.cameraObj));
				TextView snippetName = ((TextView) v.findViewById(R.id.cameraName));
				snippetId.setText(snippet);
				snippetName.setText(getString(R.string.click_see_video)+" >>");
				return v;
			}

			
			
			// else open a dialog containing the list of icons

			
			markersToShow = marker.getMarkers();
			marker.hideInfoWindow();

			final Dialog d = new Dialog(mContext);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.cameragroup_list);
			d.setCancelable(true);

			ListView list = (ListView) d.findViewById(R.id.camerasgroupslist);
			list.setAdapter(new ListCamInfoAdapter(markersToShow, d));
			d.show();
			return null;
		}
	}
	
	private class ListCamInfoAdapter extends BaseAdapter {

		private List<Marker> items;
		private Dialog dialog;

		public ListCamInfoAdapter(List<Marker> items, Dialog dialog) {
			this.items = items;
			this.dialog = dialog; 
		}


		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Marker m = (Marker) getItem(position);
		
			LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View v = inf.inflate(R.layout.camera_map_info, null);
			
			final int objId = (Integer)((HashMap) m.getData()).get(ListDevMapAdapter.OBJ);
			String snippet = m.getTitle();
			
			final String name = devLoc.getName(objId);
			final String credential = devLoc.getCredentials(objId);
			final boolean analyt = devLoc.getAnalytic(objId);
			final String udid = devLoc.getUdid(objId);
			
			Bitmap preview = devLoc.getPreview(objId);
			if (preview!=null) {
				ImageView previewImage = (ImageView) v.findViewById(R.id.preview);
				previewImage.setImageBitmap(preview);
			}
			
			// Hides each listed marker's info window as its row is built.
			m.hideInfoWindow();


			TextView snippetId = ((TextView) v.findViewById(R.id.cameraObj));
			TextView snippetName = ((TextView) v.findViewById(R.id.cameraName));
			snippetId.setText(snippet);
			snippetName.setText(getString(R.string.click_see_video)+" >>");

			RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.gotocam); 
			// Tapping the row opens the video view; the dialog is dismissed whether or not that
			// succeeds.
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						startVideo(name, udid, objId, credential, analyt);

					} catch (Exception e1) {
						if (e1.getMessage() != null)  {
							Log.e(TAG, e1.getMessage());
							Toast.makeText(mContext,e1.getMessage(),Toast.LENGTH_SHORT).show();						
						}
					}
					finally { dialog.dismiss(); }
				}
			});


			return v;
		}
	}
	
	/**
	 * Checks every marker on the map, and those whose item index has a mobile position entry are
	 * handed to handleMarker.
	 */
	private static void updateMobilePositions() throws Exception {
		List<Marker> markers=mapView.getMarkers();

		// Don't do updates if we don't have markers yet
		if (devLoc.getItemsArray().size() > 0) {

		// Update loop 
		HashMap<Integer,HashMap<Integer,Double>> mobileDewvicesGEO = devLoc.getMobileDewvicesGEO();
		for (Marker m : markers) {
			HashMap<Integer, Object> h=(HashMap<Integer, Object>) m.getData();
			int objId=(Integer) h.get(ListDevMapAdapter.OBJ);
			if( mobileDewvicesGEO.containsKey(objId) ) {
				HashMap<Integer,Double> pos = mobileDewvicesGEO.get(objId);
				// Set the data marker to have objId and pos
				handleMarker(m, pos, h);
				}
			}
		}

	}
	
	private static void handleMarker(Marker m, HashMap<Integer,Double> pos, HashMap<Integer, Object> h) {
		// Report time is the stored TIME value multiplied by getAdjustment(); e.g. 1700.5 with
		// adjustment 1000 gives 1700500.
		long time = (long) (devLoc.getAdjustment() * pos.get(devLoc.TIME).doubleValue());
		// A report not newer than the marker's own last one leaves it unmoved and only checks its
		// age.
		if (time > (Long)h.get(ListDevMapAdapter.LASTREPORTEDTIME)) {
			markerUpdated(m, pos, h, time);
		}
		else markerNotUpdated(m, h, pos);
	}

	private static void markerNotUpdated(Marker m, HashMap<Integer, Object> h, HashMap<Integer,Double> pos) {
		long tsLastReport = (Long)h.get(ListDevMapAdapter.LASTUTCTIME);
		Calendar cals = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		// Turns gray only when more than 20 s have passed and the marker is not already gray: last
		// 100000, now 125000 gives 25000 > 20000.
		if ((cals.getTimeInMillis() - tsLastReport) > TIMEINTERVALTOMAKEDYNAMICOLD && !markerOld(m)) {
		
			Bitmap toUse  = baseDynamicOld.copy(Bitmap.Config.ARGB_8888,true);
			m.setClusterGroup(2);
			paint.getTextBounds("1", 0, 1, boundsR);
			float x = baseDynamicOld.getWidth()/2.0f;
			float y = ( baseDynamicOld.getHeight() - boundsR.height() )/2.0f - boundsR.top;
			new Canvas(toUse).drawText("1", x, y, paint);
			m.setIcon(BitmapDescriptorFactory.fromBitmap(toUse));					
			// Same anchor gray clusters get, so a lone gray marker sits like a gray cluster.
			m.setAnchor(0.2f,0.2f);
		}
	}

	private static void markerUpdated(Marker m, HashMap<Integer,Double> pos, HashMap<Integer, Object> h, long time) {
		// Moves the marker and records both the report time and the local UTC time of this
		// accepted report, which markerNotUpdated ages from.
		m.setPosition(checkPosition(pos));
		h.put(ListDevMapAdapter.LASTREPORTEDTIME, time);
		Calendar cals = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		h.put(ListDevMapAdapter.LASTUTCTIME, cals.getTimeInMillis());

		// Only a gray marker is switched back to orange; an orange one keeps its icon.
		if (markerOld(m)) {
			Bitmap toUse  = baseDynamicFresh.copy(Bitmap.Config.ARGB_8888,true);
			m.setClusterGroup(1);
			paint.getTextBounds("1", 0, 1, boundsR);
			float x = baseDynamicFresh.getWidth()/2.0f;
			float y = ( baseDynamicFresh.getHeight() - boundsR.height() )/2.0f - boundsR.top;
			new Canvas(toUse).drawText("1", x, y, paint);
			m.setIcon(BitmapDescriptorFactory.fromBitmap(toUse));					
			m.setAnchor(0.8f,0.8f);
		}
	}

	private static boolean markerOld(Marker m) {
		// Cluster group 2 is what marks a marker as stale.
		return m.getClusterGroup() == 2;
	}

	/**
	 * LatLng is built from the LAT and LNG entries as given.
	 */
	private static LatLng checkPosition(HashMap<Integer,Double> pos)  {
		double lat = pos.get(devLoc.LAT).doubleValue();
		double lon = pos.get(devLoc.LNG).doubleValue();
		return new LatLng(lat, lon);
	}
	 
	
	private void setUpBounds() {
		// Determine the bounds of the markers
		if (devLoc.getItemsArray().size() > 0) {
			// bounds exists only when items were found, matching this check; 50 is the padding in
			// pixels around them.
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 50);
			mapView.animateCamera(cu);		
		}
		else {
			// Get my location
			LocationManager locManager = (LocationManager)  getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			String bestProvider = locManager.getBestProvider(criteria, true);
			Location mostRecentLocation = locManager.getLastKnownLocation(bestProvider);
			double myLat = mostRecentLocation.getLatitude();
			double myLon = mostRecentLocation.getLongitude();
			LatLng mp= new LatLng(myLat,myLon);
			mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(mp, 9));
			Toast.makeText(mContext,R.string.you_have_no_geo_devices_configured,Toast.LENGTH_LONG).show();

		}
	}
	
	
	/**
	 * Dismisses the loading dialog if it is showing, logs the message or, without one, the tag,
	 * then ends the activity.
	 */
	private void ShowErrorAndFinish(Exception e1, String errorTag) {
		if (waitToLoad != null) {
			if (waitToLoad.isShowing()) {
				waitToLoad.dismiss();
			}
		}
		if (e1.getMessage() != null) {
			Log.e(TAG,e1.getMessage());
		}
		else Log.e(TAG,errorTag);
		finish();
	}


	private void startVideo(String name, String udid, int objId, String credential,
			boolean analytic) {
		
		// Keys and live mode read by OneCameraView.
		Bundle bundle = new Bundle();
		bundle.putString("camName", name);
		bundle.putString("camUdId", udid);
		bundle.putInt("objId", objId);
		bundle.putString("credentials",credential);
		bundle.putBoolean("analytic",analytic);
		bundle.putInt("mode",Utl.LIVEMODE);

		Intent intent = new Intent(mContext, OneCameraView.class);
		mContext.startActivity(intent.putExtras(bundle));
	}
}
