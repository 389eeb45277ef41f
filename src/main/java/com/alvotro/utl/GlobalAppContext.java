/*
 * Holds one process-wide session with a media server and a cached picture of its roles, device
 * sets and devices, and answers UI queries from that cache. setMc logs a new MediaClient in, reads
 * the default role and the server version, and only then installs the client. createMainDataList
 * must run after setMc, because every cache map stays null until that method rebuilds it. The
 * rebuild fetches roles, sets and devices, splits devices into camera and non-camera maps, works
 * out which cameras each set holds and which camera-bearing sets each role sees, and then settles
 * the current role and set. Snapshots, media URLs, events, PTZ commands and GEO queries all go
 * through the installed client, blocking on each asynchronous result with a fixed wait, while the
 * current role, set, host and version live in static fields.
 */
package com.alvotro.utl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvotro.AsynchResult;
import com.alvotro.Entity;
import com.alvotro.MediaClient;
import com.alvotro.Result;
import com.alvotro.cavu.api371.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor is private and the only instance is created eagerly, so every caller shares the
 * same client, the same maps and the same static selection state.
 */
public class GlobalAppContext
{
	/**
	 * Name of the preferences file; getDeviceID opens a file with this same literal name to cache
	 * the hardware id.
	 */
	public static final String PREFS_NAME = "HwidPref";
	
	/**
	 * Wait in milliseconds for login, server info, every fetch in createMainDataList and both
	 * media URL requests, which is one minute per call; other requests use their own shorter
	 * waits.
	 */
	private static final long TIMEOUTTOLOGIN = 60000;
	/**
	 * Number of digits in the random hardware id that getDeviceID produces when neither telephony
	 * nor ANDROID_ID yields an id.
	 */
	private static final int HWIDLENGTH = 10;

	
	private static final int MATRIX = 12;         // '#all' set SET_MATRIX
	private static final int GUI    = 13;        // '#all' set SET_GUI

	private static final String TAG = "GlobalAppContext";

    /**
     * Created at class load, so getInstance never returns null.
     */
    private static GlobalAppContext myRef = new GlobalAppContext();
    /**
     * Role id read from the login reply; createMainDataList uses it when it is passed role 0. It
     * stays 0 if the reply lacks the value or the value is not numeric.
     */
    private static int defaultSystemRole = 0;
    private static int currentRoleObj = 0;
    private static int currentSetObj  = 0;
    /**
     * Host of the last client that setMc installed; getHost returns it.
     */
    private static String currentSystem = "";
    /**
     * Server version folded into one float by setMc; it is 0 when the version is missing or cannot
     * be parsed.
     */
    private static float  curSrvVer = 0;
    
	/**
	 * Rebuilt by createMainDataList and null before the first build, so every getter that reads
	 * these maps needs that call to have run first.
	 */
	private TreeMap <Integer,String> allSystemRoles   = null;          // (role_id  - > role_name)
	private TreeMap <Integer,String> allSystemSets    = null;          // (set_id   - > set_name)
	
	/**
	 * Devices whose subtype is C go here; all other devices go to nonVideoDeviceList, so each
	 * device id sits in exactly one of the two maps.
	 */
	private TreeMap <Integer,OneDevInfo>      allVideoDevicesList = null; // (dev_id  - > camera info)
	private TreeMap <Integer,OneDevInfo>      nonVideoDeviceList  = null; // (dev_id  - > other device info)

	/**
	 * Maps a set id to the ids of that set's devices that are in the camera map; a set with no
	 * cameras maps to an empty list.
	 */
	private TreeMap <Integer,List<Integer>> devsForSets  = null;            // (set_id  - > dev_id)
	/**
	 * Maps a role id to those of its sets that hold at least one camera; sets 12 and 13 are never
	 * included.
	 */
	private TreeMap <Integer,List<Integer>> setsForRoles = null;            // (role_id - > set_id)
	
	/**
	 * Installed only after a successful login in setMc and cleared by nullContent.
	 */
	private MediaClient mc;

	
	
	private GlobalAppContext (){
	}
	
