/*
 * Static helpers for HTTP GET and POST with Apache HttpClient, each asking for gzip and returning
 * the response body as a string. The shorter overloads pass null headers to the full ones, which
 * build the request, append any extra headers, run it on the caller's client and hand the response
 * to decodeResponse. decodeResponse unzips the body when the server reports gzip encoding and
 * reads it as UTF-8 text.
 */
package it.lannorio.adsrevenue.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils {

	/**
	 * GET with no extra headers.
	 */
	public static String getURL(final DefaultHttpClient httpclient,
			String queryUrl) throws ClientProtocolException, IOException {
		return Utils.getURL(httpclient, queryUrl, null);
	}

	public static String getURL(final DefaultHttpClient httpclient,
			String queryUrl, List<Header> headers)
			throws ClientProtocolException, IOException {
		HttpGet httpget = new HttpGet(queryUrl);
		// Ask for gzipped content
		httpget.addHeader("Accept-Encoding", "gzip");
		// A freshly built HttpGet carries no User-Agent, so the else branch normally sets the
		// fixed value.
		Header userAgent = httpget.getFirstHeader("User-Agent");
		if (userAgent != null)
			httpget.setHeader("User-Agent", userAgent.getValue() + ",gzip");
		else
			httpget.setHeader("User-Agent",
					"Apache-HttpClient/UNAVAILABLE (java 1.4),gzip(gfe),gzip");
		// Extra headers are added, not set, so a caller's header with an existing name becomes a
		// second header.
		if (headers != null) {
			for (Header h : headers) {
				httpget.addHeader(h);
			}
		}

		HttpResponse resp = httpclient.execute(httpget);
		return decodeResponse(resp);
	}

	public static String doPost(final DefaultHttpClient httpclient,
			String postUrl, List<NameValuePair> nameValuePairs)
			throws ClientProtocolException, IOException {
		return Utils.doPost(httpclient, postUrl, nameValuePairs, null);
	}

	/**
	 * Sends the pairs URL-encoded as a form body.
	 */
	public static String doPost(final DefaultHttpClient httpclient,
			String postUrl, List<NameValuePair> nameValuePairs,
			List<Header> headers) throws ClientProtocolException, IOException {
		HttpPost httppost = new HttpPost(postUrl);
		httppost.setHeader("Accept-Encoding", "gzip");
		httppost.setHeader("User-Agent",
				httppost.getHeaders("User-Agent") + ";gzip");
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		if (headers != null) {
			for (Header h : headers) {
				httppost.addHeader(h);
			}
		}
		HttpResponse resp = httpclient.execute(httppost);

		return decodeResponse(resp);
	}

	public static String doPost(final DefaultHttpClient httpclient,
			String postUrl, String postData) throws ClientProtocolException,
			IOException {
		return Utils.doPost(httpclient, postUrl, postData, null);
	}

	/**
	 * Sends postData unchanged as the request body.
	 */
	public static String doPost(final DefaultHttpClient httpclient,
			String postUrl, String postData, List<Header> headers)
			throws ClientProtocolException, IOException {
		HttpPost httppost = new HttpPost(postUrl);
		httppost.setHeader("Accept-Encoding", "gzip");
		httppost.setHeader("User-Agent",
				httppost.getHeaders("User-Agent") + ";gzip");
		httppost.setEntity(new StringEntity(postData));
		if (headers != null) {
			for (Header h : headers) {
				httppost.addHeader(h);
			}
		}

		HttpResponse resp = httpclient.execute(httppost);

		return decodeResponse(resp);
	}

	/**
	 * A response without an entity yields an empty string rather than an exception.
	 */
	public static String decodeResponse(HttpResponse response)
			throws IllegalStateException, IOException {
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		HttpEntity entity = response.getEntity();
		if (entity == null)
			return "";
		InputStream is = entity.getContent();

		// The encoding name is compared case-insensitively, so "GZIP" also triggers decompression;
		// any other encoding is read as is.
		if (contentEncoding != null
				&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			is = new GZIPInputStream(is);
		}
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[1024];
		// The body is always decoded as UTF-8, whatever charset the response declares.
		Reader in = new InputStreamReader(is, "UTF-8");
		int read;
		try {
			// Reads 1024-char chunks until read returns -1 at end of stream.
			do {
				read = in.read(buffer, 0, buffer.length);
				if (read > 0) {
					sb.append(buffer, 0, read);
				}
			} while (read >= 0);
		} finally {
			// Closing the reader also closes the wrapped entity stream, even when reading fails.
			in.close();
		}

		return sb.toString();
	}

}
