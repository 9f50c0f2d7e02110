/*
 * Uploads a stored error payload as the body of an HTTP PUT with 20-second connect and read
 * timeouts. When the JSON reply's status reads as "0", it clears the stored errors in Helper and
 * marks them as sent. On a null response, a parse failure or any other status, it only logs, so
 * the stored errors remain for another attempt.
 */
package com.selralor.io;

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

class SubmitErrors implements Runnable {

	private String mUrl;
	private String mErrors;
	private Helper mHelper;

	/**
	 * The parameter named events holds the error payload that becomes the PUT body.
	 */
	public SubmitErrors(Helper helper, String events, String url) {
		mErrors = events;
		mUrl = url;
		mHelper = helper;
		DebugLogger.debug(EIOAnalytics.test, "SubmitErrors.constructor()", "urlErrors = " + url);
		DebugLogger.debug(EIOAnalytics.test, "SubmitErrors.constructor()", "events = " + events);
	}

	/**
	 * Returns the response body, or null on any exception, and always shuts down the client's
	 * connection manager.
	 */
	private String getResponse(String url) {
		String response = null;
		HttpClient client = null;

		try {
			HttpPut putRequest = new HttpPut(url);

			StringEntity input = new StringEntity(mErrors);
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
				response = EntityUtils.toString(httpEntity);

			}
		} catch (Exception e) {
			DebugLogger.debug(EIOAnalytics.debug,
					"SubmitErrors.getRespons()",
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
		DebugLogger.debug(EIOAnalytics.test, "SubmitErrors.run()", "response = " + response);
		DebugLogger.debug(EIOAnalytics.debug, "SubmitErrors.run()", "Submit Errors " + mErrors);
		if (response != null) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				DebugLogger.debug(EIOAnalytics.debug, "SubmitErrors.run()", "response = " + response);
				// A reply without a status key makes getString throw JSONException, which the
				// catch below handles; the stored errors are left untouched.
				if (jsonObject.getString("status").equals("0")) {
					DebugLogger.debug(EIOAnalytics.debug,
							"SubmitErrors.run()", "Submit Errors successfuly");
					// The errors are cleared first and then the flag is set, so isErrorsSent() is
					// true only once getErrors() already returns null.
					mHelper.setErrors(null);
					mHelper.setErrorsSent(true);
				}
			} catch (Exception e) {
				DebugLogger.debug(EIOAnalytics.debug, "SubmitErrors.run()", e.getMessage());
			}

		} else {
			DebugLogger.debug(EIOAnalytics.debug, "SubmitErrors.run()", "Submit Errors failed");
		}
	}
}
