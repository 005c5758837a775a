/*
 * Sends a JSON POST over HttpURLConnection and reads the whole reply into a string, with a
 * 15-second limit on connecting and on each read.
 */
package com.renlara.library.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	private static final int TIMEOUT = 15000;

	/**
	 * Posts the JSON text as UTF-8 and returns the response body; a status of 400 or above
	 * throws IOException.
	 */
	public static String doPost(URL url, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
			// Checked before getInputStream, so an error status gives an IOException that carries
			// the code, e.g. "HTTP 500".
			if (connection.getResponseCode() >= 400) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			in.close();
			// The bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
			// across two reads still decodes correctly.
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
