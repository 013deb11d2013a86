package com.ralrator.rrs;

import static com.google.android.play.core.install.model.ActivityResult.RESULT_IN_APP_UPDATE_FAILED;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.adjust.sdk.Adjust;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import uk.lgl.Main;

public class UnityPlayerActivity extends MessagingUnityPlayerActivity implements ComponentCallbacks2
{
	public Object mUnityPlayer;
	public static UnityPlayerActivity instance;

	private static final String XIGN_CODE_LICENSE = "YOUR_XIGNCODE_LICENSE";
	public static String hackDetectedMessage;
	private static boolean isRequestPermissionDone;

	/**
	 * Each request code must stay unique, since the result callbacks route on it.
	 */
	private static final int REQ_ONE_TAP = 4332222;
	private static final int APPUPDATE_REQUEST_CODE = 433654321;
	private static final int PERMISSION_REQUEST_CODE = 433123456;
	private static final int NOTI_PERMISSION_REQUEST_CODE = 433433123;
	private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

	private SignInClient oneTapClient;
	private BeginSignInRequest signInRequest;
	private boolean stopOneTapUIService = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Main.StartWithoutPermission(this);
		super.onCreate(savedInstanceState);
		// The Unity player is created inside super.onCreate, so the field can only be copied after
		// that call.
		mUnityPlayer = super.mUnityPlayer;
		// Every static helper below reads this field. Calling any of them before onCreate throws a
		// NullPointerException.
		instance = this;
		Log.d("Native", "com.ftt.rrs Activity onCreate");

		hideSystemUI();

		// from Adjust
		Adjust.appWillOpenUrl(getIntent().getData(), getApplicationContext());
		
