/*
 * Sends two HTTPS requests: a GET that fetches the server's version string, and a form POST that
 * registers the device's id with the user's credentials. Both go through open, which sets
 * 15-second connect and read timeouts, and through read, which collects the body as trimmed UTF-8
 * text. The version code given to the constructor goes with every request, in the query of the GET
 * and in the form body of the POST. The two methods fail differently: the GET turns every IO
 * failure into an empty string, while the POST passes IO failures on and turns only bad HTTP
 * answers and unparsable bodies into status 3.
 */
package com.renvavia.foreandroidapp.httpconnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS client for the server's PhoneRegistration commands. The callers build the URLs; each
 * request also carries the app's version code.
 */
public class HttpTestConnectionRegister {
	private static final String CHARSET = "UTF-8";
	private static final int TIMEOUT_MS = 15000;
	/**
	 * Registration status the server answers: 1 registered, 2 already registered, 3 failed.
	 */
	private static final int REGISTRATION_FAILED = 3;

	private final int appVersion;

	public HttpTestConnectionRegister(int appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * Returns the server's version, or "" when the server can't be reached or refuses the request.
	 */
	public String getRequestTestConnection(String url) {
		try {
			// The URL must already hold a query string, since the version is joined with '&' and
			// not '?'; for example "…/x?cmd=test" becomes "…/x?cmd=test&appVersion=5".
			HttpsURLConnection connection = open(url + "&appVersion=" + appVersion);
			// getResponseCode sends the request. The body is read only on 200, because
			// getInputStream throws for error codes.
			return connection.getResponseCode() == HttpsURLConnection.HTTP_OK ? read(connection) : "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Posts the device's registration id and returns the status the server answers. Throws
	 * IOException when the server can't be reached, so that the caller can try again.
	 */
	public int postRequestRegistration(String url, String username, String password, String regid) throws IOException {
		// Each value is URL-encoded so that a '&' or '=' in a password can't split the form; a
		// password "a&b" is sent as "a%26b". URLEncoder.encode throws NullPointerException on
		// null, so none of the three may be null.
		String body = "username=" + URLEncoder.encode(username, CHARSET)
				+ "&password=" + URLEncoder.encode(password, CHARSET)
				+ "&regid=" + URLEncoder.encode(regid, CHARSET)
				+ "&appVersion=" + appVersion;
		HttpsURLConnection connection = open(url);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body.getBytes(CHARSET));
		} finally {
			out.close();
		}
		// A non-200 answer is reported as a failed registration rather than thrown, so only
		// connection problems reach the caller's retry.
		if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
			return REGISTRATION_FAILED;
		}
		try {
			// The body must be just the status number. Thanks to the trim in read, "2\n" parses to
			// 2, and any other text counts as failure.
			return Integer.parseInt(read(connection));
		} catch (NumberFormatException e) {
			return REGISTRATION_FAILED;
		}
	}

	private HttpsURLConnection open(String url) throws IOException {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection;
	}

	private String read(HttpsURLConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reads in 1 KB chunks until end of stream. The bytes are decoded only once, at the
			// end, so a multi-byte character split across two chunks still comes out whole.
			for (int n; (n = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString(CHARSET).trim();
		} finally {
			in.close();
		}
	}
}
