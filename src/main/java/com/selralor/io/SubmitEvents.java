package com.selralor.io;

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

/**
 * Runnable that sends the stored event string as the body of an HTTP PUT to the given URL. Only a
 * JSON reply whose "status" is 0 clears the helper's events and marks them sent.
 */
class SubmitEvents implements Runnable {
private String mEvents;
private String mUrl;

private Helper mHelper;

public SubmitEvents(Helper helperect, String events, String url) {
mEvents = events;
mUrl = url;
mHelper = helperect;
}

/**
 * Returns the response body, or null if the request throws. Any exception, including a timeout, is
 * treated as no network.
 */
private String getResponse(String url) {
HttpClient client = null;
try {
HttpPut put = new HttpPut(url);
put.setEntity(new StringEntity( mEvents ));
 // Use timeout
HttpParams httpParameters = new BasicHttpParams();
// Set the timeout in milliseconds until a connection is established.
// The default value is zero, that means the timeout is not used.
int timeoutConnection = 20 * 1000;
// Both timeouts are 20 * 1000 = 20000 ms, so neither the connect nor a stalled read blocks this
// thread longer than about 20 s.
HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
// Set the default socket timeout (SO_TIMEOUT) 
// in milliseconds which is the timeout for waiting for data.
int timeoutSocket = 20 * 1000;
HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

client = new DefaultHttpClient(httpParameters);
//Requete HTTP Put
HttpResponse httpResponse = client.execute(put);

if(httpResponse!=null){
	return EntityUtils.toString(httpResponse.getEntity());
}

} catch (Exception e) {
//If there is no network available the event is not send
DebugLogger.debug(EIOAnalytics.debug, "SubmitEvents.getResponse()", "No network connection");
} finally {
if (client != null) {
	client.getConnectionManager().shutdown();
}
}
return null;
}

@Override
public void run() {
String apiurl = mUrl;
String response = getResponse(apiurl);
DebugLogger.debug(EIOAnalytics.test, "SubmitEvents.run()", "response = "+response );
if(response!=null){
	try {
	JSONObject jsonObject = new JSONObject(response);
	DebugLogger.debug(EIOAnalytics.test, "SubmitEvents.run()", "sdfgh4t6bryhtvgfre" );
	if(jsonObject.has("status")){
		// Only a status of exactly 0 counts as success. Any other status, or a missing one, leaves
		// the helper unchanged.
		if(jsonObject.getDouble("status")==0){
			DebugLogger.debug(EIOAnalytics.debug, "SubmitEvents.run()", "Submit succesfully" );
			DebugLogger.debug(EIOAnalytics.test, "SubmitEvents.run()", "response = "+response );
			DebugLogger.debug(EIOAnalytics.debug, "SubmitEvents.run()", "Submited events = "+mEvents );
			mHelper.setEvents(null);
			DebugLogger.debug(EIOAnalytics.test, "SubmitEvents.run()", "mHelper.getEvents()= "+mHelper.getEvents());
			mHelper.setSent(true);
		} 		
	}
	} catch (Exception e) {
		// A body that is not valid JSON ends up here. It is only logged, and the helper is not
		// touched.
		DebugLogger.debug(EIOAnalytics.debug, "SubmitEvents.run()", e.getMessage() );
	}
	
}else{
	DebugLogger.debug(EIOAnalytics.debug, "SubmitEvents.run()", "Submit failed" );
}


}

}
