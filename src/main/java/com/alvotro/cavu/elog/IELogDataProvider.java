/*
 * Contract for event-log sources: filter and capacity select what loadData() fetches, getEvents()
 * returns the result, and schedule() and the update-period methods control polling.
 */
package com.alvotro.cavu.elog;

import com.alvotro.utl.OneEventInfo;

import java.util.List;

public interface IELogDataProvider {
	/**
	 * Called after each completed load in place of a notification.
	 */
	public static interface EventUpdateNotification {
		void onNewEvent();
	}
	
	public void setFilter(int mask);
	public void setCapacity(int size);
	public int getCapacity();
	public List<OneEventInfo> getEvents();
	public void setEventUpdateHandler(EventUpdateNotification observer);
	public void setUpdatePeriod(long newPeriod) throws Exception;
	public int getUpdatePeriod();
	public void loadData();
	public void close();
	public long getId();
	public void schedule();
	public void clearNotification();
	public void setNotification();
}
