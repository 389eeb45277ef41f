/*
 * Hosts an event log list fragment and feeds it from a static IELogDataProvider, with a refresh
 * period and capacity kept per screen. onCreate restores those settings; createActivity then picks
 * the provider by intent type, applies the period, and binds a shared list to the fragment from a
 * wide or narrow layout. onResume makes sure a provider exists and registers for callbacks, and
 * each resume and each callback posts a message whose handler refills the list and hands it to the
 * fragment. onPause saves the provider's settings and usually closes it. Menu dialogs change the
 * period and capacity and store them in the "prefs" preferences.
 */
package com.alvotro.cavu.api371;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.alvotro.cavu.elog.ELogAutoPollingDataProvider;
import com.alvotro.cavu.elog.IELogDataProvider;
import com.alvotro.cavu.elog.IELogDataProviderContext;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.OneEventInfo;
import com.alvotro.utl.Utl;

import java.util.ArrayList;

public class EventlogContainer extends FragmentActivity implements IELogDataProvider.EventUpdateNotification {

	private EventlogContainer mContext;
	private GlobalAppContext appContext;
	/**
	 * Static so the static handler can reach them; both are replaced on every createActivity.
	 */
	private static EventlogListFragment fragment;
	private static ArrayList<OneEventInfo> eventLog;
	static volatile IELogDataProvider elogDataProvider;
	/**
	 * True when the provider was created here; onResume uses it to choose between rebuilding its
	 * own provider and taking the selector's again.
	 */
	private boolean evenlogOnly = false;
	private boolean isError;
	static final int CHANGETIME = 2, CHANGESIZE = 1, TITLE = 0;
	/**
	 * Copied from the provider in onPause and written to the instance state; onCreate restores it
	 * when it is positive.
	 */
	private int mCapacity;
	/**
	 * Passed to setUpdatePeriod multiplied by 1000, so 15 gives 15000.
	 */
	private int mUpdatePeriod;
	/**
	 * Kept as a field so onResume can rebuild a camera-specific provider with the same id after
	 * onPause closed it.
	 */
	private int objId = -1;

	private static final String TAG = "EventlogContainer";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		try {
			// Defaults are 10 entries and the stored refresh interval, 15 seconds when none is
			// stored, the same as the preference defaults used in the dialogs.
			mCapacity = 10;
			mUpdatePeriod = getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("elogupdate", 15);
			mContext = this;

			// Saved values override the defaults only when positive, so a stored 0 keeps 10 and
			// the preference value.
			if (icicle != null) {

				int cap = icicle.getInt("capacity", mCapacity);
				if (cap > 0)
					mCapacity = cap;
				int upd = icicle.getInt("updatePeriod", mUpdatePeriod);
				if (upd > 0)
					mUpdatePeriod = upd;
			}
			createActivity();
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in OnCreate");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			outState.putInt("capacity", mCapacity);
			outState.putInt("updatePeriod", mUpdatePeriod);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			appContext = GlobalAppContext.getInstance();
			// appContext is also read by onCreateOptionsMenu for the host name.
			if (appContext == null || appContext.getMc() == null) {
				throw new Exception("Null context after resume");
			}
			if (!isError) {
				if (elogDataProvider == null) {
					// onPause closed it: this screen's own provider is made again, or the selector's
					// is taken again, with the period read there.
					elogDataProvider = evenlogOnly ? new ELogAutoPollingDataProvider(objId, mContext)
							: TransitSelector.getInstance().getELogDataProvider();
					elogDataProvider.setUpdatePeriod(mUpdatePeriod * 1000);
				}
				elogDataProvider.setEventUpdateHandler(mContext);
				Message msg = new Message();
				Bundle data = new Bundle();
				// Uses the fragment set in createActivity; if the fragment is null this throws and
				// ends in ShowErrorAndFinish.
				data.putBoolean("listEvNotNull", fragment.getRootListView() != null);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onResume");
		}
	}

	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		// Later getIntent calls return the new intent; the provider chosen from the old intent's
		// type is kept.
		setIntent(i);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (elogDataProvider != null) {
			// The settings are copied before a possible close, so onResume and onSaveInstanceState
			// still have them.
			mCapacity = elogDataProvider.getCapacity();
			mUpdatePeriod = elogDataProvider.getUpdatePeriod();
			elogDataProvider.setEventUpdateHandler(null);
			// Unless ifNeedSetToNullEventlogProvider returns true, the provider is closed and the
			// static field cleared; onResume rebuilds it when it finds this null.
			if (!fragment.ifNeedSetToNullEventlogProvider()) {
				elogDataProvider.close();
				elogDataProvider = null;
			}
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Closes whatever provider is left, whether it was created here or taken from
		// TransitSelector.
		if (elogDataProvider != null) {
			elogDataProvider.close();
			elogDataProvider = null;
		}
	}
	
