/*
 * Shows one camera's video in live or archive mode and offers switching to the other mode, the
 * event log and a PTZ control dialog. RefreshCamView reads the camera and mode from the current
 * intent, builds a DrawPanel and a MediaPlayer that paints into it, and starts playback from a URL
 * that appContext supplies. A background clock thread posts the player's time once a second to a
 * static handler, which updates the on-screen clock and flags a stalled or unreachable stream. The
 * handler reaches the activity only through static fields (mContextStat, panel, waitToLoad,
 * playerStillPlays), so each new instance overwrites them. Resume, new intent and pause must each
 * start or stop the clock thread and playback together, and refreshCamAlreadyExec keeps them from
 * refreshing twice.
 */
package com.alvotro.cavu.api371;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alvotro.MediaPlayer;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.Utl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class OneCameraView extends Activity
{
	private final static String TAG = "Class OneCameraView";
	/**
	 * Item id of the disabled title entry, and also the position that menu.getItem(TITLE) reads it
	 * back from.
	 */
	private final static int TITLE = 0;
	private Bundle bundle;
	/**
	 * Static because the static handler formats the clock with them; both run on the main thread.
	 */
	private static Calendar calendar = Calendar.getInstance();
	@SuppressLint("SimpleDateFormat") private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Static so the handler can remove the current panel from the layout when the video cannot be
	 * reached.
	 */
	private static DrawPanel panel;
	private GlobalAppContext appContext;
	private DatePicker dateFrom;
	private TimePicker timeFrom;
	private MediaPlayer player;
	private OneCameraView mContext;
	private Menu myMenu;
	/**
	 * Set to the newest instance in createActivity; the static handler uses it to find views and
	 * strings.
	 */
	private static OneCameraView mContextStat;
	private String name;
	private String udId;
	private int mode;
	private int oId;
	/**
	 * Archive position in seconds, kept across pause and state restore so that playback resumes
	 * there; 0 means the intent's start time is used.
	 */
	private long savedTimestampPoint;
	/**
	 * Archive bounds in seconds; both are 0 outside archive mode.
	 */
	private long startTimestamp;
	private long endTimestamp;
	private RelativeLayout mainLayout;
	private Thread background;
	/**
	 * Loading dialog shared with the static handler, which dismisses it once the clock shows
	 * progress or the wait times out.
	 */
	private static ProgressDialog waitToLoad;
	/**
	 * Written by the lifecycle methods and the handler and read by the clock thread; while it is
	 * false the thread sends no messages.
	 */
	private static boolean playerStillPlays;
	/**
	 * Clock thread period in milliseconds, so each handler message stands for about one second of
	 * wall time.
	 */
	private static final long TIMEREFRESH = 1000;
	private boolean analyticOn = false;
	/**
	 * Set on return from the event log so that the next RefreshCamView ignores the intent's mode
	 * and plays live.
	 */
	private boolean returnToLive = false;
	private String credentials;
	/**
	 * True once a new intent has already refreshed the view, so the onResume that follows does not
	 * rebuild it; pauseActivity clears it.
	 */
	private boolean refreshCamAlreadyExec;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Any setup failure is logged and the activity finishes rather than showing a half-built
		// screen.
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
	protected void onResume()
	{
		super.onResume();
		try
		{
			resumeActivity();
		}
		catch (Exception e)
		{
			ShowErrorAndFinish(e, "Can't resume a screen");
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		setIntent(intent);
        try
		{
        	// Android pauses an activity before delivering a new intent, so the clock thread and
        	// playback from the previous intent are already stopped at this point.
        	waitToLoad.show();
        	
      		// The mode falls back to live when the new intent carries none.
      		mode = intent.getIntExtra("mode", Utl.LIVEMODE);
        	
        	// Stopped before RefreshCamView replaces the player field, so the old stream does not
        	// keep running.
        	if (player != null){
        		
        		player.stop();
        		
        	}
   
        	// Clearing the saved position makes a newly requested archive start at the intent's
        	// startTimestamp instead of the previous clip's point.
        	savedTimestampPoint = 0;
        	
        	playerStillPlays = true; 
        	
			RefreshCamView();
			startClockThread();
			// Tells the coming onResume that the view and clock thread are already set up.
			refreshCamAlreadyExec = true; 
			
		}
		catch (Exception e)
		{
			ShowErrorAndFinish(e, "Error in onNewIntent");
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			pauseActivity();
		}
		catch (Exception e)
		{
			ShowErrorAndFinish(e, "Can't make a pause");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		try
		{
			getMenuInflater().inflate(R.menu.emptymenu, menu);
			// Live is always offered; archive needs credential "A" and events need "v", each
			// checked through Utl.conteinsCredential.
			menu.add(0, Utl.LIVEMODE, 1, getString(R.string.live));
			if (Utl.conteinsCredential(credentials, "A"))
				menu.add(0, Utl.ARCHIVEMODE, 2, getString(R.string.archive));
			if (Utl.conteinsCredential(credentials, "v"))
				menu.add(0, Utl.EVENTMODE, 3, getString(R.string.events));

			String prefix = "";

			// Event mode or any other mode leaves the prefix empty, giving a title such as " : #7
			// Name".
			switch (mode)
			{
				case Utl.LIVEMODE:
					prefix = getString(R.string.live);
					// The PTZ entry is added only in live mode, and RefreshCamView later removes
					// or re-adds it when the mode changes.
					if (isPTZAvalable(oId, credentials)) menu.add(0, Utl.PTZMODE, 4, getString(R.string.ptz));
					break;
				case Utl.ARCHIVEMODE:
					prefix = getString(R.string.archive);
			}

			String camInfo = name;
			// Example: udId "12" gives "Live : [12] Name"; a blank udId with oId 7 gives "Live :
			// #7 Name".
			String textTmp = udId.trim();
			if (textTmp.length() > 0)
				prefix += " : " + "[" + textTmp + "] ";
			else
				prefix += " : " + "#" + oId + " ";

			menu.add(0, TITLE, 0, prefix + camInfo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// getItem takes a position, not an id, so this relies on the title, added with order
			// 0, sorting first.
			menu.getItem(TITLE).setCheckable(false);
			menu.getItem(TITLE).setEnabled(false);
			myMenu = menu;

		}
		catch (Exception e)
		{
			ShowErrorAndFinish(e, "Can't create an Options Menu");
		}

		// The menu is shown even if building it failed, though the failure has already called
		// finish().
		return true;
	}

	private boolean isPTZAvalable(int objId, String credentials)
	{
		// PTZ needs a PTZ-capable device and either credential "P" or "p"; saving presets below
		// accepts only "P".
		return appContext.isPTZDev(objId) && (Utl.conteinsCredential(credentials, "P") || Utl.conteinsCredential(credentials, "p"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Held in a field because the archive dialog's button listeners read this bundle later,
		// when they fire.
		bundle = new Bundle();
		bundle.putString("camName", name);
		bundle.putString("camUdId", udId);
		bundle.putInt("objId", oId);
		bundle.putString("credentials", credentials);

		switch (item.getItemId()) {

			case Utl.LIVEMODE:

				try
				{
					bundle.putInt("mode", Utl.LIVEMODE);
					// The camera is relaunched with mode live; the new intent then goes through
					// onNewIntent or onCreate.
					startActivity(new Intent(OneCameraView.this, OneCameraView.class).putExtras(bundle));
					return true;
				}
				catch (Exception e)
				{
					ShowErrorAndFinish(e, "Can't present a live video");
				}
				
				break;

			case Utl.ARCHIVEMODE:

				bundle.putInt("mode", Utl.ARCHIVEMODE);
				// Dialog for picking the archive start; each duration button starts the playback
				// request.
				final Dialog dialog = new Dialog(OneCameraView.this, R.style.FullHeightDialog);

				dialog.setContentView(R.layout.from_to_arhive_view);
				dialog.setCancelable(true);
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

				TextView text = (TextView) dialog.findViewById(R.id.title);
				text.setText(getString(R.string.start_playback_from)+" : ");
				
				dateFrom = (DatePicker) dialog.findViewById(R.id.datepicker_from);
				dateFrom.setCalendarViewShown(false);
				dateFrom.setAlpha(50f);
				timeFrom = (TimePicker) dialog.findViewById(R.id.timepicker_from);

				// Pre-fills the pickers with local time minus 15 minutes, e.g. opening at 10:20
				// shows 10:05.
				Calendar cal = Calendar.getInstance();
				cal.setTimeZone(TimeZone.getDefault());
				cal.add(Calendar.MINUTE, -15);

				dateFrom.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				timeFrom.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timeFrom.setCurrentMinute(cal.get(Calendar.MINUTE));

				// The 5, 10 and 15 minute buttons differ only in how many minutes
				// setDateTimeForDialog adds to the chosen start to form the end.
				Button button_5min = (Button) dialog.findViewById(R.id.button_5min);
				button_5min.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							setDateTimeForDialog(bundle, 5, dialog);
						}
						catch (Exception e)
						{
							dialog.dismiss();
							ShowErrorAndFinish(e, "Can't present an archive");
						}
					}
				});

				Button button_10min = (Button) dialog.findViewById(R.id.button_10min);
				button_10min.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							setDateTimeForDialog(bundle, 10, dialog);
						}
						catch (Exception e)
						{
							dialog.dismiss();
							ShowErrorAndFinish(e, "Can't present an archive");
						}
					}
				});

				Button button_15min = (Button) dialog.findViewById(R.id.button_15min);
				button_15min.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							setDateTimeForDialog(bundle, 15, dialog);
						}
						catch (Exception e)
						{
							dialog.dismiss();
							ShowErrorAndFinish(e, "Can't present an archive");
						}
					}
				});
				// The full-width layout parameters are applied just before showing, once the
				// content view is set.
				dialog.getWindow().setAttributes(lp);
				dialog.show();
				return true;
				
			case Utl.EVENTMODE:
				
				 try
			        {
			           bundle.putInt("mode", Utl.EVENTMODE);
		               // The event log gets only the object id, as a string, and the "onecam"
		               // type; the result is handled in onActivityResult.
		               Intent intent1 = new Intent(mContext, EventlogContainer.class);
			           intent1.setType("onecam"); 
			           // This local bundle shadows the field inside the try block, so the mode
			           // written above goes into the field, not into intent1.
			           Bundle bundle = new Bundle();
			           bundle.putString("objId", "" + oId);
			           intent1.putExtras(bundle);
					   // This request code is what onActivityResult checks to switch back to live.
					   startActivityForResult(intent1, Utl.EVENTMODE); 
			        }
			        catch (Exception e)
			        {
			           ShowErrorAndFinish(e, "Can't present the eventlog");
			        }
		
				break;
			
			case Utl.PTZMODE:
				showPTZScreen(); 
				break;

			default:
				break;
		}
		
		// Only the live and archive branches report the item as handled.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case Utl.EVENTMODE:
				// The event log launch; the next refresh then shows live
				// video whatever mode the intent carries.
				returnToLive = true;
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Uses the same rule as pauseActivity: with endTimestamp 1000, a time of 990 is saved,
		// while 996 (only 4 s from the end) is not.
		long timePoint = player.getTimeSecond();
		// The position is kept only when it is positive and more than 5 s before endTimestamp;
		// otherwise the earlier saved value stays.
		if (timePoint > 0 && (endTimestamp - timePoint) > 5) savedTimestampPoint = timePoint;

		outState.putLong("savedTimestampPoint", savedTimestampPoint);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// The restored point is picked up by the next RefreshCamView if the mode is archive.
		savedTimestampPoint = savedInstanceState.getLong("savedTimestampPoint");
	}

	private void createActivity()
	{
		// Must come before any content is set, and RefreshCamView sets the content later; the
		// window rejects a feature requested after that.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		// When no logo file exists, decodeFile gives null and the action bar keeps its default
		// icon.
		Bitmap bmp = BitmapFactory.decodeFile(getFilesDir().toString() + "/logo.png");
		if (bmp != null)
		{
			actionBar.setIcon(new BitmapDrawable(getResources(), bmp));
		}
		actionBar.show();
		myMenu = null;
		name = "";
		udId = "";
		mode = Utl.LIVEMODE;
		savedTimestampPoint = 0;
		credentials = "";
		mContext = this;
		mContextStat = this;
		sdf.setTimeZone(TimeZone.getDefault());
		// ProgressDialog.show already displays the dialog; it stays up until the handler or
		// stopClockThread dismisses it.
		waitToLoad = ProgressDialog.show(this, "", getString(R.string.loading), true);
		refreshCamAlreadyExec = false; 
		waitToLoad.show();
	}

	private void resumeActivity() throws Exception
	{
		appContext = GlobalAppContext.getInstance();
		// Playback and PTZ calls all go through appContext, so resume fails early and the caller
		// finishes the activity.
		if (appContext == null || appContext.getMc() == null) throw new Exception("Null context after resume");
		playerStillPlays = true;
		// Skipped right after onNewIntent, which has already refreshed the view and started the
		// clock.
		if (!refreshCamAlreadyExec)
		{
			if (waitToLoad != null && !waitToLoad.isShowing()) waitToLoad.show();
			RefreshCamView();
			startClockThread();
		}
	}

	private void pauseActivity()
	{

		// The clock thread is stopped before the player so it cannot post times from a stopped
		// player.
		stopClockThread();

		player.stop();

		long timePoint = player.getTimeSecond();
		if (timePoint > 0 && (endTimestamp - timePoint) > 5) savedTimestampPoint = timePoint;

		// Clearing the flag makes the next onResume rebuild the view and restart playback from
		// savedTimestampPoint.
		refreshCamAlreadyExec = false; 
		
		playerStillPlays = false;
		super.onPause();
	}

	/**
	 * Each call starts a new thread and only the newest is kept in background, so every start must
	 * be matched by stopClockThread.
	 */
	private void startClockThread()
	{

		// Posts the player time to the handler once a second while the player runs
		background = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					boolean firstMsg = true;
					
					// Interruption usually lands in sleep and breaks the loop there; the
					// interrupted() check catches it between sleeps.
					while (!Thread.interrupted())
					{
						try
						{
							Thread.sleep(TIMEREFRESH);
						}
						catch (InterruptedException e)
						{
							Log.i(TAG, "run break");
							break;
						}
						
						// While playback is flagged as stopped, nothing is sent and firstMsg is
						// re-armed, so the first message after a restart resets the handler's
						// stall counters.
						if (playerStillPlays)
						{
							Message msg = new Message();
							Bundle bundle = new Bundle();
							bundle.putBoolean("upd", firstMsg);
							bundle.putInt("currentMode", mode);
							// The time counts as ready only when the clock view exists, a player
							// exists, and both of its time parts are non-zero.
							Boolean alreadyInit = false;
							if (mContextStat.findViewById(R.id.onecam_text_clock) != null && player != null && player.getTimeSecond() != 0 && player.getTimeUSecond() != 0) alreadyInit = true;
							bundle.putBoolean("alreadyInit", alreadyInit);
							// Combines the time into milliseconds: 100 s and a sub-second part of
							// 250000 give 100 * 1000 + 250 = 100250.
							bundle.putLong("startTime", player.getTimeSecond() * 1000 + player.getTimeUSecond() / 1000);
							msg.setData(bundle);
							handler.sendMessage(msg);
							firstMsg = false;
						}
						else
							firstMsg = true;
					}
				}
				catch (Exception e)
				{
					// Any other failure in the loop ends the thread and finishes the activity.
					ShowErrorAndFinish(e, "thread run exception with null message");
				}
			}
		});

		background.start();
	}

	/**
	 * Expects a thread started by startClockThread; with background null the interrupt call would
	 * throw.
	 */
	private void stopClockThread()
	{

		background.interrupt();

		try
		{
			// join waits until the loop has exited, so no message from this thread arrives after
			// the dismissal below.
			background.join();
			background = null;
			if (waitToLoad != null)
			{
				waitToLoad.dismiss();
			}
		}
		catch (InterruptedException e)
		{
			if (e.getMessage() != null)
				Log.e(TAG, e.getMessage());
			// If the waiting thread is itself interrupted, the activity closes instead of
			// continuing half stopped.
			finish(); 
		}
	}

	// Shows the player clock and reports a stalled or unreachable video
	static volatile Handler handler = new Handler()
	{

		// If no valid player time has arrived for this many milliseconds since dtMili, the video
		// is reported as not accessible.
		private final int MAXINTERVALTOWAIT = 10 * 1000;
		// These three fields hold the last three texts the clock showed, oldest first, so each new
		// time can be compared with the one from three ticks back.
		private String previousText1 = "";
		private String previousText2 = "";
		private String previousText3 = "";
		// Counts ticks whose clock matched the one from three ticks earlier; only a first message
		// (upd) clears it.
		private int attempts = 0;
		// Time of the last progress or restart; the timeout below is measured from it.
		private long dtMili = System.currentTimeMillis();

		@Override
		public void handleMessage(Message msg)
		{
			boolean upd = msg.getData().getBoolean("upd");
			boolean alreadyInit = msg.getData().getBoolean("alreadyInit");
			int currentMode = msg.getData().getInt("currentMode");
			long startTime = msg.getData().getLong("startTime");

			// The first message after playback (re)starts gives a fresh 10 s window and a cleared
			// stall count.
			if (upd)
			{
				attempts = 0;
				dtMili = System.currentTimeMillis();
			}

			// When the player's time is valid, the clock is updated; otherwise only the timeout
			// check can run.
			if (alreadyInit)
			{
				calendar.setTimeInMillis(startTime);

				String sdt = sdf.format(calendar.getTimeInMillis());
				TextView newTextClock = (TextView) mContextStat.findViewById(R.id.onecam_text_clock);
				// Shifts the window before writing the new text, so previousText1 ends up holding
				// the value shown three ticks ago.
				previousText1 = previousText2;
				previousText2 = previousText3;
				previousText3 = (String) newTextClock.getText();
				newTextClock.setText(sdt);

				// Live mode skips the stall check and every valid time counts as progress.
				if (currentMode != Utl.LIVEMODE)
				{
					// Example: if 10:00:05 was shown three ticks ago and is shown again now, the
					// archive clock has not moved in about three seconds.
					if (sdt.compareToIgnoreCase(previousText1) == 0)
					{
						attempts++;

						// The third such match declares the archive player stopped; clearing
						// playerStillPlays then stops the clock thread's messages.
						if (attempts > 2)
						{
							playerStillPlays = false;

							String strVideoInfomessage = mContextStat.getString(R.string.player_stopped);
							TextView playerInfoMsg = (TextView) mContextStat.findViewById(R.id.onecam_player_info);
							playerInfoMsg.bringToFront();
							playerInfoMsg.setText(strVideoInfomessage);

						}
					}
					else
					{
						// Any change in the clock counts as progress and refreshes the timeout
						// reference.
						dtMili = System.currentTimeMillis();
						playerStillPlays = true;
						if (waitToLoad != null && waitToLoad.isShowing()) waitToLoad.dismiss();
					}
				}
				else
				{
					dtMili = System.currentTimeMillis();
					playerStillPlays = true;
					if (waitToLoad != null && waitToLoad.isShowing()) waitToLoad.dismiss();
				}
			}
			else if (System.currentTimeMillis() - dtMili > MAXINTERVALTOWAIT)
			{
				// Reached when no valid time has arrived for over 10 s: the panel is swapped for a
				// placeholder background and the user is told.
				playerStillPlays = false;

				RelativeLayout myLayout = (RelativeLayout) mContextStat.findViewById(R.id.onecam_layout);
				myLayout.removeView(panel);
				myLayout.setBackgroundResource(R.drawable.empty_video);

				TextView playerInfoMsg = (TextView) mContextStat.findViewById(R.id.onecam_player_info);
				playerInfoMsg.bringToFront();
				playerInfoMsg.setText(mContextStat.getString(R.string.video_not_accessible));

				Toast.makeText(mContextStat, mContextStat.getString(R.string.video_not_accessible), Toast.LENGTH_SHORT).show();
				if (waitToLoad != null && waitToLoad.isShowing()) waitToLoad.dismiss();
			}
		}
	};

	/**
	 * Rebuilds the whole screen for the current intent: sets the layout, reads the extras, creates
	 * the panel and player, starts the stream and updates the title. Callers start the clock
	 * thread after it.
	 */
	private void RefreshCamView()
	{

		// A fresh layout each time drops the previous panel and player view.
		setContentView(R.layout.onecam);
		boolean isConnValid = true;

		try
		{
			// Missing int extras read as 0 and missing strings as null, so an intent without
			// "mode" takes the value 0.
			oId = getIntent().getExtras().getInt("objId");
			name = getIntent().getExtras().getString("camName");
			udId = getIntent().getExtras().getString("camUdId");
			mode = getIntent().getExtras().getInt("mode");
			analyticOn = getIntent().getExtras().getBoolean("analytic");
			credentials = getIntent().getExtras().getString("credentials");

			if (returnToLive)
			{
				mode = Utl.LIVEMODE;
				returnToLive = false;
			}
			
			// A saved point wins over the intent's start, so an archive resumed after a pause
			// continues where it stopped, while the end stays the intent's.
			if (mode == Utl.ARCHIVEMODE)
			{
				if (savedTimestampPoint > 0) startTimestamp = savedTimestampPoint;
				else
					startTimestamp = getIntent().getExtras().getLong("startTimestamp");

				endTimestamp = getIntent().getExtras().getLong("endTimestamp");
			}
			else
			{
				startTimestamp = 0;
				endTimestamp = 0;
			}
		
		}
		catch (Exception e)
		{
			// finish() only schedules the close, so the method continues below with whatever
			// fields were read.
			if (waitToLoad != null) waitToLoad.dismiss();
			
			if (e.getMessage() != null) Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();

			finish();
		}

		mainLayout = (RelativeLayout) findViewById(R.id.onecam_layout);

		// 26 dp converted to pixels is passed to the panel, which hands it to player.paint with
		// the screen size.
		float tvToolbatHeigh = Utl.convertDpToPixel(26, getApplicationContext());

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		panel = new DrawPanel(this, tvToolbatHeigh, metrics.widthPixels, metrics.heightPixels);
		WindowManager.LayoutParams wl = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		panel.setLayoutParams(wl);

		mainLayout.setBackgroundColor(Color.BLACK);
		mainLayout.addView(panel);
		mainLayout.setClickable(true);
		mainLayout.setOnLongClickListener(longClickListener);

		// The player draws into the panel; DrawPanel.onDraw calls player.paint.
		player = new MediaPlayer(panel);

		String uDid = udId.trim();
		String camInfo = "";

		// Same label rule as the options menu: "[udId] " when set, otherwise "#oId ".
		if (uDid.length() > 0)
			camInfo = "[" + uDid + "] ";
		else
			camInfo = "#" + oId + " ";

		String url = "";
		String strTitleMode="";

		// Modes other than live and archive start no playback and leave the title mode prefix empty.
		switch (mode)
		{

			case Utl.LIVEMODE:
				// Removing before adding keeps a single PTZ entry when a live refresh happens with
				// the menu already built.
				if (myMenu != null)
				{
					myMenu.removeItem(Utl.PTZMODE);
					if (isPTZAvalable(oId, credentials)) myMenu.add(0, Utl.PTZMODE, 4, getString(R.string.ptz));
				}
				strTitleMode = getString(R.string.live);

				try
				{
					url = appContext.getLiveMediaUrl(oId, analyticOn);
				}
				catch (Exception e)
				{
					if (e.getMessage() != null)
						Log.e(TAG, e.getMessage());
					else
						Log.e(TAG, "Retriving Live Url error occured ");
					isConnValid = false;
				}

				// With no URL, nothing plays and the handler reports the video as not accessible
				// after 10 s.
				if (isConnValid) playVideo(url); 

				break;

			case Utl.ARCHIVEMODE:

				if (myMenu != null) myMenu.removeItem(Utl.PTZMODE);
				strTitleMode = getString(R.string.archive);
				try
				{
					url = appContext.getArchiveMediaUrl(oId, startTimestamp, endTimestamp, analyticOn);
				}
				catch (Exception e)
				{
					if (e.getMessage() != null)
						Log.e(TAG, e.getMessage());
					else
						Log.e(TAG, "Retriving Archive Url error occured ");
					isConnValid = false;
				}
				
				if (isConnValid) playVideo(url); 
				
				break;

		}
		
		// Only updates an existing menu; when the menu does not exist yet, onCreateOptionsMenu
		// builds the title from the fields set here.
		if (myMenu != null) myMenu.getItem(TITLE).setTitle(strTitleMode + " : " + camInfo + name);

		// Clears any stopped or not-accessible message left from the previous stream.
		TextView playerInfoMsg = (TextView) mContextStat.findViewById(R.id.onecam_player_info);
		playerInfoMsg.setText("");

		TextView txtTitle = (TextView) findViewById(R.id.onecam_text_clock);
		txtTitle.bringToFront();

	}

	/**
	 * Builds a full-width PTZ dialog with ten movement and zoom buttons on the left and ten preset
	 * buttons on the right.
	 */
	private void showPTZScreen()
	{

		final Dialog ptz = new Dialog(OneCameraView.this, R.style.Transparent);
		ptz.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ptz.setContentView(R.layout.ptz);
		ptz.setCancelable(true);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(ptz.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		LinearLayout leftLayout = (LinearLayout) ptz.findViewById(R.id.ptz_left);
		LinearLayout rightLayout = (LinearLayout) ptz.findViewById(R.id.ptz_right);

		Button ptzUp = (Button) leftLayout.findViewById(R.id.ptzup);
		Button ptzUpRight = (Button) leftLayout.findViewById(R.id.ptzupright);
		Button ptzUpLeft = (Button) leftLayout.findViewById(R.id.ptzupleft);
		Button ptzRight = (Button) leftLayout.findViewById(R.id.ptzright);
		Button ptzLeft = (Button) leftLayout.findViewById(R.id.ptzleft);
		Button ptzDownRight = (Button) leftLayout.findViewById(R.id.ptzdwright);
		Button ptzDownLeft = (Button) leftLayout.findViewById(R.id.ptzdwleft);
		Button ptzDown = (Button) leftLayout.findViewById(R.id.ptzdw);
		Button ptzZoomIn = (Button) leftLayout.findViewById(R.id.ptzzoomin);
		Button ptzZoomOut = (Button) leftLayout.findViewById(R.id.ptzzoomout);

		Button ptzPreset1 = (Button) rightLayout.findViewById(R.id.ptzpreset1);
		Button ptzPreset2 = (Button) rightLayout.findViewById(R.id.ptzpreset2);
		Button ptzPreset3 = (Button) rightLayout.findViewById(R.id.ptzpreset3);
		Button ptzPreset4 = (Button) rightLayout.findViewById(R.id.ptzpreset4);
		Button ptzPreset5 = (Button) rightLayout.findViewById(R.id.ptzpreset5);
		Button ptzPreset6 = (Button) rightLayout.findViewById(R.id.ptzpreset6);
		Button ptzPreset7 = (Button) rightLayout.findViewById(R.id.ptzpreset7);
		Button ptzPreset8 = (Button) rightLayout.findViewById(R.id.ptzpreset8);
		Button ptzPreset9 = (Button) rightLayout.findViewById(R.id.ptzpreset9);
		Button ptzPreset10 = (Button) rightLayout.findViewById(R.id.ptzpreset10);

		// A long press on a preset saves the current position to it, and a normal click moves the
		// camera to it.
		ptzPreset1.setOnLongClickListener(ptzLongClickListener);
		ptzPreset2.setOnLongClickListener(ptzLongClickListener);
		ptzPreset3.setOnLongClickListener(ptzLongClickListener);
		ptzPreset4.setOnLongClickListener(ptzLongClickListener);
		ptzPreset5.setOnLongClickListener(ptzLongClickListener);
		ptzPreset6.setOnLongClickListener(ptzLongClickListener);
		ptzPreset7.setOnLongClickListener(ptzLongClickListener);
		ptzPreset8.setOnLongClickListener(ptzLongClickListener);
		ptzPreset9.setOnLongClickListener(ptzLongClickListener);
		ptzPreset10.setOnLongClickListener(ptzLongClickListener);

		ptzUp.setOnClickListener(ptzClickListener);
		ptzUpRight.setOnClickListener(ptzClickListener);
		ptzUpLeft.setOnClickListener(ptzClickListener);
		ptzRight.setOnClickListener(ptzClickListener);
		ptzLeft.setOnClickListener(ptzClickListener);
		ptzDownRight.setOnClickListener(ptzClickListener);
		ptzDownLeft.setOnClickListener(ptzClickListener);
		ptzDown.setOnClickListener(ptzClickListener);
		ptzZoomIn.setOnClickListener(ptzClickListener);
		ptzZoomOut.setOnClickListener(ptzClickListener);
		ptzPreset1.setOnClickListener(ptzClickListener);
		ptzPreset2.setOnClickListener(ptzClickListener);
		ptzPreset3.setOnClickListener(ptzClickListener);
		ptzPreset4.setOnClickListener(ptzClickListener);
		ptzPreset5.setOnClickListener(ptzClickListener);
		ptzPreset6.setOnClickListener(ptzClickListener);
		ptzPreset7.setOnClickListener(ptzClickListener);
		ptzPreset8.setOnClickListener(ptzClickListener);
		ptzPreset9.setOnClickListener(ptzClickListener);
		ptzPreset10.setOnClickListener(ptzClickListener);

		ptz.getWindow().setAttributes(lp);
		ptz.show();
	}

	/**
	 * A long press on the video opens PTZ only in live mode on a PTZ-capable camera with PTZ
	 * credentials; otherwise a toast explains it is unavailable.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{

		@Override
		public boolean onLongClick(View v)
		{
			if (mode == Utl.LIVEMODE)
			{
				if (isPTZAvalable(oId, credentials))
					showPTZScreen();
				else
					Toast.makeText(getApplicationContext(), getString(R.string.ptz_not_avalable), Toast.LENGTH_SHORT).show();
			}
			else
				Toast.makeText(getApplicationContext(), getString(R.string.ptz_not_avalable), Toast.LENGTH_SHORT).show();
			return true;
		}
	};

	View.OnLongClickListener ptzLongClickListener = new View.OnLongClickListener()
	{

		private boolean success = false;

		private boolean savePreset(int id)
		{

			// An id not in the list leaves success true without saving anything.
			success = true;

			try
			{
				if (id == R.id.ptzpreset1)
					appContext.savePtzPreset(oId, 1);
				else if (id == R.id.ptzpreset2)
					appContext.savePtzPreset(oId, 2);
				else if (id == R.id.ptzpreset3)
					appContext.savePtzPreset(oId, 3);
				else if (id == R.id.ptzpreset4)
					appContext.savePtzPreset(oId, 4);
				else if (id == R.id.ptzpreset5)
					appContext.savePtzPreset(oId, 5);
				else if (id == R.id.ptzpreset6)
					appContext.savePtzPreset(oId, 6);
				else if (id == R.id.ptzpreset7)
					appContext.savePtzPreset(oId, 7);
				else if (id == R.id.ptzpreset8)
					appContext.savePtzPreset(oId, 8);
				else if (id == R.id.ptzpreset9)
					appContext.savePtzPreset(oId, 9);
				else if (id == R.id.ptzpreset10)
					appContext.savePtzPreset(oId, 10);
			}
			catch (Exception e)
			{
				success = false;
				if (e.getMessage() != null)
					Log.e(TAG, e.getMessage());
				else
					Log.e(TAG, "Preset was not saved");
			}

			return success;
		}

		@Override
		public boolean onLongClick(View v)
		{
			// Saving needs the uppercase "P" credential, so a user with only "p" can move the
			// camera but not store presets.
			if (Utl.conteinsCredential(credentials, "P")) success = savePreset(v.getId());
			else success = false;

			if (!success)
				Toast.makeText(getApplicationContext(), R.string.preset_was_not_saved, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getApplicationContext(), R.string.preset_was_saved, Toast.LENGTH_SHORT).show();

			// Returning false does not consume the long press, so the view then also performs the
			// click, which moves to that preset.
			return success;
		}
	};

	/**
	 * Maps each button id to a single PTZ command on appContext and shows a toast when the command
	 * throws.
	 */
	View.OnClickListener ptzClickListener = new View.OnClickListener()
	{

		private boolean success = false;

		@Override
		public void onClick(View v)
		{

			success = ptzCommandExec(v.getId());
			if (!success) Toast.makeText(mContext, "PTZ command was not executed", Toast.LENGTH_SHORT).show();
		}

		private boolean ptzCommandExec(int id)
		{

			// Ids matching no branch count as success and show no toast.
			success = true;

			try
			{
				if (id == R.id.ptzup)
					appContext.stepPtzUp(oId);
				else if (id == R.id.ptzright)
					appContext.stepPtzRight(oId);
				else if (id == R.id.ptzleft)
					appContext.stepPtzLeft(oId);
				else if (id == R.id.ptzdw)
					appContext.stepPtzDown(oId);
				else if (id == R.id.ptzupright)
					appContext.stepPtzUpRight(oId);
				else if (id == R.id.ptzupleft)
					appContext.stepPtzUpLeft(oId);
				else if (id == R.id.ptzdwright)
					appContext.stepPtzDownRight(oId);
				else if (id == R.id.ptzdwleft)
					appContext.stepPtzDownLeft(oId);
				else if (id == R.id.ptzzoomin)
					appContext.execPtzZoomIn(oId);
				else if (id == R.id.ptzzoomout)
					appContext.execPtzZoomOut(oId);

				else if (id == R.id.ptzpreset1)
					appContext.execPtzPreset(oId, 1);
				else if (id == R.id.ptzpreset2)
					appContext.execPtzPreset(oId, 2);
				else if (id == R.id.ptzpreset3)
					appContext.execPtzPreset(oId, 3);
				else if (id == R.id.ptzpreset4)
					appContext.execPtzPreset(oId, 4);
				else if (id == R.id.ptzpreset5)
					appContext.execPtzPreset(oId, 5);
				else if (id == R.id.ptzpreset6)
					appContext.execPtzPreset(oId, 6);
				else if (id == R.id.ptzpreset7)
					appContext.execPtzPreset(oId, 7);
				else if (id == R.id.ptzpreset8)
					appContext.execPtzPreset(oId, 8);
				else if (id == R.id.ptzpreset9)
					appContext.execPtzPreset(oId, 9);
				else if (id == R.id.ptzpreset10) appContext.execPtzPreset(oId, 10);

			}
			catch (Exception e)
			{
				success = false;
			}

			return success;
		}
	};

	/**
	 * A view that clears itself to black and lets the player draw the current frame below the
	 * header height; drawing errors are only logged.
	 */
	private class DrawPanel extends View
	{

		private float headerHeigh;
		private int screenWidth;
		private int screenHeigh;

		public DrawPanel(Context context, float headerHeigh, int screenWidth, int screenHeigh)
		{
			super(context);
			this.headerHeigh = headerHeigh;
			this.screenWidth = screenWidth;
			this.screenHeigh = screenHeigh;

		}

		@Override
		public void onDraw(Canvas canvas)
		{
			canvas.drawColor(Color.BLACK);
			if (player != null)
				try
				{
					player.paint(canvas, (int) headerHeigh, screenWidth, screenHeigh);
				}
				catch (Exception e)
				{
					if (e.getMessage() != null)
						Log.e(TAG, e.getMessage());
				}
		}
	}

	/**
	 * Converts the picker values to epoch seconds in the default time zone; the month is
	 * zero-based as DatePicker gives it, and the division drops Calendar's leftover milliseconds.
	 */
	private long getTimestampFrom(int year, int month, int day, int hour, int minute)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, minute, 0);
		return calendar.getTimeInMillis() / 1000;
	}

	/**
	 * Same as getTimestampFrom, plus minToAdd minutes; e.g. 10:00 with 5 gives a value 300 seconds
	 * later.
	 */
	private long getTimestampTo(int year, int month, int day, Integer hour, Integer minute, int minToAdd)
	{
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day, hour, minute, 0);
		cal.add(Calendar.MINUTE, minToAdd);
		return cal.getTimeInMillis() / 1000;
	}

	/**
	 * Writes the chosen range in epoch seconds into the shared bundle and relaunches this
	 * activity, whose mode was already set to archive when the dialog opened.
	 */
	private void setDateTimeForDialog(Bundle bundle, int minToAdd, Dialog dialog)
	{
		long startTimeStamp = getTimestampFrom(dateFrom.getYear(), dateFrom.getMonth(), dateFrom.getDayOfMonth(), timeFrom.getCurrentHour(), timeFrom.getCurrentMinute());
		long endTimeStamp = getTimestampTo(dateFrom.getYear(), dateFrom.getMonth(), dateFrom.getDayOfMonth(), timeFrom.getCurrentHour(), timeFrom.getCurrentMinute(), minToAdd);
		bundle.putLong("startTimestamp", startTimeStamp);
		bundle.putLong("endTimestamp", endTimeStamp);
		dialog.dismiss();
		startActivity(new Intent(OneCameraView.this, OneCameraView.class).putExtras(bundle));
	}
	
	/**
	 * Playback errors are only logged; the user learns of them through the handler's 10 s timeout.
	 */
	private void playVideo(String url){
		
			try
			{
				player.play(url);
			}
			catch (Exception e)
			{
				if (e.getMessage() != null)
					Log.e(TAG, e.getMessage());
				else
					Log.e(TAG, "Playing Video Url error occured ");
			}			
	}
	
	/**
	 * Common failure path: closes the loading dialog, logs the exception message or the given
	 * fallback, and finishes the activity.
	 */
	private void ShowErrorAndFinish(Exception e, String defaultMessage){
		if (waitToLoad != null && waitToLoad.isShowing())
			waitToLoad.dismiss();
		if (e.getMessage() != null) 
			Log.e(TAG, e.getMessage());
		else
            Log.e(TAG, defaultMessage);
		finish();
	}
}
