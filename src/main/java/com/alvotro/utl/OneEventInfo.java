package com.alvotro.utl;

import android.graphics.Bitmap;

import java.util.List;

/*
Every instance of this class holds a single event of the event log, as GlobalAppContext.getEventsList builds it
 */
public class OneEventInfo {
    private int objId;
    private String udId;
    private String camName;
    private int eventId;
    private String message;
    private String priority;
    private String note;
    private String startTime;
    private String length;
    private String color;
    private String tags;
    private String timeWhen;
    private boolean isItCamera;
    private Bitmap preview;

    /**
     * startTime is the event's utc_from, timeWhen its utc_when, priority its priority name, color
     * its priority colour and tags its comma-separated tag list. isItCamera tells whether the
     * event's own object is a camera, whose snapshot is then the preview. associatedDev is not
     * kept: readers get the witnesses from GlobalAppContext.getAssociatedDevObjList.
     */
    public OneEventInfo(int objId, String udId, String camName, int eventId, String message, String priority,
                        String note, String startTime, String length, String color, String tags, String timeWhen,
                        boolean isItCamera, List<String> associatedDev, Bitmap preview) {
        this.objId = objId;
        this.udId = udId;
        this.camName = camName;
        this.eventId = eventId;
        this.message = message;
        this.priority = priority;
        this.note = note;
        this.startTime = startTime;
        this.length = length;
        this.color = color;
        this.tags = tags;
        this.timeWhen = timeWhen;
        this.isItCamera = isItCamera;
        this.preview = preview;
    }

    public int getObjId() {
        return objId;
    }

    public String getUdId() {
        return udId;
    }

    public String getCamName() {
        return camName;
    }

    public int getEventId() {
        return eventId;
    }

    public String getMessage() {
        return message;
    }

    public String getPriority() {
        return priority;
    }

    public String getNote() {
        return note;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getLength() {
        return length;
    }

    public String getColor() {
        return color;
    }

    public String getTags() {
        return tags;
    }

    public String getTimeWhen() {
        return timeWhen;
    }

    public boolean getIsItCamera() {
        return isItCamera;
    }

    public Bitmap getPreview() {
        return preview;
    }
}
