/*
 * Checks the launcher activity, ExtendedUnityPlayerNativeActivity, through the messages it sends
 * to Unity and through Robolectric shadows of settings, notifications and the package manager.
 * Each test starts it with Example.launch after the static message list is emptied, so a test can
 * set a condition before or after launch and compare the exact message sequence. Lifecycle,
 * notification intents, permission results and the tablet query are covered in separate tests.
 */
package com.lannora.unityPlugins.entryPoint;

import static com.lannora.unityPlugins.Example.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.lannora.unityPlugins.R;
import com.lannora.unityPlugins.utils.AndroidMessagesController;
import com.lannora.unityPlugins.utils.AndroidNotificationBroadcaster;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ExtendedUnityPlayerNativeActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clearMessages() {
        // The list is static and outlives each test, so without this, earlier tests' messages
        // would appear in later assertions.
        UnityPlayer.sentMessages.clear();
    }

    @Test
    public void startAndFocusReportAutoRotateAndAudioState() throws Exception {
        // Auto-rotate is 1 at launch and 0 before focus, so each HandleLockRotation message shows
        // the setting read at that moment; start and focus each send rotation, then audio state.
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        ActivityController<? extends Activity> activity = launch(new Intent());
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        activity.windowFocusChanged(true);

        assertEquals(Arrays.asList("OrientationListener.HandleLockRotation(1)", "AppAudioHandler.SetAudioState(true)",
                "OrientationListener.HandleLockRotation(0)", "AppAudioHandler.SetAudioState(true)"), UnityPlayer.sentMessages);
    }

    @Test
    public void pushTypeOfLaunchAndNewIntentIsReportedAndSingleUseIdStored() throws Exception {
        ActivityController<? extends Activity> activity = launch(new Intent().putExtra("pushType", "bonus"));
        activity.newIntent(new Intent().putExtra("pushType", "event").putExtra(AndroidMessagesController.NOTIFICATION_ID, "daily"));

        assertEquals(Arrays.asList("AndroidNotificationsListener.RegisterOpeningFromNotification(bonus)",
                "AndroidNotificationsListener.RegisterOpeningFromNotification(event)"),
                UnityPlayer.sentMessages.stream().filter(message -> message.startsWith("AndroidNotificationsListener")).collect(Collectors.toList()));
        // The id is counted in the activity's own preferences; a missing key would read as the
        // default 0.
        assertEquals(1, activity.get().getPreferences(Context.MODE_PRIVATE).getInt(AndroidMessagesController.SINGLE_USE_PREFIX + "daily", 0));
    }

    @Test
    public void resumeClearsNotificationsAndDisablesBroadcaster() throws Exception {
        ActivityController<? extends Activity> activity = launch(new Intent());
        // The broadcaster is off while the activity is resumed and on whenever it is paused or
        // destroyed.
        assertFalse(AndroidNotificationBroadcaster.isEnabled);
        activity.pause();
        assertTrue(AndroidNotificationBroadcaster.isEnabled);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted while the activity is paused is cleared by the next resume.
        notifications.notify(0, new Notification());
        activity.resume();
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(AndroidNotificationBroadcaster.isEnabled);

        activity.pause().stop().destroy();
        assertTrue(AndroidNotificationBroadcaster.isEnabled);
    }

    @Test
    public void permissionResultGoesToBothCallbacksAndFirstDenialShowsInfo() throws Exception {
        Activity activity = launch(new Intent()).get();
        // With the storage rationale flag on, a denial under request code 12345 shows the info
        // dialog.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Launch sent rotation and audio messages after @Before had already cleared the list.
        UnityPlayer.sentMessages.clear();

        // Request code 1 gives neither a message nor a dialog, even for a denial.
        activity.onRequestPermissionsResult(1, new String[] {"A"}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Collections.emptyList(), UnityPlayer.sentMessages);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onRequestPermissionsResult(12345, new String[] {"A", "B"}, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // Both callbacks get the same string, with each permission written as name-granted
        // followed by a comma, in request order.
        assertEquals(Arrays.asList("AndroidPermissionsManager.OnRequestPermissionsResult(A-false,B-true,)",
                "AndroidPermissionsManager.OnRequestPermissionsResultOnDemand(A-false,B-true,)"), UnityPlayer.sentMessages);
        assertEquals(context.getString(R.string.permission_denied_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void grantedPermissionShowsNoInfo() throws Exception {
        Activity activity = launch(new Intent()).get();
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // A grant shows no dialog, even with the rationale flag on.
        activity.onRequestPermissionsResult(12345, new String[] {"A"}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tabletIsALargeScreen() throws Exception {
        launch(new Intent());
        assertFalse(ExtendedUnityPlayerNativeActivity.isTabletDevice());
        // isTabletDevice reads the current activity's configuration, so a second launch is needed
        // for the +large qualifier to reach it.
        RuntimeEnvironment.setQualifiers("+large");
        launch(new Intent());
        assertTrue(ExtendedUnityPlayerNativeActivity.isTabletDevice());
    }
}
