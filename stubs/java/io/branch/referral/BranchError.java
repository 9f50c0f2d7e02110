/*
 * Stand-in for Branch's BranchError (a deep-link service, not served from a registry): why a
 * link could not be made.
 */
package io.branch.referral;

public class BranchError {

	private final String mMessage;

	public BranchError(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}
}
