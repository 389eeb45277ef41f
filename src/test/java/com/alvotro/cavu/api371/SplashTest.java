/*
 * Tests where the splash screen goes once its delay is over. With no default system stored, it
 * opens SystemAddEdit for a result with request code 1, and opens it again after a cancel. Once a
 * system is saved, it stores that system as default and current, opens the systems list and
 * finishes. With a default stored, it opens the systems list with request code 6, and only once
 * even if rotated mid-delay. The main looper is advanced by hand on Robolectric's clock. The
 * form's results are handed back with receiveResult.
 */
package com.alvotro.cavu.api371;

import static com.alvotro.cavu.api371.SystemAddEditTest.fill;
import static com.alvotro.cavu.api371.SystemAddEditTest.open;
import static com.alvotro.cavu.api371.SystemAddEditTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;

import com.alvotro.utl.SystemDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/**
	 * The preferences file the splash reads. Robolectric resets it between tests, so each test
	 * starts with no default system.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);

	@Test
	public void firstRunAsksForASystemUntilOneIsAddedAndMakesItDefaultAndCurrent() {
		// Taken before setup so the delay can be measured from onCreate.
		long created = SystemClock.uptimeMillis();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// setup() already moves the clock on; the delays count from onCreate
		ShadowLooper.idleMainLooper(created + 3900 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
		// At 3.9 s after creation nothing has started yet, and 200 ms later, at 4.1 s, the form
		// has been requested, so the delay ends between those two times.
		assertNull(shadowOf(splash).peekNextStartedActivity());
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		IntentForResult add = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(SystemAddEdit.class.getName(), add.intent.getComponent().getClassName());
		assertEquals(1, add.requestCode);

		// Cancel: the splash opens the form again and stores nothing
		SystemAddEdit form = open(add.intent);
		// open, press and fill come from SystemAddEditTest and drive the form as a user would.
		press(form, R.id.cancel_button);
		assertTrue(form.isFinishing());
		// Robolectric does not deliver activity results by itself, so the form's result code and
		// intent are handed back to the splash here.
		shadowOf(splash).receiveResult(add.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		add = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(SystemAddEdit.class.getName(), add.intent.getComponent().getClassName());
		assertEquals(1, add.requestCode);
		assertFalse(splash.isFinishing());
		// -1 is getInt's fallback, so this shows no default id was written.
		assertEquals(-1, prefs.getInt("defaultSystemId", -1));

		// Done: stored, default and current, then the systems list
		form = open(add.intent);
		fill(form, "Home", "cam.local", "8080", "admin", "secret");
		press(form, R.id.done_button);
		shadowOf(splash).receiveResult(add.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertEquals(SystemList.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		int id = prefs.getInt("defaultSystemId", -1);
		// Different fallbacks, -1 and -2, make this equality fail if either key is missing.
		assertEquals(id, prefs.getInt("currentSystemId", -2));
		SystemDbAdapter db = new SystemDbAdapter(splash);
		db.open();
		Cursor c = db.fetchSystem(id);
		assertTrue(c.moveToFirst());
		assertEquals("Home", c.getString(c.getColumnIndex("name")));
		assertEquals("cam.local", c.getString(c.getColumnIndex("ipAddress")));
		assertEquals(8080, c.getInt(c.getColumnIndex("port")));
		c.close();
		db.close();
	}

	@Test
	public void laterStartOpensTheSystemsListWithRequestCode6() {
		// Any stored default id sends the splash down the later-start path. No row for it is
		// stored in the database.
		prefs.edit().putInt("defaultSystemId", 1).commit();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Four seconds is past the delay measured in the first test.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SystemList.class.getName(), next.getComponent().getClassName());
		assertEquals(6, next.getIntExtra("requestCode", 0));
		assertTrue(splash.isFinishing());

		// with no system stored, that list asks for one
		SystemList list = Robolectric.buildActivity(SystemList.class, next).setup().get();
		// The list is built from the splash's own intent. With no system in the database, it asks
		// for one at once with its own request code.
		IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(SystemAddEdit.class.getName(), add.intent.getComponent().getClassName());
		assertEquals(SystemList.ADD_SYSTEM_ID, add.requestCode);
	}

	@Test
	public void aSplashRotatedBeforeItsDelayOpensTheNextScreenOnce() {
		prefs.edit().putInt("defaultSystemId", 1).commit();
		ActivityController<Splash> c = Robolectric.buildActivity(Splash.class).setup();
		// Recreates the splash 2 s in, before the delay ends. After 4 s more, the recreated
		// activity has started SystemList once and has nothing further pending.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		c.recreate();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(SystemList.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}
}
