package com.alvotro.cavu.api371;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows one event's details on its own screen (the narrow layout of the event log has no details
 * pane). The intent's extras, as EventlogListFragment puts them, become EventDetailsFragment's
 * arguments.
 */
public class DetailActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment with its arguments.
		if (savedInstanceState == null) {
			EventDetailsFragment details = new EventDetailsFragment();
			details.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();
		}
	}
}
