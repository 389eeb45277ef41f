/*
 * Binds a list of devices to grid cells, each showing a snapshot taken from a SnapshotSet at the
 * same position and a title built from the device's udid or object id plus its name. A click on a
 * cell starts OneCameraView with a Bundle holding that device's name, udid, object id,
 * credentials, analytic flag and a live-mode value. Any exception while building a cell or
 * starting the activity logs the message and finishes the hosting Activity, so the context passed
 * in must be an Activity.
 */
package com.alvotro.utl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotro.cavu.api371.OneCameraView;
import com.alvotro.cavu.api371.R;

import java.util.ArrayList;

/*
 *  Grid adapter showing a snapshot and title for every camera
 */
public class ImageAdapter extends BaseAdapter {
    private SnapshotSet snapShots;

    private Context mContext;
    /**
     * Static, so every ImageAdapter shares the list given to the most recent constructor call, and
     * getCount and getView read that shared reference.
     */
    private static ArrayList<OneDevInfo> currentCamList;

    /**
     * Sent as the "mode" extra, so every grid click passes value 1 to OneCameraView.
     */
    static final private int LIVEMODE = 1;

    private static final String TAG = "ImageAdapter";

    // Constructor
    public ImageAdapter(Context c, SnapshotSet ss, ArrayList<OneDevInfo> camlis) {
        mContext = c;
        snapShots = ss;
        currentCamList = camlis;
    }

    public int getCount() {
        return currentCamList.size();
    }

    /**
     * Returns the boxed position, not the OneDevInfo at that position.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater Inflater = LayoutInflater.from(mContext);
        View gridview = Inflater.inflate(R.layout.grid_item, null);

        try {
            OneDevInfo sOs = currentCamList.get(position);

            TextView textView = (TextView) gridview.findViewById(R.id.screenshot_text);

            String chk = sOs.getUdid().trim();
            // A non-blank udid gives a prefix such as "[A1] ", while a blank one falls back to the
            // object id, e.g. "#7 "; the device name is appended after it.
            String titl = (chk.length() > 0 ? "[" + chk + "] " : "#" + sOs.getObjId() + " ");

            textView.setText(titl.concat(sOs.getName()));

            ImageView imageView = (ImageView) gridview.findViewById(R.id.screenshot_image);

            gridview.setOnClickListener(new GridClickListener(sOs.getUdid(), sOs.getName(), sOs.getObjId(), sOs.getCredentials(), sOs.getAnalytic()));

            // The snapshot is fetched by grid position, so the SnapshotSet must hold its elements
            // in the same order as currentCamList.
            imageView.setImageBitmap(snapShots.getElement(position));
        } catch (Exception e) {

            if (e.getMessage() != null)
                Log.e(TAG, e.getMessage());
            ((Activity) mContext).finish();
        }

        return gridview;
    }

    /**
     * Captures the device fields when the cell is bound, so the click sends what the cell showed
     * at that time.
     */
    private class GridClickListener implements View.OnClickListener {
        private String udId;
        private String name;
        private int objId;
        private String credentials;
        private boolean analytic;

        public GridClickListener(String curHref, String ttl, int objid, String crd, boolean a) {
            udId = curHref;
            name = ttl;
            objId = objid;
            credentials = crd;
            analytic = a;
        }

        @Override
        public void onClick(View v) {
            try {
                Bundle bundle = new Bundle();

                bundle.putString("camName", name);
                bundle.putString("camUdId", udId);
                bundle.putInt("objId", objId);
                bundle.putInt("mode", LIVEMODE);
                bundle.putString("credentials", credentials);
                bundle.putBoolean("analytic", analytic);

                Intent myIntent = new Intent(v.getContext(), OneCameraView.class);
                mContext.startActivity(myIntent.putExtras(bundle));
            } catch (Exception e) {

                if (e.getMessage() != null) {
                    Log.e(TAG, e.getMessage());
                    Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                }

                ((Activity) mContext).finish();
            }

        }
    }

}
