/*
 * Names of the Unity-side receiver object and callback methods, each paired with the integer codes
 * that go with it: app update failures, notification-permission results and Google sign-in
 * results. The values are plain compile-time constants with no behaviour.
 */
package com.ralrator.rrs;

// =========================================================================
public final class FunteroConst
{
    public static final String UnityReceiver = "GameManager";
    
    public static final String AppUpdateFailCallback = "OnAppUpdateFailed";
    public static final String AppUpdateLogger = "OnAppUpdateLog";
    
    public static final int AppUpdateFailNeedRetry = 1000;
    public static final int AppUpdateFailCancel = 1001;
    public static final int AppUpdateFailUnknown = 1002;
    public static final int AppUpdateNotAvailable = 1003;
    
    public static final String UnityLogger = "OnAndroidLog";
    
    public static final String AppLowMemory = "OnAndroidLowMemory";
    
    public static final String NotiPermissionCallback = "OnNotiPermissionResult";
    public static final int NotiPerm_Granted = 1;
    public static final int NotiPerm_Prevented = 2;
   
    public static final String AndroidServerClientID = "YOUR_ANDROID_SERVER_CLIENT_ID.apps.googleusercontent.com";

    public static final String OnGoogleSignInResult = "OnGoogleSignIn";
    /**
     * Sign-in codes are not numbered in declaration order: 1 is the one-tap restriction and 2 the
     * internal error, so compare against the names rather than assuming a sequence.
     */
    public static final int kSignInSuccess = 0;  // 로그인 성공
    public static final int kSignInInternalError = 2; // 내부 에러
    public static final int kSignInOneTapPrevent = 1; // 원탭 로그인 제한 걸렸음.
    public static final int kSignInException = 3; // Exception
    public static final int kSignInCancel = 4; // 로그인 취소됨.
}
