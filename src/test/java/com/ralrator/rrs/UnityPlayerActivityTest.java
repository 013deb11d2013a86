/*
 * Drives UnityPlayerActivity under Robolectric as the game's scripts and the system would, and
 * checks what comes out. launch starts a fresh activity for each test, with a view intent carrying
 * a deep link. It keeps the controller for lifecycle steps and the shadow package manager for
 * faking signatures, installers and packages. Messages to the game are read back from the lines
 * that UnityPlayer logs under the tag Unity: sent collects them for one method, and awaitSent
 * polls for those that Play services produce on their own threads. With no Play Store or Play
 * services, the sign-in, update and availability checks are expected to fail with set codes.
 */
package com.ralrator.rrs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.adjust.sdk.SharedPreferencesManager;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest
{
    /**
     * Request codes by which the activity's onActivityResult sorts results; the tests pass them in
     * as if the sign-in and update screens had answered.
     */
    private static final int REQ_ONE_TAP = 4332222;
    private static final int APPUPDATE_REQUEST_CODE = 433654321;
    /**
     * Only these three flags are compared; other visibility bits are masked off before each check.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    /**
     * Kept in manifest order, since the permission tests compare whole arrays.
     */
    private static final String[] MANIFEST_PERMISSIONS = {"android.permission.INTERNET", "android.permission.POST_NOTIFICATIONS"};

    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;
    private ShadowPackageManager packages;

    @Before
    public void launch()
    {
        // setup runs create, start, resume and visible, so each test begins with a shown activity
        // that has already handled this deep link.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("rrs://open?from=link"))).setup();
        activity = controller.get();
        packages = shadowOf(activity.getPackageManager());
    }

    /** The texts that the game's GameManager was sent for a method, as the Unity stand-in shows them. */
    static List<String> sent(String method)
    {
        // Idling first runs whatever the activity posted to the main thread, so its messages are
        // logged before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        String prefix = "GameManager." + method + "(";
        List<String> texts = new ArrayList<>();
        // Every matching line logged so far in the test counts, oldest first:
        // "GameManager.OnAndroidLowMemory(15)" gives "15" once the prefix and the closing
        // parenthesis are cut off.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.msg.startsWith(prefix))
                texts.add(item.msg.substring(prefix.length(), item.msg.length() - 1));
        return texts;
    }

    /** The last text sent for a method, waiting up to five seconds for Play services' own threads. */
    static String awaitSent(String method) throws InterruptedException
    {
        // Each try idles the main looper again through sent, so replies that background work posts
        // to the main thread land too; null means nothing came.
        for (int i = 0; i < 100 && sent(method).isEmpty(); i++)
            Thread.sleep(50);
        List<String> texts = sent(method);
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    @Test
    public void launchStartsUnityAndHidesSystemBarsOnEachFocus()
    {
        assertTrue(activity.mUnityPlayer instanceof UnityPlayer);
        assertSame(activity, UnityPlayerActivity.instance);
        View decor = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);

        // With the flags cleared, losing focus leaves them clear; only regaining focus sets them
        // again.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
    }

    @Test
    public void deepLinksOfLaunchAndNewIntentGoToAdjust()
    {
        // The launch intent's link reaches Adjust on create, and a later link from onNewIntent
        // replaces it.
        assertEquals("rrs://open?from=link", SharedPreferencesManager.getDefaultInstance(activity).getDeeplinkUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rrs://open?from=push")));
        assertEquals("rrs://open?from=push", SharedPreferencesManager.getDefaultInstance(activity).getDeeplinkUrl());
    }

    @Test
    public void signInRequestFailsWithoutPlayServices() throws Exception
    {
        activity.RequestGoogleSignIn();
        // With no Play services the request fails, and the game gets result 3 with the failed
        // call's status message as text.
        assertTrue(awaitSent("OnGoogleSignIn").startsWith("{\"result\": 3, \"msg\": \"17: API: Auth.Api.Identity.SignIn.API"));
    }

    /**
     * Builds the reply the sign-in screen would return: the status as a safe-parcel extra under
     * "status", and a credential parcel whose field 7 carries the id token the activity passes on,
     * marshalled to bytes under "sign_in_credential".
     */
    private static Intent oneTapAnswer(Status status, String idToken)
    {
        Intent data = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(status, data, "status");
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, "player@example.com", false);
        SafeParcelWriter.writeString(parcel, 7, idToken, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        data.putExtra("sign_in_credential", parcel.marshall());
        // marshall has already copied the bytes out, so the parcel can go back to the pool.
        parcel.recycle();
        return data;
    }

    @Test
    public void oneTapAnswerSendsTokenOrErrorStatus()
    {
        activity.onActivityResult(REQ_ONE_TAP, Activity.RESULT_OK, oneTapAnswer(Status.RESULT_SUCCESS, "id-token-1"));
        activity.onActivityResult(REQ_ONE_TAP, Activity.RESULT_OK,
                oneTapAnswer(new Status(CommonStatusCodes.INTERNAL_ERROR), "id-token-2"));
        // A success status sends result 0 with the id token; an error status sends result 2 with
        // the status code's name and leaves the token out.
        assertEquals(Arrays.asList("{\"result\": 0, \"msg\": \"id-token-1\"}", "{\"result\": 2, \"msg\": \"INTERNAL_ERROR\"}"),
                sent("OnGoogleSignIn"));
    }

    @Test
    public void cancelledOneTapStopsLaterRequests()
    {
        activity.onActivityResult(REQ_ONE_TAP, Activity.RESULT_CANCELED, new Intent());
        activity.RequestGoogleSignIn();
        // Cancelling sends result 4, and the next request then sends result 1 with ", StopOneTap"
        // right away instead of opening the sign-in screen.
        assertEquals(Arrays.asList("{\"result\": 4, \"msg\": \"CANCELED\"}", "{\"result\": 1, \"msg\": \", StopOneTap\"}"),
                sent("OnGoogleSignIn"));
    }

    @Test
    public void appInitHashesFirstSigningCertificate()
    {
        // false returns the empty string; true on the default package info returns "exception".
        assertEquals("", activity.OnAppInit(false));
        assertEquals("exception", activity.OnAppInit(true));

        PackageInfo info = packages.getInternalMutablePackageInfo(activity.getPackageName());
        // With signatures set, the hash comes back as Base64 ending in a line break, as the
        // expected value shows.
        info.signatures = new Signature[] {new Signature("616263"), new Signature("646566")};
        // SHA-1 of "abc"
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=\n", activity.OnAppInit(true));
    }

    @Test
    public void memorySignalsReachUnity()
    {
        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // onLowMemory is reported as 15, the value of TRIM_MEMORY_RUNNING_CRITICAL, and
        // onTrimMemory passes its level through: 10 for TRIM_MEMORY_RUNNING_LOW.
        assertEquals(Arrays.asList("15", "10"), sent("OnAndroidLowMemory"));
    }

    @Test
    public void appUpdateFailsWithoutPlayStore() throws Exception
    {
        activity.TryAppUpdate();
        String failure = awaitSent("OnAppUpdateFailed");
        // The check fails with type 1002 and a message that carries the Play Store's install
        // error.
        assertTrue(failure, failure.startsWith("1002 : failmsg=") && failure.contains("Install Error(-9)"));
        // Pausing and resuming sends no second failure: half a second later, only one is logged.
        controller.pause().resume();
        Thread.sleep(500);
        assertEquals(1, sent("OnAppUpdateFailed").size());
    }

    @Test
    public void updateFlowResultCodesMapToFailureTypes()
    {
        activity.onActivityResult(APPUPDATE_REQUEST_CODE, Activity.RESULT_OK, null);
        activity.onActivityResult(APPUPDATE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(APPUPDATE_REQUEST_CODE, 1, null);
        activity.onActivityResult(APPUPDATE_REQUEST_CODE, 7, null);
        // RESULT_OK gives 1001, RESULT_CANCELED gives 1000 and 1 gives 1002; code 7 sends nothing,
        // so four results make three messages.
        assertEquals(Arrays.asList("1001", "1000", "1002"), sent("OnAppUpdateFailed"));
    }

    @Test
    public void hackDetectedShowsWarningThatOnlyOkCloses()
    {
        // The dialog is posted to the main thread, hence the idle before it is looked up.
        activity.OnHackDetected(255, "ptr");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        // Not cancelable, so back or a touch outside leaves it up; only the OK button closes it,
        // and that finishes the activity.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionsNotYetGrantedAreListedAndRequested()
    {
        // At launch neither permission is granted, so both come back, and the request asks for
        // both under code 433123456.
        assertArrayEquals(MANIFEST_PERMISSIONS, UnityPlayerActivity.GetPermissionsToBeGranted());
        UnityPlayerActivity.RequestPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(433123456, request.requestCode);
        assertArrayEquals(MANIFEST_PERMISSIONS, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(MANIFEST_PERMISSIONS);
        // Once all are granted, the list is null rather than empty, and RequestPermission asks for
        // nothing: the last request is still the earlier one.
        assertNull(UnityPlayerActivity.GetPermissionsToBeGranted());
        UnityPlayerActivity.RequestPermission();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void notificationPermissionResultAndRequest()
    {
        // 0 while not granted and no rationale applies, 2 once the system would show a rationale,
        // 1 once granted; the grant wins even with the rationale flag still set.
        assertEquals(0, UnityPlayerActivity.GetNotiPermissionResult());
        packages.setShouldShowRequestPermissionRationale(MANIFEST_PERMISSIONS[1], true);
        assertEquals(2, UnityPlayerActivity.GetNotiPermissionResult());
        shadowOf(activity.getApplication()).grantPermissions(MANIFEST_PERMISSIONS[1]);
        assertEquals(1, UnityPlayerActivity.GetNotiPermissionResult());

        UnityPlayerActivity.RequestNotiPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(433433123, request.requestCode);
        // Only the notification permission is asked for, under its own code.
        assertArrayEquals(new String[] {MANIFEST_PERMISSIONS[1]}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A granted answer to that code sends "Noti" to the game.
        assertEquals(Arrays.asList("Noti"), sent("OnNotiPermissionResult"));
    }

    @Test
    public void shareTextOpensChooserForPlainText()
    {
        activity.ShareText("hello");
        // ShareText starts a chooser wrapping a plain-text send intent, not the send intent
        // itself.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playServicesCheckShowsErrorDialogOnlyWhenAskedToFix()
    {
        // Robolectric reports Play services as unavailable with code 9, which comes back either
        // way; only true also shows the system's error dialog.
        assertEquals(9, UnityPlayerActivity.CheckGooglePlayService(false));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(9, UnityPlayerActivity.CheckGooglePlayService(true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void notificationsEnabledFollowsTheSystem()
    {
        assertTrue(UnityPlayerActivity.IsNotificationEnabled());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The answer follows the NotificationManager's own switch, flipped here through its
        // shadow.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(UnityPlayerActivity.IsNotificationEnabled());
    }

    @Test
    public void installSourceDecidesApkPlaying()
    {
        // No recorded installer gives null and counts as APK playing; only the Play Store package,
        // com.android.vending, counts as not, so any other store still does.
        assertNull(UnityPlayerActivity.GetInstallSource());
        assertTrue(UnityPlayerActivity.CheckApkPlaying());

        packages.setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", UnityPlayerActivity.GetInstallSource());
        assertFalse(UnityPlayerActivity.CheckApkPlaying());

        packages.setInstallSourceInfo(activity.getPackageName(), "com.example.store", "com.example.store");
        assertTrue(UnityPlayerActivity.CheckApkPlaying());
    }

    @Test
    public void emulatorCheckLogsPropertiesAndFilesOnlyWhenAsked()
    {
        // Robolectric's build values show no emulator sign; the argument decides only whether
        // lines go to OnAndroidLog.
        assertFalse(UnityPlayerActivity.CheckSimpleEmulator(false));
        assertTrue(sent("OnAndroidLog").isEmpty());

        assertFalse(UnityPlayerActivity.CheckSimpleEmulator(true));
        List<String> log = sent("OnAndroidLog");
        // With logging on come eight lines: the build properties first, then one line per check,
        // starting with fstab.andy.
        assertTrue(log.get(0), log.get(0).startsWith("RRS=Build.Model=robolectric, Manufacture=robolectric"));
        assertEquals("EmulCheck=clean for : fstab.andy", log.get(1));
        assertEquals(8, log.size());
    }

    @Test
    public void eachEmulatorSignIsEnough()
    {
        // Hardware "android_x86" alone is not detected; adding the device "aosp" is.
        ShadowBuild.setHardware("android_x86");
        assertFalse(UnityPlayerActivity.CheckSimpleEmulator(false));
        ShadowBuild.setDevice("aosp");
        assertTrue(UnityPlayerActivity.CheckSimpleEmulator(false));

        // reset clears the values set before, so each case below is judged on its own.
        ShadowBuild.reset();
        // A fingerprint starting with "generic" is detected by itself.
        ShadowBuild.setFingerprint("generic/sdk_gphone/generic");
        assertTrue(UnityPlayerActivity.CheckSimpleEmulator(false));

        ShadowBuild.reset();
        PackageInfo nox = new PackageInfo();
        nox.packageName = "com.bignox.appcenter";
        // An installed package from the checked list is enough as well, and with logging on its
        // name is sent.
        packages.installPackage(nox);
        assertTrue(UnityPlayerActivity.CheckSimpleEmulator(true));
        assertTrue(sent("OnAndroidLog").contains("EmulCheck=Detect packages : com.bignox.appcenter"));
    }

    @Test
    public void assetsAreListedAndFoundByDirectName()
    {
        // Listing reads the build's assets folder; a folder that doesn't exist gives an empty
        // array, not null.
        assertTrue(Arrays.asList(activity.ListAssetFiles("images")).contains("android-logo-mask.png"));
        assertTrue(activity.CheckAssetExist("images", "android-logo-mask.png"));
        assertFalse(activity.CheckAssetExist("images", "missing.png"));
        // A file is found only under its own folder: the same name asked for at the root is
        // reported missing.
        assertFalse(activity.CheckAssetExist("", "android-logo-mask.png"));
        assertEquals(0, activity.ListAssetFiles("no_such_folder").length);
    }
}
