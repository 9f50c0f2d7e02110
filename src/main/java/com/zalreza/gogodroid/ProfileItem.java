/*
 * One profile row: image and title resource ids plus a count held as text.
 */
package com.zalreza.gogodroid;

public class ProfileItem {

	public int imageResource = 0;
	public int titleResource = 0;
	public String count = "";

	public ProfileItem(int imgRes, int titleRes, String count) {
		
		this.imageResource = imgRes;
		this.titleResource = titleRes;
		this.count = count;
		
	}


}
