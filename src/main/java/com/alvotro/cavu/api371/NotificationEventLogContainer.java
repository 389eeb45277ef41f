/*
 * Shows the event log from the shared IELogDataProvider in an EventlogListFragment, but only when
 * the activity is opened with an intent type; this is the screen used while notifications are on.
 * createActivity takes the provider from TransitSelector, applies the capacity and refresh period
 * saved in the "prefs" store, and gives the fragment a static list. onResume registers this
 * activity for event callbacks and onPause removes it. Each callback, and each resume, posts to
 * the static handler, which refills that list from the provider and passes it to the fragment.
 * Menu items change the capacity or the refresh period and save them to the same preferences, or
 * turn notifications off and close the provider.
 */
package com.alvotro.cavu.api371;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import com.alvotro.cavu.elog.IELogDataProvider;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.OneEventInfo;
import com.alvotro.utl.Utl;

import java.util.ArrayList;
import java.util.List;

public class NotificationEventLogContainer extends FragmentActivity
																										implements IELogDataProvider.EventUpdateNotification
{
	private Intent										intent;
	private TransitSelector				parent;
	private GlobalAppContext					appContext;
	private NotificationEventLogContainer	mContext;
	private ProgressDialog							waitToLoad;
	/**
	 * Static so that the static handler can read it. NotifyOff sets it to null, and from then on
	 * the handler and onNewEvent do nothing.
	 */
	static volatile IELogDataProvider	elogDataProvider;
	private boolean										isError;

	private final static int					EVENTUPDATE	= 3;
	/**
	 * Every message triggers the same refresh, whatever it holds: eventLog is emptied, then, if a
	 * provider is still set, its events are copied in and the list is handed to the fragment. With
	 * no provider the list stays empty and the fragment is not told. Because the handler is
	 * static, it reaches the list and the fragment only through the static fields that
	 * createActivity fills.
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
					  		fragment.adapterChanged((ArrayList<OneEventInfo>) eventLog);
					  	}

					  }
					};

	private final static int					CHANGESIZE	= 1;
	private final static int					CHANGETIME	= 2;
	private final static int					TITLE			= 0;

	private final static String						TAG				= "NotificationEventLogContainer";
	private static List<OneEventInfo>	eventLog;
	private static EventlogListFragment fragment;

	/** Called when the activity is first created. */
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			mContext = this;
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
		// Posts instead of touching the list here, so the list and the fragment are changed only
		// in handleMessage.
		if (elogDataProvider != null)
		{
			handler.sendEmptyMessage(0);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onResume()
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os
	 * .Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		try
		{
			menu.add(0, CHANGETIME, 2, getString(R.string.events_refresh_interval));
			menu.add(0, CHANGESIZE, 1, getString(R.string.entries_to_display));

			// The notifications item is added only while the stored flag is on. Selecting it runs
			// NotifyOff, which stores the flag as off.
			SharedPreferences settings = parent.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			boolean ntf = settings.getBoolean("elognotifications", false);
			if (ntf)
			{
				menu.add(0, EVENTUPDATE, 3, getString(R.string.events_notifications))
						.setCheckable(true).setChecked(true);
			}
			// The title has order 0, so it sorts to index 0 and getItem(0) below refers to it.
			// Disabling it turns it into a label that names the host and cannot be selected.
			menu.add(0, TITLE, 0, getString(R.string.events_on) + " " + 
																													appContext.getHost())
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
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
	 * @see android.support.v4.app.FragmentActivity#onPause()
	 */
	@Override
	protected void onPause()
	{
		Log.e(TAG, "onPause");
		// Unregistering stops onNewEvent calls while the activity is paused; resumeActivity
		// registers again and forces a refresh.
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
		String type = intent.getType();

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
		eventLog = new ArrayList<OneEventInfo>();
		// Without an intent type no provider is taken. The exception reaches onCreate, which sets
		// isError and finishes, so resumeActivity then skips registration.
		if (type != null)
		{
			elogDataProvider = parent.getELogDataProvider();

			SharedPreferences settings = parent.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			// Capacity defaults to 10 entries. The period is stored in seconds and given to the
			// provider in milliseconds, so 30 becomes 30000.
			elogDataProvider.setCapacity(settings.getInt("elogsize", 10));
			elogDataProvider
					.setUpdatePeriod(settings.getInt("elogupdate", 30) * 1000);

			Bundle bundle = new Bundle();
			bundle.putInt("mode", Utl.EVENTMODE);
			int orientation = getResources().getConfiguration().orientation;
			// Tablets in landscape get the wide layout and everything else gets the narrow one.
			// Both layouts are expected to hold a fragment with id fragment1 of type
			// EventlogListFragment.
			if (Utl.isTabletDevice(this) && orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				setContentView(R.layout.fragment_activity_wide);
			}
			else
			{
				setContentView(R.layout.fragment_activity_narrow);
			}
			fragment = (EventlogListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment1);
			// The fragment gets the same list object that the handler clears and refills, along
			// with a bundle that sets event mode.
			fragment.setAdapter(mContext, (ArrayList<OneEventInfo>) eventLog,
					-1, bundle);

		}
		else
		{
			throw new IllegalStateException("Object was not initialised");
		}
	}

	private void resumeActivity() throws Exception
	{
		appContext = GlobalAppContext.getInstance();
		// A missing context, or a null getMc result, throws, and onResume then logs the error and
		// finishes.
		if (appContext == null || appContext.getMc() == null)
		{
			throw new Exception("Null context after resume");
		}
		if (!isError)
		{
			// The handler never reads the message's bundle; any message refreshes, so the list is
			// filled as soon as the activity is shown.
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
	 * Stores the flag as off along with the provider's current capacity and update period. It then
	 * clears the notification, closes the provider and drops the static reference before
	 * finishing.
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
			// The first two characters of each label hold the seconds; the 5 entry has a leading
			// space so that every prefix is two characters long.
			final CharSequence[] items = {" 5" + getString(R.string.sec),
																		"15" + getString(R.string.sec),
																		"30" + getString(R.string.sec),
																		"60" + getString(R.string.sec)};

			int selected = 0;
			int seltime = 30;
			SharedPreferences settings = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			// The same default as in createActivity, so the entry shown is the one in use.
			seltime = settings.getInt("elogupdate", 30);
			// Finds the entry whose two-character prefix equals the stored seconds, so 30 matches
			// "30" at index 2. If no entry matches, selected runs past the end and is reset to the
			// first entry.
			for (CharSequence i : items)
			{
				if (i.subSequence(0, 2).equals(String.valueOf(seltime)))
					break;
				selected++;
			}
			if(selected>=items.length)
	    {
	    	selected=0;
	    }

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.events_refresh_interval) + " : ");
			builder.setSingleChoiceItems(items, selected,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int item)
						{
							int timeset = 5;
							try
							{
								try
								{
									// For the first entry the prefix is " 5", which
									// Integer.valueOf rejects, so timeset keeps its default of 5.
									// The other entries parse directly, so "60" gives 60.
									timeset = Integer
											.valueOf((String) items[item].subSequence(0, 2));
								}
								catch (Exception e)
								{
									Log.e(TAG, "Events refresh interval");
								}
								// The provider takes milliseconds while the preference stores
								// seconds, which matches how createActivity reads the value back.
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
									// Dismissed in finally so the dialog closes whether or not
									// saving failed.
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

			int selected = 0;
			int selsize = 10;
			SharedPreferences settings = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			selsize = settings.getInt("elogsize", 10);

			// Preselects the entry equal to the stored capacity, so a stored 20 gives index 2.
			for (CharSequence i : items)
			{
				if (i.equals(String.valueOf(selsize)))
					break;
				selected++;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.entries_to_display) + " : ");
			builder.setSingleChoiceItems(items, selected,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int item)
						{
							try
							{
								// The labels are plain numbers and parse directly. The new size
								// goes to the provider at once and is saved for the next
								// createActivity.
								int size = Integer.valueOf((String) items[item]);
								elogDataProvider.setCapacity(size);

								SharedPreferences settings = parent.getSharedPreferences(
																																				"prefs", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
								editor.putInt("elogsize", size);
								editor.commit();

							}
							catch (Exception e)
							{
								ShowErrorAndFinish(e, "Eventlog size change error");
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

	/**
	 * Logs the exception's message, or the caller's location if the message is null. It then sets
	 * isError, so resumeActivity skips registration, and finishes.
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
