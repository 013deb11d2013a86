// Stand-in for the activity of Firebase's Unity SDK, which sits between Unity's activity and the
// project's. The project calls none of its own members.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Empty here, while Firebase's activity also hands the intents it receives on to Firebase
 * Messaging.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity
{
}
