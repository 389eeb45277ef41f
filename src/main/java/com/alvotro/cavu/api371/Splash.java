/*
 * Shows an animated logo, then routes the user by the defaultSystemId preference. With none
 * stored, it shows a welcome dialog after 500 ms and opens SystemAddEdit for a result after 4 s.
 * Otherwise, after 4 s it opens SystemList and finishes. onActivityResult saves an added system
 * through SystemDbAdapter, makes it the default and current system and moves on to SystemList; a
 * non-OK result reopens the add screen.
 */
package com.alvotro.cavu.api371;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.alvotro.utl.SystemDbAdapter;

public class Splash extends Activity {

	private SharedPreferences mPrefs;
	private SystemDbAdapter mDbHelper;
	/**
	 * Sentinel meaning no defaultSystemId preference is stored.
	 */
	private static final int NOT_FOUND = -1;

	private Splash mContext;
	private ProgressDialog mProgress;
	// Runs the delayed steps below; onDestroy drops those still pending.
	private final Handler mHandler = new Handler();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.splash);

		mContext = Splash.this;
		mDbHelper = new SystemDbAdapter(mContext);
		mPrefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		final int defaultSystemId = mPrefs.getInt("defaultSystemId", NOT_FOUND);

		// initialize animator
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.combo);

		// initialize splash logo
		final ImageView splashLogo = (ImageView) findViewById(R.id.splash_logo);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		float widthSplashLogoInDp = 135f;
		float heightSplashLogoInDp = 103f;
		Log.d("Splash", "logo path: " + getFilesDir().toString() + "/logo.png");
		// A logo file in app storage takes the place of the bundled default image.
		Bitmap bmp = BitmapFactory.decodeFile(mContext.getFilesDir().toString() + "/logo.png");
		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo_611_464); // default
		}
		double fw = widthSplashLogoInDp / bmp.getWidth();
		double fh = heightSplashLogoInDp / bmp.getHeight();
		// The smaller factor keeps the aspect ratio within 135 x 103: a 270 x 150 bitmap gets
		// min(0.5, 0.687) = 0.5 and becomes 135 x 75.
		double koefficient = Math.min(fw, fh);
		double w = bmp.getWidth();
		double h = bmp.getHeight();
		splashLogo.setImageBitmap(Bitmap.createScaledBitmap(bmp, (int) (w * koefficient), (int) (h * koefficient), true));
		splashLogo.startAnimation(anim);

		if (defaultSystemId == NOT_FOUND) {
			// create splash progress asynchronously
			mHandler.postDelayed(new Runnable() {
				public void run() {

					// This is scheduled only when no default exists, so the welcome text is the
					// branch used.
					String progressText = defaultSystemId == NOT_FOUND ? getString(R.string.welcome_to_cavu) + "\n" + getString(R.string.enter_system_information_to_begin) : getString(R.string.default_system) + getString(R.string.isloading);
					mProgress = ProgressDialog.show(mContext, "", progressText, true);
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						mProgress.getWindow().setGravity(Gravity.BOTTOM);
					}
				}
			}, 500);
		}

		// Both routes share the 4000 ms delay; the add-system route returns its result to
		// onActivityResult.
		mHandler.postDelayed(new Runnable() { // post a delayed runnable
			        // with anonymous class
			        public void run() { // and callback routine
				        // redirect user to default or first system, or system
				        // addition activity
				        if (defaultSystemId == NOT_FOUND) {
					        // redirect for adding system
					        mContext.startActivityForResult(new Intent(mContext, SystemAddEdit.class), SystemAddEdit.ADD_SYSTEM);
				        } else {
					        // redirect to the system list
					        finishAndLaunchHome();
				        }
			        }
		        }, 4000); // with 4.0 seconds delay

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If extras are missing from data, port falls back to 80 and vStream to 0.
		if (resultCode == Activity.RESULT_OK) {
			String name = data.getStringExtra("name");
			String ipAddress = data.getStringExtra("ipAddress");
			Integer port = data.getIntExtra("port", 80);
			String userName = data.getStringExtra("userName");
			String password = data.getStringExtra("password");
			Integer vStream = data.getIntExtra("vStream", 0);
			if (requestCode == SystemAddEdit.ADD_SYSTEM) { // Add New System
				// The returned row id is cast to int and stored as both the default and the
				// current system; each commit writes synchronously.
				mDbHelper.open();

				int newSystemId = (int) mDbHelper.addSystem(name, ipAddress, port, userName, password, vStream);
				mPrefs.edit().putInt("defaultSystemId", newSystemId).commit();
				mPrefs.edit().putInt("currentSystemId", newSystemId).commit();
				mDbHelper.close();

				if (mProgress != null) {
					mProgress.dismiss();
					mProgress = null;
				}
				// just redirect after returning from add system
				mContext.startActivity(new Intent(mContext, SystemList.class));
				// finish
				mContext.finish();
			}
		} else { // fail return back to add system
			// Any non-OK result reopens the add screen with a hint, whatever the request code.
			Toast.makeText(mContext, getString(R.string.add_system_information_to_get_started), Toast.LENGTH_LONG).show();
			mContext.startActivityForResult(new Intent(mContext, SystemAddEdit.class), SystemAddEdit.ADD_SYSTEM);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Back or a rotation ends this splash before its steps ran: they must not run on it.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void finishAndLaunchHome() {
		Bundle b = new Bundle();
		b.putInt("requestCode", SystemList.START_SELECT_SYSTEM);
		Intent in = new Intent(mContext, SystemList.class).putExtras(b);
		// SystemList gets START_SELECT_SYSTEM as its requestCode extra and starts in a new task;
		// the dialog is dismissed before the splash finishes.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(in);
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
		mContext.finish();
	}

}
