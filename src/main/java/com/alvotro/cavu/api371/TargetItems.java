/*
 * Builds a table of map targets from the app context's camera list, keyed by device object id,
 * keeping only devices whose calibration value is 3 (fixed coordinates) or 1 (mobile, position
 * queried from the context), with degrees scaled to integers by ADJUSTMENT. Each entry is a
 * six-slot list that the typed getters read back by index and cast, so the slot order set in
 * fillHashTable must match them. Mobile ids are kept in a list and a marker-options map, and
 * getMobileDewvicesGEO re-queries their positions and overwrites the stored GeoTarget objects in
 * place. The two tree-map methods split entries by membership in that marker map.
 */
package com.alvotro.cavu.api371;

import android.graphics.Bitmap;
import android.util.Log;

import com.androidmapsextensions.MarkerOptions;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.OneDevInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

public class TargetItems
{
    private static final String TAG = "TargetItems";
    private GlobalAppContext appContext;
    /**
     * Keyed by device object id, and each value holds six slots in the order given above
     * fillHashTable.
     */
    private Hashtable<Integer, ArrayList<Object>> itemsArray;
    /**
     * Keys are exactly the mobile devices that got a non-zero position, and values start null
     * until checkAndAddMarker fills them; key membership is what separates mobile from static
     * devices.
     */
    private HashMap<Integer, MarkerOptions> mobileDevMarkerOptions;
    /**
     * The same mobile ids in insertion order, used to build the id array for the batch position
     * query.
     */
    private ArrayList<Integer> mobileDevArr;
    /**
     * Holds coordinates as degrees times ADJUSTMENT, truncated to int; it is mutable so
     * setGeoTarget can update a stored entry without rebuilding the list.
     */
    public class GeoTarget
    {
        private int latitude;
        private int longitude;

        public GeoTarget(int latitude, int longitude)
        {
            this.setLatitude(latitude);
            this.setLongitude(longitude);
        }

        public void setLatitude(int latitude)
        {
            this.latitude = latitude;
        }

        public int getLatitude()
        {
            return this.latitude;
        }

        public void setLongitude(int longitude)
        {
            this.longitude = longitude;
        }

        public int getLongitude()
        {
            return this.longitude;
        }
    }

    /**
     * Keeps six decimal places: 12.3456789 degrees becomes 12345678, because the int cast
     * truncates toward zero; 180 degrees gives 180000000, which fits in an int.
     */
    private final int ADJUSTMENT = 1000000;
    /**
     * Keys of the inner maps returned by getMobileDewvicesGEO.
     */
    public final int LAT = 1;
    public final int LNG = 2;
    public final int ALT = 3;
    public final int TIME = 4;
    
    public TargetItems( boolean allCameras)
    {
        ArrayList<OneDevInfo> camerasListGEO;
        
        appContext = GlobalAppContext.getInstance();
        itemsArray = new Hashtable<Integer, ArrayList<Object>>();
        // The cast requires the context to return an ArrayList, otherwise construction throws
        // ClassCastException.
        if (allCameras) camerasListGEO = (ArrayList<OneDevInfo>) appContext.getAllCamerasForSystem();
        else camerasListGEO = (ArrayList<OneDevInfo>) appContext.getCamerasListForCurrentSet();
        mobileDevArr = new ArrayList<Integer>();
        mobileDevMarkerOptions = new HashMap<Integer, MarkerOptions>();
        fillHashTable( camerasListGEO);
    }
    
    // Item layout: 0 name, 1 udid, 2 GeoTarget, 3 analytic, 4 credentials, 5 preview
    private void fillHashTable( ArrayList<OneDevInfo> camerasListGEO)
    {
        ArrayList<Object> subArray;
        
        for (OneDevInfo dev : camerasListGEO)
        {
        	// Any other calibration value skips the device entirely.
        	if ( (dev.getCalibrated() == 3) || (dev.getCalibrated() == 1) ) {
                subArray = new ArrayList<Object>();
                int latitude = 0;
                int longitude = 0;
                if ( dev.getCalibrated() == 3) {
                	latitude = (int) (dev.getLatitude() * ADJUSTMENT);
                	longitude = (int) (dev.getLongitude() * ADJUSTMENT);
                }
                else if ( dev.getCalibrated() == 1)
                {
                    // Mobile device: position is queried separately
                    try
                    {
                        HashMap<String, String> geoResponse = appContext.getMobileDeviceGEO( dev.getObjId() );
                        
                        String latStr = geoResponse.get("lat");
                        // A missing key leaves that coordinate at 0 rather than failing.
                        if (latStr != null)latitude = (int) ( Double.parseDouble(latStr) * ADJUSTMENT);
                        String lngStr = geoResponse.get("lng");
                        if (lngStr != null) longitude  = (int) ( Double.parseDouble(lngStr) * ADJUSTMENT);
                        
                    }catch (Exception e)
                    {
                        // On any failure both coordinates are 0, so the device is dropped below.
                        latitude = longitude = 0;
                        if (e != null && e.getMessage() != null) Log.e(TAG, e.getMessage());
                    }
                    // A mobile device is registered only when it has a usable position, so one
                    // with no position is neither tracked nor stored.
                    if (latitude != 0 || longitude != 0)
                    {
                        mobileDevArr.add(dev.getObjId());
                        mobileDevMarkerOptions.put( dev.getObjId(), null);
                    }
                    
                }
                // A position of exactly 0,0 counts as unplaced, so such a device, fixed or mobile,
                // is never stored.
                if (latitude != 0 || longitude != 0)
                {
                    subArray.add(0, dev.getName());
                    subArray.add(1, dev.getUdid());
                    subArray.add(2, new GeoTarget( latitude, longitude));
                    subArray.add(3, dev.getAnalytic());
                    subArray.add(4, dev.getCredentials());
                    // The preview slot starts empty, and getPreview returns whatever is here.
                    subArray.add(5, null);
                    itemsArray.put(dev.getObjId(), subArray);
                }
            }
        }
    }

