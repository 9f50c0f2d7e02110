/*
 * Uploads a batch of stored events as the body of an HTTP PUT. If the JSON reply has status 0, it
 * deletes local database rows below the max id it was given. The background-send timestamp in
 * Helper is cleared to 0 after every attempt, whatever the outcome.
 */
package com.selralor.io;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class SubmitBackgroundEvents implements Runnable {

	private String mUrl;
	private String mEvents;
	private Helper mHelper;
	private Context mContext;
	/**
	 * The id bound passed to deleteBeforeId. Rows are removed only after the server reports status
	 * 0.
	 */
	private long max;

	public SubmitBackgroundEvents(Context context, Helper helper, String events, long max,
			String url) {
		mContext = context;
		this.max = max;
		mEvents = events;
		mUrl = url;
		mHelper = helper;
	}

	/**
	 * Returns the response body as text, or null if anything throws, timeouts included. In every
	 * case the connection manager is shut down in finally.
	 */
	private String getResponse(String url) {
		String response = null;
		HttpClient client = null;

		try {
			HttpPut putRequest = new HttpPut(url);

			StringEntity input = new StringEntity(mEvents);
			putRequest.setEntity(input);

			HttpParams httpParameters = new BasicHttpParams();
			// with these settings we create timeout on connection and timeout
			// on socket after 20 sec.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);

			client = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = client.execute(putRequest);
			if (httpResponse != null) {
				HttpEntity httpEntity = httpResponse.getEntity();
				// The body is returned for any HTTP status code, so the caller decides success
				// only from the JSON status field.
				response = EntityUtils.toString(httpEntity);

			}
		} catch (Exception e) {
			DebugLogger.debug(EIOAnalytics.debug,
					"SubmitBackgroundEvents.getResponse()",
					"No network connection");
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}

		return response;
	}

	@Override
	public void run() {
		String response = getResponse(mUrl);
		if (response != null) {
			try {
				JSONObject jsonObject = new JSONObject(response);

				// org.json's getDouble also parses a string, so both {"status":0} and
				// {"status":"0"} pass. A reply without the key leaves the events in the database.
				if(jsonObject.has("status") && jsonObject.getDouble("status") == 0)	{
					DebugLogger.debug(EIOAnalytics.debug,
							"SubmitBackgroundEvents.run()",
							"Submit Background Events succesfuly");
					
					DebugLogger.debug(EIOAnalytics.test, "SubmitBackgroundEvents.run()", "response = " + response);
					DebugLogger.debug(EIOAnalytics.debug, "SubmitBackgroundEvents.run()", "mEvents = " + mEvents);
					DebugLogger.debug(EIOAnalytics.test, "SubmitBackgroundEvents.run()", "mHelper.getStartTimestampForBackgroundEvents() = " + mHelper.getStartTimestampForBackgroundEvents());

					// we can delete all events before max id
					EIODataSource eio = new EIODataSource(mContext);
					eio.open();
					eio.deleteBeforeId(max);
					eio.close();
				}
			} catch (Exception e) {
				DebugLogger.debug(EIOAnalytics.debug,
						"SubmitBackgroundEvents.run()",
						"Submit Background Events failed: " + e);
			}
		} else {
			DebugLogger.debug(EIOAnalytics.debug,
					"SubmitBackgroundEvents.run()",
					"Submit Background Events failed");
		}
		
		// Runs on every path, including reply parse failures, so the timestamp is cleared even
		// when the events stay in the database.
		mHelper.setStartTimestampForBackgroundEvents(0);
	}
}
