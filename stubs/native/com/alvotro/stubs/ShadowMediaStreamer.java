package com.alvotro.stubs;

import com.alvotro.MediaStreamer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the streamer half of the native library VNMediaClient-jni: Robolectric binds these
 * methods to com.alvotro.MediaStreamer's private natives (and skips its System.loadLibrary).
 * They POST to the object's media URL on the server stand-in: kind=open to open a stream or an
 * upload (refused: 404), kind=frame with each live frame and its position, kind=file with each
 * part of an uploaded file. Without a codec here, the "downscaled copy" of a file stands in as
 * its first quarter (half width, half height) at 320x240.
 */
@DoNotInstrument
@Implements(MediaStreamer.class)
public class ShadowMediaStreamer {
	private static final AtomicLong HANDLES = new AtomicLong();
	private static final int PART = 64 * 1024;

	private String url;
	private File file;
	private long pos;
	private long end;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected long nativeInitLiveStreamer(String url, int width, int height) {
		open(url, width, height);
		this.url = url;
		return HANDLES.incrementAndGet();
	}

	@Implementation
	protected void nativeSendFrameThroughLiveStreamer(long nativeHandle, byte[] frame, float latitude, float longitude, float altitude) {
		post(Http.append(url, "kind", "frame", "lat", latitude, "lng", longitude, "alt", altitude), frame);
	}

	@Implementation
	protected void nativeDestroyLiveStreamer(long nativeHandle) {
		url = null;
	}

	@Implementation
	protected long nativeInitFileStreamer(String url, String path, long creationTs, Map<String, ? super String> params, boolean downscale, long lastPos) {
		file = new File(path);
		if (!file.isFile() || !file.canRead()) throw new IllegalArgumentException("cannot read " + path);
		params.put("size", "" + file.length());
		params.put("scaled_size", "" + file.length() / 4);
		params.put("scaled_res", "320x240");
		pos = lastPos;
		return HANDLES.incrementAndGet();
	}

	@Implementation
	protected int nativePostInitFileStreamer(long nativeHandle, String url, boolean downscale) {
		try {
			open(url, 0, 0);
		} catch (RuntimeException e) {
			return -1;
		}
		this.url = url;
		end = downscale ? file.length() / 4 : file.length();
		return 0;
	}

	@Implementation
	protected int nativeSendFrameThroughFileStreamer(long nativeHandle, Long lastPos, Long progress) {
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			byte[] part = new byte[(int) Math.min(PART, Math.max(0, end - pos))];
			f.seek(pos);
			f.readFully(part);
			post(Http.append(url, "kind", "file"), part);
			pos += part.length;
			set(lastPos, pos);
			set(progress, pos * 100 / Math.max(1, end));
			return pos >= end ? -2 : 0;
		} catch (IOException | ReflectiveOperationException | RuntimeException e) {
			return -1;
		}
	}

	@Implementation
	protected void nativeDestroyFileStreamer(long nativeHandle) {
		url = null;
		file = null;
	}

	/** As the native side does, the boxed values that the app hands in are changed in place. */
	private static void set(Long box, long value) throws ReflectiveOperationException {
		Field field = Long.class.getDeclaredField("value");
		field.setAccessible(true);
		field.setLong(box, value);
	}

	private static void open(String url, int width, int height) {
		post(Http.append(url, "kind", "open", "w", width, "h", height), new byte[0]);
	}

	/** Throws when the server refuses or does not answer. */
	private static void post(String url, byte[] body) {
		try {
			Http h = Http.call("POST", url, body);
			if (h.code != 200) throw new IllegalStateException("server refused: " + h.code + " " + h.text());
		} catch (IOException e) {
			throw new IllegalStateException("server not answering: " + e, e);
		}
	}
}
