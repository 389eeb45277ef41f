/*
 * Shows a list of events and, when one is tapped, shows its fields either in an
 * EventDetailsFragment placed in the same activity (R.id.fragment2) or in a separate
 * DetailActivity started with the fields as extras. The host must call setAdapter after
 * onCreateView and before onResume, because setAdapter reads rootView and onResume uses the
 * adapter it builds. adapterChanged later swaps in a new event list and moves the highlight to the
 * last tapped item. The adapter, last tapped item, root view and list are static, so they are
 * shared by all instances and outlive a recreated fragment. A failure in onCreate, onCreateView or
 * onResume is logged and the hosting activity is finished.
 */
package com.alvotro.cavu.api371;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.ListImageAdapter;
import com.alvotro.utl.OneEventInfo;

import java.util.ArrayList;
import java.util.List;

public class EventlogListFragment extends ListFragment{

	private static final String TAG = "EventlogListFragment";

	private boolean clickSeeDetails;
	private static ListImageAdapter adapter;

	/**
	 * Null until an item is tapped and again after setCurrentEventDetailViewToNull; it decides
	 * whether onSaveInstanceState writes anything and which row adapterChanged highlights.
	 */
	private static OneEventInfo curItem; //defined here - to keep latest clicked item
	private static View rootView;
	private static List<OneEventInfo> eventLog;
	private View previousView;

	static int mCurCheckPosition = 0;
	static int mCurEventID = 0;


	boolean mDualPane;

