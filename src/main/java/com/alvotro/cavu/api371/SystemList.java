/*
 * Lists the connection systems stored in a local database, lets the user add, edit, delete or mark
 * one as default, and connects to the selected one. Add and edit open SystemAddEdit for a result,
 * which onActivityResult writes back before reloading the list through fillData. A confirming
 * second click on a row leads to tryToConnect, which reads the stored row and starts
 * RetreiveFeedTask. That task fetches a logo and a text banner over HTTP in the background, shows
 * the logo, saves it as logo.png for onCreate to load next time, and then either asks the user to
 * accept the banner or connects directly. connectToSystem connects on a worker thread, stores the
 * resulting role and set for that row, and starts TransitSelector, forwarding mRequestCode.
 */
package com.alvotro.cavu.api371;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.SystemCursorAdapter;
import com.alvotro.utl.SystemDbAdapter;
import com.alvotro.utl.SystemListHelper;
import com.alvotro.utl.Utl;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class SystemList extends ListActivity {


	private static final String TAG = "SystemList";

	// Menu IDs
	public static final int ADD_SYSTEM_ID = 1;
	/**
	 * These three are the context menu item ids, and EDIT_SYSTEM_ID, like ADD_SYSTEM_ID, is also
	 * the request code that onActivityResult switches on.
	 */
	public static final int MAKE_DEFAULT_ID = 2;
	public static final int EDIT_SYSTEM_ID = 3;
	public static final int DELETE_SYSTEM_ID = 4;
	public static final int SELECT_SYSTEM = 5;
	/**
	 * When the launching intent's "requestCode" extra equals this, onResume opens the add screen
	 * if the list is empty.
	 */
	public static final int START_SELECT_SYSTEM = 6;

	public static final String LOGO_PATH = "/sdi/global/img/logo.png";
	public static final String BANNERPHONE = "/usr/banner-small.htm";
	public static final String BANNERIPAD = "/usr/banner-large.htm";

	/**
	 * Always this activity; the inner task, its dialogs and its worker thread use it as their
	 * Context.
	 */
	private SystemList mContext;
	/**
	 * The key "currentSystemId" holds the selected system's row id, with -1 meaning none.
	 */
	private static SharedPreferences mPrefs;
	public int mCurrentSystemPosition;
	/**
	 * Read once here; the click handler reads the preference again instead of this field.
	 */
	public int mCurrentSystemId;
	public static final int DEFAULT = 0;
	private ListView mListView;
	private SystemDbAdapter sysDbHelper;
	private Cursor systemCursor;
	private SystemListHelper mSystemListHelper;
	/**
	 * Taken from the intent's "requestCode" extra (0 when absent), replaced in onNewIntent, and
	 * passed on to TransitSelector.
	 */
	private int mRequestCode;
	/**
	 * Rebuilt on every fillData; its finish-activity flag decides whether a row click connects.
	 */
	private SystemCursorAdapter systems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Log the running tasks of this app
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Purely diagnostic: of up to 10 running tasks, it logs those whose root activity belongs
		// to this app's package.
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(10);
		for(ActivityManager.RunningTaskInfo task : taskList) {
			if(task.baseActivity.flattenToShortString().startsWith("com.alvotro.cavu.api371")) {
				Log.d(TAG, "------------------");
				Log.d(TAG, "Count: " + task.numActivities);
				Log.d(TAG, "Root: " + task.baseActivity.flattenToShortString());
				Log.d(TAG, "Top: " + task.topActivity.flattenToShortString());
			}
		}
		

		setContentView(R.layout.system_list);

		mContext = this;

		mPrefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		mCurrentSystemId = mPrefs.getInt("currentSystemId", -1);
		sysDbHelper = new SystemDbAdapter(this);
		mRequestCode = getIntent().getIntExtra("requestCode", 0);

		// The database is opened and closed here without a query; onResume opens it again before
		// fillData reads from it.
		sysDbHelper.open();

		mListView = getListView();
		// The helper wraps the list view and tracks which row is current and which is default.
		mSystemListHelper = new SystemListHelper(mListView);

		registerForContextMenu(mListView);

		sysDbHelper.close();
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
		

		//load logo image
		Log.d(TAG, "logo path: " + getFilesDir().toString() + "/logo.png");
		// logo.png is written by RetreiveFeedTask.onPostExecute after an earlier connection;
		// decodeFile gives null when it is absent, so the default icon stays.
		final Bitmap logo = BitmapFactory.decodeFile(getFilesDir().toString() + "/logo.png");
		if(logo != null) {
			actionBar.setIcon(new BitmapDrawable(getResources(), logo));
		}
		
		actionBar.show();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent()");
		// Only the request code is taken from the new intent; onResume runs afterwards and acts on
		// the new value.
		mRequestCode = intent.getIntExtra("requestCode", 0);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Opened before fillData queries it and left open for the handlers below; onDestroy closes
		// it.
		sysDbHelper.open();
		fillData();

		mListView.setOnItemClickListener(onSystemClick);
		
		// Only on a START_SELECT_SYSTEM launch with no stored systems does this jump to the add
		// screen; the result then arrives as ADD_SYSTEM_ID in onActivityResult.
		if(mRequestCode == START_SELECT_SYSTEM) {
			if(mListView.getCount() == 0) {
				//show create server prompt
				Bundle extras = new Bundle();
				extras.putInt("requestCode", ADD_SYSTEM_ID);
				startActivityForResult(new Intent(SystemList.this, SystemAddEdit.class).putExtras(extras), ADD_SYSTEM_ID);
			}
		}


	}

	@Override
	protected void onDestroy() {
		if (systemCursor != null) {
			systemCursor.close();
		}
		if (sysDbHelper != null) {
			sysDbHelper.close();
		}

		super.onDestroy();
	}

	/**
	 * Returns the row's name, or "" when no row has this id, in which case no task starts.
	 * Connection happens later and asynchronously, so the return value says nothing about success.
	 * A non-numeric port throws NumberFormatException before the task starts. For example, "40000"
	 * becomes 40000 - 65536 = -25536.
	 */
	private String tryToConnect(int systemId) throws NumberFormatException, Exception {
		Cursor mCursor = sysDbHelper.fetchSystem(systemId);
		
		String name = "";

		if (mCursor.moveToNext()) {

			name = mCursor.getString(mCursor.getColumnIndex("name"));
			String ip_addr = mCursor.getString(mCursor.getColumnIndex("ipAddress"));
			String username = mCursor.getString(mCursor.getColumnIndex("userName"));
			String password = mCursor.getString(mCursor.getColumnIndex("password"));
			// Ports above 32767 keep their 16 bits in the short, as the native side reads them.
			short port = (short) Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("port")));
			
			Log.e(systemId + "  " + ip_addr,username);
			
			// The task's constructor shows a progress dialog at once, so this must run on the UI
			// thread, as it does from the click handler.
			new RetreiveFeedTask(systemId, name, ip_addr, username, password, port).execute();
			
		}

		// Closed whether or not a row was found.
		mCursor.close();
		return name;
	}

	AdapterView.OnItemClickListener onSystemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The row was clicked again, connect to the current system
			if(systems.getFinishActivity()) {
				mSystemListHelper.updateCurrentSystemPosition(position);
				
				// The id comes from the preferences rather than from position, so it is whatever
				// currentSystemId holds after the helper call; -1 skips connecting.
				int currentSystemId = mPrefs.getInt("currentSystemId", -1);
				
				if(currentSystemId != -1) {
					try {
						tryToConnect(currentSystemId);
					} catch (Exception e) {
						// Exceptions such as a bad port number are only logged, since getMessage
						// can be null.
						if(e.getMessage() != null) {
							Log.e(TAG, e.getMessage());
						} else {
							Log.e(TAG, "Exception");
						}
					}
				}
			} else {
				systems.setFinishActivity(true);
			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other result codes leave the database and list untouched; a missing port defaults to 80
		// and vStream to 0.
		if(resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			String name = data.getStringExtra("name");
			String ipAddress = data.getStringExtra("ipAddress");
			Integer port = data.getIntExtra("port", 80);
			String userName = data.getStringExtra("userName");
			String password = data.getStringExtra("password");
			Integer vStream = data.getIntExtra("vStream", 0);

			if(name.trim().compareTo("") == 0) {
				name = ipAddress;
			}

			switch(requestCode) {
			case ADD_SYSTEM_ID:
				sysDbHelper.addSystem(name, ipAddress, port, userName, password, vStream);
				break;

			case EDIT_SYSTEM_ID:
				// The row to update comes from the returned extras, with -1 when the key is
				// absent.
				int rowId = extras.getInt("rowId", -1);
				sysDbHelper.updateSystem(rowId,  name, ipAddress, port, userName, password, vStream);

				break;
			}

			// Both add and edit reload the list so that the new row data shows.
			fillData();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The orders 1 to 3 fix the display order, and the ids match the cases in
		// onContextItemSelected.
		menu.add(0, MAKE_DEFAULT_ID, 1, getString(R.string.make_default));
		menu.add(0, EDIT_SYSTEM_ID, 2, getString(R.string.edit_system));
		menu.add(0, DELETE_SYSTEM_ID, 3, getString(R.string.delete_system));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		// The adapter item for the long-pressed row is cast to Cursor and read as that row's data
		// for editing.
		Cursor mCursor = (Cursor) mListView.getAdapter().getItem(info.position);
		
		switch (item.getItemId()) {
		case MAKE_DEFAULT_ID:
			mSystemListHelper.updateDefaultSystemPosition(info.position);
			break;
		case EDIT_SYSTEM_ID:
			// The edit screen receives the row's fields and its own request code,
			// SystemAddEdit.EDIT_SYSTEM, while this activity waits for EDIT_SYSTEM_ID.
			Bundle extras = createExtrasFromCursor(mCursor);
			Intent intent = new Intent(SystemList.this, SystemAddEdit.class).putExtras(extras);
			intent.putExtra("requestCode", SystemAddEdit.EDIT_SYSTEM);
			startActivityForResult(intent, EDIT_SYSTEM_ID);
			break;
		case DELETE_SYSTEM_ID:

			// info.id is the adapter's row id, which is the row deleted; the helper is updated
			// before fillData rebuilds the list.
			sysDbHelper.open();
			sysDbHelper.deleteSystem(info.id);

			mSystemListHelper.update();

			fillData();
			break;
		}
	
		// Every case falls through to the superclass result.
		return super.onContextItemSelected(item);

	}


	private void fillData() { 
		// Each call makes a new cursor and adapter; startManagingCursor ties the cursor to this
		// activity's lifecycle.
		systemCursor = sysDbHelper.fetchAllSystems();
		startManagingCursor(systemCursor);

		// The columns and view ids pair up by index: name goes to name_tv and ipAddress to
		// ip_address_tv.
		String[] from = new String[] { "name", "ipAddress" };
		int[] to = new int[] { R.id.name_tv, R.id.ip_address_tv };

		// Now create a simple cursor adapter and set it to display
		systems = new SystemCursorAdapter(this, R.layout.system_list_row, systemCursor, from, to, mSystemListHelper);
		setListAdapter(systems);
	}

	/**
	 * The keys match the ones onActivityResult reads, plus "rowId" for the update.
	 */
	public Bundle createExtrasFromCursor(Cursor cursor) {
		Bundle extras = new Bundle();
		extras.putInt("rowId", cursor.getInt(cursor.getColumnIndex("_id")));
		extras.putString("name", cursor.getString(cursor.getColumnIndex("name")));
		extras.putString("ipAddress", cursor.getString(cursor.getColumnIndex("ipAddress")));
		extras.putInt("port", cursor.getInt(cursor.getColumnIndex("port")));
		extras.putString("userName", cursor.getString(cursor.getColumnIndex("userName")));
		extras.putString("password", cursor.getString(cursor.getColumnIndex("password")));
		extras.putInt("vStream", cursor.getInt(cursor.getColumnIndex("vStream")));

		return extras;
	}

	/**
	 * The add button starts the same add flow as onResume; the default toast shows whether the
	 * view has no id (-1).
	 */
	public void onViewClick(View view) {
		switch(view.getId()) {
		case R.id.add_system_button:
			Bundle extras = new Bundle();
			extras.putInt("requestCode", ADD_SYSTEM_ID);
			startActivityForResult(new Intent(SystemList.this, SystemAddEdit.class).putExtras(extras), ADD_SYSTEM_ID);
			break;

		case R.id.system_list_item:
			Toast.makeText(this, "List item clicked (not radio button)", Toast.LENGTH_SHORT).show();
			break;

		default:
			Toast.makeText(this, "No id matched " + (view.getId() == -1) + " " + view.getId(), Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * Takes no input parameters, as execute() is called without arguments. The Boolean result is
	 * true only when the banner was fully read.
	 */
	class RetreiveFeedTask extends AsyncTask<String, Void, Boolean> {
		private GlobalAppContext appContext;

		/**
		 * Filled by readStream, with each line prefixed by a newline.
		 */
		private String bannerText = "";
		private ProgressDialog pd;
		private String sysName;
		private String ipaddr;
		private Bitmap logo;
		private int curId;
		private String username, password;
		private Short port;

		
		/**
		 * Runs on the caller's thread and shows a non-cancelable progress dialog; the decline
		 * button or the finally block in connectToSystem dismisses it.
		 */
		public RetreiveFeedTask(int sysID, String sysName, String IPAddr, String username, String password, Short port) {
			this.ipaddr  = IPAddr;
			this.username  = username;
			this.password  = password;
			this.port = port;
			this.curId = sysID;
			this.sysName=  sysName;
			this.appContext = GlobalAppContext.getInstance();
			
			pd = new ProgressDialog(mContext);
			pd.setMessage(getString(R.string.loading));
			pd.setCancelable(false);
			pd.show();
		}
		
		@Override
		protected Boolean doInBackground(String... strings) {
			URLConnection logoConn;
			try {
				// Fetching the logo is optional: any failure leaves logo null, and the banner
				// fetch still runs.
				logoConn = new URL("http://" + ipaddr + LOGO_PATH).openConnection();
				// Connect and read are each limited to 20 seconds, and the banner request below
				// uses the same limits.
				logoConn.setConnectTimeout(20*1000);		
				logoConn.setReadTimeout(20*1000);
				// The stream is closed by try-with-resources; decodeStream gives null for data
				// that is not an image, which also leads to the default logo.
				try (InputStream logoIn = logoConn.getInputStream()) {
					logo = BitmapFactory.decodeStream(logoIn);
				}
				
			} catch (Exception e1) {
				// No logo from the server: onPostExecute uses the default one, and the banner is
				// still fetched.
				try {
					if(e1.getMessage() != null) {
						Log.e(TAG, e1.getMessage());
					}
				} catch (Exception e) {
					return false;
				}
			}
			
			try {
				//Get text banner from the server
				boolean isTablet = Utl.isTabletDevice(mContext);
				String bannerAddr = "http://" + ipaddr;
				if(isTablet){
					bannerAddr += BANNERIPAD;
				} else{
					bannerAddr += BANNERPHONE;
				}
				HttpURLConnection urlConnection = (HttpURLConnection) new URL(bannerAddr).openConnection();
				urlConnection.setConnectTimeout(20*1000);		
				urlConnection.setReadTimeout(20*1000);
				InputStream in = urlConnection.getInputStream();

				// Any failure to open or read, including an HTTP error status, for which
				// HttpURLConnection.getInputStream throws, returns false and skips the banner
				// dialog.
				return readStream(in);
						
			} catch (Exception e) {
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean btn) {
			// Runs on the UI thread after doInBackground.
			if(logo==null) { //if fail to download logo from server, use default
				Log.w(TAG, "Fail to download logo from server. Using default logo");
				logo = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_611_464);
			}

			getActionBar().setIcon(new BitmapDrawable(getResources(), logo));
			
			//Store logo to persistent storage
			try {
				// Both a downloaded and a default logo are saved as PNG to private storage, where
				// onCreate reads it on the next launch.
				FileOutputStream fos = mContext.openFileOutput("logo.png", Context.MODE_PRIVATE);
				logo.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (Exception e) {
				Log.e("onPostExecute()", e.getMessage());
			}

			// true shows the banner for the user to accept; false connects without asking.
			if(btn) {
				final Dialog dialog = new Dialog(mContext, R.style.FullHeightDialog);
				dialog.setContentView(R.layout.banner_accept_decline);
				dialog.setCancelable(false);
				// Copies the dialog window's attributes and widens them to full width and height;
				// they are applied just before show.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;

				TextView systemName = (TextView) dialog.findViewById(R.id.systemName);
				systemName.setText(getString(R.string.connect_to_the_) + ipaddr);

				TextView banner = (TextView) dialog.findViewById(R.id.textLayout);
				// The banner body is rendered as HTML.
				banner.setText(Html.fromHtml(bannerText));

				Button acceptButton =  (Button) dialog.findViewById(R.id.acceptBtn);
				Button declineButton =  (Button) dialog.findViewById(R.id.declineBtn);

				acceptButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The progress dialog stays up until connectToSystem finishes.
						dialog.cancel();
						connectToSystem();
					}
				});

				declineButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Declining dismisses the progress dialog and never connects.
						if(pd != null && pd.isShowing()) {
							pd.dismiss();
						}
						
						Toast.makeText(mContext, "You are not allowed to use " + ipaddr, Toast.LENGTH_SHORT).show();
						dialog.cancel();
					}
				});
				
				
				dialog.getWindow().setAttributes(lp);
				dialog.show();
			} else {
				connectToSystem();
			}
		}


		/**
		 * Lines "a" and "b" give "\na\nb", decoded with the platform default charset. An
		 * IOException partway through returns false, which skips the dialog. The reader is closed
		 * in every case.
		 */
		private boolean readStream(InputStream stream) {
			BufferedReader bufferReader = null;
			try {
				bufferReader = new BufferedReader(new InputStreamReader(stream));
				String line;

				while ((line = bufferReader.readLine()) != null) {
					bannerText = bannerText.concat("\n").concat(line);
				}
				return true;

			} catch (IOException exception) {
				return false;
			} finally {
				if (bufferReader != null) {
					try {
						bufferReader.close();
					} catch (IOException exception) {
						exception.printStackTrace();
					}
				}
			}
		}
		

		private void connectToSystem() {
			Thread pt;
			
			// The steps run in order, and if any one throws, the rest are skipped: no database
			// update, no TransitSelector, just the failure toast.
			pt = new Thread(new Runnable() { //let connection run in another thread, not stuck UI
				public void run(){
					
					
					try {
						appContext.setMc(ipaddr, username, password, port, false, 15L);
						
						// The role and set saved for this row are passed to createMainDataList,
						// and the set id and role it produces are written back so that the next
						// connection reuses them.
						int theSavedSetID = sysDbHelper.getSystemSavedSet(curId);
						int theSavedRoleID = sysDbHelper.getSystemSavedRole(curId);
						
						int newSetID = appContext.createMainDataList(theSavedSetID, theSavedRoleID);
						int currentRole = appContext.getCurrentRoleObj();
						Bundle extras = new Bundle();
						extras.putInt("databaseSysID", curId);
						extras.putBoolean("updateData", true);
						extras.putInt("role", currentRole);
						extras.putInt("set", newSetID);
						// The request code this activity received is forwarded unchanged.
						extras.putInt("requestCode", mRequestCode);

						sysDbHelper.updateSystemRole(curId, currentRole);
						sysDbHelper.updateSystemSet(curId, newSetID);

						startActivity(new Intent(mContext, TransitSelector.class).putExtras(extras));
						
						
					} catch(Exception e) {
						mContext.runOnUiThread(new Runnable() {
							public void run(){
								Toast.makeText(mContext, getString(R.string.can_not_connect_to_the_system) + sysName, Toast.LENGTH_SHORT).show();
							}
						});
						
						
						
					} finally {
						// The progress dialog is dismissed on the UI thread after both success and
						// failure.
						mContext.runOnUiThread(new Runnable() {
							public void run(){
								if(pd != null && pd.isShowing()) {
									pd.dismiss();
								}
							}
						});
						
						
					}
				}
			});
			pt.start();
		}
	}
}
