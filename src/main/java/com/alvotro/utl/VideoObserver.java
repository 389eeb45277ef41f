/*
 * Watches for media changes and turns the newest external video into a background upload. On each
 * change it optionally requires WiFi, queries the video store, takes the last row, and builds a
 * per-video map holding a MediaStreamer and status fields. It then starts an Uploader task for
 * that map and appends the map to uploadList. Uploader streams frames to a URL from
 * GlobalAppContext, mirrors progress into a system notification, and writes status back into the
 * same map. close() destroys any streamers still held in the listed maps. The setters take effect
 * at the next onChange.
 */
package com.alvotro.utl;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.alvotro.MediaStreamer;
import com.alvotro.cavu.api371.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoObserver extends ContentObserver {
	private static final String TAG = "VideoObserver";
	private Context mContext = null;

	private GlobalAppContext appContext;
	private Uploader uploader = null;
	/**
	 * Holds one map per upload started by onChange. onChange and close synchronize on the list
	 * itself, while Uploader callbacks write into the maps.
	 */
	private List<Map<String, Object>> uploadList;
	/**
	 * Pre-incremented for each new video, so the first upload uses 1235 and each upload gets its
	 * own notification.
	 */
	private int notif_id = 1234;
	private NotificationManager notifManager;

	//settings
	private boolean uploadOnWiFiOnly;
	private boolean isNeedToDownscale;
	private ConnectivityManager cm;

	/**
	 * 0 means not fetched yet; the first upload that runs fetches it, and later uploads reuse it.
	 */
	private int devObjForCurrentSystem;

	public VideoObserver(Context context) {
		// No Handler is given, so onChange is not posted to a particular Looper.
		super(null);
		mContext = context;
		uploadOnWiFiOnly = false;
		isNeedToDownscale = false;

		appContext = GlobalAppContext.getInstance();
		uploadList = new ArrayList<Map<String, Object>>();
		notifManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Removing the streamer from each map means a later onCancelled finds null and does not
	 * destroy it a second time. The maps themselves stay in the list.
	 */
	public void close() {
		Log.d(VideoObserver.TAG, "Trying to close VideoObserver...");
		synchronized (uploadList) {
			for (Iterator<Map<String, Object>> it = uploadList.iterator(); it
					.hasNext();) {
				Map<String, Object> item = it.next();
				MediaStreamer streamer = (MediaStreamer) item.remove("streamer");
				if (streamer != null) {
					streamer.destroyFileStreamer();
				}
			}
		}
		Log.d(VideoObserver.TAG, "VideoObserver closed successfully");
	}

	public void setUploadOnWiFiOnly(boolean uploadOnWiFiOnly) {
		this.uploadOnWiFiOnly = uploadOnWiFiOnly;
	}

	public void setDownscale(boolean isNeedToDownscale) {
		this.isNeedToDownscale = isNeedToDownscale;
	}
	
	/**
	 * One task per item map. The constructor needs the keys "streamer", "downscale",
	 * "notification_id" and "creation_time"; a missing "downscale" makes the Boolean unboxing
	 * throw NullPointerException.
	 */
	class Uploader extends AsyncTask<Void, Long, Void> {

		private final static String TAG = "Uploader worker thread";
		private Map<String, Object> item_info_;
		private MediaStreamer streamer_;
		private Long last_pos_;
		private boolean downscale_;
		private int n_id_;
		private Notification.Builder notify_builder_;

		public Uploader(Object... params) {
			item_info_ = (Map<String, Object>) params[0];
			streamer_ = (MediaStreamer) item_info_.get("streamer");
			downscale_ = ((Boolean) item_info_.get("downscale")).booleanValue();
			n_id_ = (Integer)item_info_.get("notification_id");
			notify_builder_ = new Notification.Builder(mContext)
				.setContentTitle("Upload " + item_info_.get("creation_time"))
				.setAutoCancel(true)
				.setContentText("Status: RUNNING")
				.setSmallIcon(R.drawable.fancy_blue_on_black);
			// The large icon is taken from logo.png in the app's files directory and is skipped
			// when decoding returns null.
			Bitmap icon = BitmapFactory.decodeFile(mContext.getFilesDir().toString() + "/logo.png");
			if(null != icon) {
			    notify_builder_.setLargeIcon(icon);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows a determinate bar from 0 to 100 before any frame is sent.
			notify_builder_.setProgress(100, 0, false);
			notifManager.notify(n_id_, notify_builder_.build());
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if(devObjForCurrentSystem == 0){
					devObjForCurrentSystem = appContext.getUserDeviceObj(mContext);
				}

				String URI = appContext.getLiveMediaUrl(
						devObjForCurrentSystem, false);
				Log.d(TAG,
						"Downscale="
								+ item_info_.get("downscale"));
				// A missing streamer or a non-zero init result cancels the task, so onCancelled
				// runs instead of onPostExecute.
				if (streamer_ == null || streamer_.postInitFileStreamer(URI, downscale_) != 0) {
					cancel(false);			
				} else {
					Long last_pos = new Long(-1);
					Long progress = new Long(0);
					int ret = 0;
	
					// Sends frames until the task is cancelled or a send returns non-zero, and
					// publishes the position and progress to onProgressUpdate after every send.
					while (!isCancelled()) {
						ret = streamer_.sendFrameThroughFileStreamer(last_pos,
								progress);
						this.publishProgress(last_pos, progress);
						if (ret != 0) {
							break;
						}
					}
					// -2 means the whole file has been sent
					if (ret == -2) {
						streamer_.destroyFileStreamer();
					}else{
						// Any other stop code ends in onCancelled, which records the position and
						// destroys the streamer.
						cancel(false);
					}
				}

			} catch (InterruptedException e) {
				Log.d(TAG, "Interrupted");
				e.printStackTrace();
				cancel(false);
			} catch (Exception e) {
				e.printStackTrace();
				if (e.getMessage() != null) {
					Log.e(TAG, e.getMessage());
				} else {
					Log.e(TAG, "NULL Error Message");
				}
				cancel(false);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			// Kept for getLastPos and for the "last_pos" entry written in onCancelled.
			last_pos_ = values[0];
			int progress = values[1].intValue();
			// Caps the value for the notification bar. For example, 130 shows as 100, while values
			// below 0 pass through unchanged.
			if(progress > 100){
				progress = 100;
			}
			notify_builder_.setProgress(100, progress, false);
			notify_builder_.setContentText("Status: RUNNING, progress: " + progress + "%");
			notifManager.notify(n_id_, notify_builder_.build());
			// This stored value is the percentage shown in the cancelled notification text.
			item_info_.put("progress", progress);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Passing 0 for both max and progress removes the bar from the notification.
			notify_builder_.setProgress(0, 0, false);
			notify_builder_.setContentText("Status: FINISHED");
			notifManager.notify(n_id_, notify_builder_.build());
			// The streamer is only dropped from the map here; on the success path it was already
			// destroyed in doInBackground.
			item_info_.remove("streamer");
			item_info_.put("status", "FINISHED");
			item_info_.put("playable", "no");
			item_info_.put("show_progress", "no");
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.d(TAG, "Cancel");
			notify_builder_.setContentText("Status: CANCELLED at " + item_info_.get("progress") + "%");
			notifManager.notify(n_id_, notify_builder_.build());
			item_info_.put("scalable", "yes");
			// Stores null if no progress update ever arrived.
			item_info_.put("last_pos", last_pos_);
			item_info_.put("status", "CANCELLED");
			MediaStreamer streamer = (MediaStreamer)item_info_.remove("streamer");
			if (streamer != null){
				streamer.destroyFileStreamer();
			}
		}
		
		/**
		 * Unboxing throws NullPointerException if called before the first progress update.
		 */
		public long getLastPos() {
			return last_pos_;
		}
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		MediaStreamer streamer = null;

		// Later code reads these by index: column 0 is the file path and column 1 is the date
		// taken.
		String[] proj = { MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DATE_TAKEN };
		Cursor c = null;
		try {
			// Stop the process when we uploaded with not-WiFi connection
			if (uploadOnWiFiOnly) {
				// A null active network counts as neither connected nor WiFi, so the method
				// returns without querying.
				NetworkInfo connectionInfo = cm.getActiveNetworkInfo();
				boolean isConnected = connectionInfo != null
						&& connectionInfo.isConnectedOrConnecting();
				boolean isWiFi = connectionInfo != null
						&& connectionInfo.getType() == ConnectivityManager.TYPE_WIFI;

				if (!isConnected || !isWiFi) {
					Log.i(TAG, "Can't upload: isConnected=" + isConnected
							+ ", isWiFi=" + isWiFi);
					return;
				} else {
					Log.i(TAG, "WiFi is connected! Continue uploading...");
				}
			}
			Log.d(TAG, "Trying to get new video...");
			// Results are sorted by _ID ascending, so the last row has the highest id.
			c = mContext.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null,
					null, MediaStore.Video.Media._ID);

			if (c == null) {
				return;
			}
			// Only the last row, the newest by id, is used as the new video. Column 1 is
			// DATE_TAKEN in milliseconds.
			if (c.moveToLast()) {
				// The date taken is formatted in the device's default zone.
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(c.getLong(1));
				Date d = cal.getTime();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				String creation_time = sdf.format(d);
				Log.d(TAG, "Date taken = " + creation_time);
				Map<String, Object> item_info = new HashMap<String, Object>();
				item_info.put("creation_time", creation_time);

				HashMap<String, String> params = new HashMap<String, String>();
				streamer = new MediaStreamer();
				// params is passed to initFileStreamer, and its entries are then copied into
				// item_info.
				streamer.initFileStreamer(null, c.getString(0),
						c.getLong(1), params,
						false, 0L);
				item_info.putAll(params);
				item_info.put("status", "PENDING");
				item_info.put("downscale", new Boolean(isNeedToDownscale));
				item_info.put("last_pos", new Long(0));
				item_info.put("streamer", streamer);
				item_info.put("progress", 0);
				item_info.put("notification_id", ++notif_id);

				// The task is started before the map is added to uploadList, and the map keeps a
				// reference to its own task.
				uploader = new Uploader(item_info);
				item_info.put("upload_task", uploader);
				uploader.execute();

				synchronized (uploadList) {
					uploadList.add(item_info);
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
			} else {
				Log.e(TAG, "NULL Error Message");
			}
			// Destroys the streamer only if the failure happened after it was created.
			if (streamer != null) {
				streamer.destroyFileStreamer();
			}
		} finally {
			// Runs on every path, including the early returns inside try.
			if (c != null) {
				c.close();
			}
		}
	}
}
