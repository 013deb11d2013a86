/*
 * Tests that a Firebase push reaching the messaging service becomes a notification, run under
 * Robolectric. push builds a message whose "fttbar" and "alert" data the tests expect as the
 * notification's title and text, and adds "fttimagesrc" only when a picture address is given.
 * NotificationPublisherTest.onlyShowing then checks that exactly one notification shows, under the
 * expected id. Ids run 0, then 1 across the two pushes of each test, and cancelAll between the
 * pushes keeps a single one showing.
 */
package com.ralrator.rrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FunteroFirebaseMessagingServiceTest
{
    private final FunteroFirebaseMessagingService service = Robolectric.setupService(FunteroFirebaseMessagingService.class);
    private final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * null leaves the picture key out; any other string, blank included, is sent as the picture
     * address.
     */
    private void push(String image)
    {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("fttbar", "Ralrator").addData("alert", "Your energy is full");
        if (image != null)
            message.addData("fttimagesrc", image);
        service.onMessageReceived(message.build());
    }

    @Test
    public void pushShowsNotificationOpeningTheGameUnderNextFreeId()
    {
        push(null);
        Notification first = NotificationPublisherTest.onlyShowing(manager, 0);
        assertEquals("Ralrator", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your energy is full", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap target is read back from the PendingIntent's shadow, which keeps the intent it
        // was created with.
        Intent opens = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), opens.getComponent().getClassName());

        manager.cancelAll();
        // A picture key with a blank address still posts, under the next id, 1, but without a
        // large icon.
        push("");
        assertNull(NotificationPublisherTest.onlyShowing(manager, 1).getLargeIcon());
    }

    @Test
    public void pushPictureIsDownloadedOrLeftOut() throws Exception
    {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        // Port 0 lets the system pick a free loopback port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/banner.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try
        {
            push("http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png");
        }
        finally
        {
            // The server stops before the checks, so the picture must already be fetched by the
            // time onMessageReceived returns.
            server.stop(0);
        }
        Notification pictured = NotificationPublisherTest.onlyShowing(manager, 0);
        assertNotNull(pictured.getLargeIcon());
        assertNotNull(pictured.extras.get(Notification.EXTRA_PICTURE));

        manager.cancelAll();
        // Same address after the server has stopped: the fetch fails, and the notification is
        // still posted, only without a picture.
        push("http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png");
        Notification plain = NotificationPublisherTest.onlyShowing(manager, 1);
        assertNull(plain.getLargeIcon());
        assertNull(plain.extras.get(Notification.EXTRA_PICTURE));
    }
}