	public static GlobalAppContext getInstance(){   //Singleton pattern
		return myRef;
	}
	public MediaClient getMc(){
		return mc;
	}
	/**
	 * Clears only the client. The cached maps and the static role, set, host and version keep
	 * their values until the next setMc or createMainDataList.
	 */
	public GlobalAppContext nullContent(){//when we log out
		mc = null;
		return myRef;
	}
	
	
	/**
	 * Builds a client, logs in and reads server info before installing it, so if any step fails or
	 * runs out of time the exception leaves the previously installed client in place. A null
	 * Result from get is treated as a timeout, and a non-zero error code as a failure.
	 */
	public void setMc(String host,String username,String password,short port,boolean usetls,long timeoutms) throws Exception 
	{
		MediaClient new_mc = new MediaClient(host,port,usetls,timeoutms);
		
		Result loginres = new_mc.login(username,password).get(TIMEOUTTOLOGIN);
		if(loginres==null){
		  Log.e(TAG,"Timeout Occured Exception");
		  throw new Exception("Timeout Occured Exception");
		}
		
		if (loginres.error!=0){
		  Log.e(TAG,"Error Occured Exception");
		  throw new Exception("Error Occured Exception");
		}
		else{
			HashMap<String, Object> mList = (HashMap<String, Object>) loginres.value;
            // A missing or non-numeric DEFAULT_ROLE falls back to 0.
            try{defaultSystemRole = Integer.parseInt(mList.get("DEFAULT_ROLE").toString());}
            catch (Exception e) {defaultSystemRole =0;}
		}

		
        //get system server info
		Result srvinfo = new_mc.getServerInfo().get(TIMEOUTTOLOGIN);
		if(srvinfo==null){
		  Log.e(TAG,"Timeout Occured Exception");
		  throw new Exception("Timeout Occured Exception");
		}
		
		if (srvinfo.error!=0){
		  Log.e(TAG,"Error Occured Exception");
		  throw new Exception("Error Occured Exception");
		}
        else{
            HashMap<String, Object> mList = (HashMap<String, Object>) srvinfo.value;
            try {
                String ver = mList.get("ver").toString();
                // Only the last dot stays as the decimal point. For example, in "3.7.1" the last
                // dot is at index 3, so "3.7" loses its dot to become "37", and appending ".1"
                // gives 37.1. A version with no dot, or with a dot only at index 0, gives 0.
                int ix = ver.lastIndexOf('.');
                if (ix > 0) {
                    // keep only the last dot as decimal separator
                    curSrvVer = Float.valueOf(ver.substring(0,ix).replaceAll("\\.","")+ver.substring(ix));
                }
                else{
                    curSrvVer = 0;
                }
            } catch (Exception e) {curSrvVer = 0;}
        }
		
		// Reached only after both requests succeeded.
		mc = new_mc;
        currentSystem = host;
	}
	
	
	/**
	 * Rebuilds every cache from the server in an order where each step uses the one before: roles,
	 * sets, devices, set-to-camera links, then role-to-set links. It returns the set to show,
	 * which also becomes currentSetObj. A timeout or error on any fetch throws at that point, and
	 * the maps rebuilt before it keep their new contents.
	 */
	public int createMainDataList(int currentSet,int currentRoleObj) throws Exception {      
        // This local shadows the field but reads the same client through the singleton, so setMc
        // must already have succeeded.
        MediaClient mc = GlobalAppContext.getInstance().getMc();
        Result res  = null;
        
        boolean ifRoleObjContains = false;
        
        int lastRole = 0;

        // Role 0 means no choice has been made, so the role from the login reply is used instead.
        if(currentRoleObj == 0){// we get it from ROLE that was returned during login procedure
            currentRoleObj = defaultSystemRole;
        } 
        
        if(allSystemRoles!=null){
        	allSystemRoles.clear();
        }
        allSystemRoles = new TreeMap<Integer, String>();
        
        res = mc.getRoles().get(TIMEOUTTOLOGIN);
        if (res==null || res.error!=0) {
        	Log.e(TAG,"Main Data List was not created");
        	throw new Exception("Main Data List was not created");
        }
        
        // When the loop ends, lastRole holds the key of the last entry in the order the server map
        // iterates.
        for (Map.Entry<Integer, String> entry : ((Map<Integer,String>)res.value).entrySet()) {
        	allSystemRoles.put(entry.getKey(),entry.getValue());
        	lastRole = entry.getKey();
        	if (currentRoleObj == entry.getKey()){     //Role obj was found in list
        		ifRoleObjContains = true;
        	}
        }

    	// Example: with role 7 requested and roles 2 and 5 listed, the role becomes 5 and the
    	// requested set is reset to 0. When no roles are returned at all, the requested role is
    	// kept.
    	if (!ifRoleObjContains){//Role was not found in the list so switch to the last listed role and reset the set
        	if (allSystemRoles.size()>0){
        		currentRoleObj = lastRole;
        		currentSet     = 0;
        	}
        }
    	// Writes the static field, which the parameter of the same name shadows inside this
    	// method.
    	setCurrentRoleObj(currentRoleObj);
        
		
        if(allSystemSets!=null){ allSystemSets.clear(); }
        allSystemSets = new TreeMap <Integer,String>();
        
        res = mc.getSets(-1).get(TIMEOUTTOLOGIN);
        if (res==null || res.error!=0) {
        	Log.e(TAG,"Main Data List was not created");
        	throw new Exception("Main Data List was not created");
        }
        
        for (Map.Entry<Integer, String> entry : ((Map<Integer,String>)res.value).entrySet()) {//go through all sets
    		if(entry.getKey()!=MATRIX && entry.getKey()!=GUI) // remove '#all' sets SET_MATRIX(12), SET_GUI(13)
    			allSystemSets.put(entry.getKey(),entry.getValue());
        }
        
        if(allVideoDevicesList!=null){
        	allVideoDevicesList.clear();
        }
        allVideoDevicesList = new TreeMap<Integer,OneDevInfo>();

        if(nonVideoDeviceList!=null){
        	nonVideoDeviceList.clear();
        }
        nonVideoDeviceList = new TreeMap<Integer,OneDevInfo>();
        
        res = mc.getObjects(-1).get(TIMEOUTTOLOGIN);//get every devices from every sets
        if (res==null || res.error!=0) {Log.e(TAG,"Main Data List was not created");
        	throw new Exception("Main Data List was not created");
        }
        
        // These per-device holders are declared once and reset at the top of every loop pass, so
        // no value carries over from one device to the next.
        String type = "D";
        String subtype = "C";
        String objname = "Device Name";
        String icon = "location";
        String udid = "";
        String credentials = "";
        String associate = "";
        
        boolean positionCtl = false;
        boolean forAnalytic = false;
        
        String vae_active = "";
        String vae_visualization = "";
        
        String cam_geo_lat = "0";
        String cam_geo_long = "0";
        
        int geoMode = 0;
        double latitude = 0;
        double longitude = 0;
        
        for (Map.Entry<Integer, Entity> entry : ((Map<Integer,Entity>)res.value).entrySet())// add linked objects
        {
   		  
        	positionCtl = false;
        	forAnalytic = false;
        	
        	vae_active = "";
        	vae_visualization = "";
        	
        	cam_geo_lat = "0";
        	cam_geo_long = "0";
        	
        	geoMode = 0;
        	latitude = 0;
        	longitude = 0;
        	
        	objname = "Device Name";
        	icon = "location";
        	// Defaults to the device id as text; a UDID attribute overrides it.
        	udid = ""+entry.getKey();
        	credentials = "";
        	associate = "";
        	type = "D";//default
        	subtype = "C";//default
            for (Map.Entry<String, String> ee : entry.getValue().attrs.entrySet()) {
              if(ee.getKey().compareToIgnoreCase("ASSOCIATE")==0)
              {
            	  
            	  // ASSOCIATE is read whatever the subtype is. The device maps are still being
            	  // filled at this point, so an associated id survives only if that device was
            	  // already added earlier in this loop.
            	  associate = checkAndUpdateWitnesesList(ee.getValue());
            	  
              }
              else{
            	  // type is never reassigned, so this test holds as long as subtype is still C.
            	  // Once a subtype attribute sets another value, later attributes of that device
            	  // in iteration order are ignored, except ASSOCIATE.
            	  if(type.compareToIgnoreCase("D")==0 && subtype.compareToIgnoreCase("C")==0)
            	  {
                      if (ee.getKey().compareToIgnoreCase("POSITIONCTL") == 0) {
                          // An empty value or "none" leaves positionCtl false; any other value
                          // marks the camera as PTZ-capable for isPTZDev.
                          if (ee.getValue().length()>0 && ee.getValue().compareToIgnoreCase("none")!=0){
                        	  positionCtl = true;
                          }
                      }
                      else if (ee.getKey().compareToIgnoreCase("VAE_ACTIVE") == 0) {
                    	  vae_active = ee.getValue();
                      }
                      else if (ee.getKey().compareToIgnoreCase("VAE_VISUALIZATION") == 0) {
                    	  vae_visualization = ee.getValue();
                      }

                      else if (ee.getKey().compareToIgnoreCase("CAM_GEO_CALIBRATION") == 0) {
                    	  // Any other value keeps geoMode at 0. Only mode 3 later reads the stored
                    	  // coordinates.
                    	  if (ee.getValue().compareToIgnoreCase("yes") == 0) {
                    		  geoMode = 3; // fixed position
                    	  }
                    	  else if (ee.getValue().compareToIgnoreCase("dynamic")==0) {
                        	  geoMode = 1; // dynamic position
                    	  }
                      }
                      
                      else if (ee.getKey().compareToIgnoreCase("CAM_GEO_LAT") == 0){
                    	  cam_geo_lat = ee.getValue();
                      }
                      
                      else if (ee.getKey().compareToIgnoreCase("CAM_GEO_LONG") == 0){
                    	  cam_geo_long = ee.getValue();
                      }
                      
                      else if (ee.getKey().compareToIgnoreCase("NAME") == 0){
                    	  objname = ee.getValue();
                      }
                      else if (ee.getKey().compareToIgnoreCase("credentials") == 0){
                    	  credentials = ee.getValue();
                      }
                      else if (ee.getKey().compareToIgnoreCase("subtype") == 0){
                    	  subtype = ee.getValue();
                      }
                      else if (ee.getKey().compareToIgnoreCase("UDID") == 0){
                    	  udid = ee.getValue();
                      }
            	  }
              }
            }
            if (type.compareToIgnoreCase("D")==0) {//going to add all devices to list
                if(subtype.compareToIgnoreCase("C")==0)//cameras go to the video list
                {
                    // Example: VAE_ACTIVE "yes" with no VAE_VISUALIZATION attribute gives true,
                    // because "" differs from "0"; a VAE_VISUALIZATION of "0" turns it off.
                    if (vae_active.compareToIgnoreCase("yes") == 0 && vae_visualization.compareToIgnoreCase("0") != 0) {
                        forAnalytic = true;      	  
                    }
                    
                    // Coordinates are used only with fixed calibration; dynamic or absent
                    // calibration keeps 0,0. A non-numeric coordinate makes Double.valueOf throw
                    // NumberFormatException out of this method.
                    if(geoMode==3){
                  	  if(cam_geo_lat.length()>0){
                  		  latitude = Double.valueOf(cam_geo_lat);
                  	  }
                  	  
                  	  if(cam_geo_long.length()>0){
                  		  longitude = Double.valueOf(cam_geo_long);
                  	  }
                    }
                    
                    allVideoDevicesList.put(entry.getKey(), new OneDevInfo(entry.getKey(),objname,icon,udid,credentials,positionCtl,geoMode,latitude,longitude,forAnalytic,associate));
                    
                }
                else
                {
                    // Non-camera devices store no coordinates and no analytics flag.
                    nonVideoDeviceList.put(entry.getKey(), new OneDevInfo(entry.getKey(), objname, icon, udid, credentials, positionCtl, geoMode, 0, 0, false, associate));
                }
            }
        }
        
        if(devsForSets!=null){
        	devsForSets.clear();
        }
        devsForSets = new TreeMap<Integer, List<Integer>>();
        
        ////////////////////////////////////////////
        //Relations all sets->cameras             //
        ////////////////////////////////////////////

        for (Map.Entry<Integer,String> entry : allSystemSets.entrySet()) {
            // One request per set, each with the full one-minute wait, so the time this step takes
            // grows with the number of sets.
            res = mc.getObjects(entry.getKey()).get(TIMEOUTTOLOGIN);
            if (res==null || res.error!=0) {Log.e(TAG,"Main Data List was not created");
                throw new Exception("Main Data List was not created");
            }
            List<Integer> cameraObjList = new ArrayList<Integer>();
            for (Map.Entry<Integer, String> ee : ((Map<Integer,String>)res.value).entrySet())//go through ALL DEVICES in ONE SET
            {
                // Only ids present in the camera map are kept, so the non-camera members of a set
                // are dropped.
                if (allVideoDevicesList.containsKey(ee.getKey()))
                {
                    cameraObjList.add(ee.getKey());
                }
            }
            devsForSets.put(entry.getKey(), cameraObjList);
        }

        ////////////////////////////////////////////
        //Relations all roles->sets               //
        ////////////////////////////////////////////
        if (setsForRoles != null) {
            setsForRoles.clear();
        }
        setsForRoles = new TreeMap<Integer, List<Integer>>();
        // Relies on devsForSets from the step above, which is why the role links are built last.
        for (Map.Entry<Integer, String> entry : allSystemRoles.entrySet()) {
            res = mc.getSets(entry.getKey()).get(TIMEOUTTOLOGIN);
            if (res == null || res.error != 0) {
                Log.e(TAG, "Main Data List was not created");
                throw new Exception("Main Data List was not created");
            }
            List<Integer> localSets = new ArrayList<Integer>();
            for (Map.Entry<Integer, String> ss : ((Map<Integer, String>) res.value).entrySet())
            {
                if (ss.getKey() != MATRIX && ss.getKey() != GUI) {
                    // A set qualifies only if devsForSets holds a non-empty camera list for it;
                    // sets with no cameras are never offered to a role.
                    if(devsForSets.containsKey(ss.getKey())&&devsForSets.get(ss.getKey()).size()>0)//set should contain cameras
                        localSets.add(ss.getKey());
                }
            }
            setsForRoles.put(entry.getKey(), localSets);
        }
        
        
        // Keeps the requested set if the role offers it, otherwise takes the role's first set. If
        // the role has no sets, the requested value, possibly reset to 0 above, is returned
        // unchanged. Example: request 4 with role sets [3, 9] returns 3.
        currentSetObj=currentSet;
        List<Integer> lst = setsForRoles.get(currentRoleObj);
        if (lst != null && lst.size() > 0) {
            boolean wasfound = false;
            for (Integer s : lst) {
                // s unboxes to int here, so the comparison is by value.
                if (s == currentSetObj) {
                    wasfound = true;
                    break;
                }
            }
            if (!wasfound) {//take first set in list of current role
                for (Integer s : lst) {
                    currentSetObj = s;
                    break;
                }
            }
        }
        
        return currentSetObj;
	}
	
	
	
