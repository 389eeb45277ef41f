package com.alvotro.cavu.api371;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.alvotro.stubs.SurveillanceServer;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.SystemDbAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in in-process on a free port, on a copy of the shipped system (data file,
 * logo and banners) that a test may change, and logs in to it as the app does. Drives the app's
 * screens against it: a system stored for it, the systems list tapped, the screens each one starts
 * opened with the intent it built.
 */
public abstract class ServerTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File data;
	protected int port;
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		File shipped = new File("stubs/server");
		for (String name : new String[] {"system.txt", "logo.png", "banner-small.htm", "banner-large.htm"}) {
			Files.copy(new File(shipped, name).toPath(), new File(tmp.getRoot(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		data = new File(tmp.getRoot(), "system.txt");
		// A free port above 32767, which SystemList must read whole into the client's short.
		for (int p = 40000 + new java.util.Random().nextInt(10000); port == 0; p++) {
			try {
				port = SurveillanceServer.start(data.getPath(), p);
			} catch (java.net.BindException e) {
				// taken: the next one
			}
		}
	}

	/** Pauses what a test left open, which stops the grid's refresh and the player's clock threads, then the server. */
	@After
	public void stopServer() {
		for (ActivityController<?> c : opened) {
			try {
				c.pause();
			} catch (RuntimeException e) {
				// already paused
			}
		}
		SurveillanceServer.stop();
	}

	/** Logs in as the operator and reads roles, sets and objects, as SystemList's connect does. */
	protected GlobalAppContext connect() throws Exception {
		GlobalAppContext app = GlobalAppContext.getInstance();
		app.setMc("127.0.0.1", "operator", "watch371", (short) port, false, 15L);
		app.createMainDataList(0, 0);
		return app;
	}

	/** Runs the main looper until cond holds, for at most 20 s (counted in sleeps: the clock here is Robolectric's). */
	protected static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; !cond.getAsBoolean(); i++) {
			assertTrue("timed out", i < 200);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Changes the data file as a whole. */
	protected void edit(String from, String to) throws IOException {
		String s = Files.readString(data.toPath());
		assertTrue(s.contains(from));
		write(s.replace(from, to));
	}

	/** Writes the data file and moves its modification time, so the server reads it again. */
	protected void write(String s) throws IOException {
		long modified = data.lastModified();
		Files.writeString(data.toPath(), s);
		data.setLastModified(modified + 1000);
	}

	/** The next activity a started, waiting for it at most 20 s. */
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

	/** Stores a system (Stream on) with set saved, connects as operator through the systems list and opens the main grid. */
	ActivityController<TransitSelector> mainGrid(int set) throws InterruptedException {
		int id = addSystem("Local", "operator", "watch371", 1);
		SystemDbAdapter db = new SystemDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.updateSystemSet(id, set);
		db.close();
		return next(tapFirstSystem(), TransitSelector.class);
	}

	/** The main grid's tile at pos (Cameras, Event Log, Map, Stream), then the screen it starts. */
	<T extends Activity> ActivityController<T> fromMainGrid(ActivityController<TransitSelector> main, int pos, Class<T> screen) throws InterruptedException {
		tap((AdapterView<?>) main.get().findViewById(R.id.gridview_transit), pos);
		return next(main, screen);
	}

	/** The main grid's Cameras, then the camera grid it starts, of the given set. */
	ActivityController<CameraMatrix> cameraGrid(int set) throws InterruptedException {
		return fromMainGrid(mainGrid(set), 0, CameraMatrix.class);
	}

	/** Taps the camera in cell of the camera grid and opens the live video it starts. */
	ActivityController<OneCameraView> liveVideo(ActivityController<CameraMatrix> grid, int cell) throws InterruptedException {
		GridView cells = grid.get().findViewById(R.id.gridview);
		cells.getAdapter().getView(cell, null, cells).performClick();
		return next(grid, OneCameraView.class);
	}
}
