/*
 * Form for adding or editing a system's connection details: name, address, port, user name,
 * password and a stream toggle. onCreate reads "requestCode" from the launching intent and, for
 * EDIT_SYSTEM, fills the fields from its extras. Pressing done starts LongOperation, which shows a
 * progress dialog, runs readyToFinish in the background to read and check the fields, and then
 * either finishes with RESULT_OK or shows the invalid-input dialog. Cancel finishes at once with
 * RESULT_CANCELED.
 */
package com.alvotro.cavu.api371;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

/**
 * This class lets you 1. Add Edit System (DVR)
 */
public class SystemAddEdit extends Activity {
    // request codes used for inter activity communication
    public static final int ADD_SYSTEM = 1;
    public static final int EDIT_SYSTEM = 2;
    public static final int DEFAULT = 0;
    /**
     * Equals DEFAULT (0), so the DEFAULT case in onCreateDialog builds this dialog; changing one
     * value without the other would leave showDialog returning no dialog.
     */
    public final int INVALID_INPUT_DIALOG_ID = DEFAULT;
    private EditText mNameET;
    private String mName;
    private EditText mIpAddressET;
    private String mIpAddress;
    private EditText mPortET;
    /**
     * Null means no usable port was entered; readyToFinish refuses to finish while it is null.
     */
    private Integer mPort;
    private EditText mUserNameET;
    private String mUserName;
    private EditText mPasswordET;
    private String mPassword;
    private ToggleButton mVStreamTB;
    /**
     * Holds 1 when the toggle is checked and 0 otherwise, the same values read back in edit mode.
     */
    private Integer mVStream;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_edit_system);
        // initialize all variables
        mName = "";
        mIpAddress = "";
        mPort = null;
        mUserName = "";
        mPassword = "";
        mVStream = null;
        mNameET = (EditText) findViewById(R.id.name_et);
        mIpAddressET = (EditText) findViewById(R.id.ip_address_et);
        mPortET = (EditText) findViewById(R.id.port_et);
        mUserNameET = (EditText) findViewById(R.id.username_et);
        mPasswordET = (EditText) findViewById(R.id.password_et);
        mVStreamTB = (ToggleButton) findViewById(R.id.vstream_tb);
        Intent intent = getIntent();
        // A missing extra falls back to DEFAULT, which is handled like adding: every field stays
        // empty.
        int requestCode = intent.getIntExtra("requestCode", DEFAULT);
        // when editing a system, prefill the fields from the intent
        if (requestCode == EDIT_SYSTEM)
        {
            mName = intent.getStringExtra("name");
            mNameET.setText(mName);
            mIpAddress = intent.getStringExtra("ipAddress");
            mIpAddressET.setText(mIpAddress);
            // If the port extra is absent, -1 is used and the field shows "-1".
            mPort = intent.getIntExtra("port", -1);
            mPortET.setText(mPort.toString());
            mUserName = intent.getStringExtra("userName");
            mUserNameET.setText(mUserName);
            mPassword = intent.getStringExtra("password");
            mPasswordET.setText(mPassword);
            mVStream = intent.getIntExtra("vStream", 0);
            // Any nonzero value checks the toggle, so 2 would show as on and be saved back as 1.
            mVStreamTB.setChecked(mVStream == 0 ? false : true);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        AlertDialog.Builder builder;
        dialog = null;
        switch (id)
        {
            // Matches INVALID_INPUT_DIALOG_ID; any other id falls to default and yields null.
            case DEFAULT:
                // Create our AlertDialog
                
                builder = new AlertDialog.Builder(this);
                builder.setMessage(
                        getString(R.string.not_enough_data_system_address_username_and_password_are_mandatory))
                        .setCancelable(true)
                        .setNeutralButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                            int id)
                                    {
                                        // Closing the dialog leaves the user on the form with
                                        // their input intact so they can correct it.
                                        dialog.cancel();
                                    }
                                });
                dialog = builder.create();
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the done and cancel buttons are handled; clicks from any other view do nothing.
     */
    public void onViewClick(View v)
    {
        if (v.getId() == R.id.done_button)
        {
            // execute async task once done is pressed
            new LongOperation().execute();
        }
        else if (v.getId() == R.id.cancel_button)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Copies every field into the members, then returns false if the address, port, user name or
     * password is empty. The name is optional: when it is blank or only spaces, the address text
     * is saved as the name.
     */
    private boolean readyToFinish()
    {
        mName = mNameET.getText().toString();
        mIpAddress = mIpAddressET.getText().toString();
        if (mName.trim().length() == 0)
            mName = mIpAddress;
        String port = mPortET.getText().toString();
        // An empty or unreadable port field becomes null, which fails the mandatory check below.
        try { mPort = port.equals("") ? null : Integer.parseInt(port); }
        catch (NumberFormatException e) { mPort = null; }
        mUserName = mUserNameET.getText().toString();
        mPassword = mPasswordET.getText().toString();
        mVStream = mVStreamTB.isChecked() ? 1 : 0;
        // Only exact emptiness is rejected, so a password of a single space passes.
        if (mIpAddress.equals("") || mPort == null || mUserName.equals("")
                || mPassword.equals(""))
            return false;
        else
        {
            // The values are written into this activity's own launching intent, replacing any
            // extras it arrived with; LongOperation then returns that same intent as the result.
            Intent intent = getIntent();
            // return the entered values to the calling activity
            intent.putExtra("name", mName);
            intent.putExtra("ipAddress", mIpAddress);
            intent.putExtra("port", mPort);
            intent.putExtra("userName", mUserName);
            intent.putExtra("password", mPassword);
            intent.putExtra("vStream", mVStream);
            return true;
        }
    }

    /**
     * Runs the field check off the UI thread while a progress dialog blocks the screen, then acts
     * on the outcome on the UI thread.
     */
    private class LongOperation extends AsyncTask<Void, Void, Boolean>
    {
        private ProgressDialog pd;

        @Override
        protected void onPreExecute()
        {
            pd = new ProgressDialog(SystemAddEdit.this);
            pd.setMessage(getString(R.string.loading));
            // Not cancelable, so the user cannot use the form until onPostExecute dismisses it.
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected Boolean doInBackground(Void... unused)
        {
            boolean ready = false;
            if (readyToFinish()){
                ready = true;
                // The result is set only when validation passes, so a failed check leaves the
                // activity open with no result set.
                setResult(RESULT_OK, getIntent());
            }
            return ready;
        }

        @Override
        protected void onPostExecute(Boolean ready)
        {
            if (pd != null)
                pd.dismiss();
            // On success the result is already set and the activity closes; on failure the
            // invalid-input dialog explains which fields are mandatory.
            if (ready)
                finish();
            else
                showDialog(INVALID_INPUT_DIALOG_ID);
           
        }
    }
}
