/*
 * Stand-in for HockeyApp's CrashManager (a crash-reporting service, not served from a registry).
 * register() installs a handler that writes the stack trace of an uncaught exception into a
 * ".stacktrace" file of the app's files directory before the process dies, and looks for such
 * files left from earlier runs: when the listener says to send them, they are handed over to
 * the log (the stand-in's only way out; nothing leaves the device) and deleted.
 */
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CrashManager {

	private static final String TAG = "HockeyApp";
	private static final String SUFFIX = ".stacktrace";
	private static boolean sHandlerInstalled;

	public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
		final File dir = context.getFilesDir();
		installHandler(dir);
		File[] traces = dir.listFiles((d, name) -> name.endsWith(SUFFIX));
		if (traces != null && traces.length > 0 && listener != null && Boolean.TRUE.equals(listener.onCrashesFound())) {
			for (File trace : traces) {
				try {
					Log.i(TAG, "crash report for " + appIdentifier + ":\n"
							+ new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8));
				} catch (IOException e) {
					Log.e(TAG, "cannot read " + trace, e);
				}
				trace.delete();
			}
		}
	}

	private static synchronized void installHandler(final File dir) {
		if (sHandlerInstalled) {
			return;
		}
		sHandlerInstalled = true;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			File trace = new File(dir, System.currentTimeMillis() + SUFFIX);
			try (PrintWriter out = new PrintWriter(new FileWriter(trace))) {
				out.println("Thread: " + thread.getName());
				error.printStackTrace(out);
			} catch (IOException e) {
				Log.e(TAG, "cannot write " + trace, e);
			}
			if (previous != null) {
				previous.uncaughtException(thread, error);
			}
		});
	}
}