	public EventlogListFragment(){
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		try { 
			eventLog = new ArrayList<OneEventInfo>();
		}
		catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onCreate");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		try{ 
			rootView = inflater.inflate(R.layout.events_main, container, false);
		}
		catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onCreateView");
		}
		return rootView;
	}

	public ListView getRootListView(){
		//this function need to send root view of fragment
		return (ListView)rootView.findViewById(android.R.id.list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Determine whether the details part is available -
		// that is, whether the content of the class is displayed
		// to detail content panel (R.id.fragment2).  - layout where it is exists,
		// if exists - set flag to true
		View detailsFrame = getActivity().findViewById(R.id.fragment2);
		// True only when the activity layout contains R.id.fragment2 and it is visible, i.e. the
		// two-pane layout.
		mDualPane = detailsFrame != null
				&& detailsFrame.getVisibility() == View.VISIBLE;
		if (mDualPane ) {//check if DetailsFragment was showed
			EventDetailsFragment details = (EventDetailsFragment)
					getFragmentManager().findFragmentById(R.id.fragment2);
			// The keys match those written in onSaveInstanceState; when no item had been tapped
			// none were saved, so the pane is filled with 0 and empty strings.
			if (details != null && savedInstanceState!= null ) {//details are visible && activity restarted
				details.updateEventDetails(
						savedInstanceState.getInt("EVENTID",0),
						savedInstanceState.getInt("OBJID",0),
						savedInstanceState.getString("CAMNAME", ""),
						savedInstanceState.getString("STARTTIME", ""),
						savedInstanceState.getString("DURATION", ""),
						savedInstanceState.getString("UTCWHEN", ""),
						savedInstanceState.getString("PRIORITY", ""),
						savedInstanceState.getString("SYSMSG",""),
						savedInstanceState.getString("USERMSG", ""),
						savedInstanceState.getString("COLOR", ""),
						savedInstanceState.getString("TAGS", "")
						);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Click flags are cleared on every resume, so ifNeedSetToNullEventlogProvider reports only
		// taps made since the fragment came back to the front.
		adapter.seIsItClick(false);
		clickSeeDetails = false;
		previousView = null;

		//--- this section to analyze Global context state
		try {
			GlobalAppContext gloContext = GlobalAppContext
					.getInstance();
			// Throwing here sends the lost global context to ShowErrorAndFinish, which closes the
			// activity.
			if(gloContext==null || gloContext.getMc()==null){
				throw new Exception("Null context after resume");
			}
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onResume");
		}
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		clickSeeDetails = true;

		// If the entry at this position is null, curItem keeps the previously tapped item and that
		// one is shown again.
		if(eventLog.get(position)!=null){
			curItem = eventLog.get(position);
		} 

		String label = camLabel(curItem);

		EventDetailsFragment details = (EventDetailsFragment) getFragmentManager().
				findFragmentById(R.id.fragment2);

		// A details fragment that exists but was not inflated from the layout counts as no pane;
		// DetailActivity then receives the same keys that onSaveInstanceState uses.
		if(details==null||(details!=null && !details.isInLayout()) ) {//no details pane in layout - start Details sub-activity
			Intent intent = new Intent(getActivity(), DetailActivity.class);
			intent.putExtra("EVENTID",curItem.getEventId());
			intent.putExtra("CAMNAME", label + curItem.getCamName());
			intent.putExtra("STARTTIME", curItem.getStartTime());
			intent.putExtra("DURATION", curItem.getLength());
			intent.putExtra("PRIORITY",  curItem.getPriority());
			intent.putExtra("SYSMSG", curItem.getMessage());
			intent.putExtra("USERMSG", curItem.getNote());
			intent.putExtra("OBJID", curItem.getObjId());
			intent.putExtra("UTCWHEN", curItem.getTimeWhen());
			intent.putExtra("COLOR", curItem.getColor());
			intent.putExtra("TAGS", curItem.getTags());
			startActivity(intent);
		}
		else
		{
			details.updateEventDetails(
					curItem.getEventId(),
					curItem.getObjId(), 
					label + curItem.getCamName(), 
					curItem.getStartTime(), 
					curItem.getLength(), 
					curItem.getTimeWhen(),
					curItem.getPriority(), 
					curItem.getMessage(),
					curItem.getNote(),
					curItem.getColor(),
					curItem.getTags());
			// Only the two-pane case highlights the row, since in the other case the list is
			// covered by the new activity.
			adapter.setHighlitedPosition(position);
		}
		// Redraws the rows so the new highlight and click state appear.
		adapter.notifyDataSetChanged();
	}

	public void setCurrentEventDetailViewToNull(){
		curItem=null;
	}

	// The label put before the camera name: a trimmed, non-empty udId gives "[abc] ", otherwise
	// the object id is used, e.g. objId 42 gives "#42 ".
	private static String camLabel(OneEventInfo item) {
		String s = item.getUdId().trim();
		return s.length() > 0 ? "[" + s + "] " : "#" + item.getObjId() + " ";
	}

	 @Override
	    public void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        // Nothing is saved until an item has been clicked; CAMNAME is stored with the label
	        // prefix added on click.
	        if ( curItem!=null ){
				outState.putInt("EVENTID", curItem.getEventId());
				outState.putString("CAMNAME", camLabel(curItem) + curItem.getCamName());
				outState.putString("STARTTIME", curItem.getStartTime());
				outState.putString("UTCWHEN", curItem.getTimeWhen());
				outState.putString("DURATION", curItem.getLength());
				outState.putString("PRIORITY", curItem.getPriority());
				outState.putString("SYSMSG", curItem.getMessage());
				outState.putString("USERMSG", curItem.getNote());
				outState.putInt("OBJID", curItem.getObjId());
				outState.putString("COLOR", curItem.getColor());
				outState.putString("TAGS", curItem.getTags());
			}
	    }

	/**
	 * Exceptions are swallowed so that a fragment no longer attached to an activity does not crash
	 * while closing.
	 */
	private void finish(){
		try{
			getActivity().finish();
		}
		catch(Exception e){
			/*do nothing*/
		}
	}

	/**
	 * Logs the exception's own message, or the given fallback when it has none, then closes the
	 * activity.
	 */
	private void ShowErrorAndFinish(Exception e, String defaultMessage){
		if(e.getMessage()!=null)
			Log.e(TAG, e.getMessage());
		else
			Log.e(TAG, defaultMessage);
		finish();
	}


	//return isItClick (for set to null EventlogProvider)
	public boolean ifNeedSetToNullEventlogProvider(){
		// True when the adapter or this fragment saw a tap since the last resume, or when the
		// details fragment reports that it needs the reset too.
		boolean isNeedToSetNull=false;
		// when event is clicked set isItClick to true value
		if(adapter.getIsItClick()||clickSeeDetails){
			isNeedToSetNull = true;
		}
		EventDetailsFragment   details = (EventDetailsFragment) getFragmentManager().findFragmentById(R.id.fragment2);
		if(details!=null){
			isNeedToSetNull = isNeedToSetNull||details.ifNeedSetToNullEventlogProvider();
		}
		return isNeedToSetNull;

	}

	public void setAdapter(FragmentActivity fragmentActivity,ArrayList<OneEventInfo> mEvents, int camId, Bundle MessageProviderBundle) {
		// The fragment keeps the caller's list object rather than building its own, and the
		// adapter is given that same list.
		eventLog = mEvents;
		adapter = new ListImageAdapter(fragmentActivity, eventLog, camId, MessageProviderBundle);

		// rootView must already exist, so this works only after onCreateView has run.
		TextView v = (TextView) rootView.findViewById(R.id.noevents);
		if(eventLog.size()==0){
			v.setText("No events");
		}
		else
			v.setText("");

		ListView lv = (ListView) rootView.findViewById(android.R.id.list);
		lv.setAdapter(adapter);
	}

	/**
	 * Positions can shift in the new list, so the highlight is found again by event id; e.g. if
	 * the tapped event with id 17 is now at index 3, row 3 is highlighted.
	 */
	public void adapterChanged(ArrayList<OneEventInfo> mdEvents){
		eventLog = mdEvents;

		TextView v = (TextView) rootView.findViewById(R.id.noevents);
		if(eventLog.size()==0){
			v.setText("No events");
		}
		else
			v.setText("");

		// A tapped event that is missing from the new list gives -1 from getRecNumb, which is
		// passed to the adapter as the highlight position.
		if(curItem!=null){
			int i = getRecNumb(curItem.getEventId());
			adapter.setHighlitedPosition(i);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Linear scan returning the index of the first event with this id, or -1 when none matches or
	 * the list is empty.
	 */
	private int getRecNumb(int eventId){
		int retunedInt=-1;
		for(int i=0;i<eventLog.size();i++){
			if(eventLog.get(i).getEventId()==eventId){
				retunedInt = i;
				break;
			}
		}
		return retunedInt;
	}
}
