/*
 * Fetches URLs with GET or form-encoded POST and returns the final body together with the host
 * that served it. Redirects are followed by hand, up to ten. getUrl adds retries and getUrlByPost
 * builds the form, and both go through request. On Android L and later it can also bind the
 * process's traffic to the connected Wi-Fi network, and unbindProcessToWifiNetwork undoes that by
 * binding to null. notifyLastWifiNetworkHasConnectivity reports the connected Wi-Fi network as
 * reaching the internet.
 */
package com.torsarix.cm.lib.core.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.torsarix.util.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP GET and form POST that follow redirects, and the binding of the process to the Wi-Fi network
 * so that the captive portal is reached through Wi-Fi and not through mobile data.
 */
public class HttpUtils {

	private static final String TAG = HttpUtils.class.getSimpleName();
	/**
	 * Used in milliseconds as both the connect and the read timeout for calls that pass no timeout
	 * of their own.
	 */
	private static final int DEFAULT_TIMEOUT = 15000;
	/**
	 * Once this many redirects have been followed, a further 3xx reply is returned as it is.
	 */
	private static final int MAX_REDIRECTS = 10;

	public static HttpResult getUrl(String url) throws IOException {
		return getUrl(url, 0, DEFAULT_TIMEOUT);
	}

	/** GET with up to retries more attempts after an IOException. */
	public static HttpResult getUrl(String url, int retries, int timeoutMs) throws IOException {
		// With retries 0 there is one attempt; with retries 2 there are up to three, and the
		// IOException of the last one is thrown if all of them fail.
		IOException last = null;
		for (int attempt = 0; attempt <= retries; attempt++) {
			try {
				return request(url, null, timeoutMs);
			} catch (IOException e) {
				last = e;
			}
		}
		throw last;
	}

	public static HttpResult getUrlByPost(String url, Map<String, String> data) throws IOException {
		StringBuilder form = new StringBuilder();
		// Keys and values are URL-encoded as UTF-8 and joined in map iteration order as k=v&k=v. A
		// null value is sent empty, so {user=a b, pass=null} gives user=a+b&pass=.
		for (Map.Entry<String, String> entry : data.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		return request(url, form.toString(), DEFAULT_TIMEOUT);
	}

	/** The body is the reply's text without a trailing line break. */
	private static HttpResult request(String url, String form, int timeoutMs) throws IOException {
		URL current = new URL(url);
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection connection = (HttpURLConnection) current.openConnection();
			// Redirects are handled in the loop below, so the final host can be reported and a
			// POST can turn into a GET.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.getBytes("UTF-8"));
				}
			}
			int code = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			// A 3xx reply with a Location header is followed while fewer than ten have been
			// followed. The eleventh, or a 3xx without Location, falls through and its body is
			// returned.
			if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
				// A relative Location is resolved against the URL just requested.
				current = new URL(current, location);
				// Dropping the form makes every redirected request a GET.
				form = null;
				connection.disconnect();
				continue;
			}
			// A status of 400 and up is read from the error stream and returned as a normal
			// result, with no exception. When that stream is null, the content is empty.
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				try (InputStream stream = in) {
					byte[] buffer = new byte[8192];
					for (int n; (n = stream.read(buffer)) != -1; ) {
						body.write(buffer, 0, n);
					}
				}
			}
			connection.disconnect();
			String content = body.toString("UTF-8");
			// Strips any number of trailing CR and LF characters, so "ok\r\n" becomes "ok".
			while (content.endsWith("\n") || content.endsWith("\r")) {
				content = content.substring(0, content.length() - 1);
			}
			// The host is taken from the URL of the last request made, after any redirects.
			return new HttpResult(content, current.getHost());
		}
	}

	/**
	 * Returns the first network that is of Wi-Fi type and connected, or null when there is none.
	 */
	private static Network wifiNetwork(ConnectivityManager cm) {
		for (Network network : cm.getAllNetworks()) {
			NetworkInfo info = cm.getNetworkInfo(network);
			if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
				return network;
			}
		}
		return null;
	}

	/** Binds the process to the connected Wi-Fi network; the network, or null when there is none (or before L). */
	public static Object bindProcessToWifiNetwork(Context context) {
		if (!DeviceUtils.isPostLollipop()) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = wifiNetwork(cm);
		// A bind call that returns false is treated like having no Wi-Fi: it is logged and the
		// caller gets null.
		if (network == null || !cm.bindProcessToNetwork(network)) {
			Logger.logDebug(TAG, "bindProcessToWifiNetwork: no Wi-Fi network");
			return null;
		}
		return network;
	}

	public static void unbindProcessToWifiNetwork(Context context) {
		if (DeviceUtils.isPostLollipop()) {
			((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).bindProcessToNetwork(null);
		}
	}

	/** Tells the system that the Wi-Fi network now reaches the internet (after a portal login). */
	public static void notifyLastWifiNetworkHasConnectivity(Context context) {
		// reportNetworkConnectivity is only called from Marshmallow on; on earlier versions, or
		// when no Wi-Fi network is connected, nothing happens.
		if (DeviceUtils.isPostMarshmallow()) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Network network = wifiNetwork(cm);
			if (network != null) {
				cm.reportNetworkConnectivity(network, true);
			}
		}
	}
}
