/*
 * Tests NotificationPublisher's receiver under Robolectric, calling onReceive directly so that
 * each post is done before the call returns. broadcast builds a plain notification on the
 * publisher's channel and hands it over with its id in the intent extras. While one notification
 * shows, each new one replaces it under the newest id as a summary whose lines hold every merged
 * text and whose text is the count. After cancelAll the merge starts again. onlyShowing is shared
 * with the messaging service test.
 */
package com.ralrator.rrs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationPublisherTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    private void broadcast(int id, String text)
    {
        Notification notification = new NotificationCompat.Builder(context, NotificationPublisher.CHANNEL_ID)
                .setContentTitle("Ralrator").setContentText(text)
                .setSmallIcon(NotificationPublisher.getStatusBarIcon(context)).build();
        Intent intent = new Intent(context, NotificationPublisher.class)
                .putExtra(NotificationPublisher.NOTIFICATION, notification)
                .putExtra(NotificationPublisher.NOTIFICATION_ID, id);
        new NotificationPublisher().onReceive(context, intent);
    }

    /** The one notification showing, which must have the given id. */
    static Notification onlyShowing(NotificationManager manager, int id)
    {
        StatusBarNotification[] showing = manager.getActiveNotifications();
        assertEquals(1, showing.length);
        assertEquals(id, showing[0].getId());
        return showing[0].getNotification();
    }

    /**
     * Meant for merged notifications only: a plain one has no EXTRA_TEXT_LINES, so the array is
     * null and the loop throws.
     */
    private static String[] lines(Notification notification)
    {
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        String[] texts = new String[lines.length];
        for (int i = 0; i < lines.length; i++)
            texts[i] = lines[i].toString();
        // Sorting keeps the checks independent of the order the lines were stored in.
        Arrays.sort(texts);
        return texts;
    }

    @Test
    public void broadcastsPostAndMergeWhileOneIsShowing()
    {
        broadcast(5, "first");
        Notification first = onlyShowing(manager, 5);
        assertEquals("first", first.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(first.getSmallIcon() != null);
        // Nothing in the test creates the channel, so it exists only because the publisher made it
        // on the first post.
        assertTrue(manager.getNotificationChannel(NotificationPublisher.CHANNEL_ID) != null);

        broadcast(6, "second");
        broadcast(7, "third");
        // Ids 5, 6 and 7 end as one notification under 7; with no style registered, the title is
        // empty and the text is the count, 3.
        Notification merged = onlyShowing(manager, 7);
        assertEquals("", merged.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("3", merged.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertArrayEquals(new String[] {"first", "second", "third"}, lines(merged));
    }

    @Test
    public void mergeStartsOverOnceNothingIsShowing()
    {
        broadcast(1, "old");
        // Clearing drops "old" from the merge: "new" shows alone, and the next merge holds only
        // two lines.
        manager.cancelAll();
        broadcast(2, "new");
        assertEquals("new", onlyShowing(manager, 2).extras.getString(Notification.EXTRA_TEXT));
        broadcast(3, "newer");
        assertArrayEquals(new String[] {"new", "newer"}, lines(onlyShowing(manager, 3)));
    }

    @Test
    public void missingNotificationPostsNothing()
    {
        // An intent with no notification extra leaves the manager empty and does not throw.
        new NotificationPublisher().onReceive(context, new Intent(context, NotificationPublisher.class));
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void registeredMergedStyleTitlesMergedNotification()
    {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // %d takes the merged count, so two broadcasts give "2 new messages".
        UnityPlayerActivity.RegisterMergedNotificationStyle("Ralrator news", "%d new messages");
        broadcast(0, "first");
        broadcast(1, "second");
        Notification merged = onlyShowing(manager, 1);
        assertEquals("Ralrator news", merged.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2 new messages", merged.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
