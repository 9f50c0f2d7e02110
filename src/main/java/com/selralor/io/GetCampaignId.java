/*
 * As a Runnable, run() sends a PUT to the stored url whose JSON body holds the helper's id under
 * "userId", and reads the reply body as text. If the reply parses as JSON and has a
 * "publisherAdgroupId" key, that value is stored through the helper and then passed to the
 * receiver, if one was given. A failed request, null reply, bad JSON or missing key changes
 * nothing and only logs.
 */
package com.selralor.io;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 
 * class GetCampaignId implements Runnable and fetches the campaignID from the server 
 *
 */
class GetCampaignId implements Runnable{

	private String mUrl;
	private Helper mHelper;
	private EIODataReceiver mEioDataReceiver;

	/**
	 * constructor
	 * @param url 
	 * @param helper
	 * @param eioreceiver
	 */
	public GetCampaignId(String url, Helper helper, EIODataReceiver eioreceiver) {

		mUrl = url;
		mHelper = helper;
		mEioDataReceiver = eioreceiver;
		
	}

	/**
	 * sends the user id to the url with a PUT request
	 * @param url
	 * @return the response body, or null on failure
	 */
	private String getResponse(String url) {

		try {
			JSONObject o = new JSONObject();
			o.put("userId", mHelper.getId());

			HttpPut put = new HttpPut(url);
			put.setEntity(new StringEntity(o.toString()));
			HttpClient client = new DefaultHttpClient();
			try {
				HttpResponse httpResponse = client.execute(put);
				if (httpResponse != null) {
					return EntityUtils.toString(httpResponse.getEntity());
				}
			} finally {
				// Runs even when execute throws, so each client's connection manager is shut down
				// before the exception reaches the outer catch.
				client.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			DebugLogger.debug(EIOAnalytics.debug, "GetCampaignId.getResponse()", "No network connection");
		}
		// Reached on any exception and when execute returns no response.
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		String response = getResponse(mUrl);
		DebugLogger.debug(EIOAnalytics.debug, "GetCampaignId.run()", response);
		if (response != null) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				DebugLogger.debug(EIOAnalytics.test, "GetCampaignId.run()", "sdfgh4t6bryhtvgfre");
                if (jsonObject.has("publisherAdgroupId")) {
                	String id = jsonObject.getString("publisherAdgroupId");
                	// Stored before the receiver is called; if this call throws, the receiver is
                	// not called.
                	mHelper.setCampaignId(id);
                	if (mEioDataReceiver != null) {
						mEioDataReceiver.receiveCampaignId(id);
					}
                }
			} catch (Exception e) {
				// Catches parse errors and anything thrown by the helper or receiver, so none
				// escapes run().
				DebugLogger.debug(EIOAnalytics.debug, "GetCampaignId.run()", e.getMessage());
			}
		}
		return;
	}
}