	// Returns the ids of wlist that are known devices, comma separated.
	private String checkAndUpdateWitnesesList(String wlist){
		// Removes every space before splitting, so "3, 8" becomes "3,8".
		wlist = wlist.replaceAll(" +", "");
		String result = "";
		if(wlist.length()>0){
			String[] devs = wlist.split(",");
			
			for (int i=0; i<devs.length;i++ ){
				int did =0;
				try{
					// A non-numeric entry makes valueOf throw; the entry is logged and dropped.
					did = Integer.valueOf(devs[i].trim());
					if(isKnownDev(did)){
						// Appends the entry text as given, followed by a comma unless it is the
						// last entry of the input.
						result = result.concat(devs[i]);
				        if(i<devs.length-1)
				        	result = result.concat(",");
					}
					
				}
				catch (Exception e){
			    	Log.e(TAG,e.getMessage());
				}
			}
		}
		return result;
	}
	
	
  /******************************************************************************************************
   *******************************************************************************************************
                           Roles and Sets
   *******************************************************************************************************
   ******************************************************************************************************/
	public int getCurrentRoleObj(){
		return currentRoleObj;
	}
	
	public String getCurrentRoleName() throws Exception{
		String ret = "NOT FOUND IN THE LIST";
		// Falls back to a fixed text when the current role is not in the cache.
		if(allSystemRoles.containsKey(currentRoleObj)){
			ret =allSystemRoles.get(currentRoleObj);
		}
		return ret;
	}
	
