/*
 * Holds one device's object id, udid, name, location, position, calibration, analytic flag,
 * permission string and the ids of its associated devices. The full constructor parses a
 * comma-separated association list, dropping spaces and the device's own object id, and
 * setAssociatedDev rebuilds that list the same way. Each permission getter tests whether one
 * case-sensitive letter occurs anywhere in the credentials string.
 */
package com.alvotro.utl;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
Every instances of this class corresponds to a single device
 */
public class OneDevInfo {
    private int objid;
    private String udid;
    private String name;
    private String location;
    private String credentials;
    private boolean positionctl;
    private double latitude;
    private double longitude;
    private int calibrated;
    private boolean analytic;
    /**
     * Object ids kept as strings; when built by addAssocDev it leaves out the entry equal to this
     * device's own id.
     */
    private List<String> associatedDev;

    public OneDevInfo() {
        objid = 0;
        udid = "";
        name = "";
        location = "";
        credentials = "";
        positionctl = false;
        // A default device starts with calibration 3 and coordinates 0,0.
        setCalibrated(3);
        setLatitude(0.0);
        setLongitude(0.0);
        analytic = false;
        associatedDev = new ArrayList<String>();
    }

    public OneDevInfo(int o, String nam, String lo, String ud, String crd, boolean pos, int cal, double lat, double lng, boolean an, String associatedDevList) {
        objid = o;
        udid = ud;
        name = nam;
        location = lo;
        credentials = crd;
        positionctl = pos;
        setCalibrated(cal);
        setLatitude(lat);
        setLongitude(lng);
        analytic = an;
        addAssocDev(o, associatedDevList);
    }

    private void addAssocDev(int o, String associatedDevList) {
        // Replaces any earlier list, so setAssociatedDev discards previous associations.
        associatedDev = new ArrayList<String>();

        // Only space characters are removed; e.g. object 12 with "12, 15 ,20" becomes "12,15,20"
        // and yields ["15","20"]. An empty string gives an empty list.
        associatedDevList = associatedDevList.replaceAll(" +", "");

        if (associatedDevList.length() > 0) {
            String[] sub = associatedDevList.split(",");

            for (int i = 0; i < sub.length; i++) {
                try {
                    // The own-id check compares strings, so an entry such as "012" is not treated
                    // as object 12 and is kept.
                    if (Integer.toString(o).compareTo(sub[i].trim()) != 0) {
                        associatedDev.add(sub[i]);
                    }
                } catch (Exception e) {
                    Log.e("OneDevInfo", e.getMessage());
                }
            }


        }

    }

    public int getObjId() {
        return objid;
    }

    public boolean getAnalytic() {
        return analytic;
    }

    public String getUdid() {
        return udid;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    // Permissions are single letters within the credentials string

    public boolean getPtz() {
        // Case matters, so "p" and "P" are separate letters tested by getPtz and getPtzP;
        // credentials "LAv" make getLive, getArchive and getEventlog true and getPtz false.
        Pattern pattern = Pattern.compile("p");
        Matcher matcher = pattern.matcher(credentials);

        boolean foundPtz = false;

        // The loop walks every match, but the result equals that of a single find.
        while (matcher.find())
            foundPtz = true;

        return foundPtz;
    }

    public boolean getPtzP() {

        Pattern pattern = Pattern.compile("P");
        Matcher matcher = pattern.matcher(credentials);

        boolean foundPtzP = false;

        while (matcher.find())
            foundPtzP = true;

        return foundPtzP;
    }

    public   boolean getLive() {
        Pattern pattern = Pattern.compile("L");
        Matcher matcher = pattern.matcher(credentials);

        boolean foundLive = false;

        while (matcher.find())
            foundLive = true;

        return foundLive;
    }

    public boolean getArchive() {
        Pattern pattern = Pattern.compile("A");
        Matcher matcher = pattern.matcher(credentials);

        boolean found = false;

        while (matcher.find())
            found = true;

        return found;
    }

    public boolean getEventlog() {
        Pattern pattern = Pattern.compile("v");
        Matcher matcher = pattern.matcher(credentials);

        boolean found = false;

        while (matcher.find())
            found = true;

        return found;
    }

    public String getCredentials() {
        return credentials;
    }


    public void setCalibrated(int cal) {
        calibrated = cal;
    }

    public int getCalibrated() {
        return calibrated;
    }

    public void setLatitude(double lat) {
        latitude = lat;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double lon) {
        longitude = lon;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean getPositionctl() {
        return positionctl;
    }

    /**
     * Returns the stored list itself, so changes made by a caller affect this device.
     */
    public List<String> getAssociatedDev() {
        return associatedDev;
    }

    public void setAssociatedDev(String associatedDevList) {
        addAssocDev(objid, associatedDevList);
    }
}
