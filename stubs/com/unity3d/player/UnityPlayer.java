// Stand-in for the Unity engine's player view. Unity is not rebuilt here: the view shows nothing,
// and each message that the Android code sends to the game's scripts is written to Android's log
// under the tag "Unity", so that a run shows what the game would receive.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Unlike Unity's player, this one has no lifecycle methods such as pause, resume or quit.
 */
public class UnityPlayer extends FrameLayout
{
    public UnityPlayer(Context context)
    {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        // The line is written at once, while Unity's native call queues the message for the
        // GameObject's method on a later frame.
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
