/*
 * Exercises SystemDbAdapter between open() and close() on the test application's database. It
 * checks that ids increase in added order, that updates and deletes of a missing id return false,
 * and that fetches return every column. It also checks the per-system saved role and set (0 until
 * updated), vStream read as a boolean, and the fallbacks for an unknown id.
 */
package com.alvotro.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemDbAdapterTest {

	private final SystemDbAdapter db = new SystemDbAdapter(RuntimeEnvironment.getApplication());

	private static String row(Cursor c) {
		// Column order: id, name, address, port, user name, password, vStream.
		return c.getInt(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) + "|" + c.getString(4) + "|" + c.getString(5) + "|" + c.getInt(6);
	}

	@Test
	public void addsUpdatesDeletesAndFetchesSystemsInAddedOrder() {
		db.open();
		// The apostrophe checks that the name is stored and read back unchanged.
		int a = (int) db.addSystem("O'Hara", "a.local", 80, "u", "p", 1);
		int b = (int) db.addSystem("B", "b.local", 81, "v", "q", 0);
		assertTrue(a > 0 && b > a);
		assertTrue(db.updateSystem(b, "B2", "b2.local", 82, "w", "r", 1));
		// b + 1 was never added, so the update matches no row and returns false.
		assertFalse(db.updateSystem(b + 1, "X", "x.local", 83, "x", "x", 0));
		db.close();

		// Reopening shows the rows persist across close().
		db.open();
		Cursor c = db.fetchAllSystems();
		assertEquals(2, c.getCount());
		c.moveToNext();
		assertEquals(a + "|O'Hara|a.local|80|u|p|1", row(c));
		c.moveToNext();
		assertEquals(b + "|B2|b2.local|82|w|r|1", row(c));
		c.close();
		c = db.fetchSystem(a);
		assertTrue(c.moveToFirst());
		assertEquals(a + "|O'Hara|a.local|80|u|p|1", row(c));
		c.close();
		assertTrue(db.deleteSystem(a));
		// A second delete of the same id finds no row and returns false.
		assertFalse(db.deleteSystem(a));
		c = db.fetchSystem(a);
		assertEquals(0, c.getCount());
		c.close();
		assertEquals(1, db.fetchAllSystems().getCount());
		db.close();
	}

	@Test
	public void keepsEachSystemsSavedRoleAndSetUserAndStream() {
		db.open();
		int a = (int) db.addSystem("A", "a.local", 80, "alice", "p", 1);
		int b = (int) db.addSystem("B", "b.local", 80, "bob", "p", 0);
		assertEquals(0, db.getSystemSavedRole(a));
		assertEquals(0, db.getSystemSavedSet(a));
		assertTrue(db.updateSystemRole(a, 5));
		assertTrue(db.updateSystemSet(a, 7));
		assertFalse(db.updateSystemRole(b + 1, 5));
		assertEquals(5, db.getSystemSavedRole(a));
		assertEquals(7, db.getSystemSavedSet(a));
		assertEquals(0, db.getSystemSavedRole(b));
		assertEquals(0, db.getSystemSavedSet(b));
		// vStream stored as 1 reads as true, and 0 as false.
		assertTrue(db.getSystemVStream(a));
		assertFalse(db.getSystemVStream(b));
		assertEquals("bob", db.getSystemUserName(b));
		// An unknown id yields an empty user name and role 0 instead of throwing.
		assertEquals("", db.getSystemUserName(b + 1));
		assertEquals(0, db.getSystemSavedRole(b + 1));
		db.close();
	}
}
