package com.zalreza.gogodroid;

/**
 * Implement this interface to be notified when network connectivity has been reestablished or lost. 
 *
 */
public interface NetworkMonitorListener {
	
	void connectionEstablished();
	
	void connectionLost();
	
	/**
	 * Called while a check is still running, before the result is known.
	 */
	void connectionCheckInProgress();
	
}
