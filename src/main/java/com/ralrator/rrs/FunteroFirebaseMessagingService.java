/*
 * Turns incoming Firebase data messages into local notifications. The title, body and optional
 * image URL come from data-payload keys. If an image URL is present, it is downloaded
 * synchronously on the messaging thread before the notification is built. Building and posting go
 * through NotificationPublisher, which picks the id and may merge this message with others already
 * showing.
 */
package com.ralrator.rrs;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// =========================================================================
public class FunteroFirebaseMessagingService extends FirebaseMessagingService
{
    //This method will be called when a notification is received
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        // Any of these keys may be missing, giving null; title and text are passed on unchanged
        // and only the image is guarded.
        String title = message.getData().get("fttbar");
        String text = message.getData().get("alert");
        String imageuri = message.getData().get("fttimagesrc");

        Bitmap bitmap = null;
        if(imageuri != null && !imageuri.isEmpty())
        {
            // A failed download yields null, so the notification is still posted, just without the
            // large icon and big-picture style.
            bitmap = getBitmapfromUrl(imageuri);
        }

        Log.d("PUSH", "FTTTYPE.PUSH=============>" + message.toString());

        sendNotification(title, text, bitmap);
    }

    //This method is only generating push notification
    private void sendNotification(String title, String text, Bitmap bmp)
    {
        Intent intent = new Intent(this, UnityPlayerActivity.class);

        // FLAG_IMMUTABLE only exists from API 23, hence the split. Request code 0 with
        // FLAG_UPDATE_CURRENT means every push reuses one PendingIntent, which simply opens the
        // Unity activity.
        PendingIntent pIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT ) :
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = NotificationPublisher.getNotificationBuilder(this, title, text, pIntent);
        
        if(bmp != null)
        {
            builder.setLargeIcon(bmp).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp));
        }
        
        NotificationPublisher.notifyMessage(this, builder.build(), NotificationPublisher.getNextID(this));
    }

    /**
     * Returns null on any exception, such as a malformed URL, network error or unreadable data.
     * The finally block disconnects the connection whether or not decoding succeeded.
     */
    private Bitmap getBitmapfromUrl(String imageUrl)
    {
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }
}
