/*
 * Plays an archived event of one device between a start and an end timestamp, with the playback
 * clock shown over the video. resumeActivity builds the view, gets the archive URL from
 * GlobalAppContext and starts the player, then starts a background thread. Once a second that
 * thread posts the player's position to the static handler. The handler updates the clock, hides
 * the loading dialog once the clock moves, and reports a stalled or unreachable stream.
 * pauseActivity stops the thread before the player and remembers the position reached, so the next
 * RefreshCamView resumes from it instead of the intent's start.
 */
package com.alvotro.cavu.api371;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotro.MediaPlayer;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.Utl;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OneEventView extends Activity {
	private RelativeLayout mainLayout;
	private static final int TITLE = 0;
	private OneEventView mContext;
	/**
	 * Static so the static handler can dismiss it; created in createActivity and shown again on
	 * each resume.
	 */
	private static ProgressDialog waitToLoad;
	private String udId;
	private Thread background;
	/**
	 * Latest instance, used by the static handler to find views and strings.
	 */
	private static OneEventView mContextStat;
	private long startTimestamp;
	private long endTimestamp;
	private static final String TAG = "OneEventView";
	private GlobalAppContext appContext;
	/**
	 * Position to restart from; 0 means none, so playback starts at the intent's startTimestamp.
	 */
	private long savedTimestampPoint;
	private static DrawPanel panel;
	private String name;
	private int oId;
	private MediaPlayer player;
	/**
	 * The clock thread posts ticks only while this is true; it is cleared on a stall, a timeout, a
	 * URL or play failure, and on pause.
	 */
	private static boolean playerStillPlays;
	private static Calendar calendar = Calendar.getInstance();
	private static final long TIMEREFRESH = 1000;
	/**
	 * Wall-clock time of the thread start or the last clock change; the handler's 10 s unreachable
	 * check measures from it.
	 */
	private static long dtMili = 0;

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private String eventNumber = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			createActivity();
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in OnCreate");
		}
	}

	private void createActivity() {
		// Remove Title Bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, which first runs in
		// RefreshCamView on resume.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE
		        | ActionBar.DISPLAY_SHOW_HOME);
		// The logo file is optional; when it does not decode, the default action bar icon stays.
		Bitmap bmp = BitmapFactory.decodeFile(getFilesDir().toString() + "/logo.png");
		if (bmp != null) {
			actionBar.setIcon(new BitmapDrawable(getResources(), bmp));
		}
		actionBar.show();

		mContext = OneEventView.this;
		mContextStat = mContext;
		waitToLoad = ProgressDialog.show(mContext, "", getString(R.string.loading), true);
		this.name = "";
		this.udId = "";
		this.savedTimestampPoint = 0L;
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
	protected void onPause() {
		super.onPause();
		try {
			pauseActivity();
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onPause");
		}
	}

	private void resumeActivity() throws Exception {
		appContext = GlobalAppContext.getInstance();
		if (appContext == null || appContext.getMc() == null) {
			throw new Exception("Null context after resume");
		}
		waitToLoad.show();
		playerStillPlays = true;
		// RefreshCamView must run first because it creates the player and the clock view that the
		// clock thread reads.
		RefreshCamView();
		startClockThread();

	}

	private void pauseActivity() {
		if (waitToLoad != null && waitToLoad.isShowing()) {
			waitToLoad.dismiss();
		}
		// The thread is interrupted and joined before the player is stopped, so its loop has ended
		// and sends no more ticks.
		stopClockThread();
		if (player != null) {
			player.stop();
		}
		// get offset for fixing problem with metadata lost
		long offset = player.getTimeSecond();
		// An offset is remembered only when it is positive and more than 5 s short of
		// endTimestamp. Otherwise the previously saved point is kept.
		if (offset > 0 && this.endTimestamp - offset > 5) {
			// With endTimestamp 100, an offset of 90 is kept because 100 - 90 = 10 > 5, while 97
			// is not because the gap is only 3.
			this.savedTimestampPoint = offset;
		}
		playerStillPlays = false;

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// get offset for fixing problem with metadata lost
		super.onSaveInstanceState(savedInstanceState);
		long offset = player.getTimeSecond();
		// Same rule as in pauseActivity; the stored value is read back in onRestoreInstanceState,
		// which runs before onResume rebuilds the view.
		if (offset > 0 && this.endTimestamp - offset > 5) {
			this.savedTimestampPoint = offset;
		}
		savedInstanceState.putLong("savedTimestampPoint", this.savedTimestampPoint);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore state members from saved instance
		this.savedTimestampPoint = savedInstanceState.getLong("savedTimestampPoint");
	}

	// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			// Disabled title item describing the archive event
			int order = Menu.NONE;
			int itemId = 0;
			String udIdTrim = udId.trim();
			// With a blank udId, oId 7, name Gate and eventNumber 12 the title reads "Archive : #7
			// Gate  |  Event   12"; a udId of " A1 " gives "[A1] " in place of "#7 ".
			menu.add(TITLE, itemId, order,
			        "Archive : " + (udIdTrim.length() > 0 ? "[" + udIdTrim + "] " : "#" + oId + " ") + name + "  |  "
			                + "Event" + "   " + eventNumber).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// The title is the first item, and disabling it leaves it for display only.
			MenuItem item = menu.getItem(0);
			item.setCheckable(false);
			item.setEnabled(false);

		} catch (Exception e) {
			ShowErrorAndFinish(e, "Can't create an Options Menu");
		}
		return true;
	}

	// Need handler for callbacks to the UI thread
	static volatile Handler handler = new Handler() {
		private final int MAXINTERVALTOWAIT = 10000;
		private int attempts;
		private String previousText1 = "";
		private String previousText2 = "";
		private String previousText3 = "";

		@Override
		public void handleMessage(Message msg) {
			boolean alreadyInit = msg.getData().getBoolean("alreadyInit");
			long timeStart = msg.getData().getLong("startTime");
			if (alreadyInit) {
				// Display Clock
				calendar.setTimeInMillis(timeStart);

				// Detect a stalled player: the clock shows the same time as two ticks before
				String currentText = sdf.format(calendar.getTimeInMillis());
				TextView clock = (TextView) mContextStat.findViewById(R.id.onecam_text_clock);
				// After this shift previousText3 holds the text set by the last tick and
				// previousText1 the text from three ticks back, so a match means the time is the
				// same as three ticks earlier.
				previousText1 = previousText2;
				previousText2 = previousText3;
				previousText3 = (String) clock.getText();
				clock.setText(currentText);
				if (currentText.compareToIgnoreCase(previousText1) == 0) {
					// attempts counts such ticks until the clock moves again. Once it passes 2, the
					// player is flagged as stopped and ticks stop being posted.
					attempts++;
					// This is reached on the third matching tick in a row.
					if (attempts > 2) {
						playerStillPlays = false;
						TextView message = (TextView) mContextStat.findViewById(R.id.onecam_player_info);
						message.bringToFront();
						message.setText(mContextStat.getString(R.string.player_stopped));
					}
				} else {
					// Any clock change counts as progress: it resets the stall count and restarts
					// the 10 s wait.
					dtMili = System.currentTimeMillis();
					attempts = 0;
					playerStillPlays = true;
					if (waitToLoad != null && waitToLoad.isShowing()) {
						waitToLoad.dismiss();
					}
				}
			} else {
				// Positions are not valid yet: after more than 10000 ms with no progress since the
				// thread started or the clock last changed, the panel is removed and the
				// empty-video background and message are shown.
				long timeWaited = System.currentTimeMillis() - dtMili;
				if (timeWaited > MAXINTERVALTOWAIT) {
					playerStillPlays = false;
					RelativeLayout mainLayout = (RelativeLayout) mContextStat.findViewById(R.id.onecam_layout);
					mainLayout.removeView(panel);
					mainLayout.setBackgroundResource(R.drawable.empty_video);
					TextView message = (TextView) mContextStat.findViewById(R.id.onecam_player_info);
					message.bringToFront();
					message.setText(mContextStat.getString(R.string.video_not_accessible));
					Toast.makeText(mContextStat, mContextStat.getString(R.string.video_not_accessible), Toast.LENGTH_SHORT).show();
					if (waitToLoad != null && waitToLoad.isShowing()) {
						waitToLoad.dismiss();
					}
				}
			}
		}
	};

	private void startClockThread() {
		// Creation the methods that will be executed in the Thread
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Starts the 10 s wait that the handler checks while positions are still invalid.
				dtMili = System.currentTimeMillis();
				try {
					// The loop ends on interruption: either this check sees the flag, or sleep
					// throws InterruptedException and the inner catch breaks out.
					while (!Thread.interrupted())
						try {
							Thread.sleep(TIMEREFRESH);
							if (playerStillPlays) {
								// Needs a message object to be able to
								// communicate with the UI
								Message message = new Message();
								Bundle bundle = new Bundle();
								boolean initCheck = false;
								// alreadyInit needs the clock view, the player and positive second
								// and sub-second parts; otherwise the handler runs its timeout
								// check instead.
								if ((mContext.findViewById(R.id.onecam_text_clock) != null) && player != null && player.getTimeSecond() > 0 && player.getTimeUSecond() > 0) {
									initCheck = true;
								}
								bundle.putBoolean("alreadyInit", initCheck);
								// Seconds times 1000 plus the sub-second part divided by 1000
								// gives the millisecond value the handler passes to
								// setTimeInMillis; for example, 12 and 345000 give 12345.
								bundle.putLong("startTime", player.getTimeSecond() * 1000 + player.getTimeUSecond() / 1000);
								message.setData(bundle);
								// Send Message to handler to update the UI
								handler.sendMessage(message);
							}
						} catch (InterruptedException e) {
							Log.i(TAG, "run break");
							break;
						}
				} catch (Exception e) {
					ShowErrorAndFinish(e, "thread run exception with null message");
				}
			}
		};

		// Spawn a new thread in the background and
		// start processing using the runnable method.
		background = new Thread(runnable);
		background.start();
	}

	private void stopClockThread() {
		// join waits until the loop has exited, and only then are the field cleared and the dialog
		// dismissed.
		background.interrupt();
		try {
			background.join();
			background = null;
			if (waitToLoad != null && waitToLoad.isShowing()) {
				waitToLoad.dismiss();
			}
		} catch (InterruptedException e) {
			if (e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
			}
			// If this thread is interrupted while waiting for the join, the activity is finished.
			finish();
		}
	}

	private void RefreshCamView() {
		// This runs on every resume, so the panel, the player and the listener are created anew
		// each time.
		setContentView(R.layout.onecam);
		// Read event parameters from the intent
		try {
			oId = this.getIntent().getExtras().getInt("objId");
			name = appContext.getDevName(oId);
			udId = appContext.getDevUdid(oId);
			// eventNumber is used only for display, in the player info text and the menu title.
			eventNumber = this.getIntent().getExtras().getString("eventNumber");
			// startTimestamp
			if (this.savedTimestampPoint > 0) {
				// take from saved instanse. It could happened in case of errors
				// and reinit the bytestream in player.
				this.startTimestamp = this.savedTimestampPoint;
			} else {
				// Start from beginning
				this.startTimestamp = this.getIntent().getExtras().getLong("startTimestamp");
			}
			// endTimestamp
			this.endTimestamp = this.getIntent().getExtras().getLong("endTimestamp");
		} catch (Exception e) {
			if (waitToLoad != null && waitToLoad.isShowing()) {
				waitToLoad.dismiss();
			}
			if (e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
				Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			// finish() does not return early, so the layout and player setup below still run.
			finish();
		}

		// Support FullScreen
		mainLayout = (RelativeLayout) findViewById(R.id.onecam_layout);
		// A 26 dp header offset converted to pixels; DrawPanel passes it to player.paint together
		// with the screen size.
		float heightHeader = Utl.convertDpToPixel(26f, getApplicationContext());
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		panel = new DrawPanel(this, heightHeader, displayMetrics.widthPixels, displayMetrics.heightPixels);
		WindowManager.LayoutParams layoutParamsDrawing = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		panel.setLayoutParams(layoutParamsDrawing);
		mainLayout.setBackgroundColor(Color.BLACK);
		mainLayout.addView(panel);
		mainLayout.setClickable(true);
		mainLayout.setOnLongClickListener(longClickListener);

		// The player paints into panel, and DrawPanel.onDraw calls back into player.paint.
		player = new MediaPlayer(panel);

		// Initialize Player
		// Update Player Info
		String udIdTrim = udId.trim();
		String camGroup = "";
		if (udIdTrim.length() > 0) {
			camGroup = "[" + udIdTrim + "] ";
		} else {
			camGroup = "#" + oId + " ";
		}
		// For example "Event : 12 | #7 Gate", using the localized event string.
		String message = getString(R.string.event) + " : " + this.eventNumber + " | " + camGroup + name;
		boolean camURLOk = true;
		String camURL = "";
		try {
			// If the URL lookup fails, playerStillPlays is cleared below, so the clock thread
			// posts no ticks.
			camURL = appContext.getArchiveMediaUrl(oId, this.startTimestamp, this.endTimestamp, false);
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
			} else {
				Log.e(TAG, "Retriving Archive Url error occured ");
			}
			camURL = "";
			camURLOk = false;

		}

		TextView statDetailOneCam = (TextView) findViewById(R.id.onecam_player_info);
		statDetailOneCam.setText(message);
		((TextView) findViewById(R.id.onecam_text_clock)).bringToFront();

		if (camURLOk) {
			// PLAY
			playVideo(camURL);
		} else {
			playerStillPlays = false;
		}
	}

	private void playVideo(String camURL) {
		try {
			player.play(camURL);
		} catch (Exception e) {
			// A play failure stops the ticks the same way a failed URL lookup does, and the info
			// text stays as set.
			playerStillPlays = false;
			if (e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
			} else {
				Log.e(TAG, "Playing Video Url error occured ");
			}
		}

	}

	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View view) {
			// Consumes the long click by returning true and only shows the ptz_not_avalable
			// message.
			Toast.makeText(mContext, getString(R.string.ptz_not_avalable), Toast.LENGTH_SHORT).show();
			return true;
		}

	};

	/**
	 * Full-screen view that the player paints into; its sizes are fixed at construction from the
	 * display metrics.
	 */
	private class DrawPanel extends View {
		private float headerHeigh;
		private int screenWidth;
		private int screenHeigh;

		public DrawPanel(Context context, float heightHeader, int width, int heigh) {
			super(context);
			headerHeigh = heightHeader;
			screenWidth = width;
			screenHeigh = heigh;
		}

		@Override
		public void onDraw(Canvas canvas) {
			// Explicitly clear the canvas
			canvas.drawColor(Color.BLACK);
			if (player != null) {
				player.paint(canvas, (int) headerHeigh, screenWidth, screenHeigh);
			}
		}
	}

	/**
	 * Common error exit: dismisses the dialog, logs the exception message or the given fallback
	 * text, and finishes the activity.
	 */
	private void ShowErrorAndFinish(Exception e, String messageIfNull) {
		if (waitToLoad != null && waitToLoad.isShowing()) {
			waitToLoad.dismiss();
		}
		if (e.getMessage() != null) {
			Log.e(TAG, e.getMessage());
		} else {
			Log.e(TAG, messageIfNull);
		}
		finish();
	}
}
