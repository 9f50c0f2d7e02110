/*
 * Stand-in for the Facebook SDK 3.x GraphUser (Facebook sign-in, a service not served from a
 * registry): a Graph API user.
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();
}
