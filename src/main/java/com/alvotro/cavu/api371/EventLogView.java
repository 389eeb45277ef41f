/*
 * Shows an event log in a list and keeps it in step with an IELogDataProvider held in a static
 * field. onCreate picks the provider from the intent type: for "all/set" it takes the selector's
 * shared provider when there is one, and otherwise it creates an ELogAutoPollingDataProvider that
 * this screen owns. onResume registers the activity for update callbacks and posts a message. Each
 * callback posts another, and the static handler copies the provider's events into the static list
 * and notifies the adapter. onPause unregisters, finish closes the provider only when this screen
 * created it, and menu dialogs change the provider's refresh period and capacity.
 */
package com.alvotro.cavu.api371;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.alvotro.cavu.elog.ELogAutoPollingDataProvider;
import com.alvotro.cavu.elog.IELogDataProvider;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.ListImageAdapter;
import com.alvotro.utl.OneEventInfo;
import com.alvotro.utl.Utl;

import java.util.ArrayList;
import java.util.List;

public class EventLogView extends Activity implements IELogDataProvider.EventUpdateNotification {

	/**
	 * Static so the static handler can read it; createActivity replaces it, and finish sets it to
	 * null when this screen owns it.
	 */
	static volatile IELogDataProvider elogDataProvider;

	private EventLogView mContext;
	private GlobalAppContext appContext;
	private ListView listEv;
	/**
	 * Static for the same reason; each onCreate makes a fresh list and adapter, so the handler
	 * refreshes whichever screen created them last.
	 */
	private static ListImageAdapter adapter;
	private static List<OneEventInfo> eventLog;
	static protected EventLogView mContextStatic;
	private Intent intent;
	private String type;
	private TransitSelector parent;
	/**
	 * True when the provider was created here rather than taken from TransitSelector; finish uses
	 * it to decide whether to close the provider.
	 */
	private boolean evenlogOnly = false;
	/**
	 * Set by ShowErrorAndFinish; resumeActivity then skips registering for updates and requesting
	 * a refresh.
	 */
	private boolean isError;
	private static final int CHANGETIME = 1, CHANGESIZE = 2, TITLE = 0;

