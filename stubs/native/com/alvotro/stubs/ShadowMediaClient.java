package com.alvotro.stubs;

import com.alvotro.AsynchResult;
import com.alvotro.Entity;
import com.alvotro.MediaClient;
import com.alvotro.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the client half of the native library VNMediaClient-jni: Robolectric binds these
 * methods to com.alvotro.MediaClient's private natives (and skips its System.loadLibrary). Each
 * request goes over HTTP to the server stand-in at the address and port given to nativeInit, on
 * a small pool of threads, and its answer is handed back through the AsynchResult as a Result:
 * error 0 and the value, or the HTTP status (-1 when the server does not answer) with the
 * error text. Only the natives the app calls are here.
 */
@DoNotInstrument
@Implements(MediaClient.class)
public class ShadowMediaClient {
	private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
		Thread t = new Thread(r, "MediaClient stand-in");
		t.setDaemon(true);
		return t;
	});
	private static final AtomicLong HANDLES = new AtomicLong();

	private String base;

	/** The value handed back for one successful answer. */
	private interface Parse<T> {
		T of(String body, byte[] raw) throws Exception;
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected long nativeInit(String address, short port, boolean ssl, long user_data) {
		base = (ssl ? "https://" : "http://") + address + ":" + (port & 0xFFFF);
		return HANDLES.incrementAndGet();
	}

	/** Called when a client is dropped; nothing is held for a handle here, each call being its own request. */
	@Implementation
	protected long nativeDestroy(long nativeHandle) {
		return 0;
	}

	@Implementation
	protected AsynchResult<Map<String, Object>> nativeLogin(long nativeHandle, String aLogin, String aPassword) {
		return ask("/api/login" + Http.query("user", aLogin, "password", aPassword), (s, b) -> new HashMap<String, Object>(pairs(s)));
	}

	@Implementation
	protected AsynchResult<Map<String, String>> nativeGetServerInfo(long nativeHandle) {
		return ask("/api/info", (s, b) -> pairs(s));
	}

	@Implementation
	protected AsynchResult<Map<Integer, String>> nativeGetRoles(long nativeHandle) {
		return ask("/api/roles", (s, b) -> names(s));
	}

	@Implementation
	protected AsynchResult<Map<Integer, String>> nativeGetSets(long nativeHandle, int aID) {
		return ask("/api/sets" + Http.query("role", aID), (s, b) -> names(s));
	}

	@Implementation
	protected AsynchResult<Map<Integer, Entity>> nativeGetObjects(long nativeHandle, int aID) {
		return ask("/api/objects" + Http.query("set", aID), (s, b) -> entities(s));
	}

	/** Keyed 0, 1, ... with the newest event at 0; aParams is not used. */
	@Implementation
	protected AsynchResult<Map<Integer, Entity>> nativeGetEvents(long nativeHandle, int aID, int aLastN, String aParams) {
		return ask("/api/events" + Http.query("obj", aID, "last", aLastN), (s, b) -> entities(s));
	}

	/** aTimeUs is what the app passes: epoch seconds, 0 for now. */
	@Implementation
	protected AsynchResult<byte[]> nativeGetSnapshot(long nativeHandle, int aObjectID, long aTimeUs, int aFlags, boolean aPrevious) {
		return ask("/api/snapshot" + Http.query("obj", aObjectID, "time", aTimeUs), (s, b) -> b);
	}

	@Implementation
	protected AsynchResult<String> nativeGetMediaURL(long nativeHandle, int resource_id, int stream_type, long start_timestamp, long end_timestamp, String bitstream, String bitstream_mode, int compatibility_flags) {
		return ask("/api/mediaurl" + Http.query("obj", resource_id, "from", start_timestamp, "to", end_timestamp), (s, b) -> s.trim());
	}

	/** name is the device id, parameters its display name, as GlobalAppContext.getUserDeviceObj passes them. */
	@Implementation
	protected AsynchResult<Integer> nativeAddObject(long nativeHandle, String name, String parameters) {
		return ask("/api/addobject" + Http.query("devid", name, "name", parameters), (s, b) -> Integer.valueOf(s.trim()));
	}

	@Implementation
	protected AsynchResult<Integer> nativePerformPTZCommand(long nativeHandle, int resource_id, String command, String reason) {
		return ask("/api/ptz" + Http.query("obj", resource_id, "cmd", command, "arg", reason), (s, b) -> 0);
	}

	/** Each value is {"lat":..,"lng":..,"alt":..,"time":<microseconds>} for the ids that have a position. */
	@Implementation
	protected AsynchResult<Map<Integer, String>> nativeGetGEO(long nativeHandle, int[] locations) {
		StringBuilder ids = new StringBuilder();
		for (int id : locations)
			ids.append(ids.length() > 0 ? "," : "").append(id);
		return ask("/api/geo" + Http.query("ids", ids), (s, b) -> {
			Map<Integer, String> m = new TreeMap<Integer, String>();
			for (String line : s.split("\n"))
				if (line.contains("\t")) m.put(Integer.valueOf(line.substring(0, line.indexOf('\t'))), line.substring(line.indexOf('\t') + 1));
			return m;
		});
	}

	@Implementation
	protected AsynchResult<Integer> nativeSubmitAction(long nativeHandle, String action_parameters) {
		return ask("/api/action" + Http.query("params", action_parameters), (s, b) -> 0);
	}

	private <T> AsynchResult<T> ask(String path, Parse<T> parse) {
		AsynchResult<T> r = new AsynchResult<T>();
		String url = base + path;
		POOL.execute(() -> {
			Result<T> res;
			try {
				Http h = Http.call("GET", url, null);
				res = h.code == 200 ? new Result<T>(0, "", parse.of(h.text(), h.body)) : new Result<T>(h.code, h.text(), null);
			} catch (Exception e) {
				res = new Result<T>(-1, String.valueOf(e), null);
			}
			r.set(res);
		});
		return r;
	}

	/** Lines "key=value". */
	static HashMap<String, String> pairs(String s) {
		HashMap<String, String> m = new HashMap<String, String>();
		for (String line : s.split("\n"))
			if (line.contains("=")) m.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		return m;
	}

	/** Lines "id=name". */
	static Map<Integer, String> names(String s) {
		Map<Integer, String> m = new TreeMap<Integer, String>();
		for (Map.Entry<String, String> e : pairs(s).entrySet())
			m.put(Integer.valueOf(e.getKey()), e.getValue());
		return m;
	}

	/** Lines "id\tKEY=value\tKEY=value...", attributes kept in their order. */
	static Map<Integer, Entity> entities(String s) {
		Map<Integer, Entity> m = new TreeMap<Integer, Entity>();
		for (String line : s.split("\n")) {
			if (line.isEmpty()) continue;
			String[] f = line.split("\t");
			Entity e = new Entity();
			for (int i = 1; i < f.length; i++)
				e.attrs.put(f[i].substring(0, f[i].indexOf('=')), f[i].substring(f[i].indexOf('=') + 1));
			m.put(Integer.valueOf(f[0]), e);
		}
		return m;
	}
}