	@Override
	public void finish() {
		// Unlike onDestroy, this closes only a provider this screen created, and it also clears
		// the fragment's current detail view.
		super.finish();
		if (evenlogOnly) {
			if (elogDataProvider != null) {
				elogDataProvider.close();
				elogDataProvider = null;
				if (fragment != null) {
					fragment.setCurrentEventDetailViewToNull();
				}
			}
		}
	}
	private void createActivity() throws Exception {
		isError = false;
		IELogDataProviderContext parent = TransitSelector.getInstance();
		Intent intent = getIntent();
		String type = intent.getType();
		ActionBar bar = getActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
		Bitmap bitmap = BitmapFactory.decodeFile(getFilesDir().toString()
				+ "/logo.png");
		if (bitmap != null)
			bar.setIcon(new BitmapDrawable(getResources(), bitmap));

		bar.show();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		eventLog = new ArrayList<OneEventInfo>();
		if (type == null) {
			throw new IllegalStateException("Object was not initialised");
		} else if (type.compareTo("all/set") == 0) {
			// With no provider in the selector, this screen creates and owns one for all objects,
			// with id -1.
			if (parent.getELogDataProvider() == null) {
				evenlogOnly = true;
				elogDataProvider = new ELogAutoPollingDataProvider(-1, mContext);
			} else {
				elogDataProvider = parent.getELogDataProvider();
			}
		} else if (type.compareTo("onecam") == 0) {
			evenlogOnly = true;
			objId = -1;
			try {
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
		// mUpdatePeriod was set in onCreate before createActivity runs.
		elogDataProvider.setUpdatePeriod(mUpdatePeriod * 1000);
		/** Create an initial configuration */
		Bundle imageCacheConf = new Bundle();
		imageCacheConf.putInt("mode", Utl.EVENTMODE);
		
		/** Inflate the layout for this activity */
		Configuration config = getResources().getConfiguration();	      
		// Both layouts must contain an EventlogListFragment with id fragment1, since it is cast
		// and given eventLog below; the handler later refills that same list and passes it back
		// through adapterChanged.
		if (Utl.isTabletDevice(this) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.fragment_activity_wide);
		} else {
			setContentView(R.layout.fragment_activity_narrow);
		}
		
		/** Find the fragment */
		fragment = (EventlogListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);

		/** Initialize the configuration of the fragment */
		fragment.setAdapter(mContext, eventLog, -1, imageCacheConf);
		

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			menu.add(0, CHANGETIME, 2,
					getString(R.string.events_refresh_interval));
			menu.add(0, CHANGESIZE, 1,
					getString(R.string.entries_to_display));
			// Order 0 sorts this host label first, so getItem(0) below is this item, made disabled
			// and non-checkable.
			menu.add(0, TITLE, 0,
					getString(R.string.events_on) + " " + appContext.getHost())
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.getItem(0).setCheckable(false);
			menu.getItem(0).setEnabled(false);
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onCreateOptionsMenu");
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CHANGETIME:
			ChangeUpdateTime();
			break;
		case CHANGESIZE:
			ChangeSize();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void ChangeUpdateTime() {
		if (elogDataProvider != null) {

			final CharSequence[] items = { " 5" + getString(R.string.sec),
					"15" + getString(R.string.sec),
					"30" + getString(R.string.sec),
					"60" + getString(R.string.sec) };
			SharedPreferences mPrefs = mContext.getSharedPreferences("prefs",
					Context.MODE_PRIVATE);
			int selectedItem = 0;

			// Stored in seconds by the dialog below; 15 when it has never been set.
			int elogupdate = mPrefs.getInt("elogupdate", 15);

			// Matches the stored value against each label's first two characters: 15 matches "15"
			// at index 1, but "5" never equals " 5", so the loop runs to 4 and the check below
			// resets it to 0, the 5 second item.
			for (CharSequence each : items) {
				if (each.subSequence(0, 2).equals(String.valueOf(elogupdate))) {
					break;
				}
				++selectedItem;
			}
			if (selectedItem >= items.length)
				selectedItem = 0;

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.events_refresh_interval)
					+ " : ");
			builder.setSingleChoiceItems(items, selectedItem,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							int value = 5;
							try {
								try {
									// The " 5" label fails to parse, so the default 5 is used for
									// it; the other labels give 15, 30 or 60, which are applied in
									// milliseconds and then stored in seconds as "elogupdate".
									value = Integer
											.valueOf((String) items[item]
													.subSequence(0, 2));
								} catch (Exception e) {
									Log.e(TAG,
											"Events refresh interval");
								}
								elogDataProvider.setUpdatePeriod(value * 1000);
								SharedPreferences.Editor updeditor = mPrefs
										.edit();
								updeditor.putInt("elogupdate", value);
								updeditor.commit();
							} catch (Exception e) {
								Log.e(TAG,
										"Events refresh interval");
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
			SharedPreferences mPrefs = mContext.getSharedPreferences("prefs",
					Context.MODE_PRIVATE);
			int selectedItem = 0;

			int elogsize = mPrefs.getInt("elogsize", 10);

			// A stored 20 selects index 2; the default 10 selects index 1.
			for (CharSequence each : items) {
				if (each.equals(String.valueOf(elogsize))) {
					break;
				}
				++selectedItem;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.entries_to_display) + " : ");
			builder.setSingleChoiceItems(items, selectedItem,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							try {
								// The label is the capacity itself, and it is also stored as
								// "elogsize".
								int value = Integer.valueOf((String) items[item]);
								elogDataProvider.setCapacity(value);
								SharedPreferences.Editor sizeeditor = mPrefs.edit();
								sizeeditor.putInt("elogsize", value);
								sizeeditor.commit();
							} catch (Exception e) {
								Log.e(TAG, "Change size error");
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

	private void ShowErrorAndFinish(Exception e, String msg) {
		// Unlike EventLogView, this shows no toast; it logs and marks the failure so onResume
		// skips using the provider.
		if (e.getMessage() != null) {
			Log.e(TAG, e.getMessage());
		} else {
			Log.e(TAG, msg);
		}
		isError = true;
		finish();
	}

	/**
	 * Callbacks only post here, so the refill runs in handleMessage on this handler's looper
	 * thread. The list is cleared in every case, but the fragment is told only when a provider
	 * exists and its list view was non-null when the message was built.
	 */
	static volatile Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean listEvNotNull = msg.getData().getBoolean("listEvNotNull");
			eventLog.clear();
			if (elogDataProvider != null) {
				eventLog.addAll(elogDataProvider.getEvents());
				if (listEvNotNull) {
					fragment.adapterChanged(eventLog);
				}
			}
		}
	};

	@Override
	public void onNewEvent() {
		try {
			if (elogDataProvider != null) {
				Message msg = new Message();
				Bundle data = new Bundle();
				// Evaluated when the callback arrives; if the fragment is null this throws and is
				// handled by ShowErrorAndFinish.
				data.putBoolean("listEvNotNull",
						fragment.getRootListView() != null);

				msg.setData(data);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in OnNewEvent");
		}
	}
}