	private final static String TAG = "EventLogView";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			createActivity();

		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in OnCreate");
		}
	}

	/**
	 * onNewEvent never touches the list itself; it posts here, so the clear and refill run in
	 * handleMessage on this handler's looper thread. The list is emptied even when the provider is
	 * null, and the adapter is notified only if the ListView existed when the message was built.
	 */
	static volatile Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean listEvNotNull = msg.getData().getBoolean("listEvNotNull");
			eventLog.clear();
			if (elogDataProvider != null) {
				eventLog.addAll(elogDataProvider.getEvents());
			}
			if (listEvNotNull) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onNewEvent() {
		try {
			if (elogDataProvider != null) {
				Message msg = new Message();
				Bundle data = new Bundle();
				// Captured when the message is built, not when it is handled.
				data.putBoolean("listEvNotNull", listEv != null);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in OnNewEvent");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			resumeActivity();
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onResume");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			menu.add(0, CHANGETIME, 1, getString(R.string.events_refresh_interval));
			menu.add(0, CHANGESIZE, 2, getString(R.string.entries_to_display));
			// Order 0 sorts this host label before the other two items, so getItem(0) below is
			// this title, shown as a disabled, non-checkable action.
			menu.add(0, TITLE, 0, getString(R.string.events_on) + " " + appContext.getHost()).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.getItem(0).setCheckable(false);
			menu.getItem(0).setEnabled(false);
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onCreateOptionsMenu");		
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CHANGETIME:
			ChangeUpdateTime();
			break;
		case CHANGESIZE:
			ChangeSize();
			break;
		}
		// The disabled title (id 0) matches neither case and goes straight to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Detaching stops callbacks while paused; resumeActivity attaches again.
		if (elogDataProvider != null) 
			elogDataProvider.setEventUpdateHandler(null);
		super.onPause();
	}
	
	@Override
	public void finish() {
		// A provider borrowed from TransitSelector is left open for it.
		if (evenlogOnly) {
			if (elogDataProvider != null) {
				elogDataProvider.close();
				elogDataProvider = null;
			}
		}
		super.finish();
	}

	private void createActivity() {
		isError = false;
		parent = TransitSelector.getInstance();
		intent = getIntent();
		type = intent.getType();
		ActionBar bar = getActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
		Bitmap bitmap = BitmapFactory.decodeFile(getFilesDir().toString()
				+ "/logo.png");
		if (bitmap != null)
			bar.setIcon(new BitmapDrawable(getResources(), bitmap));
		bar.show();
		
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);		        
		setContentView(R.layout.events_main);
		listEv = (ListView) findViewById(android.R.id.list);

		mContext = this;
		mContextStatic = this;
		eventLog = new ArrayList<OneEventInfo>();
		// A missing type aborts creation; onCreate catches this and finishes through
		// ShowErrorAndFinish.
		if (type == null) {
			throw new IllegalStateException("Object was not initialised");
		} else if (type.compareTo("all/set") == 0) {
			if (parent.getELogDataProvider() == null) { //selector has no eventlog provider yet
				evenlogOnly = true;
				// -1 is also the id the onecam branch keeps when objId cannot be parsed.
				elogDataProvider = new ELogAutoPollingDataProvider(-1, mContext);
			} else {
				elogDataProvider = parent.getELogDataProvider();
			}
		} else if (type.compareTo("onecam") == 0) {
			evenlogOnly = true;
			int objId = -1;
			try {
				// objId arrives as a string extra; missing extras or a non-numeric value are only
				// logged, and -1 is kept.
				objId = Integer.parseInt(getIntent().getExtras().getString(
						"objId"));
			} catch (Exception e) {
				if (e.getMessage() != null) {
					Log.e(TAG, e.getMessage());
				} else {
					Log.e(TAG, "error to parseInt");				
				}
			}
			elogDataProvider = new ELogAutoPollingDataProvider(objId, mContext);
		}
		Bundle imageCacheConf = new Bundle(); //used by ListImageAdapter

		imageCacheConf.putInt("mode", Utl.EVENTMODE);
		adapter = new ListImageAdapter(mContext, eventLog, -1, imageCacheConf);
		listEv.setAdapter(adapter);		
	}
	
	private void resumeActivity() throws Exception {
		appContext = GlobalAppContext.getInstance();		
		// onResume turns this exception into ShowErrorAndFinish; appContext is also read later for
		// the menu's host label.
		if (appContext == null || appContext.getMc() == null) {
			throw new Exception("Null context after resume");
		}
		if (!isError) {
			// Registers before requesting a refresh, so events that arrive after the initial copy
			// also reach this screen.
			elogDataProvider.setEventUpdateHandler(mContext); 
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putBoolean("listEvNotNull", listEv != null);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	private void ChangeUpdateTime() {
		if (elogDataProvider != null) {
			
			final CharSequence[] items = { "5 " + getString(R.string.sec),
					"15" + getString(R.string.sec),
					"30" + getString(R.string.sec),
					"60" + getString(R.string.sec) };
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.events_refresh_interval)
					+ " : ");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					
					try {
						int value = 5;
						try {
							// Only the first two characters are parsed: "15", "30" and "60" give
							// 15, 30 and 60 seconds, while "5 " fails to parse and the default 5
							// is kept; for example, 15 becomes setUpdatePeriod(15000).
							value = Integer.valueOf((String) items[item].subSequence(0, 2));
						} catch (Exception e) {
							Log.e(TAG, "Events refresh interval");
						}
						elogDataProvider.setUpdatePeriod(value * 1000);
					} catch (Exception e) {
						Log.e(TAG, "Events refresh interval");
					} finally {
						dialog.dismiss();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.setCancelable(true);
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}
	}

	private void ChangeSize() {
		if (elogDataProvider != null) {
			
			final CharSequence[] items = { "5", "10", "20", "50" };
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.entries_to_display) + " : ");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					try {
						// Each label is the capacity itself; for example, "20" gives
						// setCapacity(20).
						int value = Integer.valueOf((String) items[item]);
						elogDataProvider.setCapacity(value);
					} catch (Exception e) {
						Log.e(TAG, "Change size error");
					} finally {
						dialog.dismiss();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.setCancelable(true);
			alert.setCanceledOnTouchOutside(true);// Touch outside to cancel
			alert.show();
		}
	}

	private void ShowErrorAndFinish(Exception e, String msg) {
		// Shows msg to the user, logs the exception message when there is one, and marks the
		// screen as failed before finishing.
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
		if (e.getMessage() != null) {
			Log.e(TAG, e.getMessage());
		} else {
			Log.e(TAG, msg);				
		}
		isError = true;
		finish();
	}	
}
