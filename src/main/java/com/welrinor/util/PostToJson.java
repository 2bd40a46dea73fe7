/*
 * Contains three pieces used across the app. sendPostRequest builds a url-encoded form body,
 * writes it, and reads the answer through reply, which returns the body only for status 200. copy
 * is the byte pump used by both of them and by the downloaders.
 */
package com.welrinor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends the parameters as a form POST in the given encoding and returns the reply body.
 */
public class PostToJson {
	public static String sendPostRequest(String path, Map<String, String> params, String encoding) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// '&' goes between pairs, not before the first, so {a=1, b=x y} gives a=1&b=x+y; pair
			// order follows the map's iteration order.
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(entry.getKey()).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), encoding));
		}
		// Content-Length must be the byte count in the chosen encoding, not the character count,
		// so the body is encoded before the header is set.
		byte[] data = body.toString().getBytes(encoding);
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
		conn.setRequestProperty("Content-Length", String.valueOf(data.length));
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.close();
		return new String(reply(conn), encoding);
	}

	/** The body of a 200 reply; any other status throws. */
	public static byte[] reply(HttpURLConnection conn) throws IOException {
		// Reading the status sends the request if it has not gone yet; any status other than 200
		// throws before any body is read.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode() + " " + conn.getURL());
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		copy(in, reply);
		in.close();
		conn.disconnect();
		return reply.toByteArray();
	}

	/** Copies the stream to its end. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 only at the end of the stream, and each pass writes exactly the n bytes
		// it got; neither stream is closed here, which is left to the callers.
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
