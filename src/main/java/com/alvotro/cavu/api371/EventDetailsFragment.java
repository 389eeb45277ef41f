package com.alvotro.cavu.api371;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.Utl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventDetailsFragment extends Fragment {

	private static final String TAG = "EventDetailsFragment";
	private int eventID;
	private int objID;
	private String camNAME;
	private String startTIME;
	private String previewTIME;
	private String duration;
	private String priority;
	private String sysMSG;
	private String userMSG;
	private String evColor;
	private View viewer;
	TextView mtext;
	private String tags;
	private boolean clickSeeDetails;
	
	/**
	 * Initialize variables.
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Empty-string defaults keep the fields non-null, because updateEventDetails calls trim()
		// on the messages and split() on tags.
		eventID = 0;
		objID = 0;
		camNAME = "";
		startTIME = "";
		duration = "";
		priority = "";
		sysMSG = "";
		userMSG = "";
		previewTIME = "";
		evColor = "";
		tags = "";
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Returning to this fragment means the video activity has closed, so the flag is reset.
		clickSeeDetails = false;
	}


	/**
	 * Inject saved data from bundle into variables.
	 * 
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// This runs after onCreateView, so values restored here do not reach the view already
		// built there. On recreation the view is filled from the fragment arguments, which Android
		// keeps.
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			this.eventID = savedInstanceState.getInt("EVENTID", 0);
			this.objID = savedInstanceState.getInt("OBJID", 0);
			this.camNAME = savedInstanceState.getString("CAMNAME", "");
			this.startTIME = savedInstanceState.getString("STARTTIME", "");
			this.duration = savedInstanceState.getString("DURATION", "");
			this.priority = savedInstanceState.getString("PRIORITY", "");
			this.sysMSG = savedInstanceState.getString("SYSMSG", "");
			this.userMSG = savedInstanceState.getString("USERMSG", "");
			this.previewTIME = savedInstanceState.getString("UTCWHEN", "");
			this.evColor = savedInstanceState.getString("COLOR", "");
			this.tags = savedInstanceState.getString("TAGS", "");
			
		}
	}

	/**
	 * Save important data into bundle when this fragment is saved.
	 * 
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onActivityCreated. UTCWHEN holds previewTIME.
		outState.putInt("EVENTID", this.eventID);
		outState.putInt("OBJID", this.objID);
		outState.putString("CAMNAME", this.camNAME);
		outState.putString("STARTTIME", this.startTIME);
		outState.putString("UTCWHEN", this.previewTIME);
		outState.putString("DURATION", this.duration);
		outState.putString("PRIORITY", this.priority);
		outState.putString("SYSMSG", this.sysMSG);
		outState.putString("USERMSG", this.userMSG);
		outState.putString("COLOR", this.evColor);
		outState.putString("TAGS", this.tags);
	}

	/**
	 * Inflate the view, read the event data from the arguments if present
	 * and fill in the event details.
	 * 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		// updateEventDetails reads the viewer field, so it must not be called before this
		// inflation has run.
		viewer = inflater.inflate(R.layout.event_more_details, container,false);
		viewer.findViewById(R.id.eventDetails).setVisibility(View.VISIBLE);
		viewer.findViewById(R.id.empty).setVisibility(View.GONE);
				
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			this.eventID = bundle.getInt("EVENTID", 0);
			this.objID = bundle.getInt("OBJID", 0);
			this.camNAME = bundle.getString("CAMNAME", "");
			this.startTIME = bundle.getString("STARTTIME", "");
			this.previewTIME = bundle.getString("UTCWHEN", "");
			this.duration = bundle.getString("DURATION", "");
			this.priority = bundle.getString("PRIORITY", "");
			this.sysMSG = bundle.getString("SYSMSG", "");
			this.userMSG = bundle.getString("USERMSG", "");
			this.evColor = bundle.getString("COLOR","");
			this.tags = bundle.getString("TAGS","");
			
		}
		
		updateEventDetails(this.eventID, this.objID, this.camNAME,this.startTIME,this.duration,this.previewTIME,this.priority, this.sysMSG,this.userMSG,this.evColor,this.tags);
		
		return viewer;
	}

	/**
	 * Update details of an event, or show placeholder instead if eventid param
	 * is not positive.
	 * 
	 * @param eventid
	 *            : Database id of an event.
	 * @param objid
	 *            : Database id of the related object.
	 * @param camname
	 *            : Name of the object or group.
	 * @param starttime
	 *            : Start time of the event.
	 * @param duration
	 *            : Duration of the event.
	 * @param previewTime
	 *            : Time that event image need to be shown.
	 */
	public void updateEventDetails(int eventid, int objid, String camname,
			String starttime, String duration, String previewTime, String priority, String sysMsg, String usrMsg, String evColor, String tags) {

		// Set the visibility & data values depending on the value of the
		// eventid passed in as a parameter.
		if (eventid <= 0) {
			viewer.findViewById(R.id.eventDetails).setVisibility(View.GONE);
			viewer.findViewById(R.id.empty).setVisibility(View.VISIBLE);

		} else {
			viewer.findViewById(R.id.eventDetails).setVisibility(View.VISIBLE);
			viewer.findViewById(R.id.empty).setVisibility(View.GONE);

			((TextView) viewer.findViewById(R.id.eventTitle)).setText(" Event : "+ eventid);
			((TextView) viewer.findViewById(R.id.eventCamName)).setText(camname);
			((TextView) viewer.findViewById(R.id.eventStartTime)).setText(Utl.convertToLocalTime(starttime));
			((TextView) viewer.findViewById(R.id.duration)).setText(getActivity().getApplicationContext().getString(R.string.duration) + " : " + duration);
			
			TextView tvPrio = (TextView) viewer.findViewById(R.id.eventPriority);
			TextView tvSysMsg = (TextView) viewer.findViewById(R.id.eventSysMsgLong);
			TextView tvUserMsg = (TextView) viewer.findViewById(R.id.eventUserMsgLong);
			
			// Trimming hides messages that contain only whitespace.
			tvSysMsg.setVisibility(sysMsg.trim().length()==0 ? View.GONE : View.VISIBLE);
			tvSysMsg.setText(sysMsg);
			tvUserMsg.setVisibility(usrMsg.trim().length()==0 ? View.GONE : View.VISIBLE);
			tvUserMsg.setText(usrMsg);
			
			tvPrio.setText(getActivity().getApplicationContext().getString(R.string.priority) + " : " + priority);
			
			// Color.parseColor throws on an empty or unknown colour string. The label then keeps
			// its layout background.
			try {
				// Set background color of the priority label
				tvPrio.setBackgroundColor(Color.parseColor( evColor ));
			}
			catch (Exception ex) {}
			
			
			//set witnesses variables
			List<Integer> devices = getDeviceWitnesses(objid);
			
			// Add preview image of the object itself or of its first video device.
			ImageView imgView = (ImageView) viewer.findViewById(R.id.videopreview);
			Bitmap bmp = null;
			// The pane may be showing an earlier event, so its preview goes first.
			imgView.setImageBitmap(null);
			imgView.setOnClickListener(null);
			try {
				// A video device shows its own snapshot. For any other object, the first video
				// witness supplies both the image and the click target.
				if (GlobalAppContext.getInstance().isVideoDev(objid)) {
					bmp = GlobalAppContext.getInstance().getSnapshot(objid, previewTime);
					imgView.setImageBitmap(bmp);
					setImgListener(imgView, starttime, duration, eventid, objid);					
				}
				else {
					int vDevObj = getObjFirstWitness((ArrayList<Integer>) devices);
					// A result of 0 means no witness is a video device. The preview then stays
					// empty and has no click handler.
					if (vDevObj != 0) {
						try {
							bmp = GlobalAppContext.getInstance().getSnapshot(vDevObj, previewTime);	
						}
						catch (Exception ex) {
							Log.e(TAG, "Snapshot of witness " + vDevObj + ": " + ex.getMessage());
							ex.printStackTrace();
						}
						imgView.setImageBitmap(bmp);
						setImgListener(imgView, starttime, duration, eventid, vDevObj);					
					}					
				}
			} catch (Exception e) {
				// Any failure here, including the snapshot of a video device itself, leaves the
				// preview without an image.
				Log.e(TAG, "Preview image is not available");
			}

			
			// Add witnesses' images into the list using converted Bitmaps and
			// required details.
			TextView witnessnotfound = (TextView) viewer.findViewById(R.id.wtn);
			ListView listView = (ListView) viewer.findViewById(R.id.view_witnesses);
			if (devices.size() == 0) {
				witnessnotfound.setText(R.string.no_associated_devices);
			} else {
				witnessnotfound.setText("Witnesses");
			}
			// An empty list too, so that no earlier event's witnesses stay.
			ImageWitnessAdapter witnessadapter = new ImageWitnessAdapter(devices, retrieveWitnessesSnapshots(devices, previewTime), eventid, starttime, duration);
			listView.setAdapter(witnessadapter);
			
			
			//set up action buttons (ack/clr)
			RelativeLayout action_controls = (RelativeLayout) viewer.findViewById(R.id.event_controls);
			Button acknowledge =(Button) action_controls.findViewById(R.id.acknowledge);
			Button clear =(Button) action_controls.findViewById(R.id.clear);
			
			Boolean hasAck = false;
			Boolean hasClr = false;
			// Shown and enabled unless the tags below say otherwise.
			for (Button b: new Button[] {acknowledge, clear}) {
				b.setVisibility(View.VISIBLE); b.setEnabled(true); b.setAlpha(1f);
			}
			acknowledge.setText("Acknowledge");
			clear.setText("Clear");
			
			// An empty tags string splits into a single "" element, so both buttons are hidden.
			// Duplicate tags are harmless. Tags 4 and 8 still show their button, but disabled.
			for (String s: tags.split(",")) {
				// Tags 3/4: acknowledge available/done, tags 7/8: clear available/done
				if (s.contentEquals("3")) {
					hasAck = true;
				}
			    else if (s.contentEquals("4")) {
			    	hasAck = true;
			    	acknowledge.setEnabled(false); acknowledge.setAlpha(0.2f); 
			    	acknowledge.setText("Acknowledged");
			    }
			    else if (s.contentEquals("7")) {
			    	hasClr = true;
			    }
			    else if (s.contentEquals("8")) {
			    	hasClr = true;
			    	clear.setEnabled(false); clear.setAlpha(0.2f);
			    	clear.setText("Cleared");
			    }
			}
			
			//enable buttons acording with event's tags
			if (!hasAck) 
				acknowledge.setVisibility(View.GONE);
			else
				acknowledge.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {						
						GlobalAppContext.getInstance().getMc().submitAction("name=ack&parameters={\"eventid\":\"" + eventid + "\"}&properties={}");
						v.setEnabled(false); v.setAlpha(0.2f);
					}
				});
			
			if (!hasClr)
				clear.setVisibility(View.GONE);
			else
				clear.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {						
						GlobalAppContext.getInstance().getMc().submitAction("name=clear&parameters={\"eventid\":\"" + eventid + "\"}&properties={}");
						v.setEnabled(false);
						v.setAlpha(0.2f);
					}
				});
		}
	}

	/**
	 * Retrieve associated objects as witnesses using object id.
	 * 
	 * @param objid
	 *            : Database id of the parent object.
	 */
	private List<Integer> getDeviceWitnesses(int objid) {
		return GlobalAppContext.getInstance().getAssociatedDevObjList(objid);
	}

	/**
	 * Retrieve snapshots of the witnesses using time as a parameter.
	 * 
	 * @param witnesses
	 *            : List of the witnesses.
	 * @param previewTime
	 *            : Time that event image need to be shown.
	 */
	private List<Bitmap> retrieveWitnessesSnapshots(List<Integer> witnesses, String previewTime) {
		List<Bitmap> bmps = new ArrayList<Bitmap>();
		Bitmap snap = null;

		int witness = 0;
		for (int i = 0; i < witnesses.size(); i++) {
			witness = witnesses.get(i);
			try {
				snap = GlobalAppContext.getInstance().getSnapshot(witness, previewTime);
				// Inserting at index i keeps each bitmap at the same position as its witness,
				// which the adapter reads with bitmaps.get(position).
				bmps.add(i, snap);
			}
			catch (Exception e) {
				Log.e(TAG, "Snapshot of witness " + witness + ": " + e.getMessage());
				// No image for this witness, so the later ones keep their positions.
				bmps.add(i, null);
			}
		}
		return bmps;
	}

	/**
	 * Set onclick listeners for an ImageView to play associated video.
	 * 
	 * @param view
	 *            : View containing an image.
	 * @param starttime
	 *            : Start time of the event.
	 * @param duration
	 *            : Duration of the event.
	 * @param eventid
	 *            : Database id of the event.
	 * @param objid
	 *            : Database id of the object.
	 */
	private void setImgListener(final View view, final String starttime, final String duration, final int eventid, final int objid) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0 is the "no device" value returned by getObjFirstWitness, so only positive ids
				// open the video.
				if (objid > 0) {
					try {
						setDataForEvent(starttime, duration, eventid + "", objid);
					}
					catch (Exception e) {
						// If building the time range or starting the video activity fails, a toast
						// is shown instead.
						Toast.makeText(getActivity(), R.string.video_is_not_available, Toast.LENGTH_SHORT).show();
						if (e.getMessage() != null)
							Log.e(TAG, e.getMessage());
						else
							Log.e(TAG, "No video for this device with obj=" + objid);
					}
				} else {
					Log.e(TAG, "No devices found for obj=" + objid);
				}
			}
		});
	}

	/**
	 * Execute popup activity to play associated video using started time,
	 * duration and events.
	 * 
	 * @param startTime
	 *            : Start time of the event.
	 * @param duration
	 *            : Duration of the event.
	 * @param eventNumber
	 *            : Number of the event.
	 * @param objid
	 *            : Database id of the object.
	 */
	private void setDataForEvent(String startTime, String duration, String eventNumber, int objid) {
		// The separators are normalised so one pattern applies: "2015-03-07 14:05:09" becomes
		// "2015-03-07_14-05-09". If it does not match, all date fields stay 0.
		startTime = startTime.replaceAll(":", "-");
		startTime = startTime.replaceAll("\\s", "_");
		String str_parern = "([0-9]{4})-([0-9]{2})-([0-9]{2})_([0-9]{2})-([0-9]{2})-([0-9]{2})";
		Pattern ptr = Pattern.compile(str_parern);
		Matcher matcher = ptr.matcher(startTime);
		int year = 0, month = 0, day = 0, hour = 0, minutes = 0, sec = 0;
		if (matcher.matches()) {

			year = Integer.parseInt(matcher.group(1));
			// Calendar months are zero-based, so "03" becomes 2.
			month = Integer.parseInt(matcher.group(2)) - 1;
			day = Integer.parseInt(matcher.group(3));

			hour = Integer.parseInt(matcher.group(4));
			minutes = Integer.parseInt(matcher.group(5));
			sec = Integer.parseInt(matcher.group(6));
		}

		// Extract duration from string in the format HH:MM:SS
		str_parern = "([0-9]{2}):([0-9]{2}):([0-9]{2})";
		ptr = Pattern.compile(str_parern);
		matcher = ptr.matcher(duration);
		
		int durHours = 0, durMin = 0, durSec = 0;
		if (matcher.matches()) {

			durHours = Integer.parseInt(matcher.group(1));
			durMin = Integer.parseInt(matcher.group(2));
			durSec = Integer.parseInt(matcher.group(3));

		}
		
		long timestampFrom = Utl.getTimestampFrom(year, month, day, hour, minutes, sec);
		long timestampTo = Utl.getTimestampTo(year, month, day, hour, minutes, sec, durHours, durMin, durSec);

		// Pass data to popup atcitivity to show associated video for the event.

		Bundle bundle = new Bundle();
		bundle.putInt("mode", Utl.EVENTMODE);
		bundle.putLong("startTimestamp", timestampFrom);
		bundle.putLong("endTimestamp", timestampTo);
		bundle.putString("eventNumber", eventNumber);
		bundle.putInt("objId", objid);
		Intent i = new Intent(getActivity(), OneEventView.class);
		// This is set before the video activity starts and cleared again in onResume. So
		// ifNeedSetToNullEventlogProvider is true only while that activity is in front.
		this.clickSeeDetails = true;
		getActivity().startActivity(i.putExtras(bundle));
	}

	
	/**
	 * This is true only after a preview or witness click has started the video activity and before
	 * the next onResume.
	 */
	public boolean ifNeedSetToNullEventlogProvider(){
		return this.clickSeeDetails;
	}
	/**
	 * Adapter class for image witness list view.
	 * 
	 */
	private class ImageWitnessAdapter extends BaseAdapter {
		private ArrayList<Integer> witnesses;
		private int count;
		private String starttime;
		private String duration;
		private int eventid;
		private List<Bitmap> bitmaps;

		public ImageWitnessAdapter(List<Integer> witnesses, List<Bitmap> bitmaps,
				int eventid, String starttime, String duration) {
			// The count is fixed when the adapter is built. Later changes to the list are not
			// reflected.
			this.count = witnesses.size();
			this.witnesses = (ArrayList<Integer>) witnesses;
			this.eventid = eventid;
			this.starttime = starttime;
			this.duration = duration;
			this.bitmaps = bitmaps;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return this.count;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.witness_item_view, null);
			
			TextView screenShotText = (TextView) itemView.findViewById(R.id.screenshot_text);
			ImageView screenShotImage = (ImageView) itemView.findViewById(R.id.screenshot_image);

			// The item position indexes both witnesses and bitmaps, so the two lists must stay in
			// step.
			String devUdid = GlobalAppContext.getInstance().getDevUdid(witnesses.get(position));
			String devName = GlobalAppContext.getInstance().getDevName(witnesses.get(position));
			
			screenShotText.setText("[" + devUdid + "] " + devName);
			
			screenShotImage.setImageBitmap(bitmaps.get(position));
			// Each witness row opens the video for that witness, using the event's own start time
			// and duration.
			setImgListener(itemView.findViewById(R.id.witness_item), starttime,	duration, eventid, witnesses.get(position));
			return itemView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * This returns the first video device in list order, or 0 if none is found. The result relies
	 * on 0 never being a valid object id.
	 */
	private int getObjFirstWitness(ArrayList<Integer> witnesses) {
		for (int witness : witnesses) {
			if (GlobalAppContext.getInstance().isVideoDev(witness))
				return witness;
		}
		return 0;
	}

	
	/**
	 * Exceptions are swallowed, for example when the fragment is no longer attached and
	 * getActivity() returns null.
	 */
	private void finish() {
		try 
		{
			getActivity().finish();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Log the error and finish the activity.
	 * 
	 */
	private void ShowErrorAndFinish(Exception e, String mEmessage){
		// The fallback text is logged when the exception carries no message.
		if (e.getMessage() != null)
		{
			Log.e(TAG, e.getMessage());
		}
		else
		{
			Log.e(TAG, mEmessage);									
		}
		finish();
	}
	


}