	/**
	 * Writes the static field that createMainDataList also sets; the id is not checked against
	 * allSystemRoles.
	 */
	public void setCurrentRoleObj(int currentRoleObj) 
	{
		GlobalAppContext.currentRoleObj = currentRoleObj;
	}


	public int getCurrentSetObj() {
		return currentSetObj;
	}
	
	/**
	 * Changes only which set the set getters read from; devsForSets is not rebuilt.
	 */
	public void setCurrentSetObj(int currentSetObj) 
	{
		GlobalAppContext.currentSetObj = currentSetObj;
	}
	
	public String getCurrentSetName(){
		String ret = "NOT FOUND IN THE LIST";
		if(allSystemSets.containsKey(currentSetObj)){
			ret = allSystemSets.get(currentSetObj);
		}
		return ret;
	}
	
	public String getHost(){
		return currentSystem;
	}

	public float getBackendVersion() {
		return curSrvVer;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public List<String> getRolesNameList() 
	{
		// Names here and ids from getRolesObjList come from the same map in ascending key order,
		// so index i of each list refers to the same role.
		List<String> l = new ArrayList<String>();
		int i=0;
		for (Map.Entry<Integer, String> entry : allSystemRoles.entrySet()) {
			l.add(i, entry.getValue());
			i++;
		}
		return l;
	}
	
	public List<Integer> getRolesObjList()
	{
		List<Integer> l = new ArrayList<Integer>();
		int i=0;
		for (Map.Entry<Integer, String> entry : allSystemRoles.entrySet()) {
			l.add(i, entry.getKey());
			i++;
		}
		return l;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////	
	public List<String> getSetsNameList() 
	{
		// Pairs with getSetsObjList the same way: index i of both lists refers to the same set.
		List<String> l = new ArrayList<String>();
		int i=0;
		for (Map.Entry<Integer, String> entry : allSystemSets.entrySet()) {
			l.add(i, entry.getValue());
			i++;
		}
		
		return l;
	}
    public List<Integer> getSetsObjList() 
    {
    	List<Integer> l = new ArrayList<Integer>();
    	int i=0;
    	for (Map.Entry<Integer, String> entry : allSystemSets.entrySet()) {
    		l.add(i, entry.getKey());
    		i++;
    	}    	
		
		return l;
	}

    /**
     * Returns camera records for the current set in the order they are stored in devsForSets; an
     * unknown set gives an empty list.
     */
    public List<OneDevInfo> getCamerasListForCurrentSet(){
    	List<OneDevInfo> l = new ArrayList<OneDevInfo>();
    	
    	List<Integer> locList = new ArrayList<Integer>();
        if(devsForSets.containsKey(currentSetObj)){
        	locList = devsForSets.get(currentSetObj);
        }
        for(Integer ll: locList)
		{
			if(allVideoDevicesList.containsKey(ll)){
				l.add(allVideoDevicesList.get(ll));
			}
		}
    	return l;
    }
    /**
     * Keyed by set name, so the result is sorted by name. If two sets share a name, only the one
     * listed later remains.
     */
    public TreeMap <String, Integer> getOrderedSetsListForCurrentRole(){
    	TreeMap <String, Integer> l = new TreeMap <String, Integer>();
        List<Integer> sets = setsForRoles.get(currentRoleObj);
        if(sets!=null){
	        for(Integer ii: sets)
	        {
	        	if(allSystemSets.containsKey(ii)){
	        		String curr = allSystemSets.get(ii);
	        		l.put(curr, ii);
	        	}
	        	else{
	        		Log.e(TAG, "no allSystemSets("+ii+")");
	        	}
	        }
        }
      return l;
    }
    
    /**
     * Returns the list held in devsForSets itself rather than a copy, so changing it changes the
     * cache; an unknown set gets a fresh empty list.
     */
    public List<Integer> getCamerasListObjForCurentSet()
    {
    	
        List<Integer> cameraObjList;
        if(devsForSets.containsKey(currentSetObj)){
        	cameraObjList = devsForSets.get(currentSetObj);
        }
        else
        {
        	cameraObjList = new ArrayList<Integer>();
        }
    	
		return cameraObjList;
	}
    
    
   
///////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////
//snapshot/////////////////////////////////////////////////////////////////////////////////////////
    public AsynchResult<byte[]> getSnapshotAssyncResult(int deviceId){
    	// Returns without waiting. The zero arguments make the same request as the "0" case in
    	// getSnapshot.
    	return mc.getSnapshot(deviceId, 0, 0, false);
    }
 
///////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////
//video////////////////////////////////////////////////////////////////////////////////////////////
 	public String getLiveMediaUrl(int objid, boolean mute) throws Exception
 	{
 		Result res;
        // Passes 0 for both times where getArchiveMediaUrl passes its range; the result value is
        // the URL text.
        res =  mc.getMediaURL(objid, 0, 0, 0, null,null,0).get(TIMEOUTTOLOGIN);

         // A null Result is reported as a timeout; otherwise the server's error string goes into
         // the exception message.
         if (res==null || res.error!=0) {Log.e(TAG,"URL: " + (res==null ? "timeout" : (String)res.value));throw new Exception("Error getting video:"+(res==null ? "timeout" : res.errorString));}
     	return (String)res.value;

 	}

 	public String getArchiveMediaUrl(int deviceId,long fromUTC,long toUTC, boolean mute) throws Exception {
        Result res =  mc.getMediaURL(deviceId, 0, fromUTC, toUTC, null,null,0).get(TIMEOUTTOLOGIN);
         // Unlike the live variant, this logs nothing and the message gives no reason.
         if (res==null || res.error!=0) {throw new Exception("Error getting video");}
        return (String)res.value;
    }

   ///////////////////////////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////////////////////////
   //events///////////////////////////////////////////////////////////////////////////////////////////
    public synchronized List<OneEventInfo> getEventsList(Context activity,int eventNumber, int lastEvent) throws Exception {

    	List<OneEventInfo> elist = new ArrayList<OneEventInfo>(); 

    	if(eventNumber<=0){//need to return all events that with eventid more that lastEvent
    		eventNumber = -1;
    	}
		Result res;
		
		res = mc.getEvents(lastEvent, eventNumber).get(4800);
		if (res==null || res.error!=0) {
			Log.e(TAG,"Events list was not created");throw new Exception("Events list was not created");
        }

        for (Map.Entry<Integer, Entity> entry : ((Map<Integer,Entity>)res.value).entrySet()) {
           String eventid = "";
           String utc_from  = "";
           String utc_when  = "";
           String length = "";
           String priority_name = "";
           String message = "";
           String note =  "";
           String priority_color = "";
           String taglist = "";
           String objid = "";
          // Attribute names match case-insensitively, and any attribute that is missing leaves its
          // field as an empty string.
          for (Map.Entry<String, String> ee : entry.getValue().attrs.entrySet()) {

              if(ee.getKey().compareToIgnoreCase("utc_from")==0)
                    {
                    	utc_from = ee.getValue();
                    }
              else if(ee.getKey().compareToIgnoreCase("eventid")==0)
                {
            	  eventid = ee.getValue();
            	 
                }
              else if(ee.getKey().compareToIgnoreCase("utc_when")==0)
              {
            	  utc_when = ee.getValue();
              }
              else if(ee.getKey().compareToIgnoreCase("length")==0)
                {
            	  length = ee.getValue();
                }
              else if(ee.getKey().compareToIgnoreCase("priority_name")==0)
                {
            	  priority_name = ee.getValue();
                }
              else if(ee.getKey().compareToIgnoreCase("message")==0)
              {
            	  message = ee.getValue();
              }
              else if(ee.getKey().compareToIgnoreCase("note")==0)
              {
            	  note = ee.getValue();
              }
              else if(ee.getKey().compareToIgnoreCase("priority_color")==0)
              {
            	  priority_color = ee.getValue();
              }
              else if(ee.getKey().compareToIgnoreCase("objid")==0)
              {
            	  objid = ee.getValue();
              }
              else if(ee.getKey().compareToIgnoreCase("taglist")==0)
              {
            	  taglist = ee.getValue();
              }
            }
          
          // An empty objid or eventid makes valueOf throw, so the catch below skips that event.
          try {
        	  int obj = Integer.valueOf(objid);
        	  int evid = Integer.valueOf(eventid);
			if( isKnownDev(obj))
			{
			    String  dname = getDevName(obj);
		        boolean videoEnable = isVideoDev(obj);

			    String udid = getDevUdid(obj);
			    List<String> associatedDevices = getAssocDevices(obj);
			    Bitmap bmap = null;
			    if(videoEnable){
			         // Each camera event waits up to 6 s for its own snapshot taken at utc_when,
			         // so the total time grows with the number of camera events.
			         bmap = getSnapshot(obj,utc_when);
			    }
			    else{
			    	// Non-camera events get a fixed drawable instead of a snapshot.
			    	bmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.plus);
			    }
			    
			    elist.add(new OneEventInfo(obj,udid,dname,evid,message,priority_name,note,utc_from,length,priority_color,taglist,utc_when,videoEnable,associatedDevices,bmap));
			}
			
			
		} 
          catch (Exception e) {
			if(e.getMessage()!=null){
	    		Log.e(TAG,e.getMessage());
	    	}
	    	else{
	    		Log.e(TAG, "Error with device when obj = "+objid);
	    	}
			
		}
       }
        
       return elist;
    }


    /**
     * Waits up to 6 s for the image bytes and decodes them; BitmapFactory returns null for bytes
     * it cannot decode.
     */
    public Bitmap getSnapshot(int obj, String timestamp) throws Exception {
	AsynchResult<byte[]> r;
        if (timestamp.trim().compareTo("0")==0) {// "0" means the latest snapshot
        	r = mc.getSnapshot(obj, 0, 0, false);
		} else {
	        // A timestamp that does not match the pattern gives 0 and so makes the same request as
	        // "0".
	        long time = getTimestampFromItemDate(timestamp);
        	r = mc.getSnapshot(obj, time, 0, false);
    	}			   
    	
		Result res = r.get(1000 * 6);
    	if (res==null || res.error!=0) {
    		Log.e(TAG,"Snapshot was not retrieved");
    		
    		throw new Exception("Snapshot was not retrieved");
    	}
    	return BitmapFactory.decodeByteArray((byte[]) res.value, 0, ((byte[]) res.value).length);
    }


    // Parses "yyyy-MM-dd HH:mm:ss" as UTC and returns epoch seconds, 0 if it does not match.
    private long getTimestampFromItemDate(String itemDate) {
    	Pattern pattern = Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})\\s([0-9]{2}):([0-9]{2}):([0-9]{2})");
    	Matcher m = pattern.matcher(itemDate);
    	if(m.matches()){
    		int yyyy = Integer.parseInt(m.group(1));
    		// Calendar months start at 0, so "01" becomes 0.
    		int mm   = Integer.parseInt(m.group(2)) - 1;
    		int dd   = Integer.parseInt(m.group(3));
    		int HH   = Integer.parseInt(m.group(4));
    		int MM   = Integer.parseInt(m.group(5));
    		int SS   = Integer.parseInt(m.group(6));
    		
            Calendar c = Calendar.getInstance();
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
            
            // set() leaves the millisecond field at its current value, and the division by 1000
            // drops those milliseconds.
            c.set(yyyy, mm, dd, HH, MM, SS);
            return  c.getTimeInMillis()/1000;
        
    	}else
    		return 0;
      
    }
  ///////////////////////////////////////////////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////////////////////////////////
  //PTZ capabilities/////////////////////////////////////////////////////////////////////////////////
    
    
    public boolean isVideoDev(int obj)
    {
    	// Membership in the camera map alone decides this.
    	if(allVideoDevicesList.containsKey(obj))
    	   return true;
    	else
    		return false;
    }
    
    public boolean isPTZDev(int obj)
    {
    	if(allVideoDevicesList.containsKey(obj)){
    		// Returns the POSITIONCTL flag captured when the camera was loaded; non-cameras are
    		// never reported as PTZ.
    		return  allVideoDevicesList.get(obj).getPositionctl();
    	}
    	else{
    		return false;
    	}
    	
    }
    
    // Step through step translating of ptz to up direction.
    public void stepPtzUp(int obj)
    {
    	// Each step and preset call blocks up to 2 s and discards the result, so failures are
    	// not reported to the caller.
    	getMc().performPTZCommand(obj, "step", "move=up").get(2*1000);
    }
    
    // Step through step translating of ptz to down direction.
    public void stepPtzDown(int obj)
    {
    	getMc().performPTZCommand(obj, "step", "move=down").get(2*1000);
    }
    
    // Step through step translating of ptz to left direction.
    public void stepPtzLeft(int obj)
    {
    	getMc().performPTZCommand(obj, "step", "move=left").get(2*1000);
    }
    
    // Step through step translating of ptz to right direction.
    public void stepPtzRight(int obj)
    {
    	getMc().performPTZCommand(obj, "step", "move=right").get(2*1000);
    }
    
    // Step through step translating of ptz to up/left direction.
    public void stepPtzUpLeft(int obj)
    {
    	getMc().performPTZCommand(obj, "step", "move=upleft").get(2*1000);
    }
    
    // Step through step translating of ptz to up/right direction.
    public void stepPtzUpRight(int obj)
    {
    	getMc().performPTZCommand(obj, "step", "move=upright").get(2*1000);
    }
    
    // Step through step translating of ptz to down/right direction.
    public void stepPtzDownRight(int obj)
    {
    	getMc().performPTZCommand(obj, "step", "move=downright").get(2*1000);
    }
    
    // Step through step translating of ptz to down/left direction.
    public void stepPtzDownLeft(int obj)
    {
    	getMc().performPTZCommand(obj, "step", "move=downleft").get(2*1000);
    }
    
    // Execute step by step zoom in.
    public void execPtzZoomIn(int obj)
    {
    	getMc().performPTZCommand(obj, "step", "zoom=in").get(2*1000);
    }
    
    // Execute step by step zoom out.
    public void execPtzZoomOut(int obj)
    {
    	getMc().performPTZCommand(obj, "step", "zoom=out").get(2*1000);
    }
    
    // Execute command to goto preset.
    public void execPtzPreset(int obj, int no)
    {
    	// The preset number is appended as text, so 3 gives "goto=3".
    	getMc().performPTZCommand(obj, "preset", "goto=" + no).get(2*1000);
    }
    
    // Execute command to save preset.
    public void savePtzPreset(int obj, int no)
    {
    	getMc().performPTZCommand(obj, "preset", "save=" + no).get(2*1000);
    }
    
    /**
     * Looks in the camera map first and then in the other map; an unknown device gives an empty
     * string.
     */
    public String getDevUdid(int obj){
    	String udid = "";
    	if(allVideoDevicesList.containsKey(obj)){
    		udid = allVideoDevicesList.get(obj).getUdid();
        }
        else if(nonVideoDeviceList.containsKey(obj)){
        	udid = nonVideoDeviceList.get(obj).getUdid();
        }
    	return udid;
    }
    
    /**
     * Only the camera map is consulted, so any other device gives null, and getEventsList passes
     * that null into OneEventInfo.
     */
    private List<String> getAssocDevices(int obj) {
        List<String> associatedDevices = null;
    	if(allVideoDevicesList.containsKey(obj)){
            associatedDevices = allVideoDevicesList.get(obj).getAssociatedDev();
    	}
    	return associatedDevices;
	}
    
    
    /**
     * Entries that do not parse as integers are skipped; an unknown device gives an empty list.
     */
    public List<Integer> getAssociatedDevObjList(int obj) {
    	List<Integer> l = new ArrayList<Integer>();
    	// Uses the non-camera map when the id is not a camera; get returns null for an unknown id,
    	// which leads to the empty list.
    	OneDevInfo dev = isVideoDev(obj) ? allVideoDevicesList.get(obj) : nonVideoDeviceList.get(obj);
    	if(dev != null){
    		List<String> associatedDevs = dev.getAssociatedDev();
    		for(String i:associatedDevs){
    			try{
    				l.add(Integer.valueOf(i));
    			}
    			catch(Exception ex){}
    		}
    	}
		return l;
	}
    
    
    public String getDevName(int obj){
    	String name = "";
    	if(allVideoDevicesList.containsKey(obj)){
    		name = allVideoDevicesList.get(obj).getName();
        }
        else if(nonVideoDeviceList.containsKey(obj)){
        	name = nonVideoDeviceList.get(obj).getName();
        }
    	return name;
    }
    
    
    /**
     * Non-cameras and unknown ids give false.
     */
    public boolean getAnalyticForDev(int obj){
    	boolean an = false;
    	if(allVideoDevicesList.containsKey(obj)){
    		an = allVideoDevicesList.get(obj).getAnalytic();
        }
        
    	return an;
    }

    
    /**
     * Whether either device map holds the device.
     */
    public boolean isKnownDev(int obj){
    	boolean present = false;
    	if(allVideoDevicesList.containsKey(obj) || nonVideoDeviceList.containsKey(obj)){
    		present = true;
        }
    	return present;
    }
   
    
    
    /**
     * Camera records in ascending id order.
     */
    public List<OneDevInfo> getAllCamerasForSystem(){
    	List<OneDevInfo> l = new ArrayList<OneDevInfo>();
        for(Map.Entry<Integer, OneDevInfo> ll: allVideoDevicesList.entrySet())
        {
            l.add(ll.getValue());
        }
        return l;
    }
    
    
    public String getRoleName(int roleObj){
    	// Returns null for a role id that is not in the cache.
    	return allSystemRoles.get(roleObj);
    }
    
    
    /**
     * Strips braces and spaces, splits on commas, then on colons. For example,
     * {"lat":40.1,"lng":-70.2} gives lat=40.1 and lng=-70.2. Quotes are removed from keys only, so
     * a quoted value keeps its quotes. A comma-separated part without a colon is skipped.
     */
    public  HashMap<String, String> getMobileDeviceGEO(int mobileDevice)
    {

    	HashMap<String, String> geoRet = new HashMap<String, String>();
    	// On timeout or error an empty map is returned and the reason is logged.
    	Result aRes = mc.getGEO(new int[] {mobileDevice}).get(2000);
    	
    	if ((aRes != null) && (aRes.error == 0))
    	{
	    	for (Map.Entry<Integer, String> ee : ((Map<Integer,String>)aRes.value).entrySet())
	        {
    	    	String strDevGEO = ee.getValue();
    	    	// "{"key":value, ...}" -> key/value pairs
    	    	String str = strDevGEO.replaceAll("\\{", "");
    	    	str = str.replaceAll("\\}", "");
    	    	str = str.replaceAll(" ", "");
    	    		 
    	    	String destination[] = str.split("\\,"); 
    	    		
    	    	int i = 0; 
    	    		
    	    	for(i=0;i<destination.length;i++) 
    	    	{ 
    	    	   // Only the first two colon parts are kept, so a value that contains its own
    	    	   // colon is cut at that colon. Keys are unquoted and trimmed.
    	    	   String destination2[] = destination[i].split("\\:");
    	    	   if (destination2.length > 1)
    	    		   geoRet.put(destination2[0].replaceAll("\\\"", "").trim(), destination2[1]);
    	    	} 
	        }  		
	}
        else
        {
                Log.e(TAG,"error="+(aRes == null ? "timeout" : aRes.errorString));
        }        	
        
    	return geoRet;
    }
    
    public  HashMap<Integer, HashMap<String, String>> getMobileDevicesGEO(int[] mobileDevices)
    {


    	HashMap<Integer, HashMap<String, String>> result = new HashMap<Integer, HashMap<String,String>>(); 
    	
        // Unlike getMobileDeviceGEO, a timeout or error returns an empty map and nothing is
        // logged.
        Result aRes = mc.getGEO(mobileDevices).get(2000);
        
        if ((aRes != null) && (aRes.error == 0))
        {       

    	    	for (Map.Entry<Integer, String> ee : ((Map<Integer,String>)aRes.value).entrySet())
    	        {
    	        	HashMap<String, String> geoRet = new HashMap<String, String>();

        	    	String strDevGEO = ee.getValue();
	   	    	String str = strDevGEO.replaceAll("\\{", "");
	   	    	str = str.replaceAll("\\}", "");
	   	    	str = str.replaceAll(" ", "");

        	    	String destination[] = str.split("\\,"); 
        	    		
        	    	int i = 0; 
        	    		
        	    	for(i=0;i<destination.length;i++) 
        	    	{ 
        	    	   String destination2[] = destination[i].split("\\:");
        	    	   if (destination2.length > 1)
        	    		   geoRet.put(destination2[0].replaceAll("\\\"", "").trim(), destination2[1]);
        	    	}     
        	    	
        	        // Keyed by the device id from the reply, each with its own parsed pairs;
        	        // devices missing from the reply are absent from the result.
        	        result.put(ee.getKey(), geoRet);
    	        }  		        	
        }
        
    	return result;
    }
    
    
    // Widgets control methods.
    public ArrayList<Boolean> getEventAvalableBtns(int obj) {
    	// Returns two false entries, at index 0 and 1, whatever the device.
    	ArrayList<Boolean> a = new ArrayList();
    	a.add(0,new Boolean(false));
    	a.add(1, new Boolean(false));
    	return a;
	}
    
    public void setAcknForEvent(int eventId){
    }
    
    public void setClearForEvent(int eventId){
    }
    
    
    public ArrayList getUserlistForCurrentRole()
    {
    	// Returns a list with one fixed entry, regardless of the current role.
    	ArrayList<String> alEvents = new ArrayList();
    	alEvents.add("operator@mail.example");
    	return alEvents;
    }
    
    
    
    /**
     * Registers this handset with the server under its hardware id and display name, waiting up to
     * 6 s. Returns the new object id, or 0 on timeout, on error, or when the reply value is not an
     * integer.
     */
    public int getUserDeviceObj(Context activity)//register as user device and return its obj
    {
    	String  devid = getDeviceID(activity, (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE));
    	String  name  = getUsername(activity);
    	
    	Result res;
    	 res = getMc().addObject(devid,name).get(6000);
         if(res!=null && res.error==0){
        	 try{
        		 // The cast throws ClassCastException when the value is not an Integer, which
        		 // lands in the catch and leads to 0.
        		 return (int)res.value;
        	 }
        	 catch (Exception e){
        		 if(e.getMessage()!=null){
     	    		Log.e(TAG,e.getMessage());
        		 } 
        		 else{
	    		        Log.e(TAG,"Error to get User Device ID from the server");
        		 }
        		 
         	 }
         }
         
    	return 0;
    }
    
    
    
    /**
     * The id is computed once and stored in preferences under "hwid", so later calls return the
     * stored value even if its sources change. The sources are tried in turn: the telephony device
     * id, then ANDROID_ID, then HWIDLENGTH random digits.
     */
    public static String getDeviceID(Context activity, TelephonyManager mTm){
    	SharedPreferences settings = activity.getSharedPreferences("HwidPref",Context.MODE_PRIVATE);
    	String id = settings.getString("hwid","");
	    if(id.trim().length()==0){
	    	id = mTm.getDeviceId();
	    	
	    	if(id == null){
			  id = null;
			  Random r = new Random();
			  try{
			     id=android.provider.Settings.Secure.getString(activity.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
			  }catch(Exception e){}
			  
				if(id == null){
					id="";
					for(int i=0; i<HWIDLENGTH; i++){
				    int ni =0;
				    try{
				    	// nextInt(9) yields 0 to 8, so every generated digit lies in that range.
				    	ni = r.nextInt(9);
				    }
				    catch(Exception e){}
				     id = id+ni;
				    }
				}
			}
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putString("hwid", id);
	    	// commit writes synchronously, so the id is stored before it is returned.
	    	editor.commit();
	  }
		return id;
    }
    
    public static String getUsername(Context context) {
    	// Only Google accounts are considered, and the first one in the order AccountManager
    	// returns is used.
    	Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
    	List<String> possibleEmails = new ArrayList<String>();

    	for (Account account : accounts) {
    	  possibleEmails.add(account.name);
    	}

    	String username;
    	if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){
    		String email = possibleEmails.get(0);
    		// The text before the first @ is used. For example, "@" alone splits to an empty array
    		// and falls back to the device model, while a name starting with @ gives an empty
    		// prefix and so "'s Android".
    		String[] parts = email.split("@");
    		
    		if(parts.length > 0 && parts[0] != null){
    			username= parts[0]+"'s Android";
    		}
    		else{
    			username ="Android "+Build.DEVICE;
    		}
    		
    	}
    	else {
    		username ="Android "+Build.DEVICE;
    	}  
    	
    	return username;
    }
}
