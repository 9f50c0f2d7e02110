/*
 * Turns an incoming cloud message into a system notification. It shows only data messages whose
 * "environment" extra is missing, blank or "production". The text is the "message" extra, or the
 * "body" field of that extra parsed as JSON when it contains "body". Tapping the notification
 * broadcasts the original intent, redirected to PushNotificationsReceiver. Notification ids come
 * from a counter kept in an app preference, so successive messages stack instead of replacing one
 * another.
 */
package com.zalreza.gogodroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalreza.gogodroid.localnotifications.LocalNotificationUtils;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.StringUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

import java.util.Set;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        // Any other message type is dropped without a notification.
        if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String environment = extras.getString("environment");

                if (StringUtils.isNullOrBlank(environment) || environment.equalsIgnoreCase("production")) {
                    String msg = extras.getString("message");
                    if (msg != null && msg.contains("body")) {
                        JSONObject jSon = GogoUtils.createJSONObject(msg);
                        msg = GogoUtils.getJSONString(jSon, "body");
                    }

                    int nextId = getNextNotificationId();
                    // The received intent, with all its extras, is reused as the tap action; only
                    // its target class changes.
                    intent.setClass(context, PushNotificationsReceiver.class);
                    // Using the notification id as the request code keeps each PendingIntent
                    // distinct, so a newer notification does not hand its extras to an older one.
                    PendingIntent contentIntent = PendingIntent.getBroadcast(context, nextId, intent, PendingIntent.FLAG_IMMUTABLE);
                    Notification notif = LocalNotificationUtils.createNotification(context, context.getString(R.string.app_name), msg, contentIntent);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(nextId, notif);

                }
            }
        }
    }

    private void debugIntentKeys(Bundle extras) {
        Set<String> keys = extras.keySet();
        for (String key : keys) {
            Log.e("GCMBroadcastReceiver", "Key=" + key);
        }
    }

    /**
     * After the first call the stored counter stays in 0..999: it is read, incremented, wrapped to
     * 0 past 999 and saved, then offset by 9000, so ids run 9000..9999. Example: a stored 999
     * becomes 1000, wraps to 0, and the id is 9000.
     */
    private int getNextNotificationId() {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        int nextId = app.getIntPreference("num_gcm_messages");
        ++nextId;
        if (nextId > 999) {
            nextId = 0;
        }
        app.setIntPreference("num_gcm_messages", nextId);
        return (9000 + nextId);
    }
}
