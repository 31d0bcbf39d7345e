/*
 * Extends Unity's player activity so that Android lifecycle, notification and permission events
 * reach Unity through UnitySendMessage. A launch or new intent that carries a push type is
 * forwarded to the AndroidNotificationsListener object. A new intent that carries a notification
 * id also marks that id as used in the activity's private preferences, which is the same store
 * AndroidMessagesController checks before scheduling single-use notifications. Pausing and
 * resuming toggle the static AndroidNotificationBroadcaster.isEnabled flag, and resuming clears
 * the app's shown notifications. On start and on each focus change, the system auto-rotate setting
 * is sent to Unity.
 */
package com.lannora.unityPlugins.entryPoint;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.lannora.unityPlugins.BuildConfig;
import com.lannora.unityPlugins.utils.AndroidMessagesController;
import com.lannora.unityPlugins.utils.AndroidNotificationBroadcaster;
import com.lannora.unityPlugins.utils.DisplayUtils;
import com.lannora.unityPlugins.utils.PermissionUtility;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class ExtendedUnityPlayerNativeActivity extends UnityPlayerActivity {
    public String lastUDID = null;

    @Override
    protected void onStart()
    {
        super.onStart();
        DetectAutoRotation();    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only the launching intent is read here; intents delivered to the running activity arrive
        // in onNewIntent instead.
        Intent i = getIntent();
        if (i != null)
        {
            Bundle extras = i.getExtras();
            if(extras != null)
            {
                notifyPushType(extras);
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        try
        {
            BuildConfig.FLAVOR.equals("FFF_Release");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static final String ANALYTICS_API_KEY_ANDROID = "YOUR_ANALYTICS_API_KEY";
    public static final String ANALYTICS_SECRET_KEY_ANDROID = "YOUR_ANALYTICS_SECRET_KEY";
    /**
     * Static, so every instance shares it; it is true from a delivered intent until the activity
     * stops.
     */
    public static boolean isNewIntent = false;

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        isNewIntent = true;

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null)
            {
                // Checks that the controller class can be loaded by name before its constants are
                // used.
                if (isClass("com.lannora.unityPlugins.utils.AndroidMessagesController")) {
                    String notifIdKey = extras.getString(AndroidMessagesController.NOTIFICATION_ID, "");
                    if (!notifIdKey.equals("")) {
                        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Marks the id as opened with value 1. ScheduleNotification reads the same
                        // key and skips any non-zero entry, but only when
                        // UnityPlayer.currentActivity is this activity, because getPreferences
                        // files are per activity.
                        editor.putInt(AndroidMessagesController.SINGLE_USE_PREFIX + notifIdKey, 1);
                        editor.commit();
                    }
                }

                notifyPushType(extras);
            }
        }
    }


    private void notifyPushType(Bundle bundle)
    {
        // Because of the empty default and the check below, nothing is sent to Unity unless the
        // extras carry a non-empty push type.
        CharSequence pushType = bundle.getCharSequence(AndroidNotificationBroadcaster.PUSH_TYPE, "");
        if (pushType!=null && !pushType.equals(""))
            UnityPlayer.UnitySendMessage("AndroidNotificationsListener", "RegisterOpeningFromNotification", pushType.toString());
    }


    private boolean isClass(String className)
    {
        boolean result = false;
        try {
            // Class.forName also initializes the class; only ClassNotFoundException is caught.
            Class.forName(className);
            result = true;
        }
        catch(ClassNotFoundException classNotFoundException)
        { 		}

        return result;
    }


    @Override
    public void onPause(){
        super.onPause();
        // The flag is true whenever the activity is paused or destroyed and false while it is
        // resumed.
        AndroidNotificationBroadcaster.isEnabled = true;
    }

    @Override
    public void onResume(){
        super.onResume();
        AndroidNotificationBroadcaster.isEnabled = false;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Clears every notification this app has posted, including ones the user never opened.
            notificationManager.cancelAll();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isNewIntent = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AndroidNotificationBroadcaster.isEnabled = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        DetectAutoRotation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only this request code is handled here; other results go only to the superclass.
        if (requestCode == 12345){
            String callbackStr = "";
            // Builds name-granted pairs. For A granted and B denied the string is
            // "A-true,B-false,", since the index check below always passes and a comma follows
            // every pair.
            for (int i = 0; i < permissions.length; i++){
                callbackStr += permissions[i];
                callbackStr += "-";
                callbackStr += (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                if (i < permissions.length)
                    callbackStr += ",";
            }

            // Shows the info dialog when the first result is a denial on API 23 or later and the
            // system says a rationale should be shown for WRITE_EXTERNAL_STORAGE, whichever
            // permission came first.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED && grantResults[0] == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    PermissionUtility.showInfoDialogForDeniedPermission(this);
            }

            if (UnityPlayer.currentActivity!=null){
                // The same string goes to two methods of AndroidPermissionsManager.
                UnityPlayer.UnitySendMessage("AndroidPermissionsManager", "OnRequestPermissionsResult", callbackStr);
                UnityPlayer.UnitySendMessage("AndroidPermissionsManager", "OnRequestPermissionsResultOnDemand", callbackStr);
            }
        }
    }


    private void DetectAutoRotation() {
        // ACCELEROMETER_ROTATION is 1 when auto-rotate is on and 0 when it is locked; 0 is also
        // the fallback if the setting is missing.
        int settingsValue = Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        if (UnityPlayer.currentActivity!=null) {
            UnityPlayer.UnitySendMessage("OrientationListener", "HandleLockRotation", Integer.toString(settingsValue));
            // Each call also tells AppAudioHandler to enable audio, so audio is switched on at
            // every start and at every focus gain or loss.
            UnityPlayer.UnitySendMessage("AppAudioHandler", "SetAudioState", "true");
        }
    }

    public static boolean isTabletDevice() {
        return DisplayUtils.isTablet();
    }
}
