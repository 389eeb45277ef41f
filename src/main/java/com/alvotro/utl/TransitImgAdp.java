package com.alvotro.utl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvotro.cavu.api371.R;

import java.util.ArrayList;

/*
The main grid's adapter: one cell per label, an icon over the label (transit_label, which the grid's click reads).
The Stream cell is dimmed when the system has no video stream.
 */
public class TransitImgAdp extends BaseAdapter {
    /**
     * Icons by label position, in the order TransitSelector lists them: Cameras, Event Log, Map,
     * Stream.
     */
    private static final int[] ICONS = {android.R.drawable.ic_menu_gallery, android.R.drawable.ic_menu_agenda,
            android.R.drawable.ic_menu_mapmode, android.R.drawable.ic_menu_camera};

    private Context mContext;
    private ArrayList<String> labels;
    private boolean vStream;

    public TransitImgAdp(Context c, ArrayList<String> labels, boolean vStream) {
        mContext = c;
        this.labels = labels;
        this.vStream = vStream;
    }

    public int getCount() {
        return labels.size();
    }

    public Object getItem(int position) {
        return labels.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = LayoutInflater.from(mContext).inflate(R.layout.transit_item, parent, false);
        String label = labels.get(position);
        ((TextView) cell.findViewById(R.id.transit_label)).setText(label);
        ((ImageView) cell.findViewById(R.id.transit_image)).setImageResource(ICONS[position]);
        if (!vStream && label.equals(Utl.STREAM)) {
            cell.setAlpha(0.3f);
        }
        return cell;
    }
}
