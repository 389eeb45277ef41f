package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvotro.utl.SystemDbAdapter;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app's screens against the server stand-in: a system stored for it, the systems list
 * tapped, the screens each one starts opened with the intent it built.
 */
public abstract class ScreensTestBase extends ServerTestBase {
	private final List<ActivityController<?>> opened = new ArrayList<>();

	/** Pauses what a test left open, which stops the grid's refresh and the player's clock threads. */
	@After
	public void pauseOpened() {
		for (ActivityController<?> c : opened) {
			try {
				c.pause();
			} catch (RuntimeException e) {
				// already paused
			}
		}
	}

	/** The next activity a started, waiting for it at most 10 s. */
	static Intent started(Activity a) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	<T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		opened.add(c);
		return c;
	}

	/** The screen that from started next, opened as Android does: from is paused first. */
	<T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> screen) throws InterruptedException {
		Intent intent = started(from.get());
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		from.pause();
		return open(screen, intent);
	}

	/** An intent for a singleTop screen on top: Android pauses it, hands it the intent and resumes it. */
	static void deliver(ActivityController<?> c, Intent intent) {
		c.pause().newIntent(intent).resume();
	}

	/** Taps the cell or row at pos as the user would, with the view the adapter makes for it. */
	static void tap(AdapterView<?> v, int pos) {
		View cell = v.getChildAt(pos) != null ? v.getChildAt(pos) : v.getAdapter().getView(pos, null, v);
		v.performItemClick(cell, pos, v.getItemIdAtPosition(pos));
	}

	int addSystem(String name, String user, String password, int vStream) {
		SystemDbAdapter db = new SystemDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		int id = (int) db.addSystem(name, "127.0.0.1", port, user, password, vStream);
		db.close();
		return id;
	}

	/** Opens the systems list and taps its first system. */
	ActivityController<SystemList> tapFirstSystem() throws InterruptedException {
		ActivityController<SystemList> list = open(SystemList.class, new Intent());
		ListView rows = list.get().getListView();
		waitFor(() -> rows.getChildCount() > 0);
		tap(rows, 0);
		return list;
	}

	/** Connects as operator through the systems list and opens the main grid it starts. */
	ActivityController<TransitSelector> mainGrid(int vStream) throws InterruptedException {
		addSystem("Local", "operator", "watch371", vStream);
		return next(tapFirstSystem(), TransitSelector.class);
	}

	/** The main grid's Cameras, then the camera grid it starts. */
	ActivityController<CameraMatrix> cameraGrid() throws InterruptedException {
		ActivityController<TransitSelector> main = mainGrid(1);
		tap((AdapterView<?>) main.get().findViewById(R.id.gridview_transit), 0);
		return next(main, CameraMatrix.class);
	}
}
