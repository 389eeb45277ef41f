/*
 * Robolectric tests that drive the system list, the main grid (TransitSelector) and the camera
 * grid (CameraMatrix) against the local test server on `port`, and call GlobalAppContext's login
 * and data methods directly. The checks read started intents and their extras, menu titles, dialog
 * items, the "prefs" SharedPreferences and the role and set saved in SystemDbAdapter. Several
 * tests first rewrite a server record with edit(old, new), so the text passed as old must match
 * what the server currently holds. The GlobalAppContext singleton carries the connection and the
 * current role, set and camera lists from one step of a test to the next.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvotro.MediaClient;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.SystemDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Connect, the main grid, the camera grid; and the login and data rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConnectAndGridTest extends ServerTestBase {

	@Test
	public void tappingASystemConnectsAndOpensTheMainGridOrSaysItCannot() throws Exception {
		// The system is stored with the password "wrong", so the first tap must fail: a toast
		// names the system and no activity is started.
		int id = addSystem("Local", "operator", "wrong", 1);
		SystemList list = tapFirstSystem().get();
		waitFor(() -> "Can not connect to the system Local".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(list).getNextStartedActivity());

		// Port 80 of 127.0.0.1 gives no logo and banner here: the connect goes on without them.
		SystemDbAdapter db = new SystemDbAdapter(list);
		db.open();
		// Rewrites the same row with the loopback host, the server's port and the working
		// password, so the second tap on row 0 of the same list can log in.
		db.updateSystem(id, "Local", "127.0.0.1", port, "operator", "watch371", 1);
		tap(list.getListView(), 0);
		Intent main = started(list);
		assertEquals(TransitSelector.class.getName(), main.getComponent().getClassName());
		// The main grid is told which stored system it serves, and this is the id that addSystem
		// returned.
		assertEquals(id, main.getIntExtra("databaseSysID", 0));
		// the operator's default role and its first set with cameras, also kept for the system
		assertEquals(1, main.getIntExtra("role", 0));
		assertEquals(1, main.getIntExtra("set", 0));
		assertEquals(1, db.getSystemSavedRole(id));
		assertEquals(1, db.getSystemSavedSet(id));
		db.close();
		// A successful connect also fills the singleton's camera list for the current set, whose
		// first camera is "Front Door".
		assertEquals("Front Door", GlobalAppContext.getInstance().getCamerasListForCurrentSet().get(0).getName());
		assertTrue(new File(list.getFilesDir(), "logo.png").exists());
	}

	@Test
	public void mainGridOpensItsScreensAndItsMenuSwitchesRoleShowsInfoAndKeepsOptions() throws Exception {
		ActivityController<TransitSelector> c = mainGrid(1);
		TransitSelector main = c.get();
		AdapterView<?> tiles = main.findViewById(R.id.gridview_transit);
		// The tile order maps index to screen: 0 camera grid, 1 event log, 2 map, 3 stream. The
		// loop relies on this order.
		Class<?>[] screens = {CameraMatrix.class, EventlogContainer.class, GeoViewer.class, CameraStream.class};
		List<Intent> opened = new ArrayList<>();
		for (int i = 0; i < screens.length; i++) {
			tap(tiles, i);
			opened.add(started(main));
			assertEquals(screens[i].getName(), opened.get(i).getComponent().getClassName());
		}
		assertEquals("all/set", opened.get(1).getType());
		assertTrue(opened.get(2).getBooleanExtra("allcam", false));

		Menu menu = shadowOf(main).getOptionsMenu();
		assertEquals("Role : Operators", menu.findItem(R.id.role).getTitle().toString());
		main.onOptionsItemSelected(menu.findItem(R.id.info));
		Dialog info = ShadowDialog.getLatestDialog();
		// The info dialog shows the connected host and user name.
		assertEquals("127.0.0.1", ((TextView) info.findViewById(R.id.info_system)).getText().toString());
		assertEquals("operator", ((TextView) info.findViewById(R.id.info_user)).getText().toString());
		info.dismiss();

		// events notifications, auto upload, upload on WiFi only, downscale
		for (int item = 3; item <= 6; item++)
			main.onOptionsItemSelected(menu.findItem(item));
		// The four toggles are read back after pause. Each key defaults to false here, so a true
		// value proves it was stored.
		c.pause();
		SharedPreferences prefs = main.getSharedPreferences("prefs", 0);
		for (String key : new String[] {"elognotifications", "autoupload", "uploadonwifionly", "needdownscale"})
			assertTrue(key, prefs.getBoolean(key, false));
		// After resume, the same menu object shows all four items checked, so the check marks
		// follow the stored values.
		c.resume();
		for (int item = 3; item <= 6; item++)
			assertTrue(menu.findItem(item).isChecked());

		main.onOptionsItemSelected(menu.findItem(R.id.role));
		AlertDialog roles = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] {"Operators", "Visitors"}, shadowOf(roles).getItems());
		// Picking index 1 (Visitors) starts a loading dialog. The title and the sets are checked
		// only once that dialog has closed.
		shadowOf(roles).clickOnItem(1);
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		assertEquals("Role : Visitors", menu.findItem(R.id.role).getTitle().toString());
		// The Visitors role leaves only the "Lobby" set in the ordered set list.
		assertEquals(Arrays.asList("Lobby"), new ArrayList<>(GlobalAppContext.getInstance().getOrderedSetsListForCurrentRole().keySet()));
		c.pause();
		SystemDbAdapter db = new SystemDbAdapter(main);
		db.open();
		assertEquals(2, db.getSystemSavedRole(1));
		assertEquals(4, db.getSystemSavedSet(1));
		db.close();
		c.resume();

		main.onOptionsItemSelected(menu.findItem(R.id.system));
		// The system menu item finishes the grid instead of starting another screen.
		assertTrue(main.isFinishing());
	}

	@Test
	public void cameraGridShowsTheSetsSnapshotsRefreshesThemAndSwitchesSets() throws Exception {
		ActivityController<CameraMatrix> c = cameraGrid(1);
		CameraMatrix grid = c.get();
		GridView cells = grid.findViewById(R.id.gridview);
		assertEquals(Arrays.asList("[CAM-011] Front Door", "[CAM-012] Reception", "[CAM-013] Side Gate"), labels(cells));
		// Snapshots arrive asynchronously, so all three cells are awaited before their sizes are
		// read.
		waitFor(() -> snapshot(cells, 0) != null && snapshot(cells, 1) != null && snapshot(cells, 2) != null);
		// the server's 320x240 pictures, scaled to the grid's 140 px height
		assertEquals(186, snapshot(cells, 0).getWidth());
		assertEquals(140, snapshot(cells, 0).getHeight());
		Bitmap first = snapshot(cells, 0);
		// Compares object identity, so this passes once the refresh has put a new bitmap in cell
		// 0, even if it looks the same.
		waitFor(() -> snapshot(cells, 0) != first);

		Menu menu = shadowOf(grid).getOptionsMenu();
		assertEquals("Set : Entrance", menu.getItem(0).getTitle().toString());
		grid.onOptionsItemSelected(menu.findItem(1));
		AlertDialog sets = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] {"Entrance", "Parking", "Warehouse"}, shadowOf(sets).getItems());
		shadowOf(sets).clickOnItem(1);
		// Picking Parking starts a new CameraMatrix intent. deliver feeds it back into the same
		// controller, so the existing grid, menu and cell views show the new set.
		deliver(c, started(grid));
		assertEquals("Set : Parking", menu.getItem(0).getTitle().toString());
		assertEquals(Arrays.asList("[CAM-014] Parking North", "[CAM-015] Parking South", "[MOB-016] Patrol Car"), labels(cells));
		waitFor(() -> snapshot(cells, 2) != null);

		grid.onOptionsItemSelected(menu.findItem(2));
		Intent map = started(grid);
		assertEquals(GeoViewer.class.getName(), map.getComponent().getClassName());
		// hasExtra is needed because the default of true alone would not tell an explicit false
		// apart from a missing extra.
		assertTrue(map.hasExtra("allcam") && !map.getBooleanExtra("allcam", true));
		grid.onOptionsItemSelected(menu.findItem(3));
		Intent reload = started(grid);
		assertEquals(CameraMatrix.class.getName(), reload.getComponent().getClassName());
		assertEquals(2, reload.getIntExtra("currentSetObj", 0));
	}

	@Test
	public void aRoleWithoutSetsWithCamerasGetsAnEmptySetAndStreamNeedsTheToggle() throws Exception {
		// Leaves the Visitors role with only set 5, which has no camera, so no set of that role
		// qualifies.
		edit("role|2|Visitors|4,5", "role|2|Visitors|5");
		addSystem("Lobby", "visitor", "lobby42", 0);
		ActivityController<TransitSelector> main = next(tapFirstSystem(), TransitSelector.class);
		AdapterView<?> tiles = main.get().findViewById(R.id.gridview_transit);
		tap(tiles, 3);
		// The stream tile (index 3) starts nothing for this role.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		CameraMatrix grid = fromMainGrid(main, 0, CameraMatrix.class).get();
		assertEquals("Empty Set", ((TextView) grid.findViewById(R.id.emptyset)).getText().toString());
		// The grid still opens, shows the "Empty Set" label and has no cells.
		assertEquals(0, ((GridView) grid.findViewById(R.id.gridview)).getAdapter().getCount());
	}

	@Test
	public void setMcKeepsTheClientOnAFailedLoginAndReadsTheServerVersion() throws Exception {
		GlobalAppContext app = connect();
		MediaClient mc = app.getMc();
		try {
			// A failed login makes setMc throw, and the catch block checks that the earlier
			// MediaClient is still in place.
			app.setMc("127.0.0.1", "operator", "nope", (short) port, false, 15L);
			fail();
		} catch (Exception e) {
			assertSame(mc, app.getMc());
		}
		String old = "3.7.1";
		// Pairs of server version text and expected float. With two dots the first dot is dropped
		// ("3.10.2" gives 310.2), one dot is kept ("3.7" gives 3.7), and text without a dot or
		// with a non-digit gives 0.
		String[][] versions = {{"3.7.1", "37.1"}, {"3.10.2", "310.2"}, {"3.7", "3.7"}, {"371", "0"}, {"3.x", "0"}};
		for (String[] v : versions) {
			// old tracks the version text now on the server, so each edit replaces the previous
			// loop's value.
			edit("version|" + old, "version|" + v[0]);
			old = v[0];
			app.setMc("127.0.0.1", "operator", "watch371", (short) port, false, 15L);
			// A delta of 0 demands an exact float match. The version text is the failure message.
			assertEquals(v[0], Float.parseFloat(v[1]), app.getBackendVersion(), 0f);
		}
	}

	@Test
	public void createMainDataListFallsBackToAKnownRoleAndASetWithCameras() throws Exception {
		GlobalAppContext app = connect();
		// the '#all' sets 12 and 13 are left out, and the role's set 5 has no camera
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), app.getSetsObjList());
		assertEquals(Arrays.asList("Entrance", "Parking", "Warehouse"), new ArrayList<>(app.getOrderedSetsListForCurrentRole().keySet()));
		// a set of the role is kept; another one gives the role's first set
		assertEquals(3, app.createMainDataList(3, 1));
		// Arguments are (set, role). Set 3 belongs to role 1 and is kept; set 4 does not, so the
		// role's first set, 1, is returned.
		assertEquals(1, app.createMainDataList(4, 1));
		// an unknown role gives the last listed role, and its first set with cameras
		assertEquals(4, app.createMainDataList(1, 9));
		assertEquals(2, app.getCurrentRoleObj());
	}

	@Test
	public void loginForAnUploadOpensTheUploadScreenOnlyOnce() throws Exception {
		addSystem("Local", "operator", "watch371", 1);
		// requestCode 7 asks the list to log in for an upload. The main grid then starts
		// UploadManager itself.
		ActivityController<SystemList> list = open(SystemList.class, new Intent().putExtra("requestCode", 7));
		AdapterView<?> rows = list.get().getListView();
		// The rows load asynchronously, so the test waits for at least one before tapping.
		waitFor(() -> rows.getChildCount() > 0);
		tap(rows, 0);
		ActivityController<TransitSelector> main = next(list, TransitSelector.class);
		assertEquals(UploadManager.class.getName(), started(main.get()).getComponent().getClassName());
		main.pause().resume();
		// Pause and resume must not start the upload screen a second time.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void aRoleThatCannotBeLoadedClosesTheGrid() throws Exception {
		TransitSelector main = mainGrid(1).get();
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.role));
		// The server is stopped after the role dialog is open but before a role is picked, so
		// loading the picked role fails and the grid finishes.
		com.alvotro.stubs.SurveillanceServer.stop();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(main::isFinishing);
	}

	private static List<String> labels(GridView cells) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < cells.getAdapter().getCount(); i++)
			l.add(((TextView) cell(cells, i).findViewById(R.id.screenshot_text)).getText().toString());
		return l;
	}

	private static Bitmap snapshot(GridView cells, int i) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) cell(cells, i).findViewById(R.id.screenshot_image)).getDrawable();
		// A null drawable gives null, which the waitFor checks treat as a snapshot not yet loaded.
		return d == null ? null : d.getBitmap();
	}

	private static View cell(GridView cells, int i) {
		return cells.getAdapter().getView(i, null, cells);
	}
}
