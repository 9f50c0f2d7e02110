/*
 * Stand-in for HockeyApp's CrashManagerListener (a crash-reporting service, not served from a
 * registry): asked by CrashManager.register what to do with crash reports left from earlier runs.
 */
package net.hockeyapp.android;

public abstract class CrashManagerListener {

	/** True sends the reports found at once; false keeps them for later. */
	public Boolean onCrashesFound() {
		return false;
	}
}
