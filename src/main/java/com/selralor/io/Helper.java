/*
 * Keeps the SDK's state as separate keys in one private SharedPreferences file, and each key is
 * the file name plus a suffix. One instance is created on first use and then shared. Every setter
 * writes through a single editor and commits synchronously before it returns. Every getter starts
 * from a default and reads its key. If the read throws, for example because the key was stored
 * with another type, the getter logs through EIOAnalytics.logSdkError and returns the default.
 * Flags default to false, strings to null, and numbers to 0; the first-run timestamp is the one
 * exception.
 */
package com.selralor.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class Helper {

	/**
	 * PREF_NAME is both the name of the preferences file and the prefix of every key below it.
	 */
	private final String PREF_NAME = "com.selralor.io.iopref";
	private final String KEY_SENT                       = PREF_NAME + ".sent";
	private final String KEY_STORE_EVENTS               = PREF_NAME + ".storeEvents";
	private final String KEY_ID                         = PREF_NAME + ".id";
	private final String KEY_API                        = PREF_NAME + ".apiKey";
	private final String KEY_STORE_ERRORS               = PREF_NAME + ".storeErrors";
	private final String KEY_ERROR_SENT                 = PREF_NAME + ".errorSent";
	private final String KEY_START_INSTALL              = PREF_NAME + ".startInstall";
	private final String KEY_SENDING_BACKGROUND_EVENTS  = PREF_NAME + ".sendingBackgroundEvents";
	private final String KEY_BACKGROUND_EVENTS_LAST_ID  = PREF_NAME + ".BackgroundEventsLastId";
	private final String KEY_PROPERTIES_SENT            = PREF_NAME + ".PropertiesSent";
	private final String KEY_PROPERTIES                 = PREF_NAME + ".Properties";
	private final String KEY_FIRST_RUN                  = PREF_NAME + ".FirstRun";
	private final String KEY_CAMPAIGN_ID                = PREF_NAME + ".CampaignId";
	private final String KEY_EXISTING_USER              = PREF_NAME + ".ExistingUser";
	private final String KEY_CAMPAIGN_ID_AFTER          = PREF_NAME + ".GetCampaignIdAfterInstall";
	
	
	private static Helper mHelper = null;
	private Context mContext;
	private SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;
	
	/**
	 * Builds the instance on the first call only. The context from that first call is kept for
	 * every later read and write, and contexts passed on later calls are ignored.
	 */
	public static Helper getInstance(Context context) {
		if(mHelper == null)	{
			mHelper = new Helper(context);
		}
				
		return mHelper;
	}
	
	private Helper(Context context)	{
		mContext = context;
		mPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// The editor is taken once and shared by all setters. Each put is followed at once by
		// commit(), which writes to disk and returns only after the write, so the next getter sees
		// the new value.
		mEditor = (mPreferences).edit();
	}
	
	/**
	 * The server address: the "analytics_base_url" setting of the default SharedPreferences (which
	 * points the library at another server, e.g. one on this machine), else the fallback.
	 */
	public String getBaseUrl(String fallback) {
		// Unlike the other getters, this one reads the app's default preferences file rather than
		// PREF_NAME, and it has no catch around the read.
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString("analytics_base_url", fallback);
	}

	public void setSent(Boolean sent) {
		 mEditor.putBoolean(KEY_SENT, sent);
		 mEditor.commit();
	}
	
	public boolean isSent() {
		boolean result = false;
		
		try	{
			result = mPreferences.getBoolean(KEY_SENT, result);
		}
		catch(Throwable t)	{
			// On failure the caller gets the default false, the same as when the flag was never
			// written.
			EIOAnalytics.logSdkError(mContext, t);
		}
		
		return result;
	}
	
	public void setStartInstallTimestamp(long ts) {
		// Install writes 0 here after a failed install attempt, such as an id that is not numeric
		// or a listed connection error.
		mEditor.putLong(KEY_START_INSTALL, ts);
		mEditor.commit();
	}
	
	public long getStartInstallTimestamp() {
		long l = 0;
		
		try	{
			l = mPreferences.getLong(KEY_START_INSTALL, l);
		}
		catch(Throwable t)	{
			EIOAnalytics.logSdkError(mContext, t);
		}
		
		return l;
	}
	
	public void setErrorsSent(Boolean sent) {
		 mEditor.putBoolean(KEY_ERROR_SENT, sent);
		 mEditor.commit();
	}
	
	public boolean isErrorsSent() {
		boolean result = false;
		
		try	{
			result = mPreferences.getBoolean(KEY_ERROR_SENT, result);
		}
		catch(Throwable t)	{
			EIOAnalytics.logSdkError(mContext, t);
		}
		
		return result;
	}
	
	/**
	 * The whole event payload is one string, so each call replaces the previous value rather than
	 * adding to it.
	 */
	public void setEvents(String s) {
		mEditor.putString(KEY_STORE_EVENTS, s);
		mEditor.commit();
	}
	
	public String getEvents() {
		String s = null;
		
		try	{
			s = mPreferences.getString(KEY_STORE_EVENTS, s);
		}
		catch(Throwable t)	{
			EIOAnalytics.logSdkError(mContext, t);
		}
		
		return s;
	}
	
	/**
	 * After the server accepts the errors, SubmitErrors passes null here. putString with a null
	 * value removes the key, so getErrors returns null afterwards.
	 */
	public void setErrors(String s) {
		mEditor.putString(KEY_STORE_ERRORS, s);
		mEditor.commit();
	}
	
	public String getErrors() {
		String s = null;
		
		try	{
			s = mPreferences.getString(KEY_STORE_ERRORS, s);
		}
		catch(Throwable t)	{
			EIOAnalytics.logSdkError(mContext, t);
		}
		
		return s;
	}
	
	public void setApiKey(String s) {
		mEditor.putString(KEY_API, s);
		mEditor.commit();
	}
	
	public String getApiKey() {
		String s = null;
		
		try	{
			s = mPreferences.getString(KEY_API, s);
		}
		catch(Throwable t)	{
			EIOAnalytics.logSdkError(mContext, t);
		}
		
		return s;
	}
	
	/**
	 * Install calls this only when getId() still returns null, so the first id stored is never
	 * overwritten by a later install page.
	 */
	public void setId(String s) {
		mEditor.putString(KEY_ID, s);
		mEditor.commit();
	}
	
	public String getId() {
		String s = null;
		
		try	{
			s = mPreferences.getString(KEY_ID, s);
		}
		catch(Throwable t)	{
			EIOAnalytics.logSdkError(mContext, t);
		}
			
		return s;
	}
	
	/**
	 * SubmitBackgroundEvents sets this back to 0 at the end of every run, whether the upload
	 * succeeded or failed.
	 */
	public void setStartTimestampForBackgroundEvents(long ts) {
		mEditor.putLong(KEY_SENDING_BACKGROUND_EVENTS, ts);
		mEditor.commit();
	}
	
	public long getStartTimestampForBackgroundEvents() {
		long l = 0;
		
		try	{
			l = mPreferences.getLong(KEY_SENDING_BACKGROUND_EVENTS, l);
		}
		catch(Throwable t)	{
			EIOAnalytics.logSdkError(mContext, t);
		}
		
		return l;
	}
	
	public void setBakgroundEventsLastId(long  id) {
		mEditor.putLong(KEY_BACKGROUND_EVENTS_LAST_ID, id);
		mEditor.commit();
	}
	
	public long getBakgroundEventsLastId() {
		long l = 0;
		
		try	{
			l = mPreferences.getLong(KEY_BACKGROUND_EVENTS_LAST_ID, l);
		}
		catch(Throwable t)	{
			EIOAnalytics.logSdkError(mContext, t);
		}
		
		return l;
	}
	
	public void setPropertiesSent(boolean isSent) {
		mEditor.putBoolean(KEY_PROPERTIES_SENT, isSent);
		mEditor.commit();
	}
	
	public boolean isPropertiesSent() {
		boolean sent = false;
		
		try	{
			sent = mPreferences.getBoolean(KEY_PROPERTIES_SENT, false);
		}
		catch (Throwable t)	{
			EIOAnalytics.logSdkError(mContext, t);
		}
		
		return sent;
	}
	
	public void setProperties(String jsonStr) {
		mEditor.putString(KEY_PROPERTIES, jsonStr);
		mEditor.commit();
	}
	
	public String getProperties()	{
		String s = null;
		
		try	{
			s = mPreferences.getString(KEY_PROPERTIES, s);
		}
		catch (Throwable t) {
			EIOAnalytics.logSdkError(mContext, t);
		}
		
		return s;
	}
	
	public void setFirstRunTimestamp(long ts) {
		mEditor.putLong(KEY_FIRST_RUN, ts);
		mEditor.commit();
	}
	
	public long getFirstRunTimestamp() {
		// one day (in ms) below the largest long value
		long l = Long.MAX_VALUE - 86400000L;
		
		try	{
			l = mPreferences.getLong(KEY_FIRST_RUN, l);
		}
		catch(Throwable t)	{
			EIOAnalytics.logSdkError(mContext, t);
		}
		
		return l;
	}
	
	public void setCampaignId(String id) {
		mEditor.putString(KEY_CAMPAIGN_ID, id);
		mEditor.commit();
	}
	
	public String getCampaignId()	{
		String s = null;
		
		try	{
			s = mPreferences.getString(KEY_CAMPAIGN_ID, s);
		}
		catch(Throwable t)	{
			EIOAnalytics.logSdkError(mContext, t);
		}
		
		return s;
	}
	
	public void setExistingUser(String existingUser) {
		mEditor.putString(KEY_EXISTING_USER, existingUser);
		mEditor.commit();
	}
	
	public String getExistingUser()	{
		String s = null;
		
		try	{
			s = mPreferences.getString(KEY_EXISTING_USER, s);
		}
		catch(Throwable t)	{
			EIOAnalytics.logSdkError(mContext, t);
		}
		
		return s;
	}
	
	public void setRunGetCampaignIdAfterInstall(boolean runGetCampaignId) {
		mEditor.putBoolean(KEY_CAMPAIGN_ID_AFTER, runGetCampaignId);
		mEditor.commit();
	}
	
	/**
	 * Install reads this right after it stores a new id, and if it is true it calls
	 * EIOAnalytics.getCampaignId(null).
	 */
	public boolean getRunGetCampaignIdAfterInstall()	{
		boolean runGetCampaignId = false;
		
		try	{
			runGetCampaignId = mPreferences.getBoolean(KEY_CAMPAIGN_ID_AFTER, runGetCampaignId);
		}
		catch(Throwable t)	{
			EIOAnalytics.logSdkError(mContext, t);
		}
		
		return runGetCampaignId;
	}
}
