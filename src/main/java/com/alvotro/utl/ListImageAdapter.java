/*
 * Builds one row per OneEventInfo: a preview image, a duration label colored by the event's tags,
 * the camera title, local start time, event id and an optional system message and note. The
 * preview is the event's own bitmap for camera events; otherwise it is a snapshot of the first
 * associated video device at the event time. Clicking a playable preview parses the start time and
 * length into timestamps, stores them with the event number and object id in the shared Bundle and
 * starts OneEventView. mCurPos marks the highlighted row, and isItClick records that a preview
 * click happened.
 */
package com.alvotro.utl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotro.cavu.api371.OneEventView;
import com.alvotro.cavu.api371.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
Adapter for displaying event list. Each item includes video preview with duration, camera name and time when event was started, text with system notification and eventual user note
 */
public class ListImageAdapter extends BaseAdapter {
    /**
     * Cut length used by firstMessagePart.
     */
    private final int MESSAGELENGTH=35;
    private List<OneEventInfo> eventLog;
    private Context mContext;
    /**
     * Supplied by the caller and reused for every click; each click overwrites the same keys, and
     * any other extras already in it travel along to OneEventView.
     */
    private Bundle bundle;
    /**
     * Row drawn with a white background; changed through setHighlitedPosition.
     */
    private int mCurPos;
    private GlobalAppContext appContext;
    /**
     * Set true when a preview click starts playback and reset only through seIsItClick.
     */
    private boolean isItClick;
    private ProgressDialog waitToLoad;

    private static final String TAG = "ListImageAdapter";



    public ListImageAdapter(Context c, List<OneEventInfo> eLog, int sel, Bundle b) {

        eventLog = eLog;
        mContext = c;
        bundle =b;
        mCurPos = sel;
        isItClick = false;

        // Shared GlobalAppContext used for associated-device lookup, video-device checks and
        // snapshots.
        appContext = GlobalAppContext.getInstance();

    }

    public int getCount() {

        return eventLog.size();

    }

