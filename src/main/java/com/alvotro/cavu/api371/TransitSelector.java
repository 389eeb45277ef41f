/*
 * An Android hub screen for one stored system: a grid of entries opens the camera matrix, event
 * log, map or stream screen, and the options menu shows the current role and four checkable
 * switches. onCreate builds the screen, the shared preferences handle and the video observer; each
 * onResume reloads the switches from preferences, the saved role, set and stream flag from
 * SystemDbAdapter, and rebuilds the grid and menu items. onPause writes the switches and the role
 * and set back. Event-log notifications run through a polling data provider, and auto upload
 * through a content observer on external video media. Failures in lifecycle, menu and dialog code
 * go to ShowErrorAndFinish, which closes the screen.
 */
package com.alvotro.cavu.api371;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alvotro.cavu.elog.ELogAutoPollingDataProvider;
import com.alvotro.cavu.elog.IELogDataProvider;
import com.alvotro.cavu.elog.IELogDataProviderContext;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.SystemDbAdapter;
import com.alvotro.utl.TransitImgAdp;
import com.alvotro.utl.Utl;
import com.alvotro.utl.VideoObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IELogDataProviderContext by handing out its current event-log provider through
 * getELogDataProvider.
 */
public class TransitSelector extends Activity implements IELogDataProviderContext
{
	private static final String TAG = "TransitSelector";

	/**
	 * ROLEINFO is a menu position, not an id: getItem(0) returns the first item inflated from
	 * R.menu.main. The other constants are ids for the added checkable items, used by add,
	 * removeItem and onOptionsItemSelected.
	 */
	private static final int ROLEINFO = 0;
	private static final int EVENTUPDATE = 3;
	private static final int AUTOUPLOAD = 4;
	private static final int WIFIUPLOAD = 5;
	private static final int DOWNSCALE = 6;

	/**
	 * Static, so the switch flags are shared by every instance; they mirror the keys
	 * elognotifications, autoupload, uploadonwifionly and needdownscale in the "prefs" file.
	 */
	private static SharedPreferences mPrefs;
	private static boolean isNotification = false;
	private static boolean isAutoUpload = false;
	private static boolean isUploadOnWiFiOnly = false;
	private static boolean isNeedToDownscale = false;

	private GlobalAppContext appContext;


	/**
	 * Set in createActivity and used as the Context for dialogs, intents and the database adapter;
	 * getInstance returns it.
	 */
	private static TransitSelector mContext;

	private int databaseSystemId;
	/**
	 * Null while notifications are off; startProvideData replaces it and stopProvideData closes
	 * and clears it.
	 */
	volatile IELogDataProvider elogDataProvider;

	private GridView gridView;
	/**
	 * The click handler matches tapped labels against these exact strings, so a renamed entry
	 * needs the matching branch renamed too.
	 */
	private String[] aryStrings = {"Cameras", "Event Log", "Map", "Stream"};

	/**
	 * Stays -1 until resumeActivity loads the saved role for this system.
	 */
	private int currentRoleId = -1; // current role
	private int currentSetObj;
	private ProgressDialog waitToLoad;
	private boolean vStream;
	private ArrayList<String> choises;
	private VideoObserver videoObserver;
	private Menu myMenu;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		try
		{
			ActivityManager activityManager = (ActivityManager) this.getSystemService (ACTIVITY_SERVICE);

			// Only logs up to ten running tasks whose root activity is in this package; nothing
			// here changes state.
			for (ActivityManager.RunningTaskInfo task: activityManager.getRunningTasks(10))
			{
				if (task.baseActivity.flattenToShortString().startsWith("com.alvotro.cavu.api371"))
				{
					Log.d(TAG, "------------------");
					Log.d(TAG, "Count: " + task.numActivities);
					Log.d(TAG, "Root: " + task.baseActivity.flattenToShortString());
					Log.d(TAG, "Top: " + task.topActivity.flattenToShortString());
				}
			}
			// Must run before onResume, because resumeActivity and the menu use mPrefs and
			// videoObserver created here.
			createActivity();
		}

