package com.alvotro.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Part of the stand-in for the native library VNMediaClient-jni: the one HTTP exchange with the
 * server stand-in (stubs/server/SurveillanceServer.java, whose top describes the protocol) that
 * ShadowMediaClient, ShadowMediaPlayer and ShadowMediaStreamer make. 200 is success; any other
 * status is an error whose body says why.
 */
@DoNotInstrument
final class Http {
	final int code;
	final byte[] body;

	private Http(int code, byte[] body) {
		this.code = code;
		this.body = body;
	}

	String text() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/** One request; a server that does not answer throws IOException. */
	static Http call(String method, String url, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(20000);
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.setFixedLengthStreamingMode(body.length);
			try (OutputStream o = c.getOutputStream()) {
				o.write(body);
			}
		}
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		byte[] b = new byte[0];
		if (in != null) {
			try (InputStream i = in) {
				b = i.readAllBytes();
			}
		}
		return new Http(code, b);
	}

	/** "?k1=v1&k2=v2..." from alternating names and values, URL-encoded. */
	static String query(Object... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i == 0 ? '?' : '&').append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), StandardCharsets.UTF_8));
		return sb.toString();
	}

	/** url with the query parts appended after its own. */
	static String append(String url, Object... kv) {
		String q = query(kv);
		return url.contains("?") ? url + "&" + q.substring(1) : url + q;
	}
}