    public Object getItem(int position) {
        return eventLog.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
/*
Populates list items with appropriate content
 */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final OneEventInfo eventItem = eventLog.get(position);
        final boolean isItCamera = eventItem.getIsItCamera();

        final String startTime = mContext.getString(R.string.time).concat(Utl.convertToLocalTime(eventItem.getStartTime()));
            /*
            Use camera udid, or object id if udid is empty
             */
        String udid = eventItem.getUdId().trim();

        // E.g. udid "A1" gives "[A1] Lobby", while an empty udid with object 7 gives "#7 Lobby".
        String camName = (udid.length() > 0 ? "[" + udid + "] " : "#" + eventItem.getObjId() + " ").concat(eventItem.getCamName());

        final String length = eventItem.getLength();

/*
Get all devices with which the current camera is associated
 */
        ArrayList<Integer> assoc = (ArrayList<Integer>) appContext.getAssociatedDevObjList(eventItem.getObjId());

        // Stays 0 when no associated device is a video device.
        int witnessObj = 0;
   /*
   attempt to get preview
    */
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View listItem = mInflater.inflate(R.layout.events_list_video_item, null);

        RelativeLayout thEvent = (RelativeLayout) listItem.findViewById(R.id.event);

        /*
        Currently selected video will be hightlited
         */
        if(position == mCurPos)
            thEvent.setBackgroundColor(mContext.getResources().getColor(R.color.white));


        ImageView iView = (ImageView) listItem.findViewById(R.id.eventpreview);

        if (isItCamera)  // It's a camera, so the previewr picture is already available
        {
            iView.setImageBitmap(eventLog.get(position).getPreview());

            setImgListener(iView, eventItem.getStartTime(), eventItem.getLength(), eventItem.getEventId(), eventItem.getObjId());
        }
        else // Get preview from appropriate camera
        {

            String timeWhen;

            timeWhen = eventItem.getTimeWhen();
            // For a non-camera event, both the preview and playback come from the first associated
            // video device, if there is one.
            witnessObj = getObjFirstWitness(assoc);
            Bitmap prV = null;

            if (witnessObj == 0)

            {
                try {
                    // With no video witness the event's own object is snapshotted; a failed lookup
                    // leaves prV null, so the image is set to null.
                    prV = appContext.getSnapshot(eventItem.getObjId(), timeWhen);
                } catch (Exception e) {
                    Log.e(TAG, "Snapshot of obj " + eventItem.getObjId() + ": " + e.getMessage());
                    e.printStackTrace();
                }

                iView.setImageBitmap(prV);

                // A non-video item only shows a toast when clicked.
                iView.setOnClickListener(nonVideoListener);

            } else {
                try {
                    prV = appContext.getSnapshot(witnessObj, timeWhen);
                } catch (Exception e) {
                    Log.e(TAG, "Snapshot of obj " + witnessObj + ": " + e.getMessage());
                    e.printStackTrace();
                }

                iView.setImageBitmap(prV);

                // Playback uses the witness's object id, not the event's own.
                setImgListener(iView, eventItem.getStartTime(), eventItem.getLength(), eventItem.getEventId(), witnessObj);
            }
        }

        /*
        Empty system message or note collapses its text view
         */
        TextView tView = (TextView) listItem.findViewById(R.id.eventSysMsgShort);

        TextView uMsg = (TextView) listItem.findViewById(R.id.eventUserMsgShort);

        String sysMsg = eventItem.getMessage().trim();

        String note = eventItem.getNote().trim();

        if (sysMsg.isEmpty())
            tView.setLines(0);
        else
            tView.setText(mContext.getString(R.string.sysmsg).concat(sysMsg));

        if (note.isEmpty())
            uMsg.setLines(0);
        else
            uMsg.setText(mContext.getString(R.string.note).concat(note));


        TextView durationTextView = (TextView)listItem.findViewById(R.id.duration);
        // Red is the default. A tag "8" or "9" turns it white and stops the scan, while a "4"
        // turns it yellow and the scan goes on. So "4,9" and "9,4" both end white, and "4,2" ends
        // yellow.
        durationTextView.setBackgroundColor(Color.RED);
        String[] tags = eventItem.getTags().split(",");


        for(String tagStr : tags) {
            if ((tagStr.contentEquals("9")) || (tagStr.contentEquals("8"))) {
                durationTextView.setBackgroundColor(Color.WHITE);
                break;
            }
            if (tagStr.contentEquals("4")) {
                durationTextView.setBackgroundColor(Color.YELLOW);
                continue;
            }
        }

        durationTextView.setText(length);

        TextView cView = (TextView) listItem.findViewById(R.id.eventCamName);

        tView = (TextView) listItem.findViewById(R.id.eventStartTime);

        TextView vId = (TextView) listItem.findViewById(R.id.eventId);

        cView.setText(camName);

        tView.setText(startTime);

        String evId = "" + eventItem.getEventId();

        vId.setText("Event: "+evId);

        return listItem;
    }

    public boolean getIsItClick(){return isItClick;}

    public void seIsItClick(boolean i){isItClick = i;}

    public void setHighlitedPosition(int c){mCurPos= c;}


    private void setImgListener(View view, final String startTime, final String length, final int eventId, final int objId) {
// Handles a click on the video preview
        view.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        // An objId of 0 means getObjFirstWitness found no video
                                        // device; such clicks only log.
                                        if (objId > 0) {

                                            isItClick = true;

                                            try {
                                                // Any exception from parsing or starting the
                                                // activity shows a video-not-available toast instead
                                                // of propagating.
                                                setDataForEvent(startTime, length, "" + eventId, objId);
                                            } catch (Exception e){

                                                Toast.makeText(mContext, R.string.video_is_not_available, Toast.LENGTH_SHORT).show();

                                                if (e.getMessage() != null) {
                                                    Log.e(TAG, e.getMessage());
                                                } else {
                                                    Log.e(TAG, "No video for this device with obj=" + objId);
                                                }
                                            }

                                        } else {
                                            Log.e(TAG, "No devices found for obj=" + objId);
                                        }

                                    }
                                }

        );
    }

 /*
 Returns the first associated device that is a video device, or 0 if there is none
  */
    private int getObjFirstWitness(ArrayList<Integer> devices) {
        // Returns the first match in list order, so the order of the associated list decides which
        // device supplies the preview.
        for (Integer dev : devices) {
            if (appContext.isVideoDev(dev))
                return dev;
        }


        return 0;
    }
