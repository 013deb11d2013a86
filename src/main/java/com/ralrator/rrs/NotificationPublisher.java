/*
 * Posts this app's notifications and collapses several pending ones into a single inbox-style
 * summary. Posts come either from a broadcast carrying a prebuilt Notification and id, or from
 * direct calls. The messages currently shown are remembered in the "notification_data"
 * SharedPreferences file as id-string to text entries. When another notification from this package
 * is still active, the new text is added. Once two or more are stored, every notification is
 * cancelled and replaced by one summary listing them. Otherwise the store is reset to just the new
 * message. getNextID picks ids that avoid the stored keys.
 */
package com.ralrator.rrs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Map;

// =========================================================================
public class NotificationPublisher extends BroadcastReceiver
{
    /**
     * Every builder and the O+ channel use this id, so changing it makes a fresh channel with
     * default settings.
     */
    public static String CHANNEL_ID = "eroica_notification_channel_01";
    
    public static String NOTIFICATION_ID = "notification_id";
    public static String NOTIFICATION = "notification";
    public static String BIG_CONTENT_TITLE = "big_content_title";
    
    /**
     * Keys read from the "merged_notification_data" preferences file, which supply the summary's
     * title and its count format string.
     */
    public static String MERGED_NOTIFICATION_TITLE = "merged_notification_title";
    public static String MERGED_NOTIFICATION_TEXT = "merged_notification_text";
    public static String MERGED_NOTIFICATION_DATA = "merged_notification_data";
    public static String MERGED_NOTIFICATION_SUMMARY = "merged_notification_summary";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing extra gives a null notification; notifyMessage then fails on its extras and
        // only logs the error.
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        notifyMessage(context, notification, id);
    }
    
    /**
     * Swallows all exceptions and logs them, so callers never see a failed post.
     */
    public static void notifyMessage(Context context, Notification notification, int id)
    {
        try
        {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            SharedPreferences preference = null;
            
            String message = notification.extras.getString(Notification.EXTRA_TEXT);
            
            // getActiveNotifications needs API 23, so older devices post directly and never merge
            // or record messages.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                manager.notify(id, notification);
                return;
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // The channel is created only on first use; afterwards any user changes to it are
                // kept.
                if (manager.getNotificationChannel(CHANNEL_ID) == null)
                {
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Eroica",NotificationManager.IMPORTANCE_DEFAULT);
                    manager.createNotificationChannel(channel);
                }
            }
            
            boolean isContained = false;
            
            // Only checks whether any notification of this package is showing, not which ids are
            // stored, so stale store entries still count after the user dismisses some.
            StatusBarNotification[] notifications =  manager.getActiveNotifications();
            for(int i = 0; i < notifications.length; ++i)
            {
                if(notifications[i].getPackageName().equals(context.getPackageName()))
                {
                    isContained = true;
                    break;
                }
            }
            
            if (isContained)
            {
                // apply() updates the in-memory preferences at once, so the count just below
                // already includes this message.
                addNotificationData(context, id, message);
                
                // Merge into a single inbox-style notification once two or more are pending
                if (getMessageCount(context) >= 2)
                {
                    preference = context.getSharedPreferences(MERGED_NOTIFICATION_DATA, Context.MODE_PRIVATE);

                    String title = preference.getString(MERGED_NOTIFICATION_TITLE, "");
                    
                    // The stored format is expected to hold one integer placeholder; with nothing
                    // stored, "%d" and three messages give "3".
                    String content_text = preference.getString(MERGED_NOTIFICATION_TEXT, "%d");
                    content_text = String.format(content_text, getMessageCount(context));
    
                    NotificationCompat.Builder builder = getNotificationBuilder(context, title, content_text, notification.contentIntent);
                    
                    builder.setStyle(getInboxStyle(context));
                    
                    Notification noti = builder.build();
    
                    // Removes the individual notifications so that only the summary under the
                    // newest id remains; it reuses the incoming notification's content intent.
                    manager.cancelAll();
                    manager.notify(id, noti);
                    return;
                }
            }
            
            // No other notification of this app is active, or fewer than two are stored, so
            // earlier entries are discarded before recording this one.
            clearNotificationData(context);
            
            addNotificationData(context, id, message);
            
            manager.notify(id, notification);
        }
        catch (Exception e)
        {
            Log.i("NotificationPublisher", "Notify Failed: " + e.getMessage());
        }
    }
    
    /**
     * Only used by the pre-M counter: stored 100 returns 100, then stored 101 wraps to 0, so ids
     * run 0 to 100.
     */
    private static int MAX_NOTIFICATION_ID = 100;
    
    private static String NEXT_ID = "next_id";
    
    private static String NOTIFICATION_DATA = "notification_data";
    
    /**
     * Priority and defaults only take effect below API 26; on newer systems the channel's settings
     * govern.
     */
    public static NotificationCompat.Builder getNotificationBuilder(Context context, String title, String content_text, PendingIntent contentIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentTitle(title);
        builder.setContentText(content_text);
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setSmallIcon(NotificationPublisher.getStatusBarIcon(context));
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        
        return builder;
    }
    
    public static int getAppIcon(Context context) {
        int res = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        if ( res == 0 ) {
            Log.e("Funtero", "getAppIcon : Cannot find app icon.");
        }
        
        return res;
    }
    
    public static Bitmap getAppIconImage(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), getAppIcon(context));
    }
    
    /**
     * Falls back to the app icon when no status_bar_icon drawable exists, which itself may be 0 if
     * that is missing too.
     */
    public static int getStatusBarIcon(Context context) {
        int res = context.getResources().getIdentifier("status_bar_icon", "drawable", context.getPackageName());
        if ( res == 0 ) {
            Log.e("Maldives", "getStatusBarIcon : Cannot find status bar icon.");
            res = getAppIcon(context);
        }
        
        return res;
    }
    
    private static NotificationCompat.InboxStyle getInboxStyle(Context context) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_DATA, Context.MODE_PRIVATE);

        Map<String, ?> alldata = preferences.getAll();

        for (Map.Entry<String, ?> entry : alldata.entrySet()) {
            // Non-string entries are skipped here, yet getMessageCount counts every entry, so the
            // line total and the count can differ.
            if ( entry.getValue() instanceof String )
                style.addLine((String) entry.getValue());
        }

        return style;
    }
    
    /**
     * Counts all entries in the store, which equals the number of recorded messages only while
     * nothing else is kept there.
     */
    private static int getMessageCount(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_DATA, Context.MODE_PRIVATE);

        return preferences.getAll().size();
    }
    
    public static int getNextID(Context context)
    {
        int nextID = 0;
        
        // Below M a rolling counter is persisted in the same file; this is safe only because
        // notifyMessage never records messages on these versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_DATA, Context.MODE_PRIVATE);
            nextID = preferences.getInt(NEXT_ID, 0);
            
            if ( nextID > MAX_NOTIFICATION_ID ) {
                nextID = 0;
            }

            SharedPreferences.Editor editor = preferences.edit();

            editor.remove(NEXT_ID);
            editor.putInt(NEXT_ID, (nextID + 1));
            editor.apply();
            
            return nextID;
        } else {
            SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_DATA, Context.MODE_PRIVATE);

            // Returns the lowest free numeric key, for example stored "0" and "1" gives 2, and an
            // empty store gives 0.
            Map<String, ?> alldata = preferences.getAll();
            
            // First id not yet used by a stored notification
            while (alldata.containsKey(Integer.toString(nextID))) {
                nextID++;
            }
            
            return nextID;
        }
    }
    
    private static void clearNotificationData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }
    
    /**
     * A null message removes the key instead of storing it, because putString with null acts as
     * remove.
     */
    private static void addNotificationData(Context context, int id, String message) {
        SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(String.valueOf(id), message);
        editor.apply();
    }
}