    public Hashtable<Integer, ArrayList<Object>> getItemsArray()
    {
        return this.itemsArray;
    }
    /**
     * Each getter throws NullPointerException for a key not in itemsArray.
     */
    public String getName(Integer key)
    {
        return (String) itemsArray.get(key).get(0);
    }
    public String getUdid(Integer key)
    {
        return (String) itemsArray.get(key).get(1);
    }
    public boolean getAnalytic(Integer key)
    {
        // Unboxing throws NullPointerException if the stored analytic value is null.
        return (Boolean) itemsArray.get(key).get(3);
    }
    public String getCredentials(Integer key)
    {
        return (String) itemsArray.get(key).get(4);
    }
    public GeoTarget getGeoTarget(Integer key)
    {
        return (GeoTarget) itemsArray.get(key).get(2);
    }
    public Bitmap getPreview(Integer key)
    {
        return (Bitmap) itemsArray.get(key).get(5);
    }
    public double getAdjustment()
    {
        return ADJUSTMENT;
    }
    /**
     * Sends every tracked mobile id in one query, then parses each reply and returns degrees,
     * altitude and time per id under the LAT, LNG, ALT and TIME keys.
     */
    public HashMap<Integer, HashMap<Integer, Double>> getMobileDewvicesGEO()
    {
        HashMap<Integer, HashMap<Integer, Double>> geoPositions = new HashMap<Integer, HashMap<Integer,Double>>();
        int ids[] = new int[mobileDevArr.size()];
        for ( int i = 0; i < mobileDevArr.size(); i++)
        	ids[i] = mobileDevArr.get(i).intValue();
        
        HashMap<Integer, HashMap<String, String>> geoPositionsTemp = appContext.getMobileDevicesGEO(ids);
        for (Map.Entry pairs : geoPositionsTemp.entrySet())
        {
            int key = (Integer) pairs.getKey();
            HashMap<String, String> valMap = (HashMap<String, String>) pairs.getValue();
            
            String latitudeStr = valMap.get("lat");
            String longtitudeStr = valMap.get("lng");
            String altitudeStr = valMap.get("alt");
            String timeStr = valMap.get("time");
            double latitude = 0, longtitude = 0, altitude = 0, timemili = 0;
            
            // A missing or unparseable coordinate skips the device, which keeps its stored
            // position; any other missing or unparseable value leaves that field at 0.
            try{latitude = Double.parseDouble(latitudeStr);}catch(Exception e){continue;}
            try{longtitude = Double.parseDouble(longtitudeStr);}catch(Exception e){continue;}
            try{altitude = Double.parseDouble(altitudeStr);}catch(Exception e){}
            // Long division by ADJUSTMENT drops the remainder before widening to double:
            // 1234567890 becomes 1234.0.
            try{timemili = Long.parseLong(timeStr)/ADJUSTMENT;}catch(Exception e){}
            
            // Mutates the GeoTarget held in itemsArray, so later getGeoTarget calls see the new
            // position.
            setGeoTarget( key, (int) (latitude*ADJUSTMENT), (int) (longtitude*ADJUSTMENT));
            
            HashMap<Integer, Double> geoVal = new HashMap<Integer, Double>();
            geoVal.put(LAT, latitude);
            geoVal.put(LNG, longtitude);
            geoVal.put(ALT, altitude);
            geoVal.put(TIME, timemili);
            geoPositions.put(key, geoVal);
        }
        return geoPositions;
    }
    
    /**
     * The key must already be in itemsArray, or the lookup throws NullPointerException.
     */
    public void setGeoTarget( Integer key, int latitude, int longitude)
    {
        GeoTarget geoTarget = (GeoTarget) itemsArray.get(key).get(2);
        geoTarget.setLatitude(latitude);
        geoTarget.setLongitude(longitude);
    }

    public boolean isMobileDevice( int key)
    {
        return mobileDevMarkerOptions.containsKey(key);
    }
    public void checkAndAddMarker( int key, MarkerOptions markerOptions)
    {
        // Ids that are not mobile are ignored, so the map never gains keys after construction.
        if (mobileDevMarkerOptions.containsKey(key)) mobileDevMarkerOptions.put(key, markerOptions);
    }
    
    /**
     * Sorted by device name; if two devices share a name, only one id survives, and which one
     * depends on Hashtable iteration order.
     */
    public Map<String, Integer> getStaticDevTreeMap()
    {
        Map<String, Integer> treeMap = new TreeMap<String, Integer>();
        for (Map.Entry pairs : itemsArray.entrySet())
        {
            int key = (Integer) pairs.getKey();
            String val = (String) ((ArrayList) pairs.getValue()).get(0);
            
            if (!mobileDevMarkerOptions.containsKey(key)) treeMap.put( val, key);
        }
        return treeMap;
    }
    
    /**
     * Same as getStaticDevTreeMap but keeps only the mobile ids.
     */
    public Map<String, Integer> getDynamicDevTreeMap()
    {
        Map<String, Integer> treeMap = new TreeMap<String, Integer>();
        for (Map.Entry pairs : itemsArray.entrySet())
        {
            int key = (Integer) pairs.getKey();
            String val = (String) ((ArrayList) pairs.getValue()).get(0);
            
            if (mobileDevMarkerOptions.containsKey(key)) treeMap.put( val, key);
        }
        return treeMap;
    }
}
