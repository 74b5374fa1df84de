package com.torsarix.cm.lib.core.hs20.utils;

import com.torsarix.cm.lib.core.managers.Logger;
import com.torsarix.cm.lib.core.utils.DLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtils {

	private static final String LOG_TAG = HttpUtils.class.getSimpleName() + "-HS20";
	
	/**
	 * Unlike getServerGroup and postClientGroup, protocol and I/O errors reach the caller here.
	 * The response body is returned whatever the HTTP status code.
	 */
	public static String getUrlByPost(URI url, String SOAPRequestXML) throws ClientProtocolException, IOException 
	{
		Logger.logDebug(LOG_TAG,"getUrlByPost - url: " + url);
		Logger.logDebug(LOG_TAG,"getUrlByPost - SOAPRequestXML: " + SOAPRequestXML);

		HttpPost httppost = new HttpPost(url);
		
	    StringEntity se = new StringEntity(SOAPRequestXML,"UTF-8");
		se.setContentType("text/xml");
		httppost.setHeader("Content-Type", "application/soap+xml");
		httppost.setEntity(se);
		 
		HttpClient client = new DefaultHttpClient();
		return parseContent(client.execute(httppost).getEntity().getContent());
		
	}
	
	
	/**
	 * Returns HS20 servergroup configuration from the specified URL
	 * and returns String result of HTTP GET 
	 * 
	 * @param launchBrowserToURI
	 * @return
	 */
	public static String getServerGroup(String launchBrowserToURI)
	{
		Logger.logDebug(LOG_TAG,"getServerGroup - launchBrowserToURI: " + launchBrowserToURI);

		HttpGet httpget = new HttpGet(launchBrowserToURI);
		HttpClient client = new DefaultHttpClient();
		String responseString = null;
		try {
			// Any I/O failure is logged and null is returned. Otherwise the body is returned
			// whatever the HTTP status.
			responseString = parseContent(client.execute(httpget).getEntity().getContent());		
		} catch (IOException e) {
			DLog.e("Exception","Exception", e);
		} 
			return responseString;
	}
	
	/**
	 * Sends Client registrations(ClientGroup) to HS20 server and
	 * returns true if response code is 0 - result of this method
	 * 
	 * @param launchBrowserToURI
	 * @param clientGroup 	String containing ClientGroup XML
	 * @return boolean
	 */
	public static boolean postClientGroup(String launchBrowserToURI, String clientGroup)
	{
		Logger.logDebug(LOG_TAG,"postClientGroup - launchBrowserToURI: " + launchBrowserToURI);
		Logger.logDebug(LOG_TAG,"postClientGroup - clientGroupXml: " + clientGroup);
		
		HttpPost httppost = new HttpPost(launchBrowserToURI);
		HttpClient client = new DefaultHttpClient();
		try {
			StringEntity se = new StringEntity(clientGroup,"UTF-8");
			se.setContentType("text/xml");
			httppost.setHeader("Content-Type", "text/xml; charset=UTF-8");
			httppost.setEntity(se);
			String responseString = parseContent(client.execute(httppost).getEntity().getContent());
			Logger.logDebug(LOG_TAG,"postClientGroup - responseString: " + responseString);
			// Success needs this exact text. Whitespace or attributes inside the tag, or any other
			// status code, give false, as do all caught errors.
			if (responseString.contains("<StatusCode>0</StatusCode>")) {
				return true;
			}
		} catch (ClientProtocolException e) {
			DLog.e("Exception","Exception", e);
		} catch (IOException e) {
			DLog.e("Exception","Exception", e);
		}
		
		return false;
	}
	
	/**
	 * Method that reads InputStream and converts it to string
	 * @param InputStream in
	 * @return String 
	 */
	protected static String parseContent(InputStream in) throws IOException {
		
		// A read error reaches the caller, which handles it as its own I/O error. The stream is
		// closed in every case.
		String content = "";
		
		String line;
		// Bytes are decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets "\n", so "a\r\nb" becomes "a\nb\n".
				sb.append(line + "\n");
			}

			content = sb.toString();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}

		return content;
	}
}
