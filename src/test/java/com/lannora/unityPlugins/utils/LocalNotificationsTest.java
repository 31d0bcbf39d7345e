/*
 * Follows a local notification from AndroidMessagesController's scheduling calls to an
 * AlarmManager alarm, through the receiver that posts it when the alarm fires, to the tap that
 * reopens the activity and reports the push type to Unity. Robolectric's alarm shadow only records
 * alarms, so fireNextAlarm fires the next one at once and idles the main looper for the broadcast.
 * Each test launches a fresh activity. Once a notification carrying a single-use id is opened,
 * that id is stored, and later scheduling of it does nothing.
 */
package com.lannora.unityPlugins.utils;

import static com.lannora.unityPlugins.Example.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lannora.brixcandyblockblast.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so these shadows are fetched again each time.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private ActivityController<? extends Activity> activity;

    @Before
    public void launchActivity() throws Exception {
        activity = launch(new Intent());
        UnityPlayer.sentMessages.clear();
    }

    /** Lets the next alarm fire and gives the notification that the receiver posted, if any. */
    private Notification fireNextAlarm() {
        // The delay is not waited for; idle runs the receiver posted to the main looper.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver posts under id 0; when nothing was posted this is null.
        Notification notification = shadowOf(notifications).getNotification(0);
        // Clearing keeps the next call from finding this notification under the same id.
        notifications.cancelAll();
        return notification;
    }

    private void tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // The PendingIntent only records the start, so the assertion checks that it targets the
        // running activity's class before delivering it.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.get().getClass().getName(), opened.getComponent().getClassName());
        activity.newIntent(opened);
    }

    @Test
    public void schedulingSetsAnAlarmAfterTheDelayUnlessTheSingleUseIdWasOpened() throws Exception {
        // Opening an intent with id daily marks that id used, so the three calls below schedule
        // nothing.
        activity.newIntent(new Intent().putExtra(AndroidMessagesController.NOTIFICATION_ID, "daily"));
        AndroidMessagesController.ScheduleNotification("Title", "Text", 60, "", "", "", true, "daily", null);
        AndroidMessagesController.ScheduleNotificationExpandedCustom("Title", "Text", 60, "", "", "", "", "", true, "daily", null, "");
        AndroidMessagesController.ScheduleNotificationNativeTest(activity.get(), "Title", "Text", 60, "", "", "", "", "", true, "daily", null, "");
        assertEquals(0, alarms.getScheduledAlarms().size());

        // now is read before scheduling, so a 60-second delay gives at least 60000 ms; the bound
        // of 65000 allows for the time the call takes.
        long now = Calendar.getInstance().getTimeInMillis();
        AndroidMessagesController.ScheduleNotification("Title", "Text", 60, "", "", "", true, "weekly", null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime - now >= 60000 && alarm.triggerAtTime - now < 65000);
        AndroidMessagesController.ScheduleNotificationExpandedCustom("Title", "Text", 60, "", "", "", "", "", true, "expanded", null, "");
        AndroidMessagesController.ScheduleNotificationNativeTest(activity.get(), "Title", "Text", 60, "", "", "", "", "", true, "native", null, "");
        // Three distinct ids keep three alarms, one per scheduling method.
        assertEquals(3, alarms.getScheduledAlarms().size());
    }

    @Test
    public void cancelRemovesOnlyThatIdsAlarm() throws Exception {
        AndroidMessagesController.ScheduleNotification("Title", "Text", 60, "", "", "", false, "first", null);
        AndroidMessagesController.ScheduleNotification("Title", "Text", 60, "", "", "", false, "second", null);
        AndroidMessagesController.CancelNotification("first");
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The id is the intent's category, and Intent.filterEquals compares categories, so each id
        // gets its own PendingIntent and cancelling first leaves second.
        assertTrue(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().hasCategory("second"));
    }

    @Test
    public void receiverPostsPlainCustomAndExpandedNotifications() throws Exception {
        // With a background name that resolves to no drawable, the plain style is posted, with
        // notification_icon as the small icon whatever the fifth argument is.
        AndroidMessagesController.ScheduleNotification("Title", "Text", 1, "", "big_notification_icon", "missing", false, "plain", null);
        Notification plain = fireNextAlarm();
        assertEquals("Title", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", plain.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, plain.getSmallIcon().getResId());
        assertNull(plain.contentView);

        // An existing background gives the collapsed custom layout only.
        AndroidMessagesController.ScheduleNotification("Title", "Text", 1, "", "big_notification_icon", "notification_banner_bg", false, "custom", null);
        Notification custom = fireNextAlarm();
        assertEquals(R.layout.collapsed_notification, custom.contentView.getLayoutId());
        assertNull(custom.bigContentView);

        // The expanded variant adds a second icon and background pair for the big layout.
        AndroidMessagesController.ScheduleNotificationExpandedCustom("Title", "Text", 1, "", "big_notification_icon", "notification_banner_bg",
                "big_notification_icon", "notification_banner_bg", false, "expanded", null, "");
        Notification expanded = fireNextAlarm();
        assertEquals(R.layout.collapsed_notification, expanded.contentView.getLayoutId());
        assertEquals(R.layout.expanded_notification, expanded.bigContentView.getLayoutId());
    }

    @Test
    public void textColorsOfThreeOrFourValuesAndOutOfRangeColorsPostNothing() throws Exception {
        // Four color values are alpha, red, green and blue: 128,255,0,0 gives 0x80ff0000 on the
        // title.
        AndroidMessagesController.ScheduleNotification("Title", "Text", 1, "", "big_notification_icon", "notification_banner_bg", false, "argb", new int[] {128, 255, 0, 0});
        // apply inflates the RemoteViews so the text color can be read.
        View argb = fireNextAlarm().contentView.apply(context, null);
        assertEquals(0x80ff0000, ((TextView) argb.findViewById(R.id.content_title)).getCurrentTextColor());

        // Three values are opaque RGB: 0,0,255 gives 0xff0000ff on the text.
        AndroidMessagesController.ScheduleNotification("Title", "Text", 1, "", "big_notification_icon", "notification_banner_bg", false, "rgb", new int[] {0, 0, 255});
        View rgb = fireNextAlarm().contentView.apply(context, null);
        assertEquals(0xff0000ff, ((TextView) rgb.findViewById(R.id.content_text)).getCurrentTextColor());

        // A component of 256 is out of range, and no notification is posted at all.
        AndroidMessagesController.ScheduleNotification("Title", "Text", 1, "", "", "", false, "invalid", new int[] {0, 256, 0});
        assertNull(fireNextAlarm());
    }

    @Test
    public void tapReportsEachNotificationsTypeAndMarksItsSingleUseIdOpened() throws Exception {
        String launcher = activity.get().getClass().getName();
        // The last two arguments name the activity to open and the push type sent to Unity on tap.
        AndroidMessagesController.ScheduleNotification("Title", "Text", 1, "", "", "", true, "daily", null, launcher, "bonus");
        tap(fireNextAlarm());
        AndroidMessagesController.ScheduleNotification("Title", "Text", 1, "", "", "", false, "gift", null, launcher, "gift");
        tap(fireNextAlarm());
        assertEquals(Arrays.asList("AndroidNotificationsListener.RegisterOpeningFromNotification(bonus)",
                "AndroidNotificationsListener.RegisterOpeningFromNotification(gift)"), UnityPlayer.sentMessages);

        // The tap marked daily as opened, so scheduling it again adds no alarm.
        AndroidMessagesController.ScheduleNotification("Title", "Text", 1, "", "", "", true, "daily", null, launcher, "bonus");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
