package com.alvotro.stubs;

import com.alvotro.MediaPlayer;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the player half of the native library VNMediaClient-jni: Robolectric binds these
 * methods to com.alvotro.MediaPlayer's private natives (and skips its System.loadLibrary).
 * nativePlay starts a worker that fetches a frame about once a second from the media URL of the
 * server stand-in (GET url&seq=n: live frames carry the time now, archive frames run from the
 * window's start, and the server answers 204 past its end, which ends the worker) and hands it
 * to the player through allocImageBuf and onNewVideoFrame: ARGB pixels, the overlay bytes that
 * came with it, and its time in seconds and microseconds.
 */
@DoNotInstrument
@Implements(MediaPlayer.class)
public class ShadowMediaPlayer {
	private static final AtomicLong HANDLES = new AtomicLong();
	private static final Map<Long, Worker> WORKERS = new ConcurrentHashMap<Long, Worker>();

	@RealObject
	private MediaPlayer player;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected long nativePlay(String url) {
		long h = HANDLES.incrementAndGet();
		Worker w = new Worker(url);
		WORKERS.put(h, w);
		w.start();
		return h;
	}

	@Implementation
	protected void nativeStop(long nativeHandle) {
		Worker w = WORKERS.remove(nativeHandle);
		if (w != null) {
			w.running = false;
			w.interrupt();
		}
	}

	/** The worker stops fetching; a new play starts again. */
	@Implementation
	protected void nativePause(long nativeHandle) {
		Worker w = WORKERS.get(nativeHandle);
		if (w != null) w.paused = true;
	}

	/** position: seconds from the archive window's start; the next frame is fetched from there. */
	@Implementation
	protected void nativeJump(long nativeHandle, int position) {
		Worker w = WORKERS.get(nativeHandle);
		if (w != null) w.seq = position;
	}

	private class Worker extends Thread {
		final String url;
		volatile boolean running = true;
		volatile boolean paused;
		volatile int seq;

		Worker(String url) {
			super("MediaPlayer stand-in");
			this.url = url;
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				Method alloc = MediaPlayer.class.getDeclaredMethod("allocImageBuf", int.class, int.class);
				Method frame = MediaPlayer.class.getDeclaredMethod("onNewVideoFrame", int[].class, int.class, int.class, byte[].class, int.class, int.class);
				alloc.setAccessible(true);
				frame.setAccessible(true);
				int[] buf = null;
				while (running) {
					long t0 = Instant.now().toEpochMilli();
					if (!paused) {
						try {
							Http h = Http.call("GET", Http.append(url, "seq", seq), null);
							if (h.code == 204 || !running) break; // past the end of the archive window, or stopped
							if (h.code == 200) {
								ByteBuffer b = ByteBuffer.wrap(h.body);
								int w = b.getInt(), hg = b.getInt(), sec = b.getInt(), usec = b.getInt();
								byte[] overlay = new byte[b.getInt()];
								b.get(overlay);
								if (buf == null || buf.length != w * hg) buf = (int[]) alloc.invoke(player, w, hg);
								b.asIntBuffer().get(buf);
								frame.invoke(player, buf, w, hg, overlay, sec, usec);
								seq++;
							}
						} catch (java.io.IOException e) {
							// no frame this time
						} catch (java.lang.reflect.InvocationTargetException e) {
							e.getCause().printStackTrace();
						}
					}
					Thread.sleep(Math.max(1, 1000 - (Instant.now().toEpochMilli() - t0)));
				}
			} catch (InterruptedException e) {
				// stopped
			} catch (ReflectiveOperationException e) {
				e.printStackTrace();
			}
		}
	}
}
