/*
 * Sends one SQL statement as the URL-encoded q parameter of a GET to the user's SQL API and
 * returns the whole reply body as UTF-8 text when the status is 200. Any other status is thrown as
 * CartoDBException with the status and body, and an IOException is rethrown as CartoDBException
 * carrying its message.
 */
package com.dorvirio.impl;

import com.dorvirio.CartoDBClientIF;
import com.dorvirio.CartoDBException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends SQL to a user's SQL API, http://{user}.cartodb.com/api/v{apiVersion}/sql/?q={sql}, and returns
 * the JSON reply. A failed request or an HTTP error is thrown as CartoDBException.
 */
public class CartoDBClient extends CartoDBClientIF {

	private final String apiUrl;

	public CartoDBClient(final String user, final String apiVersion) {
		apiUrl = "http://" + user + ".cartodb.com/api/v" + apiVersion + "/sql/";
	}

	@Override
	public String executeQuery(final String sqlQuery) throws CartoDBException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + "?q="
					+ URLEncoder.encode(sqlQuery, "UTF-8")).openConnection();
			int status = connection.getResponseCode();
			// Replies with status 400 and up put their body on the error stream, which can be
			// null; the loop's null check then leaves the body empty.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			connection.disconnect();
			// Only 200 counts as success, so a 204 reply, for example, is thrown together with its
			// (empty) body.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new CartoDBException("HTTP " + status + ": " + body.toString("UTF-8"));
			}
			return body.toString("UTF-8");
		} catch (IOException e) {
			throw new CartoDBException(e.getMessage());
		}
	}
}