/*
Set up bundle and links to start event player activity
 */
    private void setDataForEvent(String startTime, String length, String evNumber, int objId) {
        // All parts start at 0, so an unparsable start time still reaches Utl, with zeros.
        Integer year = 0, month = 0, dayOfMonth = 0, hOfDay = 0, minute = 0, sec = 0;
        // 2015-03-11_08-31-44
        String strTime = startTime.replaceAll(":", "-");

        // Colons become dashes and whitespace becomes underscores, so a value in the form
        // YYYY-MM-DD HH:MM:SS turns into YYYY-MM-DD_HH-MM-SS for the pattern below.
        strTime = strTime.replaceAll("\\s", "_");
//Parse out event start time
        Pattern pattern = Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})_([0-9]{2})-([0-9]{2})-([0-9]{2})");

        Matcher matcher = pattern.matcher(strTime);
// If time is OK, initialize integer values hour, min. second, day, month and year
        if (matcher.matches()) {
            year = Integer.parseInt(matcher.group(1));
            month = Integer.parseInt(matcher.group(2));
            // The month is made zero-based before it is passed to Utl: 03 becomes 2.
            month = month - 1;
            dayOfMonth = Integer.parseInt(matcher.group(3));
            hOfDay = Integer.parseInt(matcher.group(4));
            minute = Integer.parseInt(matcher.group(5));
            sec = Integer.parseInt(matcher.group(6));
        }

        pattern = Pattern.compile("([0-9]{2}):([0-9]{2}):([0-9]{2})");

        // The length must be exactly HH:MM:SS; e.g. "00:01:30" gives 0 hours, 1 minute and 30
        // seconds, and any other form leaves all three at 0.
        matcher = pattern.matcher(length);

        Integer hours = 0, minutes = 0, seconds = 0;
// If length is OK, initialize integer values hours, minutes and seconds
        if (matcher.matches()) {
            hours = Integer.parseInt(matcher.group(1));
            minutes = Integer.parseInt(matcher.group(2));
            seconds = Integer.parseInt(matcher.group(3));
        }

        long from = Utl.getTimestampFrom(year,month,dayOfMonth,hOfDay,minute,sec);
        // The end timestamp is computed by Utl from the start parts plus the parsed length.
        long to = Utl.getTimestampTo(year,month,dayOfMonth,hOfDay,minute,sec,hours,minutes,seconds);

        bundle.putLong("startTimestamp", from);

        bundle.putLong("endTimestamp", to);

        bundle.putString("eventNumber", evNumber);

        bundle.putInt("objId", objId);

        // mContext must be an Activity, since it is cast to one to start OneEventView.
        Intent myIntent = new Intent(mContext, OneEventView.class);

        ((Activity) mContext).startActivity(myIntent.putExtras(bundle));

        if(waitToLoad != null) {
            waitToLoad.dismiss();
            waitToLoad = null;
        }
    } // End of setDataForEvent

    private String firstMessagePart(String str) {
        String s = str;

        // Strings longer than 35 characters keep their first 34, and strings of 35 or fewer are
        // returned unchanged.
        if (s.length() > MESSAGELENGTH)
            s = s.substring(0, MESSAGELENGTH-1);

        return s;

    }

    /**
     * One shared listener serves every non-video preview.
     */
    final private View.OnClickListener nonVideoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(mContext, R.string.this_is_not_a_video_device, Toast.LENGTH_SHORT).show();

        }
    };
}
