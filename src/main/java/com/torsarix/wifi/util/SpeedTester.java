/*
 * Estimates download speed in Mbps by streaming a URL into /dev/null and timing the copy,
 * averaging several runs. getThreshold sorts a bandwidth value into one of four levels.
 */
package com.torsarix.wifi.util;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class SpeedTester {

	private static String TAG = SpeedTester.class.getName();
	HttpClient httpClient;
	public final static float[] BANDWIDTH_THRESHOLDS = new float[]{0.0F, 0.256F, 0.512F, 1.0F};

	public SpeedTester() {
		this.httpClient = new DefaultHttpClient();
	}

	public float calculate(String uri) throws URISyntaxException, IOException {
		float mbpsSum = 0;
		int maxTimes = 5;
		for (int c = 0; c < maxTimes; c++) {
			float mbps = getSpeed(uri);
			mbpsSum += mbps;
			// slow connection in one of the first two samples: take only two samples
			if (mbps < 5 && c < 2) {
				maxTimes = 2;
			}
		}

		return mbpsSum / maxTimes;
	}

	private float getSpeed(String uri) throws URISyntaxException, IOException {
		ByteBuffer buffer = ByteBuffer.allocateDirect(1048576); // direct buffer
		URLConnection connection = new URL(uri).openConnection();
		connection.setUseCaches(false);
		InputStream in = connection.getInputStream();
		ReadableByteChannel source = Channels.newChannel(in);
		// The cast requires an HTTP or HTTPS URI. A status other than 200 closes the channel and
		// throws, which ends calculate as well.
		int statusCode = ((HttpURLConnection) connection).getResponseCode();
		if (statusCode != HttpURLConnection.HTTP_OK) {
			source.close();
			throw new IOException("Invalid Response Code: " + statusCode);
		}
		WritableByteChannel sink = Channels.newChannel(new FileOutputStream(
				"/dev/null"));
		long start = System.currentTimeMillis();
		long bytes = 0;
		long end;
		try {
			// Keeps looping after end of stream until the buffer is drained; flip and compact move
			// unwritten bytes to the front for the next read.
			while (source.read(buffer) != -1 || buffer.position() > 0) {
				buffer.flip();
				bytes += sink.write(buffer);
				buffer.compact();
			}
			end = System.currentTimeMillis();
		} finally {
			source.close();
			sink.close();
		}
		float bits = bytes * 8;
		// Timing starts only after the headers arrive. For example, 1,000,000 bytes in 2000 ms
		// give 4 Mbps, and the max with 1 avoids dividing by zero.
		float bps = (bits * 1000) / Math.max(end - start, 1);
		float mbps = bps / 1000000;
		Log.d(TAG, "speed: " + mbps + " Mbps");
		return mbps;
	}
	
	public static int getThreshold(float bandwidth) {
		Log.d(TAG, "bandwidth " + bandwidth);
		for (int i = 0; i < BANDWIDTH_THRESHOLDS.length; i++) {
			// Checks from the highest threshold down: 1.0 or more gives 4, 0.512 or more gives 3,
			// 0.256 or more gives 2, 0 or more gives 1, and a negative value gives -1.
			if (bandwidth >= BANDWIDTH_THRESHOLDS[BANDWIDTH_THRESHOLDS.length - 1 -i])
				return BANDWIDTH_THRESHOLDS.length - i;
		}
		return -1;
	}
}
