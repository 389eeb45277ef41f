/*
 * Shows the cameras of the current set as a grid of snapshot thumbnails and keeps them fresh while
 * the screen is in front. On resume, RefreshCamMatrix reads the saved set, builds a SnapshotSet
 * with one cell per camera and binds it to the grid. A background thread then attaches a
 * SnapshotObserver to each device every five seconds, and each observer puts its scaled image into
 * its cell. Set changes reach onSnapshotSetChange, and the static handler redraws the grid. On
 * pause, the chosen set is written back and the thread is stopped.
 */
package com.alvotro.cavu.api371;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotro.AsynchResultObserver;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.ImageAdapter;
import com.alvotro.utl.OneDevInfo;
import com.alvotro.utl.SnapshotSet;
import com.alvotro.utl.SnapshotSetChangeObserver;
import com.alvotro.utl.SystemDbAdapter;
import com.alvotro.utl.Utl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CameraMatrix extends Activity implements SnapshotSetChangeObserver {

	// refresh time for thread
	private static final long TIMEREFRESH = 5000;
	private static final String TAG = "CameraMatrix";
	/**
	 * TITLE is id 0 and is also given order 0, so the set-name item sorts ahead of the other three
	 * items added in onCreateOptionsMenu.
	 */
	private static final int UPDATE = 3;
	private static final int SELECTSET = 1;
	private static final int SELECTMAP = 2;
	private static final int TITLE = 0;
	/**
	 * Column widths in dp, turned into pixels in createActivity; the tablet value is also used as
	 * the pixel height that snapshots are scaled to.
	 */
	private static final int GRIDCOLUMNFORPHONE = 90;
	private static final int GRIDCOLUMNFORTABLET = 140;

	/**
	 * Id of the shown set. RefreshCamMatrix reads it from the database, the set picker or
	 * LongOperation replace it, and pauseActivity writes it back.
	 */
	private int currentSetObj; // travel in the method
	private ArrayList<OneDevInfo> currentCamList;
	/**
	 * Device ids of the current set in grid order; each id's index is the snapshot cell that its
	 * image fills.
	 */
	private List<Integer> devlist;
	private GlobalAppContext appContext;
	private CameraMatrix mContext;
	private ProgressDialog waitToLoad;
	private Thread background;
	private SnapshotSet snapshots;
	private int databaseSystemId;
	/**
	 * Gates redraws. The refresh thread sets it after each pass, while the UI thread clears it
	 * when the set picker opens, so it is volatile.
	 */
	private volatile boolean matrixRefresh;
	/**
	 * Static so that the static handler can reach the grid to invalidate it.
	 */
	private static GridView gridview;
	private Menu myMenu; // for the 0 item
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			createActivity();
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in OnCreate");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e(TAG, "onNewIntent");

		try {
			setIntent(intent);
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onNewIntent");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");

		try {
			resumeActivity();
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onResume");
		}

		// Closes the loading dialog opened in createActivity, GoToMap or the set picker once the
		// grid has been bound.
		if (waitToLoad != null && waitToLoad.isShowing())
			waitToLoad.dismiss();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause");

		try {
			pauseActivity();
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onPause");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.emptymenu, menu);
			menu.add(0, SELECTSET, 1, getString(R.string.select_set));
			menu.add(0, SELECTMAP, 2, getString(R.string.map));
			menu.add(0, UPDATE, 3, getString(R.string.reload));
			// Shows the current set name; selecting it opens the same picker as SELECTSET.
			menu.add(0, TITLE, 0,
					getString(R.string.set) + " : "
							+ appContext.getCurrentSetName()).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
			// Kept so that RefreshCamMatrix can update the set name on a later resume.
			myMenu = menu;
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onCreateOptionsMenu");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case SELECTSET:
				selectSetFromList();
				break;
			case SELECTMAP:
				GoToMap();
				break;
			case UPDATE:
				updateData();
				break;
			case TITLE:
				selectSetFromList();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onCreateOptionsMenu");
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void createActivity() {

		myMenu = null;
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
		Bitmap myBitmap = BitmapFactory.decodeFile(getFilesDir().toString() + "/logo.png");
		
		if (myBitmap != null)
			ab.setIcon(new BitmapDrawable(getResources(), myBitmap));
		

		ab.show();
		mContext = this;
		// Selects the saved system row that this screen reads and writes its set from; it is 0
		// when the extra is absent.
		databaseSystemId = getIntent().getIntExtra("databaseSysID", 0);
		waitToLoad = ProgressDialog.show(mContext, "",
				getString(R.string.loading), true);
		setContentView(R.layout.set_img_grid);
		gridview = (GridView) findViewById(R.id.gridview);
		if (Utl.isTabletDevice(mContext)) {
			gridview.setColumnWidth(Utl
					.convertDpToPixel(mContext, GRIDCOLUMNFORTABLET));
		}
		else
			gridview.setColumnWidth(Utl
					.convertDpToPixel(mContext, GRIDCOLUMNFORPHONE));

	}

	private void resumeActivity() throws Exception {
		appContext = GlobalAppContext.getInstance();
		// Everything after this needs the shared context, so a missing context or a null getMc()
		// ends the screen through ShowErrorAndFinish.
		if (appContext == null || appContext.getMc() == null)
			throw new Exception("Null content after resume");

		// The grid and snapshot set must exist before the thread starts, because observers write
		// into snapshots by index.
		RefreshCamMatrix();
		background = new Thread(new Runnable() {
			public void run() {
				try {
					// initial picture update
					createUpdateBitmapArray(false);
					// The first pass runs before the loop so that images start loading at once;
					// each later pass attaches fresh observers and then allows redraws.
					while (!Thread.currentThread().isInterrupted()) {
						try {
							createUpdateBitmapArray(true);
							matrixRefresh = true;
							Thread.sleep(TIMEREFRESH);
						} catch (InterruptedException e) {
							// An interrupt from pauseActivity that lands during sleep ends the
							// loop here; an interrupt at any other point is caught by the loop
							// condition.
							break;
						}
					}
				} catch (Exception e) {
					ShowErrorAndFinish(e, "thread run exception with null message");
				}
			}
		});
		background.start();
	}

	private void RefreshCamMatrix() {

		// read from DB
		SystemDbAdapter dbHelper = new SystemDbAdapter(mContext);
		dbHelper.open();
		// Restores the set id that pauseActivity saved for this system row.
		currentSetObj = dbHelper.getSystemSavedSet(databaseSystemId);
		dbHelper.close();
		// loading sorted Lists
		currentCamList = (ArrayList<OneDevInfo>) appContext
				.getCamerasListForCurrentSet();
		devlist=appContext.getCamerasListObjForCurentSet();
		
		// One cell per camera in currentCamList; the positions held by SnapshotObserver index into
		// this set.
		snapshots = new SnapshotSet(currentCamList.size(), mContext);
		snapshots.addSnapshotSetObserver(this);
		if (snapshots.getList().size() == 0)
			((TextView) findViewById(R.id.emptyset)).setText("Empty Set");

		gridview.setAdapter(new ImageAdapter(this, snapshots,
				currentCamList));
		if (myMenu != null)
			myMenu.getItem(0).setTitle(
					getString(R.string.set) + " : "
							+ appContext.getCurrentSetName());

	}

	private void pauseActivity() {
		
		SystemDbAdapter adapter = new SystemDbAdapter(mContext);
		adapter.open();
		// Saved here so that the next RefreshCamMatrix reads this set back from the database.
		adapter.updateSystemSet(databaseSystemId, currentSetObj);
		adapter.close();

		appContext.setCurrentSetObj(currentSetObj);

		if (background != null) {
			// Interrupt, then join, so the thread has ended before observers are cleared; the
			// finally clears them even when the join is interrupted.
			background.interrupt();
			try {
				background.join();
			} catch (InterruptedException e) {
				Log.e(TAG,e.getMessage());
			} finally {
				// freeing resources
				snapshots.clearSnapshotSetObservers();
			}
			// Null marks the thread as stopped, so a second pause skips this block.
			background = null;
		}
	}

	private void updateData() {
		// Runs the reload off the UI thread; an AsyncTask instance can execute only once, so each
		// request makes a new one.
		LongOperation task = new LongOperation();
		task.execute();

	}

	private void GoToMap() {
		try {
			// The loading dialog shown here is dismissed by this screen's next onResume.
			waitToLoad.show();
			Bundle b = new Bundle();
			b.putBoolean("allcam", false);
			startActivity(new Intent(mContext, GeoViewer.class).putExtras(b));
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Can't open a Map");
		}
	}

	private void createUpdateBitmapArray(Boolean updateArray)
			throws InterruptedException {

		// pos counts devices in iteration order, so the n-th id in devlist fills snapshot cell n.
		int pos = 0;

		Iterator<Integer> iter = devlist.iterator();
		while (iter.hasNext()) {
			SnapshotObserver observer = new SnapshotObserver(updateArray, pos);
			appContext.getSnapshotAssyncResult(iter.next()).setObserver(
					observer);
			pos++;
		}

	}

	private void selectSetFromList() {
		// Redraws stop while the picker is open. They resume on cancel or, after a pick, when the
		// refresh thread next sets the flag.
		matrixRefresh = false;
		int i = 0;
		// temporary list
		ArrayList<String> tempSetList = new ArrayList<String>();
		final ArrayList<Integer> sObjList = new ArrayList<Integer>();
		Iterator<Map.Entry<String, Integer>> entries = appContext
				.getOrderedSetsListForCurrentRole().entrySet().iterator();
		// Keys are set names shown in the dialog and values are set ids; both lists share indexes,
		// so a clicked row maps back to its id.
		while (entries.hasNext()) {
			Map.Entry<String, Integer> entry = entries.next();
			tempSetList.add(i, entry.getKey());
			sObjList.add(i, entry.getValue());
			i++;
		}

		final CharSequence[] items = Utl.convertStrToCharSequence(tempSetList);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getString(R.string.select_set) + " : ");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				try {
					waitToLoad.show();
					Intent intent = new Intent(mContext, CameraMatrix.class);
					intent.putExtra("updateData", false);
					// Stored before startActivity so that pauseActivity, which runs as this screen
					// leaves the front, saves the picked set.
					currentSetObj = sObjList.get(item);
					startActivity(intent);

					dialog.dismiss();
				} catch (Exception e) {
					dialog.dismiss();
					ShowErrorAndFinish(e, "Error to select from the set list");
				}

				if (waitToLoad != null && waitToLoad.isShowing())
					waitToLoad.dismiss();

			}// onClick

		}); // setItems

		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling picks nothing, so redraws are allowed again at once.
				matrixRefresh = true;

			}
		});
		dialog.show();
	}

	/**
	 * Turns notices from onSnapshotSetChange into grid redraws on the thread that owns this
	 * handler.
	 */
	private static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			boolean refresh = msg.getData().getBoolean("arrayCreated");
			// gridview is static and stays null until createActivity has set it.
			if (refresh == true && gridview != null)
				gridview.invalidateViews();
		}
	};

	@Override
	public void onSnapshotSetChange() {
		// preparing drawing the data
		if (matrixRefresh) {
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putBoolean("arrayCreated", matrixRefresh);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	private class LongOperation extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user cannot leave while the reload runs.
			pd = new ProgressDialog(mContext);
			pd.setMessage(getString(R.string.loading));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			int role = 0;
			try {
				role = appContext.getCurrentRoleObj();
				// createMainDataList rebuilds the shared lists for this role and returns the set
				// id to show; the role is then read again after the rebuild.
				currentSetObj = appContext.createMainDataList(currentSetObj,
						role);
				role = appContext.getCurrentRoleObj();
				success = true;
				Bundle b = new Bundle();
				b.putInt("role", role);
				b.putInt("databaseSysID", databaseSystemId);
				b.putInt("currentSetObj", currentSetObj);
				b.putBoolean("updateData", true);
				// The screen is started again with the new ids in its extras, and databaseSysID
				// keeps the same saved system row.
				Intent in = new Intent(mContext, CameraMatrix.class)
						.putExtras(b);
				startActivity(in);
			} catch (Exception e) {
				// if error
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (!success)
				Toast.makeText(mContext,
						getString(R.string.can_not_update_camera_list),
						Toast.LENGTH_SHORT).show();
			if (pd != null)
				pd.dismiss();
		}
	}

	private void ShowErrorAndFinish(Exception e, String msg) {
		if (waitToLoad != null && waitToLoad.isShowing())
			waitToLoad.dismiss();
		// The exception's own message is logged when it has one; otherwise msg is logged.
		if (e.getMessage() != null) {
			Log.e(TAG, e.getMessage());
		} else {
			Log.e(TAG, msg);
		}
		// mandatory to finish as it crashed
		finish();
	}
	
	/**
	 * Receives one device's snapshot bytes and stores the scaled image in the cell given at
	 * construction.
	 */
	private class SnapshotObserver implements AsynchResultObserver<byte[]> {

		private int cellNo;

		public SnapshotObserver(Boolean updateArray, int pos) {
			cellNo = pos;
		}

		public void update(com.alvotro.Result<byte[]> result) {

			// Results with a nonzero error code, or for a cell beyond the current set's size, are
			// ignored.
			if (cellNo < snapshots.getList().size()
					&& result.error == 0) {

				try {
					Bitmap temp = null;
					temp = BitmapFactory.decodeByteArray(result.value, 0,
							result.value.length);
					// Scaled to a fixed height of 140 px with the aspect ratio kept: a 640x480
					// image becomes 640*140/480 = 186 px wide (integer division) by 140 px high.
					temp = Bitmap
							.createScaledBitmap(
									temp,
									temp.getWidth()
											* GRIDCOLUMNFORTABLET
											/ temp.getHeight(),
									GRIDCOLUMNFORTABLET, false);

					// get a new bitmap image for the snapshot set
					snapshots.setBitmap(temp,
							cellNo);
				} catch (Exception e) {
					// A decode failure, such as bytes that are not an image, is only logged and
					// leaves the cell as it was.
					if (e.getMessage() != null) {
						Log.e(TAG, e.getMessage());
					} else {
						Log.e(TAG, "exception with the null message");
					}
				}

			}
		}
	}

}
