package com.alvotro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in for the video-surveillance server that the native client library (VNMediaClient-jni)
 * talks to; its counterpart in the app's tests is stubs/native (com.alvotro.stubs.Shadow*).
 * JDK only. Holds one system described in a data file (format: top of system.txt beside this
 * file), read again whenever the file's modification time changes. Every answer is computed from
 * that data and from the state kept here (PTZ positions and presets, event tags, GEO reports,
 * registered devices, stream and upload counts).
 *
 * Start: java stubs/server/SurveillanceServer.java stubs/server/system.txt 8080
 * (port 80 also serves the logo and banners the app fetches from http://address/...).
 * In-process (tests): int port = SurveillanceServer.start("path/system.txt", 0); ... stop().
 *
 * Protocol, all on 127.0.0.1, UTF-8, query parameters URL-encoded. HTTP 200 means success and
 * the body is the value; any other status is an error and the body is its text.
 *   GET /api/login?user=U&password=P   "DEFAULT_ROLE=<role id>"            (403 wrong user/password)
 *   GET /api/info                      "ver=<version>"
 *   GET /api/roles                     lines "<id>=<name>"
 *   GET /api/sets?role=R               lines "<id>=<name>" (R=-1: all sets, else the role's)
 *   GET /api/objects?set=S             lines "<id>\tKEY=value\tKEY=value..." in data file order
 *                                      (S=-1: all objects, else the set's)
 *   GET /api/snapshot?obj=O&time=T     JPEG of camera O at T (epoch seconds, 0: now)
 *   GET /api/mediaurl?obj=O&from=F&to=T  the media URL: http://host:port/media/O, with
 *                                      ?from=F&to=T (epoch seconds) when F and T are nonzero
 *   GET /api/ptz?obj=O&cmd=C&arg=A     C "step" with A "move=up|down|left|right|upleft|upright|
 *                                      downleft|downright" or "zoom=in|out"; C "preset" with A
 *                                      "save=N" or "goto=N". Answers "pan=.. tilt=.. zoom=.."
 *   GET /api/events?obj=O&last=N       lines "<index>\tkey=value..." newest (highest eventid)
 *                                      first, only object O (-1: all), at most N (-1: all)
 *   GET /api/action?params=P           P as the app builds it: "name=ack&parameters={"eventid":
 *                                      "12"}&properties={}"; ack turns tag 3 into 4, clear 7 into 8
 *   GET /api/geo?ids=1,2               lines "<id>\t{"lat":..,"lng":..,"alt":..,"time":<us>}"
 *                                      for the ids that have a report
 *   GET /api/addobject?devid=D&name=N  the object id registered for device id D
 *   GET /api/stats?obj=O               "frames=..\nbytes=..\npan=..\ntilt=..\nzoom=.."
 *   GET /media/O[?from=F&to=T]&seq=K   one frame: DataOutput ints width, height, seconds,
 *                                      microseconds, overlay length, the overlay bytes, then
 *                                      width*height ARGB ints. Live: time now; archive: F+K,
 *                                      204 once past T
 *   POST /media/O?kind=open&w=&h=      opens a stream/upload to object O (404: refused)
 *   POST /media/O?kind=frame&lat=&lng=&alt=  body one frame: counted, position = O's GEO report
 *   POST /media/O?kind=file            body one part of an uploaded file: its bytes counted
 *   GET /sdi/global/img/logo.png, /usr/banner-small.htm, /usr/banner-large.htm: the files
 *                                      logo.png, banner-small.htm, banner-large.htm beside the data
 */
public class SurveillanceServer {
	static final int W = 320, H = 240;

	static class Obj {
		int id;
		LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
		byte[] overlay = new byte[0];

		String attr(String k) {
			for (Map.Entry<String, String> e : attrs.entrySet())
				if (e.getKey().equalsIgnoreCase(k)) return e.getValue();
			return null;
		}
		boolean camera() { String s = attr("subtype"); return s == null || s.equalsIgnoreCase("C"); }
		boolean ptz() { String s = attr("POSITIONCTL"); return s != null && s.length() > 0 && !s.equalsIgnoreCase("none"); }
	}

	private static SurveillanceServer running;

	private final Path file;
	private long mtime = Long.MIN_VALUE;
	private String ver = "";
	private final Map<String, String[]> users = new HashMap<>();
	private final TreeMap<Integer, String> roles = new TreeMap<>(), sets = new TreeMap<>();
	private final Map<Integer, List<Integer>> roleSets = new HashMap<>(), setObjs = new HashMap<>();
	private final TreeMap<Integer, Obj> objs = new TreeMap<>();
	private final List<LinkedHashMap<String, String>> events = new ArrayList<>();
	// state kept across reloads
	private final Map<Integer, int[]> ptz = new HashMap<>();           // obj -> pan, tilt, zoom
	private final Map<String, int[]> presets = new HashMap<>();        // "obj/n" -> pan, tilt, zoom
	private final Map<String, String> tags = new HashMap<>();          // eventid -> changed taglist
	private final Map<Integer, double[]> geo = new HashMap<>();        // obj -> lat, lng, alt, time us
	private final Map<Integer, String> fileGeo = new HashMap<>();      // obj -> position last read
	private final Map<String, Obj> registered = new LinkedHashMap<>(); // device id -> object
	private final Map<Integer, long[]> counts = new HashMap<>();       // obj -> frames, bytes
	private HttpServer http;
	private ExecutorService pool;

	SurveillanceServer(Path file) {
		this.file = file;
	}

	public static void main(String[] args) throws Exception {
		int port = start(args[0], Integer.parseInt(args[1]));
		System.out.println("SurveillanceServer on 127.0.0.1:" + port + " with " + Paths.get(args[0]).toAbsolutePath());
	}

	/** Starts a fresh server (new state) for the data file on 127.0.0.1; port 0 takes a free port. Returns the bound port. */
	public static synchronized int start(String dataFile, int port) throws IOException {
		stop();
		System.setProperty("java.awt.headless", "true");
		SurveillanceServer s = new SurveillanceServer(Paths.get(dataFile));
		s.reload();
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.http.createContext("/", s::handle);
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "SurveillanceServer");
			t.setDaemon(true);
			return t;
		});
		s.http.setExecutor(s.pool);
		s.http.start();
		running = s;
		return s.http.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			running.pool.shutdownNow();
			running = null;
		}
	}

	/** Frames streamed to object obj since start. */
	public static long frames(int obj) { return running.count(obj)[0]; }

	/** File bytes uploaded to object obj since start. */
	public static long bytes(int obj) { return running.count(obj)[1]; }

	/** Pan, tilt and zoom of camera obj. */
	public static int[] ptzState(int obj) { synchronized (running) { return running.ptzOf(obj).clone(); } }

	private synchronized long[] count(int obj) {
		return counts.computeIfAbsent(obj, k -> new long[2]);
	}

	private int[] ptzOf(int obj) {
		return ptz.computeIfAbsent(obj, k -> new int[] {0, 0, 1});
	}

	static long nowMs() {
		return Instant.now().toEpochMilli();
	}

	// ---------------------------------------------------------------- data file

	private synchronized void reload() throws IOException {
		long m = Files.getLastModifiedTime(file).toMillis();
		if (m == mtime) return;
		users.clear(); roles.clear(); sets.clear(); roleSets.clear(); setObjs.clear(); objs.clear(); events.clear();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "version": ver = f[1]; break;
			case "user": users.put(f[1], new String[] {f[2], f[3]}); break;
			case "role": roles.put(Integer.valueOf(f[1]), f[2]); roleSets.put(Integer.valueOf(f[1]), ids(f[3])); break;
			case "set": sets.put(Integer.valueOf(f[1]), f[2]); setObjs.put(Integer.valueOf(f[1]), ids(f[3])); break;
			case "object": {
				Obj o = new Obj();
				o.id = Integer.parseInt(f[1]);
				for (int i = 2; i < f.length; i++) {
					int eq = f[i].indexOf('=');
					o.attrs.put(f[i].substring(0, eq), f[i].substring(eq + 1));
				}
				objs.put(o.id, o);
				break;
			}
			case "overlay": objs.get(Integer.valueOf(f[1])).overlay = overlay(f[2]); break;
			case "event": {
				LinkedHashMap<String, String> ev = new LinkedHashMap<>();
				for (int i = 1; i < f.length; i++) {
					int eq = f[i].indexOf('=');
					ev.put(f[i].substring(0, eq), f[i].substring(eq + 1));
				}
				events.add(ev);
				break;
			}
			default: throw new IOException("unknown record: " + line);
			}
		}
		for (Obj o : registered.values()) objs.putIfAbsent(o.id, o);
		// a position written to the file (new or changed) counts as a report made now
		for (Obj o : objs.values()) {
			String lat = o.attr("CAM_GEO_LAT"), lng = o.attr("CAM_GEO_LONG");
			if (lat == null || lng == null || lat.isEmpty() || lng.isEmpty()) continue;
			String pos = lat + "," + lng;
			if (!pos.equals(fileGeo.put(o.id, pos)))
				geo.put(o.id, new double[] {Double.parseDouble(lat), Double.parseDouble(lng), 0, nowMs() * 1000.0});
		}
		events.sort(Comparator.comparingInt((Map<String, String> e) -> Integer.parseInt(e.get("eventid"))).reversed());
		mtime = m; // only a file read to its end counts; a half-written one is read again
		log("data file read: " + users.size() + " users, " + roles.size() + " roles, " + sets.size() + " sets, "
				+ objs.size() + " objects, " + events.size() + " events");
	}

	static List<Integer> ids(String s) {
		List<Integer> l = new ArrayList<>();
		for (String p : s.split(","))
			if (!p.trim().isEmpty()) l.add(Integer.valueOf(p.trim()));
		return l;
	}

	/**
	 * Encodes "box x y w h AARRGGBB [lineWidth]; oval x y w h AARRGGBB [lineWidth]; polygon
	 * AARRGGBB x,y x,y ..." (video pixels of the W x H frame) into the bitstream that
	 * com.alvotro.MediaPlayer.ObjectsTracker parses: per object tag 1 + id(16), tag 2 + draw type(8),
	 * tags 3/4/6/5 + x/y/width/height(16), tag 7 + colour(32), tag 8 + line width(8), tag 11 +
	 * point count(8) + points(16,16); tag 127 ends the sequence.
	 */
	static byte[] overlay(String spec) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		int id = 0;
		for (String shape : spec.split(";")) {
			String[] p = shape.trim().split("\\s+");
			d.writeByte(1); d.writeShort(++id);
			if (p[0].equals("polygon")) {
				d.writeByte(2); d.writeByte(5);
				d.writeByte(7); d.writeInt((int) Long.parseLong(p[1], 16));
				d.writeByte(11); d.writeByte(p.length - 2);
				for (int i = 2; i < p.length; i++) {
					String[] xy = p[i].split(",");
					d.writeShort(Integer.parseInt(xy[0])); d.writeShort(Integer.parseInt(xy[1]));
				}
			} else {
				d.writeByte(2); d.writeByte(p[0].equals("box") ? 1 : 8);
				d.writeByte(3); d.writeShort(Integer.parseInt(p[1]));
				d.writeByte(4); d.writeShort(Integer.parseInt(p[2]));
				d.writeByte(6); d.writeShort(Integer.parseInt(p[3]));
				d.writeByte(5); d.writeShort(Integer.parseInt(p[4]));
				d.writeByte(7); d.writeInt((int) Long.parseLong(p[5], 16));
				if (p.length > 6) { d.writeByte(8); d.writeByte(Integer.parseInt(p[6])); }
			}
		}
		d.writeByte(127);
		return b.toByteArray();
	}

	// ---------------------------------------------------------------- requests

	static class Answer extends Exception {
		final int code;
		Answer(int code, String msg) { super(msg); this.code = code; }
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		int code = 200;
		byte[] body;
		String note;
		try {
			reload();
			byte[] in = ex.getRequestBody().readAllBytes();
			Object r = answer(ex, path, q, in);
			body = r instanceof byte[] ? (byte[]) r : r.toString().getBytes(StandardCharsets.UTF_8);
			note = r instanceof byte[] ? body.length + " bytes" : r.toString().replace("\n", " | ");
		} catch (Answer a) {
			code = a.code;
			body = a.getMessage().getBytes(StandardCharsets.UTF_8);
			note = a.getMessage();
		} catch (Exception e) {
			code = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			note = String.valueOf(e);
		}
		if (note.length() > 200) note = note.substring(0, 200) + "...";
		log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code + " " + note);
		if (code == 204) {
			ex.sendResponseHeaders(204, -1);
		} else {
			ex.sendResponseHeaders(code, body.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(body); }
		}
		ex.close();
	}

	private synchronized Object answer(HttpExchange ex, String path, Map<String, String> q, byte[] in) throws Exception {
		switch (path) {
		case "/api/login": {
			String[] u = users.get(q.get("user"));
			if (u == null || !u[0].equals(q.get("password"))) throw new Answer(403, "wrong user or password");
			return "DEFAULT_ROLE=" + u[1];
		}
		case "/api/info": return "ver=" + ver;
		case "/api/roles": return lines(roles, null);
		case "/api/sets": {
			int role = num(q, "role");
			if (role == -1) return lines(sets, null);
			if (!roles.containsKey(role)) throw new Answer(404, "no role " + role);
			return lines(sets, roleSets.get(role));
		}
		case "/api/objects": {
			int set = num(q, "set");
			if (set != -1 && !sets.containsKey(set)) throw new Answer(404, "no set " + set);
			StringBuilder sb = new StringBuilder();
			for (Obj o : objs.values()) {
				if (set != -1 && !setObjs.get(set).contains(o.id)) continue;
				sb.append(o.id);
				for (Map.Entry<String, String> e : o.attrs.entrySet()) sb.append('\t').append(e.getKey()).append('=').append(e.getValue());
				sb.append('\n');
			}
			return sb.toString();
		}
		case "/api/snapshot": {
			Obj o = camera(num(q, "obj"));
			long t = Long.parseLong(q.get("time"));
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(draw(o, t == 0 ? nowMs() / 1000 : t), "jpg", b);
			return b.toByteArray();
		}
		case "/api/mediaurl": {
			Obj o = camera(num(q, "obj"));
			long from = Long.parseLong(q.get("from")), to = Long.parseLong(q.get("to"));
			String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/media/" + o.id;
			return from != 0 && to != 0 ? url + "?from=" + from + "&to=" + to : url;
		}
		case "/api/ptz": return ptzCommand(num(q, "obj"), q.get("cmd"), q.get("arg"));
		case "/api/events": {
			int obj = num(q, "obj"), last = num(q, "last");
			StringBuilder sb = new StringBuilder();
			int n = 0;
			for (Map<String, String> e : events) {
				if (last >= 0 && n >= last) break;
				if (obj != -1 && !e.get("objid").equals("" + obj)) continue;
				sb.append(n++);
				for (Map.Entry<String, String> a : e.entrySet()) {
					String v = a.getKey().equals("taglist") ? tags.getOrDefault(e.get("eventid"), a.getValue()) : a.getValue();
					sb.append('\t').append(a.getKey()).append('=').append(v);
				}
				sb.append('\n');
			}
			return sb.toString();
		}
		case "/api/action": return action(q.get("params"));
		case "/api/geo": {
			StringBuilder sb = new StringBuilder();
			for (int id : ids(q.get("ids"))) {
				double[] g = geo.get(id);
				if (g != null)
					sb.append(id).append("\t{\"lat\":").append(g[0]).append(",\"lng\":").append(g[1]).append(",\"alt\":").append(g[2])
							.append(",\"time\":").append((long) g[3]).append("}\n");
			}
			return sb.toString();
		}
		case "/api/addobject": {
			String devid = q.get("devid");
			Obj o = registered.get(devid);
			if (o == null) {
				o = new Obj();
				o.id = Math.max(objs.isEmpty() ? 0 : objs.lastKey(), 100) + 1;
				o.attrs.put("NAME", q.get("name"));
				o.attrs.put("UDID", devid);
				o.attrs.put("CAM_GEO_CALIBRATION", "dynamic");
				registered.put(devid, o);
				objs.put(o.id, o);
			}
			return "" + o.id;
		}
		case "/api/stats": {
			int obj = num(q, "obj");
			long[] c = count(obj);
			int[] p = ptzOf(obj);
			return "frames=" + c[0] + "\nbytes=" + c[1] + "\npan=" + p[0] + "\ntilt=" + p[1] + "\nzoom=" + p[2];
		}
		case "/sdi/global/img/logo.png": return beside("logo.png");
		case "/usr/banner-small.htm": return beside("banner-small.htm");
		case "/usr/banner-large.htm": return beside("banner-large.htm");
		}
		if (path.startsWith("/media/")) {
			int id = Integer.parseInt(path.substring(7));
			if (ex.getRequestMethod().equals("POST")) return receive(id, q, in);
			return frame(camera(id), q);
		}
		throw new Answer(404, "no such call " + path);
	}

	private byte[] beside(String name) throws Exception {
		Path p = file.toAbsolutePath().getParent().resolve(name);
		if (!Files.exists(p)) throw new Answer(404, "no " + name);
		return Files.readAllBytes(p);
	}

	private Obj camera(int id) throws Answer {
		Obj o = objs.get(id);
		if (o == null) throw new Answer(404, "no object " + id);
		if (!o.camera()) throw new Answer(400, "object " + id + " is not a camera");
		return o;
	}

	private String ptzCommand(int id, String cmd, String arg) throws Answer {
		Obj o = camera(id);
		if (!o.ptz()) throw new Answer(400, "camera " + id + " has no PTZ");
		int[] p = ptzOf(id);
		String[] kv = arg.split("=");
		if (cmd.equals("step") && kv[0].equals("move")) {
			if (kv[1].contains("left")) p[0] -= 10;
			if (kv[1].contains("right")) p[0] += 10;
			if (kv[1].contains("up")) p[1] += 10;
			if (kv[1].contains("down")) p[1] -= 10;
		} else if (cmd.equals("step") && kv[0].equals("zoom")) {
			p[2] = Math.max(1, Math.min(10, p[2] + (kv[1].equals("in") ? 1 : -1)));
		} else if (cmd.equals("preset") && kv[0].equals("save")) {
			presets.put(id + "/" + kv[1], p.clone());
		} else if (cmd.equals("preset") && kv[0].equals("goto")) {
			int[] s = presets.get(id + "/" + kv[1]);
			if (s == null) throw new Answer(404, "camera " + id + " has no preset " + kv[1]);
			System.arraycopy(s, 0, p, 0, 3);
		} else {
			throw new Answer(400, "unknown PTZ command " + cmd + " " + arg);
		}
		return "pan=" + p[0] + " tilt=" + p[1] + " zoom=" + p[2];
	}

	private String action(String params) throws Answer {
		Matcher name = Pattern.compile("name=(\\w+)").matcher(params);
		Matcher evid = Pattern.compile("\"eventid\"\\s*:\\s*\"?(\\d+)").matcher(params);
		if (!name.find() || !evid.find()) throw new Answer(400, "bad action " + params);
		String id = evid.group(1), from, to;
		if (name.group(1).equals("ack")) { from = "3"; to = "4"; }
		else if (name.group(1).equals("clear")) { from = "7"; to = "8"; }
		else throw new Answer(400, "unknown action " + name.group(1));
		for (Map<String, String> e : events) {
			if (!e.get("eventid").equals(id)) continue;
			List<String> l = new ArrayList<>();
			for (String t : tags.getOrDefault(id, e.get("taglist")).split(",")) l.add(t.trim().equals(from) ? to : t.trim());
			tags.put(id, String.join(",", l));
			return "event " + id + " tags " + tags.get(id);
		}
		throw new Answer(404, "no event " + id);
	}

	private Object frame(Obj o, Map<String, String> q) throws Exception {
		long sec, usec;
		if (q.get("from") != null) {
			sec = Long.parseLong(q.get("from")) + Long.parseLong(q.getOrDefault("seq", "0"));
			if (sec > Long.parseLong(q.get("to"))) throw new Answer(204, "end of archive window");
			usec = 1;
		} else {
			long ms = nowMs();
			sec = ms / 1000;
			usec = Math.max(1, ms % 1000 * 1000);
		}
		BufferedImage img = draw(o, sec);
		ByteArrayOutputStream b = new ByteArrayOutputStream(W * H * 4 + 100);
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(W); d.writeInt(H); d.writeInt((int) sec); d.writeInt((int) usec);
		d.writeInt(o.overlay.length); d.write(o.overlay);
		for (int px : img.getRGB(0, 0, W, H, null, 0, W)) d.writeInt(px);
		return b.toByteArray();
	}

	private String receive(int id, Map<String, String> q, byte[] in) throws Answer {
		if (!objs.containsKey(id)) throw new Answer(404, "no object " + id + " to stream to");
		long[] c = count(id);
		switch (q.getOrDefault("kind", "")) {
		case "open": return "stream to " + id + " opened " + q.get("w") + "x" + q.get("h");
		case "frame":
			c[0]++;
			geo.put(id, new double[] {Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")), Double.parseDouble(q.get("alt")), nowMs() * 1000.0});
			return "frame " + c[0] + " of " + in.length + " bytes at " + q.get("lat") + "," + q.get("lng");
		case "file":
			c[1] += in.length;
			return "file part of " + in.length + " bytes, " + c[1] + " in all";
		}
		throw new Answer(400, "unknown kind");
	}

	// ---------------------------------------------------------------- drawing

	/** The picture of camera o at epoch second t: a scene moved by pan/tilt/zoom, a car moving with time, the clock and PTZ state in segment digits. */
	private BufferedImage draw(Obj o, long t) {
		int[] p = ptzOf(o.id);
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color c = Color.getHSBColor((o.id * 0.137f) % 1f, 0.45f, 0.85f);
		g.setColor(c);
		g.fillRect(0, 0, W, H);
		Graphics2D s = (Graphics2D) g.create();
		double z = 1 + (p[2] - 1) * 0.25;
		s.translate(W / 2, H / 2);
		s.scale(z, z);
		s.translate(-W / 2 - p[0] * 3, -H / 2 + p[1] * 3);
		s.setColor(c.darker().darker());
		s.fillRect(-2000, 150, 4000 + W, 2000);                 // ground
		s.setColor(Color.YELLOW);
		s.fillOval(250, 40, 36, 36);                            // sun
		for (int i = -3; i <= 3; i++) {                         // houses
			int x = 40 + i * 110;
			s.setColor(Color.getHSBColor(((o.id + i) * 0.21f) % 1f, 0.6f, 0.7f));
			s.fillRect(x, 110, 60, 45);
			s.setColor(Color.DARK_GRAY);
			s.fillPolygon(new Polygon(new int[] {x - 5, x + 30, x + 65}, new int[] {110, 80, 110}, 3));
		}
		s.setColor(Color.RED);                                  // a car crossing once a minute
		s.fillRoundRect((int) (t % 60) * 8 - 60, 165, 50, 20, 8, 8);
		s.dispose();
		g.setColor(new Color(0, 0, 0, 160));
		g.fillRect(0, 0, W, 26);
		g.setColor(Color.WHITE);
		String ts = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(t));
		digits(g, ts, 6, 5, 16);
		g.setColor(c);
		g.fillRect(0, H - 24, 60, 24);
		g.setColor(Color.BLACK);
		digits(g, "" + o.id, 6, H - 20, 16);
		if (o.ptz()) {
			g.setColor(new Color(0, 0, 0, 160));
			g.fillRect(W - 150, H - 24, 150, 24);
			g.setColor(Color.GREEN);
			digits(g, p[0] + " " + p[1] + " " + p[2], W - 144, H - 20, 16);
			g.setStroke(new BasicStroke(2));
			g.drawLine(W / 2 - 10, H / 2, W / 2 + 10, H / 2);
			g.drawLine(W / 2, H / 2 - 10, W / 2, H / 2 + 10);
		}
		g.dispose();
		return img;
	}

	private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

	/** Draws digits, '-' and ':' as seven-segment shapes (no fonts needed), height h from x,y. */
	static void digits(Graphics2D g, String text, int x, int y, int h) {
		int w = h / 2, th = Math.max(1, h / 8);
		for (char ch : text.toCharArray()) {
			int m = ch >= '0' && ch <= '9' ? SEGMENTS[ch - '0'] : ch == '-' ? 0x40 : 0;
			if ((m & 1) != 0) g.fillRect(x, y, w, th);
			if ((m & 2) != 0) g.fillRect(x + w - th, y, th, h / 2);
			if ((m & 4) != 0) g.fillRect(x + w - th, y + h / 2, th, h / 2);
			if ((m & 8) != 0) g.fillRect(x, y + h - th, w, th);
			if ((m & 16) != 0) g.fillRect(x, y + h / 2, th, h / 2);
			if ((m & 32) != 0) g.fillRect(x, y, th, h / 2);
			if ((m & 64) != 0) g.fillRect(x, y + h / 2 - th / 2, w, th);
			if (ch == ':') { g.fillRect(x, y + h / 4, th, th); g.fillRect(x, y + 3 * h / 4, th, th); x += th + 3; continue; }
			x += ch == ' ' ? w / 2 + 3 : w + 3;
		}
	}

	// ---------------------------------------------------------------- helpers

	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0) m.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	static int num(Map<String, String> q, String k) throws Answer {
		try {
			return Integer.parseInt(q.get(k));
		} catch (NumberFormatException e) {
			throw new Answer(400, "bad " + k + ": " + q.get(k));
		}
	}

	static String lines(Map<Integer, String> m, List<Integer> only) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, String> e : m.entrySet())
			if (only == null || only.contains(e.getKey())) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		return sb.toString();
	}

	static void log(String s) {
		System.out.println(LocalTime.now().withNano(0) + " " + s);
	}
}
