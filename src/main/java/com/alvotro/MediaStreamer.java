package com.alvotro;

import java.util.Map;

/**
 * Thin Java front for the native streamer. One instance sends either the live frames of the
 * phone camera (initLiveStreamer, sendFrameThroughLiveStreamer, destroyLiveStreamer) or one
 * video file (initFileStreamer, postInitFileStreamer, sendFrameThroughFileStreamer,
 * destroyFileStreamer). Each public method forwards to the native method of the same name, with
 * nativeHandle put first.
 */
public class MediaStreamer {
	/**
	 * Holds the value returned by the init natives. 0 means no streamer: the destroy methods do
	 * nothing while it is 0.
	 */
	private long nativeHandle;

	static {
		// Same library as MediaClient and MediaPlayer.
		System.loadLibrary("VNMediaClient-jni");
	}

	public MediaStreamer() {
		nativeHandle = 0;
	}

	/**
	 * Opens a stream of width x height frames to url. Throws when the stream cannot be opened.
	 */
	public void initLiveStreamer(String url, int width, int height) {
		nativeHandle = nativeInitLiveStreamer(url, width, height);
	}

	/**
	 * Sends one preview frame with the position it was taken at.
	 */
	public void sendFrameThroughLiveStreamer(byte[] frame, float latitude, float longitude, float altitude) {
		nativeSendFrameThroughLiveStreamer(nativeHandle, frame, latitude, longitude, altitude);
	}

	public void destroyLiveStreamer() {
		if(nativeHandle != 0) {
			nativeDestroyLiveStreamer(nativeHandle);
			nativeHandle = 0;
		}
	}

	/**
	 * Prepares the upload of the file at path and puts what it learns about the file into params
	 * (size, scaled_size, scaled_res). Throws when the file cannot be read.
	 */
	public void initFileStreamer(String url, String path, long creationTs, Map<String, ? super String> params, boolean downscale, long lastPos) {
		nativeHandle = nativeInitFileStreamer(url, path, creationTs, params, downscale, lastPos);
	}

	/**
	 * Opens the upload to url, downscaled or not. Returns 0 when it is open, nonzero otherwise.
	 */
	public int postInitFileStreamer(String url, boolean downscale) {
		return nativePostInitFileStreamer(nativeHandle, url, downscale);
	}

	/**
	 * Sends the next part of the file. The native side updates lastPos and progress in place.
	 * Returns 0 while more remains, -2 when the whole file has been sent, any other value on
	 * failure.
	 */
	public int sendFrameThroughFileStreamer(Long lastPos, Long progress) {
		return nativeSendFrameThroughFileStreamer(nativeHandle, lastPos, progress);
	}

	public void destroyFileStreamer() {
		if(nativeHandle != 0) {
			nativeDestroyFileStreamer(nativeHandle);
			nativeHandle = 0;
		}
	}

	private native long nativeInitLiveStreamer(String url, int width, int height);

	private native void nativeSendFrameThroughLiveStreamer(long nativeHandle, byte[] frame, float latitude, float longitude, float altitude);

	private native void nativeDestroyLiveStreamer(long nativeHandle);

	private native long nativeInitFileStreamer(String url, String path, long creationTs, Map<String, ? super String> params, boolean downscale, long lastPos);

	private native int nativePostInitFileStreamer(long nativeHandle, String url, boolean downscale);

	private native int nativeSendFrameThroughFileStreamer(long nativeHandle, Long lastPos, Long progress);

	private native void nativeDestroyFileStreamer(long nativeHandle);
}