		catch(Exception ex)
		{			
			ShowErrorAndFinish(ex, "Error in OnCreate");
		}
	}
	
	/* On resume */
	protected void onResume()
	{
		super.onResume();

		try
		{
			resumeActivity();

			/*--- if user wants upload manager ---*/
			Intent requestIntent = getIntent();
			// A caller asks for the upload manager by passing requestCode 7; a missing extra reads
			// as 0 and opens nothing.
			int requestCode = requestIntent.getIntExtra("requestCode", 0);
			if(requestCode == 7)
			{
				// Taken once, so coming back from UploadManager does not open it again.
				requestIntent.removeExtra("requestCode");
				Intent uploadManagerIntent = new Intent(TransitSelector.mContext, UploadManager.class);
				uploadManagerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); 
				// NO_HISTORY keeps UploadManager off the back stack once the user leaves it.
				uploadManagerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(uploadManagerIntent);
			}
		}
		
		catch(Exception ex)
		{
			ShowErrorAndFinish(ex, "Can't resume a screen");
		}
		
	}
	
	/* On pause */
	protected void onPause()
	{				
		super.onPause();
		
		try
		{
			pauseActivity();
		}
		
		catch(Exception ex)
		{
			ShowErrorAndFinish(ex, "Can't make a pause");
		}
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		// Registered by this instance's menu; a recreated screen registers its own.
		if(videoObserver != null)
			unregisterVideoObserver();
		Log.e(TAG, "onDestroy()");
	}

	public boolean onCreateOptionsMenu(Menu menu) 
	{

		try
		{
			MenuInflater inflater = getMenuInflater();
			// Inflating first makes the resource items come before the added ones, so position
			// ROLEINFO is the role item.
			inflater.inflate(R.menu.main, menu);

			/*--- events/notifications ---*/
			isNotification = mPrefs.getBoolean("elognotifications", false);
			// Using menu.size() as the order appends each new item after those already present.
			menu.add(0, EVENTUPDATE, menu.size(), getString(R.string.events_notifications)).
					setCheckable(true).setChecked(isNotification);
			if(isNotification)
			{
				Log.d("TransitSelector", "isNotification==ON, let's schedule alarm...");
				startProvideData();
			}
			/*--- auto upload ---*/
			isAutoUpload = mPrefs.getBoolean("autoupload", false);
			menu.add(0, AUTOUPLOAD, menu.size(), getString(R.string.auto_upload_new_videos)).
					setCheckable(true).setChecked(isAutoUpload);
			if(isAutoUpload)
			{
				Log.d("TransitSelector", "isAutoUpload==ON, let's register video content observer...");
				registerVideoObserver();
			}
			/*--- upload on wifi only ---*/
			isUploadOnWiFiOnly = mPrefs.getBoolean("uploadonwifionly", false);
			menu.add(0, WIFIUPLOAD, menu.size(), getString(R.string.upload_on_wifi_only)).
					setCheckable(true).setChecked(isUploadOnWiFiOnly);

			/*--- need to downscale (videos) ---*/
			isNeedToDownscale = mPrefs.getBoolean("needdownscale", false);
			menu.add(0, DOWNSCALE, menu.size(), getString(R.string.downscale)).
					setCheckable(true).setChecked(isNeedToDownscale);

			// Relies on videoObserver created in createActivity; a null here would go to the catch
			// and close the screen.
			videoObserver.setUploadOnWiFiOnly(isUploadOnWiFiOnly);

        	/*--- role ---*/
			MenuItem role_item = menu.getItem(ROLEINFO);
			role_item.setTitle(getString(R.string.role)+" : "+appContext.getCurrentRoleName());

			// Kept so resumeActivity and role selection can later retitle and rebuild items.
			myMenu = menu;
		}

		catch(Exception ex)
		{
			ShowErrorAndFinish(ex, "Can't create an Options Menu");
		}

	    return super.onCreateOptionsMenu(menu);
	}
	
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		// Handle item selection
		if (item.getItemId() == EVENTUPDATE) 
		{
			try
			{
				// Each switch flips its checkbox and its static flag together; flags reach
				// preferences only in pauseActivity.
				item.setChecked(!item.isChecked());
				// The flag's value before flipping picks the action: off means start the provider,
				// on means stop it.
				if (!isNotification) 
				{
					startProvideData();
				} 
				else
				{
					stopProvideData();
				}
				isNotification = !isNotification;
			}
			
			catch(Exception ex)
			{
				ShowErrorAndFinish(ex, "Can't switch on/off the eventlog notifications");
			}
		}

		else if (item.getItemId() == AUTOUPLOAD)
		{
			try
			{
				item.setChecked(!item.isChecked());
				// Flipped before the test, so the branch acts on the new value.
				isAutoUpload = !isAutoUpload;

				if (isAutoUpload)
					registerVideoObserver();
				else
					unregisterVideoObserver();
			} catch (Exception ex)
			{
				ShowErrorAndFinish(ex, "Can't switch on/off an auto upload functionality");
			}
		}

		else if (item.getItemId() == WIFIUPLOAD)
		{
			try
			{
				item.setChecked(!item.isChecked());
				isUploadOnWiFiOnly = !isUploadOnWiFiOnly;
				// The new Wi-Fi-only value goes straight to the observer, with no re-registration.
				videoObserver.setUploadOnWiFiOnly(isUploadOnWiFiOnly);
			} catch (Exception ex)
			{
				ShowErrorAndFinish(ex, "Can't switch on/off uploading only on WiFi");
			}
		}

		else if (item.getItemId() == DOWNSCALE)
		{
			try
			{
				item.setChecked(!item.isChecked());
				isNeedToDownscale = !isNeedToDownscale;
				videoObserver.setDownscale(isNeedToDownscale);
			} catch (Exception ex)
			{
				ShowErrorAndFinish(ex, "Can't switch on/off uploading only on WiFi");
			}
		}

        else if (item.getItemId() == R.id.info) 
        {
        	try
        	{
        		showGeneralInfo();
        	}
        	
        	catch(Exception ex)
        	{
        		ShowErrorAndFinish(ex, "Can't show the info");
        	}
        }
		
		else if (item.getItemId() == R.id.role)
		{
			try
			{
				selectRoleFromList();
			}
			
			catch(Exception ex)
			{
				ShowErrorAndFinish(ex, "Can't change the role");
			}
		}
		
		else if (item.getItemId() == R.id.system)
		{
			// Closes this screen and returns to whatever launched it.
			finish();
		}

        // Every item, handled or not, also reaches the superclass handler, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }
    
    private void createActivity()
    {
		ActionBar actionBar = getActionBar();
		// Hidden while loading; resumeActivity shows it again once data is ready.
		actionBar.hide();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

		Log.d(TAG, "logo path: "+getFilesDir().toString()+"/logo.png");
		// decodeFile yields null when logo.png is missing or unreadable, and the default icon
		// stays.
		Bitmap bm = BitmapFactory.decodeFile(getFilesDir().toString()+"/logo.png");
		if(bm != null)
		{
			Drawable d = new BitmapDrawable(getResources(), bm);
			actionBar.setIcon(d);
		}
		
		setContentView(R.layout.transit_selector);
		// Assigned before ProgressDialog.show and every later use of mContext in this class.
		mContext = this;
		
		/*---- dialog to use when the system wait ---*/
		waitToLoad = ProgressDialog.show(mContext, "", getString(R.string.loading), true);
        waitToLoad.show();
				    
		/*--- get caller information ---*/
		Intent systemIntent = getIntent();
		// Defaults to 0 when the caller gives no system id.
		databaseSystemId = systemIntent.getIntExtra("databaseSysID", 0);
		
	    /*--- preferences ---*/
        mPrefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		videoObserver = new VideoObserver(mContext);
    }
    
    private void resumeActivity() throws Exception
    {
		/* get app context */
		appContext = GlobalAppContext.getInstance();

		// The global context and its getMc value must exist before this screen can resume;
		// otherwise onResume catches the exception and finishes.
		if(appContext == null || appContext.getMc() == null)
			throw(new Exception("Null context after resume"));

		/*--- get preferences ---*/
		isNotification = mPrefs.getBoolean("elognotifications", false);
		isAutoUpload = mPrefs.getBoolean("autoupload", false);
		isUploadOnWiFiOnly = mPrefs.getBoolean("uploadonwifionly", false);
		isNeedToDownscale = mPrefs.getBoolean("needdownscale", false);

		videoObserver.setUploadOnWiFiOnly(isUploadOnWiFiOnly);

		videoObserver.setDownscale(isNeedToDownscale);

		/*-- get saved role and the current set --*/
		SystemDbAdapter dbAdapter = new SystemDbAdapter(mContext);
		dbAdapter.open();
		currentSetObj = dbAdapter.getSystemSavedSet(databaseSystemId);
		currentRoleId = dbAdapter.getSystemSavedRole(databaseSystemId);
		vStream = dbAdapter.getSystemVStream(databaseSystemId);
		
		/*-- create grid view --*/
		gridView=(GridView)findViewById(R.id.gridview_transit);
		createGridviewAdapter();
		
		dbAdapter.close();
		
	    /*--- role ---*/
		if(myMenu != null)
		{
			MenuItem role_item = myMenu.getItem(ROLEINFO);
			role_item.setTitle(getString(R.string.role)+" : "+appContext.getCurrentRoleName());

			/*--- rebuild the checkable option items ---*/
			myMenu.removeItem(DOWNSCALE);
			myMenu.removeItem(WIFIUPLOAD);
			myMenu.removeItem(AUTOUPLOAD);
			myMenu.removeItem(EVENTUPDATE);
			myMenu.add(0, EVENTUPDATE, myMenu.size(), getString(R.string.events_notifications)).
					setCheckable(true).setChecked(isNotification);
			myMenu.add(0, AUTOUPLOAD, myMenu.size(), getString(R.string.auto_upload_new_videos)).
					setCheckable(true).setChecked(isAutoUpload);
			myMenu.add(0, WIFIUPLOAD, myMenu.size(), getString(R.string.upload_on_wifi_only)).
					setCheckable(true).setChecked(isUploadOnWiFiOnly);
			myMenu.add(0, DOWNSCALE, myMenu.size(), getString(R.string.downscale)).
					setCheckable(true).setChecked(isNeedToDownscale);

		}

		/*-- stop event log data provider if notifications are off --*/
		if(!isNotification)
		{
			stopProvideData();
		}

        ActionBar actionBar = getActionBar();
        actionBar.show();

	    if(waitToLoad != null)
	    	waitToLoad.dismiss();
    }

    private void showGeneralInfo()
    {
		// Stays empty if the package lookup fails, and then the title has no version; for
		// versionName "2.1" the title is app_name plus " v2.1".
		String versionName = "";
		try {
			versionName = this.getPackageManager()
					.getPackageInfo(this.getPackageName(), 0).versionName;
			Log.i(TAG, "Version Name: v"+versionName);
		}catch(PackageManager.NameNotFoundException e){
			Log.e(TAG, "Exception Version Name: "+e.getLocalizedMessage());

		}

		Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.info_dialog);
		dialog.setTitle(getString(R.string.app_name)+(versionName.isEmpty() ? "" : (" v"+versionName)));

		TextView st = (TextView) dialog.findViewById(R.id.info_system);
		st.setText(appContext.getHost());

		TextView ut = (TextView) dialog.findViewById(R.id.info_user);
		SystemDbAdapter dbAdapter = new SystemDbAdapter(mContext);
		dbAdapter.open();
		ut.setText(dbAdapter.getSystemUserName(databaseSystemId));
		dbAdapter.close();

		dialog.show();

    }
    
    private void pauseActivity()
    {
		/*--- save system preferences ---*/
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("elognotifications", isNotification);
		editor.putBoolean("autoupload", isAutoUpload);
		editor.putBoolean("uploadonwifionly", isUploadOnWiFiOnly);
		editor.putBoolean("needdownscale", isNeedToDownscale);
		// commit writes synchronously, so the next screen's resume reads the saved switches.
		editor.commit();

		/*--- update role ---*/
		SystemDbAdapter dbAdapter = new SystemDbAdapter(mContext);
		dbAdapter.open();
		// Role and set are stored under this system's id and the set is also pushed into the
		// global context.
		dbAdapter.updateSystemRole(databaseSystemId, currentRoleId);
		dbAdapter.updateSystemSet(databaseSystemId, currentSetObj);
		dbAdapter.close();
		appContext.setCurrentSetObj(currentSetObj);
		
	    // Closes the loading dialog that the grid click showed before starting another screen.
	    waitToLoad.dismiss();
    }
    
    private void createGridviewAdapter()
    {       
		choises = createArrayList(aryStrings);

		// vStream goes to the adapter and also gates the Stream branch below.
		TransitImgAdp gridAdapter = new TransitImgAdp(this, choises, vStream);
		gridView.setAdapter(gridAdapter);
		 
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		    @Override
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		    {
		        // The target screen is chosen by the tapped label's text, not by its position.
		        String scrString = (String) ((TextView)v.findViewById(R.id.transit_label)).getText();

		        if(scrString.compareTo("Cameras") == 0)
		        {
				    waitToLoad.show();

					/*--- put data and call ---*/
					Bundle bundle = new Bundle();
					bundle.putInt("databaseSysID", databaseSystemId);
					// CameraMatrix receives this system's database id under the same key this
					// screen was given.
					Intent cmatrix = new Intent(TransitSelector.mContext, CameraMatrix.class).putExtras(bundle);
					startActivity(cmatrix);
		        }
		        
		        else if(scrString.compareTo("Map") == 0)
		        {
				    waitToLoad.show();

					/*--- put data and call ---*/
					Bundle bundle = new Bundle();
					bundle.putBoolean("allcam", true);
					Intent gviewer = new Intent(TransitSelector.mContext,GeoViewer.class).putExtras(bundle);
					startActivity(gviewer);
		        }
		        
		        else if(scrString.compareTo("Stream") == 0)
		        {
		        	// When streaming is off for this system, a tap on Stream does nothing and
		        	// shows no dialog.
		        	if(vStream)
		        	{
		        		waitToLoad.show();
		        		/*--- open stream screen ---*/
		        		Intent camStream = new Intent(TransitSelector.mContext,CameraStream.class);
		        		startActivity(camStream);
		        	}
		        }
		        
		        else if(scrString.compareTo("Event Log") == 0)
		        {
				    waitToLoad.show();

					/*--- open elog screen ---*/
					Intent elogIntent = new Intent(TransitSelector.mContext, EventlogContainer.class);
					elogIntent.setType("all/set");
					startActivity(elogIntent);
		        }
		    }
		});	    	   
    }
    
    /*--- start data provider ---*/
	private void startProvideData()
	{    	
        // Each call builds a new provider and overwrites the field, and stopProvideData closes
        // only the one held there.
        elogDataProvider = new ELogAutoPollingDataProvider(-1, mContext, true);
        elogDataProvider.setNotification();
	}
	
   	/*--- stop data provider ---*/
	private void stopProvideData()
	{
		// Does nothing when no provider is held, so it can be called when notifications are
		// already off.
		if(elogDataProvider != null)
		{
			elogDataProvider.clearNotification();
			elogDataProvider.close();
			elogDataProvider = null;
		}
	}

	private void registerVideoObserver()
	{
		try
		{
			// Registered on the application context; false means changes under child URIs are not
			// reported.
			getApplicationContext().getContentResolver()
					.registerContentObserver(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false,
							videoObserver);
			Log.i(TAG, "registered video content observer");
		} catch (IllegalStateException e)
		{
		}
	}

	private void unregisterVideoObserver()
	{
		try
		{
			getApplicationContext().getContentResolver().unregisterContentObserver(videoObserver);
			Log.i(TAG, "unregistered video content observer");
		} catch (IllegalStateException e)
		{
		}
	}
    
    public static TransitSelector getInstance()
    {    	
        // Returns the most recently created instance, or null before any was created.
        return mContext;
    }
    
	private void selectRoleFromList()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// The id and name lists are read by the same index, so item n of the dialog maps to both.
		List<Integer> rolesObjList = appContext.getRolesObjList();
	    List<String> rolesNameList = appContext.getRolesNameList();
	    CharSequence[] roleChoices =
	    		Utl.convertStrToCharSequence(rolesNameList);
	    
	    builder.setTitle(getString(R.string.select_role)+" : ");
	    builder.setItems(roleChoices, new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int item)
	        {
			    waitToLoad.show();
	        	
	            // Set on the UI thread before the worker starts, so the worker reads the chosen
	            // role.
	            currentRoleId = rolesObjList.get(item);
	            try
	            {
	            	final String roleName = rolesNameList.get(item);
	            	// Rebuilding the data list runs off the UI thread; its result becomes the new
	            	// current set.
	            	new Thread(new Runnable()
	            	{
	            	    public void run()
	            	    {
	            	    	try
	            	    	{
	            	    		currentSetObj = appContext.createMainDataList(
	            	    				currentSetObj, currentRoleId);
	            	    	}
	            	    	
	            	    	catch(final Exception ex)
	            	    	{
	            	    		// The screen closes, as on other failures, rather than show the new role
	            	    		// with the old set.
	            	    		runOnUiThread(new Runnable()
	            	    		{
	            	    			public void run()
	            	    			{
	            	    				ShowErrorAndFinish(ex, "Can't change the role ");
	            	    			}
	            	    		});
	            	    	}
	            	    	
	            		    // The loading dialog closes whether or not the data list was rebuilt.
	            		    waitToLoad.dismiss();
	            	    }
	            	}).start();
	                

		            // The title changes at once, before the worker finishes rebuilding.
		            if(myMenu != null)
		            {
						MenuItem role_item = myMenu.getItem(ROLEINFO);
						role_item.setTitle(getString(R.string.role)+" : "+roleName);
		            }
	            	dialog.dismiss();
	            }
	            
	            catch(Exception ex)
	            {
	            	dialog.dismiss();
	            	ShowErrorAndFinish(ex, "Can't change the role ");
	            }
	        }
	    });
	    
	   // Cancelling leaves role and set as they were and only closes the loading dialog.
	   builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
	   {
	        public void onCancel(DialogInterface dialog) 
	        {
	        	if(waitToLoad != null)
	        		waitToLoad.dismiss();
	        }
	    });
	    
	    AlertDialog alert = builder.create();
	    alert.setCancelable(true);
	    alert.setCanceledOnTouchOutside(true);
	    alert.show();
	}
    
    public ArrayList<String> createArrayList(String[] myAry) 
    {
	    // Copies each label in order into a new list, which the grid adapter receives.
	    ArrayList<String> aryList = new ArrayList<String>();
	    for(String st: myAry)
	        aryList.add(st);
	    return aryList;
	} 

	/**
	 * Get the data provider. (@see IELogDataProvider)
	 * 
	 * @return the IELogDataProvider
	 */
	public IELogDataProvider getELogDataProvider()
	{
		// May be null while notifications are off.
		return elogDataProvider;
	}

	/**
	 * Used by every catch in this class: closes the loading dialog, logs, and finishes the screen.
	 */
	private void ShowErrorAndFinish(Exception ex, String msg)
	{
		/* dismiss wait dlg if it's visible */
		if(waitToLoad != null && waitToLoad.isShowing())
			waitToLoad.dismiss();

		/* Log error */
		if(ex.getMessage() != null)
			Log.e(TAG, ex.getMessage());
		else
			Log.e(TAG, msg);
		
		/* finish current activity */
		finish();
	}
}
