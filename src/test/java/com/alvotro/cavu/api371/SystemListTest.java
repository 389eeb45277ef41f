/*
 * Seeds two systems straight into SystemDbAdapter and marks one as default through the
 * "defaultSystemId" preference. It then drives SystemList through add, make-default, edit and
 * delete. Add and edit go through a real SystemAddEdit form built with SystemAddEditTest's
 * helpers. The form's result is handed back to the list by hand. Each step is checked by row text
 * and by the default mark, which is the left compound drawable of the name.
 */
package com.alvotro.cavu.api371;

import static com.alvotro.cavu.api371.SystemAddEditTest.fill;
import static com.alvotro.cavu.api371.SystemAddEditTest.open;
import static com.alvotro.cavu.api371.SystemAddEditTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alvotro.utl.SystemDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SystemListTest {

	/**
	 * The file name and the "defaultSystemId" key must match what SystemList reads, since
	 * make-default is checked by this same key.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	private SystemList list;

	/** Row position shows name and address, with the default mark only on the default system. */
	private void assertRow(int position, String name, String address, boolean isDefault) {
		// getChildAt indexes laid-out child views, so a position matches a list position only
		// while the first row is at the top.
		TextView nameTv = (TextView) list.getListView().getChildAt(position).findViewById(R.id.name_tv);
		assertEquals(name, nameTv.getText().toString());
		TextView addressTv = (TextView) list.getListView().getChildAt(position).findViewById(R.id.ip_address_tv);
		assertEquals(address, addressTv.getText().toString());
		// Index 0 of getCompoundDrawables is the left drawable, and a non-null value there is the
		// default mark.
		assertEquals(isDefault, nameTv.getCompoundDrawables()[0] != null);
	}

	/** Long-presses row position and picks the context menu item with that title. */
	private void longPress(int position, int title) {
		ListView lv = list.getListView();
		// performLongClick returns true only if a listener took it. The menu is then read back as
		// the latest AlertDialog.
		assertTrue(lv.getChildAt(position).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are matched by title rather than by index, so menu order may change. If no
			// title matches, nothing is clicked and a later assert fails.
			if (items.getItem(i).toString().equals(list.getString(title))) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsSystemsAndAddsMakesDefaultEditsAndDeletes() {
		SystemDbAdapter db = new SystemDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		// addSystem returns the new row id as a long. It is cast to int because the preference
		// stores an int.
		int home = (int) db.addSystem("Home", "home.local", 80, "admin", "secret", 1);
		int shop = (int) db.addSystem("Shop", "shop.local", 81, "guest", "guest", 0);
		db.close();
		// commit() writes synchronously, so the pref is in place before setup() builds the list.
		prefs.edit().putInt("defaultSystemId", home).commit();
		list = Robolectric.buildActivity(SystemList.class).setup().get();
		assertEquals(2, list.getListView().getCount());
		assertRow(0, "Home", "home.local", true);
		assertRow(1, "Shop", "shop.local", false);

		// Add, with an empty name
		press(list, R.id.add_system_button);
		// The add button does not add a row itself. It starts the form for a result, with
		// ADD_SYSTEM_ID as the request code.
		IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(SystemList.ADD_SYSTEM_ID, add.requestCode);
		SystemAddEdit form = open(add.intent);
		fill(form, "", "new.local", "82", "op", "pw");
		press(form, R.id.done_button);
		// The two activities are built separately, so the form's result code and intent are
		// delivered to the list by hand.
		shadowOf(list).receiveResult(add.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// The new system comes third, after the two seeded ones, and its empty name was replaced
		// by the address.
		assertRow(2, "new.local", "new.local", false);

		// Row 1 is Shop: the pref now holds Shop's id, and the mark moves off Home.
		longPress(1, R.string.make_default);
		assertEquals(shop, prefs.getInt("defaultSystemId", -1));
		assertRow(0, "Home", "home.local", false);
		assertRow(1, "Shop", "shop.local", true);

		// Edit: the form comes prefilled and the row shows the new values
		longPress(0, R.string.edit_system);
		IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(SystemList.EDIT_SYSTEM_ID, edit.requestCode);
		form = open(edit.intent);
		assertEquals("Home", ((EditText) form.findViewById(R.id.name_et)).getText().toString());
		assertEquals("home.local", ((EditText) form.findViewById(R.id.ip_address_et)).getText().toString());
		assertEquals("80", ((EditText) form.findViewById(R.id.port_et)).getText().toString());
		assertEquals("admin", ((EditText) form.findViewById(R.id.username_et)).getText().toString());
		assertEquals("secret", ((EditText) form.findViewById(R.id.password_et)).getText().toString());
		// The toggle is checked because Home was added with vStream 1.
		assertTrue(((ToggleButton) form.findViewById(R.id.vstream_tb)).isChecked());
		((EditText) form.findViewById(R.id.name_et)).setText("Office");
		press(form, R.id.done_button);
		shadowOf(list).receiveResult(edit.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// Editing updates in place: there are still three rows, and Home keeps its address and its
		// non-default state.
		assertEquals(3, list.getListView().getCount());
		assertRow(0, "Office", "home.local", false);

		// Row 2 is the system added above. Deleting it leaves the two seeded rows with Shop still
		// default.
		longPress(2, R.string.delete_system);
		assertEquals(2, list.getListView().getCount());
		assertRow(0, "Office", "home.local", false);
		assertRow(1, "Shop", "shop.local", true);
	}
}
