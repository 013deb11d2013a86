// The start. Robolectric plays Android: it launches the activity as the launcher does. This class
// plays the game's Unity scripts: each item of the "calls" property, "MethodName arg arg" split by
// ';', calls the activity's public method of that name and number of arguments, as Unity's
// AndroidJavaObject.Call does. Android's log goes to standard output, so the messages that the
// Unity stand-in is sent show beside each call's return value.
package com.ralrator.rrs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Asserts nothing: run takes its calls from the "calls" system property and prints each call with
 * its result.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // With the property unset, the loop sees one blank item and only the launch happens.
        for (String call : System.getProperty("calls", "").split(";"))
        {
            // Runs of whitespace split the words: "OnAppInit   true" gives the name "OnAppInit"
            // and one argument, "true".
            String[] words = call.trim().split("\\s+");
            if (words[0].isEmpty())
                continue;
            Method method = null;
            // When several public methods share the name and argument count, the last one listed
            // wins.
            for (Method m : UnityPlayerActivity.class.getMethods())
                if (m.getName().equals(words[0]) && m.getParameterCount() == words.length - 1)
                    method = m;
            if (method == null)
                throw new NoSuchMethodException(call.trim());
            Object[] args = new Object[words.length - 1];
            for (int i = 0; i < args.length; i++)
            {
                Class<?> type = method.getParameterTypes()[i];
                // Only int and boolean are converted, and parseBoolean gives false for any word
                // but "true". Every other parameter gets the word as a String, so it must accept
                // one.
                args[i] = type == int.class ? (Object) Integer.parseInt(words[i + 1])
                        : type == boolean.class ? (Object) Boolean.parseBoolean(words[i + 1]) : words[i + 1];
            }
            System.out.println("> " + call.trim());
            Object result = method.invoke(activity, args);
            // Play services answer from their own threads: give them two seconds.
            for (int i = 0; i < 20; i++)
            {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Object arrays, String arrays among them, print element by element; anything else
            // prints through toString, and null as "null".
            System.out.println("< " + (result instanceof Object[] ? Arrays.toString((Object[]) result) : result));
        }
    }
}
