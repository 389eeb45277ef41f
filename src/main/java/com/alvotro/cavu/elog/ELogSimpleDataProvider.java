/*
 * Keeps the newest events in a list. loadData() holds a partial wake lock and fetches up to
 * capacity events matching the filter on a new thread, then swaps the result into buffer. After
 * the swap it either calls the registered update handler, or, if none is set and notifications are
 * on, posts an ongoing notification and plays at most one sound. lastEvent remembers the newest id
 * already notified.
 */
package com.alvotro.cavu.elog;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.alvotro.cavu.api371.NotificationEventLogContainer;
import com.alvotro.cavu.api371.R;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.OneEventInfo;
import com.alvotro.utl.Utl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ELogSimpleDataProvider implements IELogDataProvider {

	private static final String TAG = "ELogSimpleDataProvider";
	protected int filter = -1;
	/* 
	 * Simple query
	 */
	protected List<OneEventInfo> buffer = new ArrayList<OneEventInfo>();
	/**
	 * When set, each load only calls it and posts no notification or sound.
	 */
	protected volatile EventUpdateNotification handler = null;
	final int NOTIF_ID = 1234;
	private Notification.Builder mBuilder;
	private Context mContext = null;
	private NotificationManager notifManager;
	private PendingIntent pIntent;
	/**
	 * Id of the newest event from the last notified load; 0 means none yet, which switches the
	 * summary to the 'Last N events' form.
	 */
	private int lastEvent = 0;
	private GlobalAppContext globalContext;
	protected int capacity;
	/**
	 * Acquired by loadData() before the worker thread starts and released in that thread's
	 * finally, so the device stays awake for the fetch.
	 */
	private PowerManager.WakeLock wakeLock;
	private boolean notify;
	public ELogSimpleDataProvider(int filter, Context ctx, boolean extNotifications) {
		
		setFilter(filter);
		mContext = ctx;
		// Capacity defaults to 10 when the preference is absent.
		capacity = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("elogsize", 10);
		globalContext = GlobalAppContext.getInstance();
		notify = false;
		notifManager = (NotificationManager) mContext.
				getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent mainIntent;
		
		mainIntent = new Intent(mContext, NotificationEventLogContainer.class);
		/*
		 * For unique pending intent
		 */
		mainIntent.setType("all/set");
		// The timestamp makes this Intent differ from those of earlier providers, so getActivity
		// returns a distinct PendingIntent rather than reusing one.
		mainIntent.setAction("com.alvotro.cavu.notification " + Long.toString(System.currentTimeMillis()));
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pIntent = PendingIntent.getActivity(mContext, 0, mainIntent, 0);
		
		PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"com.alvotro.cavu.WakelockTag");
		
		// Ongoing, so the user cannot swipe it away; clearNotification() cancels it.
		mBuilder = new Notification.Builder(mContext)
	        .setContentTitle(mContext.getString(R.string.new_events))
	        .setContentText(mContext.getString(R.string.you_have_new_events))
	        .setContentIntent(pIntent)
	        .setSmallIcon(R.drawable.fancy_blue_on_black)
	        .setOngoing(true);
		
		// Set logo as notification's icon
		Bitmap logoPng = BitmapFactory.decodeFile(mContext.getFilesDir().toString() + "/logo.png");
		if (logoPng != null) {
			mBuilder.setLargeIcon(logoPng);
		}
		
		loadData();
	}

	
	public ELogSimpleDataProvider(int filter, Context ctx) {
		this(filter, ctx, false);
	}
	
	@Override
	public void setFilter(int filter) {
		this.filter = filter;
	}

	@Override
	public void setCapacity(int capacity) {
		this.capacity = capacity;
		// Reloads at once so the buffer matches the new size.
		loadData(); 
	}
	
	@Override
	public int getCapacity() {
		return capacity;
	}

	
	@Override
	public List<OneEventInfo> getEvents() {
		// Uses the same monitor as the swap in loadData(), so a caller never sees the list
		// mid-swap.
		synchronized (this) {
			// A copy, so a load that clears this list and swaps in a new one leaves it as it was.
			return new ArrayList<OneEventInfo>(buffer);
		}
	}

	@Override
	public void setEventUpdateHandler(EventUpdateNotification eun) {
		handler = eun;
	}

	@Override
	public void setUpdatePeriod(long newPeriod) throws Exception {
		// This provider rejects period changes; ELogAutoPollingDataProvider overrides the method.
		throw new Exception("setUpdatePeriod: Setting update interval is not supported");
	}

	@Override
	public void loadData() {
		// Each call acquires once and its thread releases once, so overlapping loads keep the
		// reference-counted lock balanced.
		synchronized (wakeLock) {
			wakeLock.acquire();
		}
		
		new Thread(new Runnable() {
			@Override
            public void run() {
				List<OneEventInfo> loadedEvents = null;
				int lastEventLocal = 0;
				try {
					// If the fetch throws, the catch below skips the swap and the buffer keeps its
					// old contents.
					loadedEvents = globalContext.getEventsList(mContext, capacity, filter);
					
					synchronized(ELogSimpleDataProvider.this) {
						buffer.clear();
						buffer = loadedEvents;
					}
					
					if (handler != null)
						// could be done while recycling view.. just notify
						handler.onNewEvent();
					else { 
						// An empty load changes nothing: no notification is posted and lastEvent
						// stays as it was.
						if (!loadedEvents.isEmpty()) {
							if (notify && (mContext != null)) {
			                	int newEvents = 0;
			                	int newMessages = 0;
			                	String lastEventString = "";
			                	
			                	// The first loaded event is taken as the newest, and new events
			                	// are counted as the difference between ids.
			                	lastEventLocal = loadedEvents.get(0).getEventId();
			                	// Example: lastEvent 100 and a newest id 103 give 3 new events;
			                	// with lastEvent 0 the id itself is used and is capped below to
			                	// the loaded size.
			                	newEvents = lastEventLocal - lastEvent;
			                	newMessages = loadedEvents.size();
			                	
			                	if (lastEvent > 0) {
			                		lastEventString = "You have " + newEvents + " new event"; 
			                		if (newEvents > 1)
			                			lastEventString += "s";
			                	} else {
			                		lastEventString = "Last " + newMessages + " event"; 
			                		if (newMessages > 1)
			                			lastEventString += "s";
			                	}
			                	
			                	/* Set notification notification */
			                	if (lastEventLocal != lastEvent) {
			                		// Updated only when the newest id changed, so a reload with no
			                		// new events neither reposts nor replays the sound.
			                		lastEvent = lastEventLocal;
			                		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			                			int neededEvents = newEvents;

			                			// Cap at the loaded count: with lastEvent 0, a newest id
			                			// of 57 and 10 loaded events, 10 are listed, not 57.
			                			if (neededEvents > loadedEvents.size()) {
			                				neededEvents = loadedEvents.size(); 
			                			}
			                			
			                			Notification.InboxStyle inboxStyle = new Notification.InboxStyle();

			                			inboxStyle.setBigContentTitle("EVENTID | OBJID | WHEN | MSG"); 
			                			
			                			for (int i=0; i<neededEvents; i++) {
			                				// Two inbox lines per event: the id, object id and
			                				// local time, then the message indented.
			                				inboxStyle.addLine(loadedEvents.get(i).getEventId() + " | " +
			                									loadedEvents.get(i).getObjId() + " | " +
			                									Utl.convertToLocalTime(loadedEvents.get(i).getTimeWhen()));
			                				
			                				inboxStyle.addLine("   | " + loadedEvents.get(i).getMessage());
			                			}

			                			// Moves the big view style object into the notification object.
			                			
			                			inboxStyle.setSummaryText(lastEventString);
			                			mBuilder.setStyle(inboxStyle);
			                		}

			                		// Reuses NOTIF_ID, so each post replaces the previous
			                		// notification.
			                		notifManager.notify(NOTIF_ID, mBuilder.build());
			                		
			                		int neededEvents = newEvents;
			                		
			                		if (neededEvents > loadedEvents.size()) {
			                			neededEvents = loadedEvents.size(); 
			                		}
			                		
				                	// Plays at most one sound: the first new event that is not
				                	// muted plays it and the loop stops, even if playback fails.
				                	for (int i=0; i<neededEvents; i++) {
				                		String tagsString = loadedEvents.get(i).getTags();
				                		String[] tags = tagsString.split(",");
				                		boolean isMuted = false;
				                		
				                		// events carrying tag 9, 8 or 4 do not play a sound
				                		for (String tag : tags) {
				                			if (tag.contentEquals("9") ||
				                				tag.contentEquals("8") ||
				                				tag.contentEquals("4")) {
				                				isMuted = true;
				                				break;
				                			}
				                		}
				                		
				                		if (isMuted) {
				                			continue;
				                		}
				                		
				                		try {
				                			playSound(mContext);
				                		} catch (Exception e) {
				                			if (e.getMessage() != null) {
				                				Log.e(TAG, "Fail to play sound: " + e.getMessage());
				                			}
				                		}
				                		break;
				                	}
			                	}
			                }
						}
					}
					
				} catch (Exception e) {
					// Logs without the exception detail; the finally block still releases the wake
					// lock.
					Log.e(TAG, "error to get eventlist");
					return;
				} finally {
					synchronized(wakeLock) {
						wakeLock.release();
					}
				}
			}
		}).start();
	}
	
	public void playSound(Context context) throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setDataSource(context, soundUri);
		// The notification stream volume decides: at 0 the player is released without playing;
		// otherwise it plays once and frees itself on completion.
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// don't play sound while silent mode
		if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mediaPlayer.setLooping(false);
			// Released once the sound has played.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.prepare();
			mediaPlayer.start();
		} else {
			mediaPlayer.release();
		}
	}
	/**
	 * No-op: this provider loads only when loadData() is called.
	 */
	@Override
	public void schedule() {	
	}

	@Override
	public int getUpdatePeriod() {
		Log.e(TAG, "getUpdatePeriod");
		// Logs an error and returns 0, since this provider has no update period.
		return 0;
	}

	@Override
	public void close() {
	}

	@Override
	public long getId() {
		return -1;
	}
	
	public void clearNotification() {
		// Reset to 0 so the next notified load is summarized as 'Last N events' instead of being
		// counted against the old id.
		lastEvent = 0;
		notifManager.cancel(NOTIF_ID);
		notify = false;
	}
	
	public void setNotification() {
		notify = true;
	}
}
