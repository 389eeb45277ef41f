/*
 * Wraps one native client object behind an opaque handle and exposes its server requests to Java.
 * The constructor obtains the handle from nativeInit, and each public method passes that handle
 * and its own arguments unchanged to a matching private native method. Each method returns
 * whatever AsynchResult the native side produces, with no Java-side processing. The handle lives
 * until finalize hands it to nativeDestroy, so every request in between depends on the value
 * nativeInit returned.
 */
package com.alvotro;

import java.util.ArrayList;
import java.util.Map;

public class MediaClient {		
	/**
	 * Opaque value from nativeInit; Java never reads it, only passes it back as the first argument
	 * of each native call and to nativeDestroy.
	 */
	private long nativeHandle;
	
	static {
		// Runs once when the class is initialized, so the native methods are bound before any
		// constructor can call nativeInit; MediaPlayer loads the same library.
		System.loadLibrary("VNMediaClient-jni");
	}
	
	public MediaClient(String address, short port, boolean ssl, long user_data) {
		nativeHandle = 0;
		// The field is set to 0 first, so if nativeInit throws, a later finalize passes 0 to
		// nativeDestroy rather than a leftover value.
		nativeHandle = nativeInit(address, port, ssl, user_data);
	}

	
	/** A client that is dropped releases its native side. */
	@Override
	protected void finalize() throws Throwable {
		// Runs on the finalizer thread at an unspecified time after the client becomes
		// unreachable; the class has no explicit close method.
		nativeDestroy(nativeHandle);
		super.finalize();
	}

	public AsynchResult<Map<String, Object>> login(String login, String password) {
		// The result map is keyed by String with Object values, so callers must cast each value to
		// the type the native side stored.
		return nativeLogin(nativeHandle, login, password);
	}
	
	public AsynchResult<Map<Integer, String>> getRoles() {
		return nativeGetRoles(nativeHandle);
	}
	
	public AsynchResult<Map<Integer, String>> getSets(int ID) {
		return nativeGetSets(nativeHandle, ID);
	} 
	
	public AsynchResult<Map<Integer, Entity>> getObjects(int ID) {
		return nativeGetObjects(nativeHandle, ID);
	} 

	public AsynchResult<Map<Integer, Entity>> getEvents(int ID, int last, String filter) {
		// The filter string is passed through as the native aParams argument.
		return nativeGetEvents(nativeHandle, ID, last, filter);
	}
   
	public AsynchResult<Map<Integer, Entity>> getEvents(int ID, int last) {
		// Both overloads share one native entry point, and a null filter is what tells the two
		// cases apart.
		return nativeGetEvents(nativeHandle, ID, last, null);
	}

	public AsynchResult<byte[]> getSnapshot(int camid, long TimeUs, int flags, boolean previous) {
		// The image comes back as raw bytes; their format is decided on the native side.
		return nativeGetSnapshot(nativeHandle, camid, TimeUs, flags, previous);
	}

	public AsynchResult<String> getMediaURL(int resource_id, int stream_type, long start_timestamp, long end_timestamp, String bitstream, String bitstream_mode, int compatibility_flags) {
		// All seven arguments are forwarded in the same order to the native call.
		return nativeGetMediaURL(nativeHandle, resource_id, stream_type, start_timestamp, end_timestamp, bitstream, bitstream_mode, compatibility_flags);
	}
	
	public AsynchResult<Integer> addObject(String name, String parameters) {
		return nativeAddObject(nativeHandle, name, parameters);
	}
	
	public AsynchResult<Integer> performPTZCommand(int resource_id, String command, String reason) {
		return nativePerformPTZCommand(nativeHandle, resource_id, command, reason);
	}
	
	public AsynchResult<Map<Integer, String>> getGEO(int[] locations) {
		// The locations array is handed over as-is; the result map is keyed by Integer.
		return nativeGetGEO(nativeHandle, locations);
	}

	public AsynchResult<Map<Integer, Map<Integer, Map<String, String>>>> getAnnouncements(int l_timestamp) {
		// The result is nested three levels deep: Integer keys, then Integer keys, then
		// String-to-String maps.
		return nativeGetAnnouncements(nativeHandle, l_timestamp);
	}	

	public AsynchResult<ArrayList<Map<String, String>>> getAnnounceRoleUserList() {
		return nativeGetAnnounceRoleUserList(nativeHandle);
	}

	public AsynchResult<Integer> markAnnounceEventAsRead(String action_parameters) {
		return nativeMarkAnnounceEventAsRead(nativeHandle, action_parameters);
	}	

	public AsynchResult<Integer> announceEventToRole(String action_parameters) {
		return nativeAnnounceEventToRole(nativeHandle, action_parameters);
	}	

	public AsynchResult<Integer> announceEventToUsers(String action_parameters) {
		return nativeAnnounceEventToUsers(nativeHandle, action_parameters);
	}	
	
	public AsynchResult<Integer> submitAction(String action_parameters) {
		return nativeSubmitAction(nativeHandle, action_parameters);
	}	
	
	public AsynchResult<Map<String, String>> getServerInfo() {
		return nativeGetServerInfo(nativeHandle);
	}
	
	/**
	 * Every native method takes the handle as an explicit argument instead of reading the field.
	 */
	private native long nativeInit(String address, short port, boolean ssl, long user_data);

	private native AsynchResult<Map<String, Object>> nativeLogin(long nativeHandle, String aLogin, String aPassword);

	private native AsynchResult<Map<Integer, String>> nativeGetRoles(long nativeHandle);

	private native AsynchResult<Map<Integer, String>> nativeGetSets(long nativeHandle, int aID);
	
	private native AsynchResult<Map<Integer, Entity>> nativeGetObjects(long nativeHandle, int aID);

	private native AsynchResult<Map<Integer, Entity>> nativeGetEvents(long nativeHandle, int aID, int aLastN, String aParams);

	private native AsynchResult<byte[]> nativeGetSnapshot(long nativeHandle, int aObjectID, long aTimeUs, int aFlags, boolean aPrevious);

	private native AsynchResult<String> nativeGetMediaURL(long nativeHandle, int resource_id, int stream_type, long start_timestamp, long end_timestamp, String bitstream, String bitstream_mode, int compatibility_flags);

	private native AsynchResult<Integer> nativeAddObject(long nativeHandle, String name, String parameters);
			
	private native AsynchResult<Integer> nativePerformPTZCommand(long nativeHandle, int resource_id, String command, String reason);

	private native AsynchResult<Map<Integer, String>> nativeGetGEO(long nativeHandle, int[] locations);

	private native AsynchResult<Map<Integer, Map<Integer, Map<String, String>>>> nativeGetAnnouncements(long nativeHandle, int timestamp);

	private native AsynchResult<ArrayList<Map<String, String>>> nativeGetAnnounceRoleUserList(long nativeHandle);

	private native AsynchResult<Integer> nativeMarkAnnounceEventAsRead(long nativeHandle, String action_parameters);	

	private native AsynchResult<Integer> nativeAnnounceEventToRole(long nativeHandle, String action_parameters);	
	
	private native AsynchResult<Integer> nativeAnnounceEventToUsers(long nativeHandle, String action_parameters);	

	private native AsynchResult<Integer> nativeSubmitAction(long nativeHandle, String action_parameters);	
	
	private native AsynchResult<Map<String, String>> nativeGetServerInfo(long nativeHandle);
	
	/**
	 * The long returned here is ignored by finalize.
	 */
	private native long nativeDestroy(long nativeHandle);	
}