		try
		{
			this.stopOneTapUIService = false;
			oneTapClient = Identity.getSignInClient(this);
			signInRequest = BeginSignInRequest.builder()
					.setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
							.setSupported(true)
							.setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
							.setFilterByAuthorizedAccounts(false)
							.build())
					.setAutoSelectEnabled(true)
					.build();
		}
		catch (Exception e)
		{
			// A null client makes every later RequestGoogleSignIn report result 1 instead of
			// opening the dialog.
			oneTapClient = null;
			e.printStackTrace();
		}
	}

	/**
	 * Result codes sent to Unity: 0 with the ID token as msg, 1 when the client could not be
	 * built or the user closed the dialog before, 2 for other sign-in API errors, 3 when
	 * beginSignIn fails or its intent cannot start, and 4 when the user cancels.
	 */
	void sendSignInResult(int result, String msg) {
		String jsonmsg = String.format("{\"result\": %d, \"msg\": \"%s\"}", result, msg);
		UnityPlayer.UnitySendMessage(FunteroConst.UnityReceiver, FunteroConst.OnGoogleSignInResult, jsonmsg);
	}
	
	public void RequestGoogleSignIn()
	{
		String stopMsg = "";
		if (stopOneTapUIService)
		{
			stopMsg += stopMsg + ", StopOneTap";
		}

		if (stopOneTapUIService || oneTapClient == null)
		{
			stopMsg += oneTapClient == null ? ", OneTapClient is null" : "";
			sendSignInResult(FunteroConst.kSignInOneTapPrevent, stopMsg);
			return;
		}

		oneTapClient.beginSignIn(signInRequest)
			.addOnSuccessListener(this, new OnSuccessListener<BeginSignInResult>() {
				@Override
				public void onSuccess(BeginSignInResult result) {
					try {
						startIntentSenderForResult(result.getPendingIntent().getIntentSender(), REQ_ONE_TAP, null, 0, 0, 0);
					} catch (IntentSender.SendIntentException e) {
						Log.e("RRS", "Couldn't start One Tab UI: " + e.getLocalizedMessage());
						sendSignInResult(FunteroConst.kSignInException, "Cannot start OneTapUI : " + e.getLocalizedMessage());
					}
				}
			})
			.addOnFailureListener(this, new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception e) {
					e.printStackTrace();
					sendSignInResult(FunteroConst.kSignInException, e.getLocalizedMessage());
				}
			});
	}

	public String OnAppInit(boolean withSigning)
	{
		// "exception" is returned only for unchecked errors, because PrintAppSigning catches its
		// own checked ones.
		if (withSigning)
		{
			try
			{
				return PrintAppSigning();
			}
			catch(Exception e)
			{
				Log.e("OnAppInit", e.toString());
				return "exception";
			}
		}
		return "";
	}
	
	/* android/content/ComponentCallbacks2 interface override */
	@Override
	public void onLowMemory()
	{
		try{
			// TRIM_MEMORY_RUNNING_CRITICAL (15) lets Unity see low memory on the same scale as
			// onTrimMemory levels.
			UnityPlayer.UnitySendMessage(FunteroConst.UnityReceiver, FunteroConst.AppLowMemory, Integer.toString(TRIM_MEMORY_RUNNING_CRITICAL));
		}
		catch(Exception e){
			Log.e("AosSendMessage", e.toString());
		}
		super.onLowMemory();
	}
	
	@Override
	public void onTrimMemory(int level)
	{
		// The catch makes sure super.onTrimMemory still runs if the Unity call throws.
		try{
			UnityPlayer.UnitySendMessage(FunteroConst.UnityReceiver, FunteroConst.AppLowMemory, Integer.toString(level));
		}
		catch(Exception e){
			Log.e("AosSendMessage", e.toString());
		}
		super.onTrimMemory(level);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		try {
			super.onNewIntent(intent);
			// from Adjust
			Adjust.appWillOpenUrl(intent.getData(), getApplicationContext());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (_appUpdateManager != null)
		{
			_appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new com.google.android.play.core.tasks.OnSuccessListener<AppUpdateInfo>() {
				@Override
				public void onSuccess(AppUpdateInfo appUpdateInfo) {
					// Only an update that this activity already started and that is still running
					// is resumed here. This covers the user leaving an immediate update and coming
					// back. The manager exists only after TryAppUpdate has run once.
					if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
						try {
							_appUpdateManager.startUpdateFlowForResult(
									appUpdateInfo,
									AppUpdateType.IMMEDIATE,
									instance,
									APPUPDATE_REQUEST_CODE);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Unity gets the failure type as a bare number: 1000 means the Play update flow failed,
		// 1001 means the user cancelled, and 1002 means any other non-OK code. TryAppUpdate also
		// sends 1003 when no immediate update is offered.
		if (requestCode == APPUPDATE_REQUEST_CODE)
		{
			if (resultCode != Activity.RESULT_OK)
			{
				String msg = "Update failed. ";
				int type = FunteroConst.AppUpdateFailUnknown;
				if (resultCode == RESULT_CANCELED)
				{
					msg = "Update canceled by user. ";
					type = FunteroConst.AppUpdateFailCancel;
				}
				else if (resultCode == RESULT_IN_APP_UPDATE_FAILED)
				{
					msg = "Update failed. ";
					type = FunteroConst.AppUpdateFailNeedRetry;
				}
				else 
				{
					msg = "Update failed by unknown. ";
				}

				msg += "code=" + resultCode;
				// A cancel is a user choice, so it is logged at info level. Every other code is
				// logged as an error.
				if (resultCode == RESULT_CANCELED)
					Log.i("AppUpdate", msg);
				else
					Log.e("AppUpdate", msg);

				UnityPlayer.UnitySendMessage(FunteroConst.UnityReceiver, FunteroConst.AppUpdateFailCallback, Integer.toString(type));
			}
		}
		else if (requestCode == REQ_ONE_TAP)
		{
			try {
				// oneTapClient is not null here, because REQ_ONE_TAP is only started from
				// RequestGoogleSignIn after its null check.
				SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
				String idToken = credential.getGoogleIdToken();
				// Got an ID token from Google. Pass it to Unity.
				sendSignInResult(FunteroConst.kSignInSuccess, idToken);
			} catch (ApiException e) {
				String msg = CommonStatusCodes.getStatusCodeString(e.getStatusCode());
				// After the user closes the dialog, the flag stays set for the life of the
				// activity, and later requests carry the StopOneTap note.
				if (e.getStatusCode() == CommonStatusCodes.CANCELED) {
					Log.d("RRS", "One-tap dialog was closed. Don't re-prompt the user.");
					stopOneTapUIService = true;
					sendSignInResult(FunteroConst.kSignInCancel, msg);
				} else {
					sendSignInResult(FunteroConst.kSignInInternalError, msg);
				}
			}
		}
	}
	
	public void OnHackDetected(int keyVersion, String ptr)
	{
		try{
			// This only reassigns the local parameter, so the caller's string is unchanged. For
			// example, keyVersion 255 becomes "000000FF".
			ptr = String.format("%08X", keyVersion);
			instance = this;
			hackDetectedMessage = "Hacked Detected.";

			Log.i("Xigncode", hackDetectedMessage);
			
			// The dialog has to be built and shown on the UI thread, because this callback may
			// arrive on another thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShowHackDetectedDialog();
				}
			});
		}
		catch(Exception e)
		{
			Log.i("Xigncode", "OnHackDetected Failed: " + e.getMessage());
		}
	}
	
	/**
	 * The dialog cannot be dismissed by back or an outside tap. The only way out is OK, which
	 * finishes the activity.
	 */
	public static void ShowHackDetectedDialog() {
		new AlertDialog.Builder(instance)
				.setTitle("Warning")
				.setMessage(hackDetectedMessage)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,
								int id) {
							instance.finish();
						}
					})
				.show();
	}
	
	public static void RegisterMergedNotificationStyle(String title, String text) {
		SharedPreferences sharedPref = instance.getSharedPreferences(NotificationPublisher.MERGED_NOTIFICATION_DATA, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(NotificationPublisher.MERGED_NOTIFICATION_TITLE, title);
		editor.putString(NotificationPublisher.MERGED_NOTIFICATION_TEXT, text);
		// apply writes in the background. The values are readable from this process at once but
		// may not be on disk yet.
		editor.apply();
	}

	private static ArrayList<String> extractPermissionsNotYetGranted(String[] permissions)
	{
		ArrayList<String> notGrantedPermissions = new ArrayList<String>();
		for (String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(instance, permission) != PackageManager.PERMISSION_GRANTED)
			{
				notGrantedPermissions.add(permission);
			}
		}
		return notGrantedPermissions;
	}

	private static String[] getRequiredAllPermissions() {
		try
		{
			PackageInfo info = instance.getPackageManager().getPackageInfo(
					instance.getPackageName(), PackageManager.GET_PERMISSIONS
			);
			return info.requestedPermissions;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null both when every permission is already granted and when the manifest list cannot
	 * be read. It never returns an empty array.
	 */
	public static String[] GetPermissionsToBeGranted() {
		String[] requiredPermissions = getRequiredAllPermissions();
		if (requiredPermissions != null) {
			ArrayList<String> list = extractPermissionsNotYetGranted(requiredPermissions);
			if (!list.isEmpty()) {
				return list.toArray(new String[list.size()]);
			}
		}
		return null;
	}

	public static int GetNotiPermissionResult() {

		// Return codes: 1 means granted. 2 means denied, and a rationale should be shown. 0 means
		// never asked, or denied with "don't ask again".
		if(ContextCompat.checkSelfPermission(instance, POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			// 위험권한 승인 여부
			if(ActivityCompat.shouldShowRequestPermissionRationale(instance, POST_NOTIFICATIONS)) {
				//"Rationale return true : user reject permission."
				return FunteroConst.NotiPerm_Prevented;
			} else {
				//"Rationale return false : user denied permission, or requesting first time,
				// user checked 'dont ask again'"
				return 0;
			}
		}
		else {
			return FunteroConst.NotiPerm_Granted; // "permission granted"
		}
	}
	public static void RequestPermission()
	{
		String[] requiredPermissions = getRequiredAllPermissions();
		// With nothing to request, the flag is set at once. Otherwise it is set in
		// onRequestPermissionsResult, whether or not the user grants anything.
		if (requiredPermissions == null || requiredPermissions.length < 1) {
			isRequestPermissionDone = true;
			return;
		}

		ArrayList<String> list = extractPermissionsNotYetGranted(requiredPermissions);
		if (!list.isEmpty()) {
			isRequestPermissionDone = false;
			ActivityCompat.requestPermissions(instance, list.toArray(new String[list.size()]), PERMISSION_REQUEST_CODE);
		}
		else {
			isRequestPermissionDone = true;
		}
	}
	public static void RequestNotiPermission() {
		ActivityCompat.requestPermissions(instance, new String[]{POST_NOTIFICATIONS}, NOTI_PERMISSION_REQUEST_CODE);
	}
	
	public void ShareText(String message)
	{
		Intent intent = new Intent();

		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.setType("text/plain");
 
		startActivity(Intent.createChooser(intent, null));
	}

	private void hideSystemUI() {
		View decorView = getWindow().getDecorView();
		// The flags are ORed into the current ones, so other visibility bits survive.
		decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	public static int CheckGooglePlayService(boolean fix)
	{
		GoogleApiAvailability ga = GoogleApiAvailability.getInstance();
		int result = ga.isGooglePlayServicesAvailable(instance);
		if(result == ConnectionResult.SUCCESS)
		{
			printLogInfo("GooglePlayService", "Google Play Service Available : result code = " + result);
		}
		else
		{
			Log.e("GooglePlayService", "Google Play Service Not Available : result code = " + result);
			if (fix)
			{
				// getErrorDialog returns null when the error cannot be resolved by the user, so
				// nothing is shown then.
				Dialog dialog = ga.getErrorDialog(instance, result, 0);
				if (dialog != null)
					dialog.show();	
			}
		}
		return result;
	}

	public static boolean IsNotificationEnabled() {
		return NotificationManagerCompat.from(instance).areNotificationsEnabled();
	}

	public static String GetInstallSource()
	{
		String packageName = instance.getPackageName();
		String result = null;

		try
		{
			// API 30 and above report the package that started the install. Older versions use
			// getInstallerPackageName. The result stays null on an exception or when no installer
			// is recorded.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			{
				InstallSourceInfo info = instance.getPackageManager().getInstallSourceInfo(packageName);
				result = info.getInitiatingPackageName();
			}else{
				result = instance.getPackageManager().getInstallerPackageName(packageName);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns false only for installs started by the Play Store package. A null or unknown
	 * installer counts as true.
	 */
	public static boolean CheckApkPlaying()
	{
		String installedPackageName = GetInstallSource();
		if (installedPackageName != null) {
			String lower = installedPackageName.toLowerCase();
			if (lower.startsWith("com.android.vending")) {
				return false;
			}
		}
		return true;
	}
	
	static void printLogInfo(String title, String body){
		try{
			UnityPlayer.UnitySendMessage(FunteroConst.UnityReceiver, FunteroConst.UnityLogger, title + "=" + body);
		}
		catch(Exception e){
			Log.e("AosSendMessage", e.toString());
		}
	}
	
	public static boolean CheckSimpleEmulator(boolean logging)
	{
		try {
			if (logging)
			{
				String archInfo = System.getProperty("os.arch");
				printLogInfo("RRS",
						"Build.Model=" + android.os.Build.MODEL
								+ ", Manufacture=" + android.os.Build.MANUFACTURER
								+ ", Hardware=" + android.os.Build.HARDWARE
								+ ", Product=" + android.os.Build.PRODUCT
								+ ", BootLoader=" + android.os.Build.BOOTLOADER
								+ ", BRAND=" + android.os.Build.BRAND
								+ ", SERIAL=" + Build.SERIAL
								+ ", BOARD=" + android.os.Build.BOARD
								+ ", Device=" + android.os.Build.DEVICE
								+ ", Arch=" + archInfo
								+ ", FingerPrint=" + android.os.Build.FINGERPRINT);
			}

			// A single match on any build property, known file or package is enough to return
			// true. Any exception while checking gives false.
			if (Build.FINGERPRINT.startsWith("generic")
					|| Build.MODEL.contains("google_sdk")
					|| Build.MODEL.toLowerCase().contains("droid4x")
					|| Build.MODEL.contains("Emulator")
					|| Build.MODEL.contains("Android SDK built for x86")
					|| Build.MANUFACTURER.contains("Genymotion")
					|| Build.HARDWARE.equals("goldfish")
					|| Build.HARDWARE.equals("vbox86")
					|| Build.HARDWARE.toLowerCase().contains("nox")
					|| Build.PRODUCT.equals("sdk")
					|| Build.PRODUCT.equals("google_sdk")
					|| Build.PRODUCT.equals("sdk_x86")
					|| Build.PRODUCT.equals("vbox86p")
					|| Build.PRODUCT.toLowerCase().contains("windroye")
					|| Build.PRODUCT.toLowerCase().contains("nox")
					|| Build.BRAND.toLowerCase().contains("windroy")
					|| Build.BOARD.toLowerCase().contains("nox")
					|| Build.BOOTLOADER.toLowerCase().contains("nox")
					|| Build.SERIAL.toLowerCase().contains("nox")
					|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
					|| checkLDPlayer()
					|| checkEmulFiles(logging)
					|| checkEmulPackages(logging)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	// additional check for emulator packages
	private static boolean checkEmulPackages(boolean logging) {
		String[] list = new String[]{
				"com.bignox.appcenter"
		};

		PackageManager pm = instance.getPackageManager();
		for (String item : list) {
			try {
				// getPackageInfo throws when the package is not installed, so reaching the next
				// line means it was found.
				pm.getPackageInfo(item, PackageManager.GET_PERMISSIONS);
				printLogInfo("EmulCheck", "Detect packages : " + item);
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	
	private static boolean checkLDPlayer() {
		// All three properties must match together, because each alone also appears on real
		// devices.
		return	 Build.HARDWARE.equalsIgnoreCase("android_x86") &&
				Build.BOOTLOADER.equalsIgnoreCase("unknown") &&
				Build.DEVICE.equalsIgnoreCase("aosp");
	}
	
	private static boolean checkEmulFiles(boolean logging) {
		String [] list = new String[]{
				"fstab.andy", "ueventd.andy.rc",
				"fstab.nox", "init.nox.rc", "ueventd.nox.rc",      // Nox
				"/mnt/windows/BstSharedFolder",                     // Bluestacks
					Environment.getExternalStorageDirectory().getPath() + "/windows/BstSharedFolder"    // Bluestacks
		};

		// The first existing path returns true. An exception stops the loop and returns false
		// without checking the remaining paths.
		for (String item : list) {
			 try{
				File f = new File(item);
				if (f.exists()) {
					if (logging)
						printLogInfo("EmulCheck", "EmulFile detected : " + item);
					return true;
				}
				else {
					if (logging)
						printLogInfo("EmulCheck", "clean for : " + item);
				}
			 }
			 catch(Exception e)
			 {
				 e.printStackTrace();
				 break;
			 }
		}
		
		return false;
	}
	
	public boolean CheckAssetExist(String path, String fileName)
	{
		try
		{
			String[] list = instance.getResources().getAssets().list(path);
			// Only direct entries of path are compared, by exact name, so files in subfolders are
			// never found.
			if(list != null)
			{
				for(String item : list)
				{
					if(item.equals(fileName) )
					{
						return true;
					}
				}
			}
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public String[] ListAssetFiles(String path)
	{
		try
		{
			return instance.getResources().getAssets().list(path);
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}
		// A failed listing gives an empty array, so callers need not check for null.
		return new String[0];
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if(requestCode == PERMISSION_REQUEST_CODE){
			isRequestPermissionDone = true;
		}
		else if (requestCode == NOTI_PERMISSION_REQUEST_CODE){
			// Unity only learns that the request finished. It must call GetNotiPermissionResult to
			// learn the outcome.
			UnityPlayer.UnitySendMessage(FunteroConst.UnityReceiver, FunteroConst.NotiPermissionCallback,"Noti");
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Dialogs and system gestures can bring the bars back, so the flags are applied again each
		// time focus returns.
		if (hasFocus)
			hideSystemUI();
	}


	/**
	 * 앱의 signing값 추출하는 method
	 * @return	SHA값의 Base64 인코딩 값
	 */
	public String PrintAppSigning()
	{
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Only the first signature is hashed before returning. "SHA" is SHA-1: 20 bytes encode
			// to 28 Base64 characters, and Base64.DEFAULT adds a trailing newline.
			for(Signature signature : packageInfo.signatures)
			{
				MessageDigest messageDigest = MessageDigest.getInstance("SHA");
				messageDigest.update(signature.toByteArray());
				return Base64.encodeToString(messageDigest.digest(),Base64.DEFAULT);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		catch(NoSuchAlgorithmException e) {}

		// An empty string means the package or the algorithm was not found.
		return "";
	}
	
	AppUpdateManager _appUpdateManager;

	public void TryAppUpdate()
	{
		// The manager is created on first use and kept, which also enables the resume check in
		// onResume.
		if (_appUpdateManager == null)
			_appUpdateManager = AppUpdateManagerFactory.create(instance);
		
		Task<AppUpdateInfo> appUpdateInfoTask = _appUpdateManager.getAppUpdateInfo();
		
		appUpdateInfoTask.addOnSuccessListener(new com.google.android.play.core.tasks.OnSuccessListener<AppUpdateInfo>() {		
			@Override
			public void onSuccess(AppUpdateInfo appUpdateInfo) {
				Log.e("AppUpdater", "Received Callback. UpdateAvailibity=" + Integer.toString(appUpdateInfo.updateAvailability()));
				UnityPlayer.UnitySendMessage(FunteroConst.UnityReceiver, FunteroConst.AppUpdateLogger, "SuccessReceived : AvailibilityCode=" + Integer.toString(appUpdateInfo.updateAvailability()));
				
				// Only immediate updates are started. When only a flexible update is allowed,
				// Unity receives 1003.
				if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
					&& appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
					try {
						_appUpdateManager.startUpdateFlowForResult(
								// Pass the info that is returned by 'getAppUpdateInfo()'.
								appUpdateInfo,
								// Or 'AppUpdateType.FLEXIBLE' for flexible updates.
								AppUpdateType.IMMEDIATE,
								instance,
								APPUPDATE_REQUEST_CODE);
					}
					catch (Exception err)
					{
						Log.e("AppUpdater", err.toString());
						err.printStackTrace();
						// Here the code is followed by text, so Unity must parse the leading
						// number rather than the whole string.
						UnityPlayer.UnitySendMessage(FunteroConst.UnityReceiver, FunteroConst.AppUpdateFailCallback, Integer.toString(FunteroConst.AppUpdateFailUnknown) + " : except=" + err.toString());
					}
				}
				else
				{
					UnityPlayer.UnitySendMessage(FunteroConst.UnityReceiver, FunteroConst.AppUpdateFailCallback, Integer.toString(FunteroConst.AppUpdateNotAvailable));
				}
			}
		});

		appUpdateInfoTask.addOnFailureListener(new com.google.android.play.core.tasks.OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				Log.e("AppUpdater", e.toString());
				e.printStackTrace();
				UnityPlayer.UnitySendMessage(FunteroConst.UnityReceiver, FunteroConst.AppUpdateFailCallback, Integer.toString(FunteroConst.AppUpdateFailUnknown) + " : failmsg=" + e.toString());
			}
		});
	}
	
	
	public void OnLog(String log)
	{
	}		
}
