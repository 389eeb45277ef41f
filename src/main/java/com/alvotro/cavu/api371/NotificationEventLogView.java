/*
 * Shows the event log from the shared IELogDataProvider in a plain ListView and, on creation,
 * turns the stored notifications flag on. createActivity takes the provider from TransitSelector,
 * applies the saved capacity and refresh period, and builds a ListImageAdapter over a static list.
 * onResume registers this activity for event callbacks and onPause removes it. Each callback, and
 * each resume, posts to the static handler, which refills the list, notifies the adapter and shows
 * "No events" when the list is empty. Menu dialogs change the capacity or period and save them to
 * the "prefs" store, and the notifications item turns the flag off and closes the provider.
 */
package com.alvotro.cavu.api371;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.TextView;

import com.alvotro.cavu.elog.IELogDataProvider;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.ListImageAdapter;
import com.alvotro.utl.OneEventInfo;
import com.alvotro.utl.Utl;

import java.util.ArrayList;
import java.util.List;

public class NotificationEventLogView extends Activity implements
																												IELogDataProvider.EventUpdateNotification
{
	private Intent										intent;
	private String										type;
	private TransitSelector				parent;
	private GlobalAppContext					appContext;
	private NotificationEventLogView	mContext;
	private ProgressDialog						waitToLoad;
	static volatile IELogDataProvider	elogDataProvider;
	/**
	 * Static so that the static handler can notify it; it is created in createActivity over
	 * eventLog.
	 */
	private static ListImageAdapter		adapter;
	private boolean										isError;

	private final static int					EVENTUPDATE	= 3;
	/**
	 * Any message triggers a refresh: eventLog is emptied, refilled from the provider if one is
	 * set, and the adapter is notified. The noevents text view is found through mContextStatic,
	 * the most recently created instance, because a static handler has no activity of its own.
	 */
	static volatile Handler						handler			= new Handler()
																												{
																													@Override
					  public void handleMessage(Message msg)
					  {
					  	eventLog.clear();
					  	if (elogDataProvider != null)
					  	{
					  		eventLog.addAll(elogDataProvider.getEvents());
					  		// Skipped until createActivity has stored the list view.
					  		if (listEv != null)
					  		{
					  			adapter.notifyDataSetChanged();
					  			TextView noev = (TextView) mContextStatic
					  					.findViewById(R.id.noevents);
					  			if (eventLog.size() == 0)
					  			{
					  				noev.setText("No events");
					  			}
					  			else
					  				noev.setText("");
					  		}
					  	}

					  }
					};

	private final static int					CHANGESIZE	= 1;
	private final static int					CHANGETIME	= 2;
	private final static int					TITLE			= 0;

	private final static String						TAG				= "NotificationEventLogView";
	private static List<OneEventInfo>	eventLog;
	private static NotificationEventLogView mContextStatic;
	private static ListView							listEv;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			createActivity();
		}
		catch (Exception e)
		{
			ShowErrorAndFinish(e, "Error in OnCreate");
		}
	}

	@Override
	public void onNewEvent()
	{
		if (elogDataProvider != null)
		{
			handler.sendEmptyMessage(0);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			resumeActivity();
		}
		catch (Exception e)
		{
			ShowErrorAndFinish(e, "Error in onResume");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		try
		{
			menu.add(0, CHANGETIME, 2, getString(R.string.events_refresh_interval));
			menu.add(0, CHANGESIZE, 1, getString(R.string.entries_to_display));
			// Always added unchecked, because createActivity has just stored the flag as on;
			// selecting it runs NotifyOff.
			menu.add(0, EVENTUPDATE, 3, getString(R.string.events_notifications))
					.setCheckable(true).setChecked(false);
			// Order 0 sorts the title to index 0, which getItem(0) then disables so that it works
			// as a label naming the host.
			menu.add(0, TITLE, 0, getString(R.string.events_on) + " " + 
																																				appContext.getHost()).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.getItem(0).setCheckable(false);
			menu.getItem(0).setEnabled(false);
		}
		catch (Exception e1)
		{
			ShowErrorAndFinish(e1, "Error in onCreateOptionsMenu");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case EVENTUPDATE:
			try
			{
				NotifyOff();
			}
			catch (Exception e)
			{
				Log.e(TAG, "Notiffy OFF error");
			}
			break;
		case CHANGETIME:
		{
			ChangeUpdateTime();
			break;
		}
		case CHANGESIZE:
		{
			ChangeSize();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		// Stops onNewEvent calls while paused; resumeActivity registers again and forces a
		// refresh.
		if (elogDataProvider != null)
		{
			elogDataProvider.setEventUpdateHandler(null);
		}
		super.onPause();
	}

	private void createActivity() throws Exception
	{
		isError = false;

		parent = TransitSelector.getInstance();
		intent = getIntent();
		type = intent.getType();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		appContext = GlobalAppContext.getInstance();
		final ActionBar actionBar = getActionBar();

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		Bitmap bit = BitmapFactory.decodeFile(getFilesDir().toString() + "/logo.png");
		if (bit != null)
		{
			BitmapDrawable dr = new BitmapDrawable(getResources(), bit);
			actionBar.setIcon(dr);
		}
		actionBar.show();
		setContentView(R.layout.events_main);
		listEv = (ListView) findViewById(android.R.id.list);
		mContext =this;
		mContextStatic = this;
		eventLog = new ArrayList<OneEventInfo>();
		// A null type throws, and onCreate then sets isError and finishes, so resumeActivity skips
		// registration.
		if (type != null)
		{
			elogDataProvider = parent.getELogDataProvider();

			SharedPreferences settings = parent.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			// Capacity defaults to 15 here. The period is stored in seconds and passed in
			// milliseconds, so 30 becomes 30000.
			elogDataProvider.setCapacity(settings.getInt("elogsize", 15));
			elogDataProvider
					.setUpdatePeriod(settings.getInt("elogupdate", 30) * 1000);

			Bundle bundle = new Bundle();
			bundle.putInt("mode", Utl.EVENTMODE);
			// The adapter is given eventLog, the same list object that the handler clears and
			// refills.
			adapter = new ListImageAdapter(mContext, eventLog,
					-1, bundle);
			listEv.setAdapter(adapter);
			SharedPreferences prefs = parent.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Opening this view with a type records notifications as on, which makes the container
			// activity's menu show its notifications item.
			editor.putBoolean("elognotifications", true);
			editor.commit();
		}
		else
		{
			throw new IllegalStateException("Object was not initialised");
		}
	}

	private void resumeActivity() throws Exception
	{
		appContext = GlobalAppContext.getInstance();
		if (appContext == null || appContext.getMc() == null)
		{
			throw new Exception("Null context after resume");
		}
		// The handler never reads the bundle; any message makes it refresh the list.
		if (!isError)
		{
			elogDataProvider.setEventUpdateHandler(this);
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putBoolean("My Key", true);
			message.setData(bundle);
			handler.sendMessage(message);

		}

		if (waitToLoad != null)
		{
			waitToLoad.dismiss();
		}
		waitToLoad = null;

	}

	/**
	 * Saves the flag as off along with the provider's current capacity and period, then clears the
	 * notification, closes the provider and nulls the static reference before finishing.
	 */
	private void NotifyOff()
	{
		SharedPreferences settings = parent.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("elognotifications", false);
		if (elogDataProvider != null)
		{
			editor.putInt("elogsize", elogDataProvider.getCapacity());
			editor.putInt("elogupdate", elogDataProvider.getUpdatePeriod());
		}
		editor.commit();
		if (elogDataProvider != null)
		{
			elogDataProvider.clearNotification();
			elogDataProvider.close();
			elogDataProvider = null;
		}
		super.finish();

	}

	private void ChangeUpdateTime()
	{
		if (elogDataProvider != null)
		{
			// Each label starts with its seconds followed by a space. setItems shows a plain list,
			// so the current value is not preselected.
			final CharSequence[] items = {"5 " + getString(R.string.sec),
					"15 " + getString(R.string.sec),
					"30 " + getString(R.string.sec),
					"60 " + getString(R.string.sec)};

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.events_refresh_interval) + " : ");
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int item)
				{
					int timeset = 5;
					try
					{
						try
						{
							// For the first entry the two characters are "5 ", which
							// Integer.valueOf rejects, so timeset stays at 5. "15 ", "30 " and "60
							// " give "15", "30" and "60".
							timeset = Integer
									.valueOf((String) items[item].subSequence(0, 2));
						}
						catch (Exception e)
						{
							Log.e(TAG, "Events refresh interval");
						}
						// Milliseconds go to the provider and seconds go to the preference, in the
						// form createActivity reads back.
						elogDataProvider.setUpdatePeriod(1000 * timeset);
						SharedPreferences settings = parent.getSharedPreferences(
																																		"prefs", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("elogupdate", timeset);
						editor.commit();
					}
					catch (Exception e)
					{
						ShowErrorAndFinish(e, "Eventlog time interval update error");
					}
					finally
					{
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

	private void ChangeSize()
	{
		if (elogDataProvider != null)
		{
			final CharSequence[] items = {"5", "10", "20", "50"};

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.entries_to_display) + " : ");
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int item)
				{
					try
					{
						// The dialog is dismissed before saving, and the catch block dismisses it
						// as well, so it closes even when parsing or saving fails.
						int size = Integer.valueOf((String) items[item]);
						elogDataProvider.setCapacity(size);
						dialog.dismiss();

						SharedPreferences settings = parent.getSharedPreferences("prefs",
																																		Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("elogsize", size);
						editor.commit();

					}
					catch (Exception e)
					{
						dialog.dismiss();
						ShowErrorAndFinish(e, "Eventlog size change error");
					}
				}
			});
			AlertDialog alert = builder.create();

			alert.setCancelable(true);
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}
	}

	/**
	 * Logs the message, or the location if the message is null, then sets isError so
	 * resumeActivity skips registration, and finishes.
	 */
	private void ShowErrorAndFinish(Exception e, String where)
	{
		if (e.getMessage() != null)
		{
			Log.e(TAG, e.getMessage());
		}
		else
		{
			Log.e(TAG, where);
		}
		isError = true;
		finish();
	}


}
