/*
 * Shows a list of videos shared into the app through a SEND or SEND_MULTIPLE intent, and uploads
 * each one on demand through a MediaStreamer. A worker thread started in onCreate reads each
 * video's metadata from the media store and prepares a streamer for it. It reports bar progress
 * and errors to the hCloseOnError handler, then installs a SimpleAdapter on the UI thread. Each
 * row is a map in `data` that serves both as the adapter's model and as the upload's mutable
 * state: status, icon, progress, streamer and task. The row's control button starts or cancels an
 * UploadTask, whose callbacks edit the map and rebind only that row's visible views. Thumbnails
 * are decoded off the UI thread, and a stale decode for a recycled ImageView is cancelled.
 */
package com.alvotro.cavu.api371;

import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotro.MediaClient;
import com.alvotro.MediaStreamer;
import com.alvotro.utl.GlobalAppContext;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class UploadManager extends ListActivity implements OnClickListener {
	private final static String TAG = "UploadManager";

	/**
	 * Device handle for the current system, filled by the worker thread in onCreate; 0 means it
	 * was not obtained, and UploadTask.doInBackground then asks again before building the live
	 * media URL.
	 */
	private int devObjForCurrentSystem;
	private GlobalAppContext appContext;
	
    /**
     * One map per video, shared by reference with the SimpleAdapter; it stays null when the
     * activity starts with ACTION_MAIN, which is why onNewIntent and onDestroy check for null.
     */
    private ArrayList<Map<String,Object>> data;

    ListView mListView;
    /**
     * The task callbacks and onNewIntent only edit row maps while this is not idle; the views pick
     * up the new values the next time the adapter binds them.
     */
    private int mScrollState = SCROLL_STATE_IDLE;

    Context mContext;

    /**
     * Built on the UI thread, so worker messages run there. A nonzero what is a progress-bar
     * count, and what 0 is an error whose obj is the message String.
     */
    Handler hCloseOnError;
    
    Button btnLogin;
    Button btnUploadLater;
    Button btnCancel;

    ListAdapter adapter;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*
		 * Check activity stack information
		 */
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// Lists up to 10 running tasks for logging only; nothing here depends on the result.
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(10);
		for (RunningTaskInfo runningTaskInfo : taskInfo) {
			Log.d(TAG, "------------------");
			Log.d(TAG, "Count: " + runningTaskInfo.numActivities);
			Log.d(TAG, "Root: " + runningTaskInfo.baseActivity.flattenToShortString());
			Log.d(TAG, "Top: " + runningTaskInfo.topActivity.flattenToShortString());
		}
		
		mContext = this;
		appContext = GlobalAppContext.getInstance();
		setContentView(R.layout.shared_main);
		
		btnLogin = (Button) findViewById(R.id.login);
		btnUploadLater = (Button) findViewById(R.id.save_for_upload_later);
		btnCancel = (Button) findViewById(R.id.cancel);
		
		btnLogin.setOnClickListener(this);
		btnUploadLater.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		mListView = getListView();
		/*
		 * Track the scroll state so row views are only refreshed while the list is idle
		 */
        mListView.setOnScrollListener(new OnScrollListener() {
        	public void onScrollStateChanged(AbsListView view, int scrollState) {
        		mScrollState = scrollState;
        	}
        	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        		
        	}
        });
		
		// Only warns; rows are still built, but with playable set to "no", so their control
		// buttons start disabled until onNewIntent sees a login.
		if (appContext.getMc() == null) {
			Toast.makeText(mContext, "You must log in to some system to start upload", Toast.LENGTH_LONG).show();
		}

		hCloseOnError = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, "WHAT=" + msg.what);
				// The first nonzero message arrives while the bar still has its default maximum of
				// 100 and sets the maximum to the item count; later ones set the progress. For
				// example, with 3 videos the messages 3, 1, 2, 3 set the maximum to 3 and then
				// fill the bar.
				if (msg.what != 0) {
					// The view with the list's empty id, which ListActivity shows until the
					// adapter has rows, so the bar is visible while the intent is parsed.
					ProgressBar pb = (ProgressBar) findViewById(android.R.id.empty);
					Log.d(TAG, "Progress MAX=" + pb.getMax());
					if (pb.getMax() == 100) {
						pb.setIndeterminate(false);
						pb.setMax(msg.what);
					}
					else {
						pb.setProgress(msg.what);
					}
					return;
				}
				Log.e(TAG, (String) msg.obj);
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG).show();
				// Finishing is delayed 2000 ms on this same handler so the toast stays on screen
				// before the activity closes.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 2000);
			}
			
		};
		/*
		 * No action has been sent by Intent
		 * Don't try to get video Uri from Intent, go to the end of onCreate()
		 */
		if (Intent.ACTION_MAIN.equals(getIntent().getAction()))
			return;
		/*
		 * For all other cases, parse the Intent on a worker thread
		 */
		final Runnable setAdapter = new Runnable() {
			@Override
			public void run() {
				setListAdapter(adapter);
			}
		};
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A failure is only logged; devObjForCurrentSystem then stays 0 and each
					// UploadTask retries the lookup.
					devObjForCurrentSystem = appContext.getUserDeviceObj(mContext);
				}
				catch (Exception e) {
					if (e.getMessage() != null)
						Log.e(TAG, e.getMessage());
					else
						Log.e(TAG, "NULL Error Message");
				}
				
				try {
					Intent intent = getIntent();
					String action = intent.getAction();
					String type = intent.getType();

					if (Intent.ACTION_SEND.equals(action) && type != null) {
						if (type.startsWith("video/")) {
							Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
							if (uri == null) {
								hCloseOnError.sendMessage(hCloseOnError.obtainMessage(0, "Fail to get video Uri"));
								return;
							}
							Log.d(TAG, "imageUri: " + uri.toString());
							
							Map<String, Object> map = new HashMap<String, Object>();
							// The boolean result is not checked in this branch, so the map is
							// added even when the query returned no row.
							fillVideoInfoFromURI(UploadManager.this, uri, map);
							data = new ArrayList<Map<String, Object>>(1);
							data.add(map);
						}
						else {
							hCloseOnError.sendMessage(hCloseOnError.obtainMessage(0, "None video parsed (wrong file type?). Please try again..."));
							return;
						}
					} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
						if (type.startsWith("video/") || type.startsWith("*/")) {
							ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
							if (uriList == null) {
								hCloseOnError.sendMessage(hCloseOnError.obtainMessage(0, "Fail to get videos Uri"));
								return;
							}
							Log.d(TAG, "video Uris:");
							data = new ArrayList<Map<String, Object>>(uriList.size());
							for (Uri uri : uriList) {
								Map<String, Object> map = new HashMap<String, Object>();
								if (fillVideoInfoFromURI(UploadManager.this, uri, map)) {
									data.add(map);
								}
								Log.d(TAG, "\t" + uri.toString());
							}
						}
						else {
							hCloseOnError.sendMessage(hCloseOnError.obtainMessage(0, "None video parsed (wrong file type?). Please try again..."));
							return;
						}
					}
					else {
						hCloseOnError.sendMessage(hCloseOnError.obtainMessage(0, "None video parsed (wrong file type?). Please try again..."));
						return;
					}

					/*
					 * Prepare adapter data
					 * Every item in 'data' is associated with views on UI when dispatching SimpleAdapter
					 * Put in attributes of MediaStreamer & Upload-Worker Thread & UI Status
					 * Items whose streamer fails to initialize are dropped
					 */
					// what 0 is an error, so an empty list sends no bar maximum; it is reported below
					if (!data.isEmpty())
						hCloseOnError.sendEmptyMessage(data.size());
					// pos is only advanced after initFileStreamer succeeds, so an item removed on
					// failure leaves no gap, and "pos" matches the row's adapter position.
					int pos = 0;
					for (Iterator<Map<String,Object>> it = data.iterator(); it.hasNext();) {
						Map<String, Object> map = it.next();
						MediaStreamer streamer = null;
						try {
							Map<String, Object> param = new HashMap<String, Object>();
							streamer = new MediaStreamer();
							// The streamer is set up from the row's file path and creation time;
							// param receives key-value attributes from the streamer that are
							// merged into the row next.
							streamer.initFileStreamer(null, 
									(String) map.get("path"), 
									(Long) map.get("creation_ts"), 
									param, 
									false, 
									0L);
							map.putAll(param);
							map.put("status", "PENDING");
							map.put("playable", appContext.getMc() == null ? "no" : "yes");
							map.put("scalable", "yes");
							map.put("playing", new Integer(android.R.drawable.ic_media_play));
							map.put("downscale", new Boolean(false));	// true(downscaled) or false(original), not related to 'scalable'
							map.put("last_pos", new Long(0));
							map.put("streamer", streamer);
							map.put("pos", new Integer(pos++));
							map.put("show_progress", "no"); // "no": hide it; "yes": show it
							map.put("progress", 0);
							// Advances the progress bar: after the n-th prepared item, pos is n.
							hCloseOnError.sendEmptyMessage(pos);
							for (String key : map.keySet()) {
								Log.d(TAG, "Key ==> Value: " + key + " ==> " + map.get(key));
							}
						} catch (Exception e) {
							e.printStackTrace();
							// The failed item's streamer is destroyed and the row is removed
							// through the iterator, so the for-each over data does not break.
							streamer.destroyFileStreamer();
							it.remove();
						}
					}
					
					if (data.isEmpty()) {
						hCloseOnError.sendMessage(hCloseOnError.obtainMessage(0, "None video parsed (wrong file type?). Please try again..."));
						return;
					}
					
					// Some view ids appear twice in "to", so each such view is bound once per key.
					// The binder handles the "yes"/"no" strings and returns false for the icon,
					// Boolean and Integer values, which leaves them to SimpleAdapter's default
					// binding.
					String[] from = { 
							"playable", 
							"playing", 
							"scalable",
							"downscale",
							"show_progress",
							"progress",
							"creation_time", 
							"duration",
							"resolution",
							"size", 
							"status"
							, "path"
							};
					int[] to = { 
							R.id.control_btn,
							R.id.control_btn,
							R.id.downscale,
							R.id.downscale,
							R.id.upload_progress,
							R.id.upload_progress,
							R.id.shared_item_creation_time,
							R.id.shared_item_duration,
							R.id.shared_item_resolution,
							R.id.shared_item_size,
							R.id.shared_item_status
							, R.id.shared_item_video_preview
							};
	
					// SimpleAdapter keeps the data list itself, so later map.put calls show up
					// whenever a row is rebound.
					adapter = new SimpleAdapter(mContext, data, R.layout.shared_video_item, from, to);

					((SimpleAdapter) adapter).setViewBinder(new SharedVideoBinder());
					
					runOnUiThread(setAdapter);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		/*
		 * Check activity stack information
		 */
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(10);
		for (RunningTaskInfo runningTaskInfo : taskInfo) {
			// Only tasks whose root activity belongs to this app's package are logged.
			if (!runningTaskInfo.baseActivity.flattenToShortString().startsWith("com.alvotro.cavu.api371"))
				continue;
			Log.d(TAG, "------------------");
			Log.d(TAG, "Count: " + runningTaskInfo.numActivities);
			Log.d(TAG, "Root: " + runningTaskInfo.baseActivity.flattenToShortString());
			Log.d(TAG, "Top: " + runningTaskInfo.topActivity.flattenToShortString());
		}
		
		MediaClient mc = appContext.getMc();
		if (mc == null) {
			Toast.makeText(mContext, "Not logged into any system", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, "Detected login to '" + appContext.getHost() + "'", Toast.LENGTH_SHORT).show();
		}
		// Recomputed after a possible login so every row's control button becomes enabled or
		// disabled to match.
		String playable = appContext.getMc() == null ? "no" : "yes";
		if (data == null)
			return;
		int pos = 0;
		for (Map<String, Object> map : data) {
			map.put("playable", playable);
			/*
			 * Refresh the control button of rows that are currently visible
			 */
			if (mScrollState != SCROLL_STATE_IDLE)
				continue;

			// Rows outside the first to last visible positions have no view to refresh.
			if (pos < mListView.getFirstVisiblePosition() || pos > mListView.getLastVisiblePosition()) {
				++pos;
				continue;
			}
		
			// getChildAt counts from the first visible row; with the first visible row at 4, row 6
			// is child 2.
			int wantedPos = pos - mListView.getFirstVisiblePosition();
			View wantedView = mListView.getChildAt(wantedPos);
			
			// Passing one child as convertView makes SimpleAdapter bind into that view alone:
			// findViewById on it finds only itself among the "to" ids, so just the control button
			// is rebound from the row map.
			mListView.getAdapter().getView(pos++, wantedView.findViewById(R.id.control_btn), mListView);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		/*
		 * Safely release system resources
		 */
		Log.d(TAG, "Trying to destroy UploadManager...");
		if (data != null) {
			for (Map<String, Object> map : data) {
				UploadTask ut;
				MediaStreamer ms;
				Log.d(TAG, "Trying to stop item's upload_task...");
				// Removing the task and the streamer from the map keeps later code from touching
				// them again; cancel(true) also interrupts the worker thread.
				ut = (UploadTask) map.remove("upload_task");
				if (ut != null && ut.getStatus() == AsyncTask.Status.RUNNING)
					ut.cancel(true);
				ms = (MediaStreamer) map.remove("streamer");
				// A task still RUNNING may be sending through it: its onCancelled destroys it then
				if (ms != null && !"RUNNING".equals(map.get("status")))
					ms.destroyFileStreamer();
			}
		}
		Log.d(TAG, "UploadManager destroyed successfully");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.control_btn:
		{
			ListView lv = getListView();
			// Finds the row holding the tapped button; its item is that row's map.
			int pos = lv.getPositionForView(v);
	    	Object lo = lv.getItemAtPosition(pos);
	    	if (lo == null)
	    		break;
			Map<String, Object> item_info = (Map<String, Object>) lo;
			
	    	// The icon stored in "playing" doubles as the row state: the play icon means no upload
	    	// is running.
	    	if (((Integer) item_info.get("playing")).intValue() == android.R.drawable.ic_media_play) {
	    		/*
	    		 * Status : pause
	    		 * To play, start a new AsyncTask
	    		 */
				UploadTask ut = new UploadTask(lo);
				// A new task is made for each start, since an AsyncTask can only be executed once.
				ut.execute();
				// Stored so a second tap and onDestroy can find and cancel the running task.
				item_info.put("upload_task", ut);
	    	}
	    	else {
	    		/*
	    		 * Status : playing
	    		 * To pause, take the running AsyncTask and cancel it
	    		 */
				UploadTask ut = (UploadTask) item_info.remove("upload_task");
				// a second tap before onCancelled finds the task already taken
				if (ut != null)
					ut.cancel(false);
	    	}
			break;
		}
		case R.id.downscale:
		{
			ListView lv = getListView();
			int pos = lv.getPositionForView(v);
	    	Object lo = lv.getItemAtPosition(pos);
	    	if (lo == null)
	    		break;
			Map<String, Object> item_info = (Map<String, Object>) lo;
			// The flag must be set before the upload starts, because UploadTask copies it in its
			// constructor. Turning it on saves "size" and "resolution" as orig_size and orig_res
			// and swaps in scaled_size and scaled_res; turning it off restores the saved pair.
			Boolean b = new Boolean(!((Boolean) item_info.get("downscale")).booleanValue());
			item_info.put("downscale", b);
			if (b) {
				item_info.put("orig_size", item_info.get("size"));
				item_info.put("orig_res", item_info.get("resolution"));
				item_info.put("size", item_info.get("scaled_size"));
				item_info.put("resolution", item_info.get("scaled_res"));
			}
			else {
				item_info.put("size", item_info.get("orig_size"));
				item_info.put("resolution", item_info.get("orig_res"));
			}
			
			// No scroll-state check is made here, and the two text views of the tapped row are
			// rebound one at a time.
			int wantedPos = pos - mListView.getFirstVisiblePosition();
			View wantedView = mListView.getChildAt(wantedPos);
			mListView.getAdapter().getView(pos, wantedView.findViewById(R.id.shared_item_size), mListView);
			mListView.getAdapter().getView(pos, wantedView.findViewById(R.id.shared_item_resolution), mListView);
			break;
		}
		case R.id.cancel:
			finish();
			break;
		case R.id.login:
		{
			Bundle b = new Bundle();
			// REORDER_TO_FRONT brings an existing SystemList forward instead of stacking a new
			// one, and NO_HISTORY removes it from the back stack once it is left.
			b.putInt("requestCode", 7);
			startActivity(new Intent(mContext, SystemList.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
				.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
				.putExtras(b));
			Log.d(TAG, "here!");
			break;
		}
		case R.id.save_for_upload_later:
			// Execution falls through into default, which only breaks.
			startActivity(new Intent(mContext, SystemList.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
				.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
		default:
			break;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Shows the row map's toString, which lists all of its keys and values.
		Toast.makeText(this, l.getItemAtPosition(position).toString(), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Only logs the shared Uris; it builds no rows.
	 */
	void handleMultipleVideos(Intent intent) {
		ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (imageUris != null) {
			Log.d(TAG, "imageUris:");
			for (Uri uri : imageUris) {
				Log.d(TAG, "\t" + uri.toString());
			}
		}
	}
	
	/**
	 * Queries the Uri for seven columns and reads them back by index in the order listed. It
	 * returns false when the resolver gives no cursor or the query throws. It returns true for an
	 * empty cursor too, leaving item_info untouched.
	 */
	public static boolean fillVideoInfoFromURI(Context ctx, Uri uri, Map<String, Object> item_info) {
		boolean failed = false;
		String columns[] = new String[] {
				MediaStore.Video.Media.DATA, 
				MediaStore.Video.Media.DATE_TAKEN,
				MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.RESOLUTION,
				MediaStore.Video.Media.LATITUDE,
				MediaStore.Video.Media.LONGITUDE,
				MediaStore.Video.Media.MINI_THUMB_MAGIC
		};
		try {
			Cursor ci = ctx.getContentResolver().query(uri, columns, null, null, null);
			if (ci == null)
				return false;
			try {
				if (ci.moveToFirst()) {
					// DATE_TAKEN is epoch milliseconds; creation_time is formatted in the device's
					// default time zone.
					item_info.put("creation_ts", new Long(ci.getLong(1)));
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(ci.getLong(1));
					Date date = c.getTime();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					item_info.put("creation_time", sdf.format(date));
					// The duration in milliseconds is formatted as a clock time, for example 83500
					// ms gives "00:01:23.500".
					c.setTimeInMillis(ci.getLong(2));
					date = c.getTime();
					sdf.applyPattern("HH:mm:ss.SSS");
					sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // a length, not a local time of day
					String dur = sdf.format(date);
					item_info.put("duration", dur);
					// Keeps the formatted and raw forms together, for example "00:01:23.500
					// 83500".
					item_info.put("dur", dur + " " + ci.getLong(2));
					item_info.put("resolution", ci.getString(3));
					// Latitude and longitude are stored only when both columns hold floats, so a
					// null in either skips both.
					if (ci.getType(4) == Cursor.FIELD_TYPE_FLOAT
							&& ci.getType(5) == Cursor.FIELD_TYPE_FLOAT) {
						item_info.put("latitude", ci.getDouble(4));
						item_info.put("longitude", ci.getDouble(5));
					}
					int thumb_id = ci.getInt(6);
					item_info.put("thumb_id", thumb_id);
					// The file path from the DATA column is what the streamer and the thumbnail
					// loader use.
					item_info.put("path", ci.getString(0));
				}
			} finally {
				ci.close();
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			failed = true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			failed = true;
		}
		return !failed;
	}

	/**
	 * Returning true tells SimpleAdapter the view is bound; false lets it apply its default
	 * binding. The == tests on textRepresentation work for the status and yes/no values because
	 * SimpleAdapter passes data.toString(), which for a String is the same object, and these
	 * values are the same literals put into the maps.
	 */
	class SharedVideoBinder implements ViewBinder {
		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			int id = view.getId();
			switch (id) {
			case R.id.shared_item_status:
				if (textRepresentation == "PENDING")
					((TextView) view).setTextColor(getResources().getColor(R.color.black));
				else if (textRepresentation == "RUNNING")
					((TextView) view).setTextColor(getResources().getColor(R.color.blue));
				else if (textRepresentation == "FINISHED")
					((TextView) view).setTextColor(getResources().getColor(R.color.green));
				else if (textRepresentation == "CANCELLED")
					((TextView) view).setTextColor(getResources().getColor(R.color.red));
				// Returns false after setting the color so SimpleAdapter still writes the status
				// text.
				return false;
			/*
			 * if textRepresentation is one of "yes" "no", then setEnabled
			 * otherwise, return false, take default action
			 */
			case R.id.control_btn:
				if (textRepresentation == "yes") {
					view.setEnabled(true);
					view.setAlpha(1f);
				}
				else if (textRepresentation == "no") {
					view.setEnabled(false);
					view.setAlpha(0.2f);
				}
				else
					return false;
				return true;
			// Unlike the control button, the toggle changes only its enabled state, not its alpha.
			case R.id.downscale:
				if (textRepresentation == "yes")
					view.setEnabled(true);
				else if (textRepresentation == "no")
					view.setEnabled(false);
				else
					return false;
				return true;
			// "show_progress" controls visibility; the other key bound here, "progress", arrives
			// as an Integer and sets the bar's value.
			case R.id.upload_progress:
				if (textRepresentation == "yes")
					view.setVisibility(View.VISIBLE);
				else if (textRepresentation == "no")
					view.setVisibility(View.GONE);
				else {
					((ProgressBar) view).setProgress(((Integer) data).intValue());
				}
				return true;
			case R.id.shared_item_video_preview:
				loadBitmap((String) data, (ImageView) view);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * One task per start tap. It streams the row's file to the live media URL and publishes a
	 * position pair of Longs as progress. It reports the outcome back into the row map that it
	 * shares with the adapter.
	 */
	class UploadTask extends AsyncTask<Void, Long, Void> {
		private final static String TAG = "Upload worker thread";
		private Map<String, Object> item_info_;
		private MediaStreamer streamer_;
		private Long last_pos_;
		/*
		 * 'downscale' is passed to the streamer when the upload starts
		 */
		private boolean downscale_;
		
		/**
		 * The streamer and downscale flag are read once here, so toggling downscale later has no
		 * effect on this upload.
		 */
		public UploadTask(Object... map_as_arg) {
			item_info_ = (Map<String, Object>) map_as_arg[0];
			streamer_ = (MediaStreamer) item_info_.get("streamer");
			downscale_ = ((Boolean) item_info_.get("downscale")).booleanValue();
		}
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Switches the row to its running state: the pause icon, "scalable" set to "no" so the
			// downscale toggle is disabled, and the progress bar shown.
			item_info_.put("playing", new Integer(android.R.drawable.ic_media_pause));
			item_info_.put("scalable", "no");
			item_info_.put("status", "RUNNING");
			item_info_.put("show_progress", "yes");

			if (mScrollState != SCROLL_STATE_IDLE)
				return;
			int pos = ((Integer) item_info_.get("pos")).intValue();
			if (pos < mListView.getFirstVisiblePosition() || pos > mListView.getLastVisiblePosition())
				return;
			
			int wantedPos = pos - mListView.getFirstVisiblePosition();
			View wantedView = mListView.getChildAt(wantedPos);
			
			int[] v_id = new int[]{
					R.id.shared_item_status, 
					R.id.downscale,
					R.id.control_btn,
					R.id.upload_progress
			};
			for (int i = 0; i < v_id.length; ++i) {
				mListView.getAdapter().getView(pos, wantedView.findViewById(v_id[i]), mListView);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			String live_media_url;
			int ret = -2;
			
			try {
				// Retries the device lookup that the onCreate worker may have failed.
				if (UploadManager.this.devObjForCurrentSystem == 0)
					UploadManager.this.devObjForCurrentSystem = appContext.getUserDeviceObj(mContext);
				live_media_url = appContext.getLiveMediaUrl(UploadManager.this.devObjForCurrentSystem, false);
				
				Log.d(TAG, "Downscale=" + item_info_.get("downscale"));
				
				// Setup must return 0 to continue; any other value, or a missing streamer, cancels
				// the task with ret left nonzero.
				ret = streamer_ != null ? streamer_.postInitFileStreamer(live_media_url, downscale_) : -2;
				if (ret != 0)
					cancel(false);
				else {
					Long last_pos = new Long(-1), cur_pos = new Long(0);
					ret = 0;
					// Sends one frame per pass and publishes progress after each, stopping on
					// cancellation or on the first nonzero return.
					while (!isCancelled()) {
						ret = streamer_.sendFrameThroughFileStreamer(last_pos, cur_pos);
						publishProgress(last_pos, cur_pos);
						if (ret != 0)
							break;
					}
					
					// -2 means the whole file has been sent
					switch (ret) {
					case -2:
						streamer_.destroyFileStreamer();
						break;
					// Any other result, including 0 after a cancellation, marks the task
					// cancelled, so AsyncTask runs onCancelled instead of onPostExecute.
					default:
						cancel(false);
						break;
					}
				}
			} catch (InterruptedException e) {
				Log.d(TAG, "Interrupted");
				e.printStackTrace();
				cancel(false);
			} catch (Exception e) {
				if (e.getMessage() != null)
					Log.e(TAG, e.getMessage());
				else
					Log.e(TAG, "NULL Error Message");
				// An error cancels the task, so the row returns to the play icon with status
				// CANCELLED.
				cancel(false);
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			// Saved so onCancelled can store it in the row as "last_pos".
			last_pos_ = values[0];
			item_info_.put("progress", values[1].intValue());
			if (mScrollState != SCROLL_STATE_IDLE)
				return;
			int pos = ((Integer) item_info_.get("pos")).intValue();
			if (pos < mListView.getFirstVisiblePosition() || pos > mListView.getLastVisiblePosition())
				return;

			int wantedPos = pos - mListView.getFirstVisiblePosition();
			View wantedView = mListView.getChildAt(wantedPos);

			mListView.getAdapter().getView(pos, wantedView.findViewById(R.id.upload_progress), mListView);
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// onPostExecute only runs after the -2 path, which already destroyed the streamer.
			// Dropping it from the map keeps onDestroy from destroying it again.
			item_info_.remove("streamer");
			item_info_.put("playing", android.R.drawable.ic_media_play);
			item_info_.put("status", "FINISHED");
			// playable "no" disables the control button, so a finished row cannot be started
			// again.
			item_info_.put("playable", "no");
			item_info_.put("show_progress", "no");

			if (mScrollState != SCROLL_STATE_IDLE)
				return;
			int pos = ((Integer) item_info_.get("pos")).intValue();
			if (pos < mListView.getFirstVisiblePosition() || pos > mListView.getLastVisiblePosition())
				return;

			int wantedPos = pos - mListView.getFirstVisiblePosition();
			View wantedView = mListView.getChildAt(wantedPos);

			int[] v_id = new int[]{
					R.id.shared_item_status, 
					R.id.control_btn,
					R.id.upload_progress
			};
			for (int i = 0; i < v_id.length; ++i) {
				mListView.getAdapter().getView(pos, wantedView.findViewById(v_id[i]), mListView);
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.d(TAG, "Cancel");

			// Puts the row back in its paused state, with the downscale toggle enabled again.
			item_info_.put("playing", android.R.drawable.ic_media_play);
			item_info_.put("scalable", "yes");
			item_info_.put("last_pos", last_pos_);
			item_info_.put("status", "CANCELLED");
			// onDestroy left the streamer of a running task to this point
			if (isDestroyed() && streamer_ != null)
				streamer_.destroyFileStreamer();

			if (mScrollState != SCROLL_STATE_IDLE)
				return;
			int pos = ((Integer) item_info_.get("pos")).intValue();
			if (pos < mListView.getFirstVisiblePosition() || pos > mListView.getLastVisiblePosition())
				return;

			int wantedPos = pos - mListView.getFirstVisiblePosition();
			View wantedView = mListView.getChildAt(wantedPos);

			// The progress bar is not rebound here and "show_progress" stays "yes", so the bar
			// stays visible after a cancel.
			int[] v_id = new int[]{
					R.id.shared_item_status, 
					R.id.downscale,
					R.id.control_btn
			};
			for (int i = 0; i < v_id.length; ++i) {
				mListView.getAdapter().getView(pos, wantedView.findViewById(v_id[i]), mListView);
			}
		}
		public long getLastPos() {
			// Unboxes last_pos_, which stays null until the first progress update.
			return last_pos_;
		}
	}
	
	/**
	 * Decodes a micro video thumbnail from a file path. data records that path so
	 * cancelPotentialWork can tell whether a new bind asks for the same video.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	    private final WeakReference<ImageView> imageViewReference;
	    private String data;

	    public BitmapWorkerTask(ImageView imageView) {
	        // Use a WeakReference to ensure the ImageView can be garbage collected
	        imageViewReference = new WeakReference<ImageView>(imageView);
	    }

	    // Decode image in background.
	    @Override
	    protected Bitmap doInBackground(String... params) {
	    	data = params[0];
	        return ThumbnailUtils.createVideoThumbnail(data, MediaStore.Images.Thumbnails.MICRO_KIND);
	    }

	    // Once complete, see if ImageView is still around and set bitmap.
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        // A cancelled task drops its result so it cannot overwrite a newer thumbnail.
	        if (isCancelled())
	            bitmap = null;

	        if (imageViewReference != null && bitmap != null) {
	            final ImageView imageView = imageViewReference.get();
	            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
	            // The bitmap is applied only if the view's current AsyncDrawable still points to
	            // this task; a recycled view rebound to another row points to a newer task.
	            if (this == bitmapWorkerTask && imageView != null) {
	                imageView.setImageBitmap(bitmap);
	            }
	        }
	    }
	}

	/**
	 * Placeholder drawable with no bitmap that links an ImageView to its pending decode through a
	 * weak reference.
	 */
	static class AsyncDrawable extends BitmapDrawable {
	    private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

	    public AsyncDrawable(Resources res, Bitmap bitmap,
	            BitmapWorkerTask bitmapWorkerTask) {
	        super(res, bitmap);
	        bitmapWorkerTaskReference =
	            new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
	    }

	    public BitmapWorkerTask getBitmapWorkerTask() {
	        return bitmapWorkerTaskReference.get();
	    }
	}
	
	public void loadBitmap(String videoData, ImageView imageView) {
	    // A new decode starts only when the view has no task for this same path; the placeholder
	    // is set before execute so the link exists while the task runs.
	    if (cancelPotentialWork(videoData, imageView)) {
	        BitmapWorkerTask task = new BitmapWorkerTask(imageView);
	        final AsyncDrawable asyncDrawable =
	                new AsyncDrawable(getResources(), null, task);
	        imageView.setImageDrawable(asyncDrawable);
	        task.execute(videoData);
	    }
	}
	
	public static boolean cancelPotentialWork(String videoData, ImageView imageView) {
	    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

	    if (bitmapWorkerTask != null) {
	        // The comparison below is by reference; rebinding the same row passes the same String
	        // object from its map, so a decode already running for that row is kept.
	        final String bitmapData = bitmapWorkerTask.data;
	        // If bitmapData is not yet set or it differs from the new data
	        if (bitmapData != videoData) {
	            // Cancel previous task
	            bitmapWorkerTask.cancel(true);
	        } else {
	            // The same work is already in progress
	            return false;
	        }
	    }
	    // No task associated with the ImageView, or an existing task was
	    // cancelled
	    return true;
	}
	
	/**
	 * Returns null for a null view, or when the view's drawable is no longer an AsyncDrawable, for
	 * example after the decoded bitmap replaced it.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
	   if (imageView != null) {
	       final Drawable drawable = imageView.getDrawable();
	       if (drawable instanceof AsyncDrawable) {
	           final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
	           return asyncDrawable.getBitmapWorkerTask();
	       }
	    }
	    return null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only logs; the row maps in data are not written to the bundle.
		Log.e(TAG, "onSaveInstanceState()");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.e(TAG, "onSaveInstanceState()");
	}
	
}
