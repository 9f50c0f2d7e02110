package com.selralor.io;

/**
 * interface for receiving data delivered by the SDK
 */
public interface EIODataReceiver {
	
	/**
	 * receiveCampaignId is called with the campaign id received from the server
	 * @param eioCampaignId
	 */
	public void receiveCampaignId(String eioCampaignId);
}
