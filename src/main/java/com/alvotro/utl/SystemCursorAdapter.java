package com.alvotro.utl;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.alvotro.cavu.api371.R;

/*
The systems list's adapter: binds the rows like SimpleCursorAdapter and marks the default system with a star before its name.
 */
public class SystemCursorAdapter extends SimpleCursorAdapter {
    private SystemListHelper mHelper;
    /**
     * SystemList connects on a row tap only while this is true, and sets it to true otherwise. It
     * starts true.
     */
    private boolean finishActivity = true;

    public SystemCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, SystemListHelper helper) {
        super(context, layout, c, from, to, 0);
        mHelper = helper;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        boolean isDefault = cursor.getInt(cursor.getColumnIndex("_id")) == mHelper.getDefaultSystemId();
        ((TextView) view.findViewById(R.id.name_tv)).setCompoundDrawablesWithIntrinsicBounds(
                isDefault ? android.R.drawable.star_on : 0, 0, 0, 0);
    }

    public boolean getFinishActivity() {
        return finishActivity;
    }

    public void setFinishActivity(boolean finishActivity) {
        this.finishActivity = finishActivity;
    }
}
