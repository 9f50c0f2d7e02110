/*
 * Stand-in for Branch (a deep-link service, not served from a registry). getShortUrl makes the
 * short link on the device: the code is derived from the tags, channel, feature, stage and
 * parameters, so the same link data always gives the same link, as with the service. The link
 * goes to the listener on the main looper; no request is sent.
 */
package io.branch.referral;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

public class Branch {

	public interface BranchLinkCreateListener {
		void onLinkCreate(String url, BranchError error);
	}

	private static final String LINK_BASE = "http://get.travelapp.example/";
	private static final String CODE_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static Branch sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized Branch getInstance() {
		if (sInstance == null) {
			sInstance = new Branch();
		}
		return sInstance;
	}

	public void getShortUrl(Collection<String> tags, String channel, String feature, String stage, JSONObject params,
			final BranchLinkCreateListener callback) {
		String linkData = tags + "|" + channel + "|" + feature + "|" + stage + "|" + params;
		final String url = LINK_BASE + shortCode(linkData);
		if (callback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onLinkCreate(url, null);
				}
			});
		}
	}

	private static String shortCode(String linkData) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(linkData.getBytes(StandardCharsets.UTF_8));
			StringBuilder code = new StringBuilder();
			for (int i = 0; i < 11; i++) {
				code.append(CODE_CHARS.charAt((digest[i] & 0xff) % CODE_CHARS.length()));
			}
			return code.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
