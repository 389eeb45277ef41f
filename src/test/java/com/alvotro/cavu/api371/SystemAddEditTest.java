/*
 * Tests the add/edit form's Done button. The helpers are shared with SystemListTest. open() makes
 * the form's background task run on the calling thread. fill() types the five fields in a fixed
 * order. press() clicks and then idles the main looper, so posted work such as dialogs and
 * finish() has run before the caller checks anything. The single test walks one form through two
 * rejected submissions and then an accepted one.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SystemAddEditTest {

	/** Opens the add/edit form as the intent starts it; its Done task then runs as the button is pressed. */
	static SystemAddEdit open(Intent intent) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return Robolectric.buildActivity(SystemAddEdit.class, intent).setup().get();
	}

	/** Types name, address, port, user name and password into the form. */
	static void fill(Activity form, String... values) {
		// The ids follow the order of the values, so values needs at least five entries or
		// indexing throws.
		int[] ids = {R.id.name_et, R.id.ip_address_et, R.id.port_et, R.id.username_et, R.id.password_et};
		for (int i = 0; i < ids.length; i++) {
			((EditText) form.findViewById(ids[i])).setText(values[i]);
		}
	}

	static void press(Activity activity, int buttonId) {
		activity.findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void doneNeedsMandatoryFieldsAndAnEmptyNameBecomesTheAddress() {
		SystemAddEdit form = open(new Intent());
		// This port does not fit in an int (its maximum is 2,147,483,647). The form must still
		// refuse it with an alert. Only the alert's showing is checked, not its text.
		fill(form, "", "cam.local", "99999999999", "admin", "secret");
		press(form, R.id.done_button);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertFalse(form.isFinishing());
		alert.dismiss();

		fill(form, "", "cam.local", "8080", "admin", "");
		press(form, R.id.done_button);
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(form.getString(R.string.not_enough_data_system_address_username_and_password_are_mandatory),
				shadowOf(alert).getMessage().toString());
		assertFalse(form.isFinishing());
		// No result has been set yet, so the code is still Activity's default RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());

		fill(form, "", "cam.local", "8080", "admin", "secret");
		// One click on a fresh form turns vStream on, which arrives in the result as the int 1.
		form.findViewById(R.id.vstream_tb).performClick();
		press(form, R.id.done_button);
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		Intent result = shadowOf(form).getResultIntent();
		// The name was left empty, so the result carries the address in its place.
		assertEquals("cam.local", result.getStringExtra("name"));
		assertEquals("cam.local", result.getStringExtra("ipAddress"));
		assertEquals(8080, result.getIntExtra("port", -1));
		assertEquals("admin", result.getStringExtra("userName"));
		assertEquals("secret", result.getStringExtra("password"));
		assertEquals(1, result.getIntExtra("vStream", -1));
	}
}
