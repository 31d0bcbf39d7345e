/*
 * Runs the plugin's main paths once under Robolectric and prints the results rather than asserting
 * them: a dialog answered with its positive button, a notification scheduled, fired and tapped,
 * and an HTTP GET. All steps rely on the activity launched first, which is the current activity
 * and receives the tap. The launch helper is shared with the other test classes.
 */
package com.lannora.unityPlugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.lannora.unityPlugins.utils.AndroidMessagesController;
import com.melravo.http.HttpResponse;
import com.melravo.http.HttpServiceBuilder;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the game's part, as Unity would, under Robolectric: launches the activity, shows a dialog,
 * schedules a notification and lets it fire and be tapped, then fetches the URL given as -Durl.
 * The game objects' messages are printed by the UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** Starts the manifest's launcher activity as Android does, with the given intent's extras. */
    public static ActivityController<? extends Activity> launch(Intent extras) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Returns the manifest's MAIN/LAUNCHER intent; with no such activity it is null and the
        // next line throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtras(extras);
        // forName or asSubclass throws unless the class is on the test classpath and extends
        // Activity.
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    @Test
    public void run() throws Exception {
        ActivityController<? extends Activity> activity = launch(new Intent());

        // Init must come first; without it no button press is sent.
        AndroidMessagesController.Init("DialogListener", "OnButtonPressed");
        // An empty neutral label gives the two-button AlertDialog that the cast below needs.
        AndroidMessagesController.ShowMessage("Example", "Shall we play?", "No", "Yes", "");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Sets a 5-second delay and single-use id daily, and names the activity to open and the
        // push type to report when tapped.
        AndroidMessagesController.ScheduleNotification("Daily bonus", "Your bonus is waiting", 5, "", "", "", true, "daily",
                null, activity.get().getClass().getName(), "bonus");
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The alarm fires at once; idling the main looper lets the receiver post the notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " - " + notification.extras.getString(Notification.EXTRA_TEXT));

        notification.contentIntent.send();
        // The PendingIntent only records the start, so the intent is handed to the running
        // activity.
        activity.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The url system property must be set for the test JVM; the builder's arguments are
        // positional, as in HttpServiceTest.
        HttpResponse response = HttpServiceBuilder.build(true, false, true, "UnityPlugin", 10000, null, 0, true, true, new String[0], new String[0])
                .getResponse(System.getProperty("url"), "GET", new String[0], new String[0], 0, null, null, null);
        System.out.println("HTTP " + response.getStatusCode());
        System.out.println(response.readContentAsString());
        response.close();
    }
}
