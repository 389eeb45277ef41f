/*
 * Feeds an expandable list with two fixed groups, Static and Dynamic, whose children are device
 * labels built from the static and dynamic name-to-object-id maps of a TargetItems. The
 * constructor fills each group's label list together with a parallel list of object ids at the
 * same indexes. Clicking a child looks up that device's geo target and finds the matching marker
 * on the GoogleMap. A plain marker is matched by object id and a cluster's members by coordinates.
 * The camera then pans to that marker at the current zoom, and the dialog hosting the list is
 * dismissed.
 */
package com.alvotro.utl;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.alvotro.cavu.api371.R;
import com.alvotro.cavu.api371.TargetItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ListDevMapAdapter extends BaseExpandableListAdapter {

    /**
     * Group indexes used both as positions in parentItems and children and to pick the object id
     * list on click.
     */
    private static final int STATICPOS = 0;
    private static final int DYNAMICPOS = 1;

    /**
     * Key under which a plain marker's data HashMap holds the device object id; the click handler
     * reads it with this key.
     */
    public static final int   OBJ = 0;
    public final static Integer LASTREPORTEDTIME = 1;
    public final static Integer LASTUTCTIME = 2;
    public final static Integer UDID = 3;

    private ArrayList<String> parentItems, child;
    /**
     * children.get(g).get(c) is the label of child c in group g, and its object id sits at the
     * same index c in statDevObjMap or dynDevObjMap.
     */
    private ArrayList<ArrayList<String>> children = new ArrayList<ArrayList<String>>();

    private TreeMap<String,Integer> statDevMap ;
    private TreeMap<String,Integer> dynDevMap ;

    private ArrayList<Integer> statDevObjMap;
    private ArrayList<Integer> dynDevObjMap;
    private TargetItems targetItems;
    private GoogleMap mapV;
    private Dialog dialog;


    public ListDevMapAdapter(TargetItems ti, GoogleMap mv,Dialog d ) {

        targetItems = ti;
        mapV = mv;
        dialog =d;


        // The casts need the returned maps to be TreeMap instances; iterating a TreeMap yields
        // keys in sorted order, so each group lists its devices sorted by name.
        statDevMap = (TreeMap<String,Integer>)ti.getStaticDevTreeMap();
        dynDevMap = (TreeMap<String,Integer>)ti.getDynamicDevTreeMap();

        parentItems = new ArrayList<String>();
        parentItems.add(STATICPOS,"Static");
        parentItems.add(DYNAMICPOS,"Dynamic");

        ArrayList<String> statDev = new ArrayList<String>();
        statDevObjMap = new ArrayList<Integer>();
        int i=0;
        for (Map.Entry<String, Integer> entry : statDevMap.entrySet()) {
            String name = entry.getKey();
            Integer objId = entry.getValue();

              String chk = ti.getUdid(objId) ;
              // Static labels show "[udid] name" when the udid is non-empty, else "#objId name";
              // e.g. object 7 named Gate with no udid gives "#7 Gate".
              String titl = (chk.length() > 0 ? "[" + chk + "] " : "#" + objId + " ") ;

              statDev.add(i,titl.concat(name));
              statDevObjMap.add(i++,objId);

        }

        children.add(STATICPOS,statDev);

        ArrayList<String> dynDev = new ArrayList<String>();

        dynDevObjMap= new ArrayList<Integer>();

        i=0;
        for (Map.Entry<String, Integer> entry : dynDevMap.entrySet()) {
            String name = entry.getKey();
            Integer objId = entry.getValue();

            // Dynamic labels always use the bracket form with no space, so an empty udid gives
            // "[]Gate".
            dynDev.add(i,"["+ti.getUdid(objId)+"]" + name);
            dynDevObjMap.add(i++,objId);
        }
        children.add(DYNAMICPOS, dynDev);


    }

    public Object getChild(int groupPosition, int childPosition) {
        return (children.get(groupPosition)).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.listrow_details, null);
        }

        // Held in a field but only used here to read the label for this row.
        child = children.get(groupPosition);

        TextView tv = (TextView) row.findViewById(R.id.name);
        tv.setText(child.get(childPosition));

        // A new listener is set on every bind and captures the final group and child positions, so
        // a recycled row acts on the device it currently shows.
        row.setOnClickListener(new View.OnClickListener() {

                                       @Override
                                       public void onClick(View v) {

                                           int objId = 0;

                                           // This is a static device
                                           if (groupPosition == STATICPOS) {

                                               objId = statDevObjMap.get(childPosition);

                                           } else if (groupPosition == DYNAMICPOS) {

                                               objId = dynDevObjMap.get(childPosition);
                                           }

                                           TargetItems.GeoTarget gT = targetItems.getGeoTarget(objId);

                                           // Dividing by targetItems.getAdjustment() brings the
                                           // stored coordinates to the units of marker positions
                                           // before they are compared.
                                           double lat = gT.getLatitude() / targetItems.getAdjustment();
                                           double lon = gT.getLongitude() / targetItems.getAdjustment();
                                           Marker mk_one = null;
                                           boolean stop = false;

                                           // Only markers currently displayed are searched, and
                                           // the first match ends the search. A cluster has no
                                           // single device, so its members are matched by
                                           // coordinates; a plain marker is matched by the object
                                           // id in its data.
                                           for (Marker m : mapV.getDisplayedMarkers()) {
                                               if (m.isCluster()) {
                                                   for (Marker x : m.getMarkers()) {
                                                       if (minDiff(x.getPosition().latitude, lat) && minDiff(x.getPosition().longitude, lon)) {
                                                           stop = true;
                                                           mk_one = x;
                                                           break;
                                                       }
                                                   }

                                                   if (stop == true)
                                                       break;
                                               } else if (((Integer) ((HashMap) m.getData()).get(OBJ)).intValue() == objId) {
                                                   stop = true;
                                                   mk_one = m;
                                                   break;
                                               }

                                           }

                                           // Moves the camera to the found marker and keeps the
                                           // current zoom; with no match the map stays where it
                                           // is.
                                           if (stop == true && mk_one != null) {
                                               CameraUpdate location = CameraUpdateFactory.newLatLngZoom(
                                                       mk_one.getPosition(),
                                                       mapV.getCameraPosition().zoom);
                                               mapV.animateCamera(location);
                                           }

                                           // Dismissed whether or not a marker was found.
                                           dialog.dismiss();

                                       }

                                       // Two coordinates count as equal when they share a sign and
                                       // differ by at most 1e-7; e.g. 45.12345671 and 45.12345678
                                       // match, while 1e-8 and -1e-8 do not, although they are
                                       // closer.
                                       private boolean minDiff(double d1, double d2) {
                                           if ((d1 >= 0 && d2 >= 0) || (d1 < 0 && d2 < 0)) {

                                               return Math.abs(d1 - d2) <= 0.0000001;
                                           } else {
                                               return false;
                                           }
                                       }
                                   }
        );


        return row;
    }

    public int getChildrenCount(int groupPosition) {
        // Returns 0 for a group whose list is null.
        if (children.get(groupPosition) == null) {
            return 0;
        } else {
            return (children.get(groupPosition)).size();
        }
    }

    public Object getGroup(int groupPosition) {
        return parentItems.get(groupPosition);
    }

    public int getGroupCount() {
        return parentItems.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.expand_list_row, null);
        }

        // The expand_list_row layout root must be a CheckedTextView; its checked state mirrors
        // whether the group is expanded.
        CheckedTextView tv = (CheckedTextView) row;
        tv.setText(parentItems.get(groupPosition));
        tv.setChecked(isExpanded);
        return row;
    }

    /**
     * Ids are the plain group and child positions, fixed once the constructor has built the lists.
     */
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Returns false; taps on a child are handled by the row's own click listener set in
     * getChildView.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}// End of class
