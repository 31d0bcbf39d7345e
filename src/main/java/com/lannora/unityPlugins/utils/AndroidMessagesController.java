/*
 * Shows native dialogs for Unity and schedules local notifications through AlarmManager. Init must
 * run first to name the Unity object and method that receive button reports; without it, clicks
 * are never reported. ShowMessage resolves layout and view ids by name, then on the UI thread
 * closes any dialog still held in previousDialogInstance and builds a new one in currentDialog.
 * That dialog reports 0, 1 or 2 for the negative, positive or neutral button. The scheduling
 * methods skip single-use ids already marked in the activity's preferences, then call
 * createIntendAndSchedule, which packs the contents into a broadcast intent for
 * AndroidNotificationBroadcaster; CancelNotification rebuilds the matching intent to cancel the
 * alarm.
 */
package com.lannora.unityPlugins.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannora.unityPlugins.R;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Locale;

public class AndroidMessagesController {

    private static final String LAUNCHER_CLASS = "launcherClass";
    /**
     * Set by Init; this field and the next must both be non-empty for NotifyUnityGameObj to send
     * anything.
     */
    protected static String strOnButtonPressedAction = "";
    protected static String strButtonActionsGameObjName = "";
    /**
     * The dialog being shown. Its dismiss listener sets this to null, and the back key and the
     * custom buttons act on it.
     */
    private static Dialog currentDialog;
    /**
     * Extra key for the id of a single-use notification; the activity's onNewIntent reads it from
     * the opening intent.
     */
    public static final String NOTIFICATION_ID = "com.mobilitygames.messagescontroller.notificationId";
    /**
     * Prefix for the preference key that marks a single-use id as opened; the key is this prefix
     * plus the id.
     */
    public static final String SINGLE_USE_PREFIX = "com.mobilitygames.messagescontroller.";
    /**
     * Last shown dialog, kept until it reports a button or is closed by the next ShowMessage.
     */
    protected static Dialog previousDialogInstance;
    protected static final String EXTRA_NOTIFICATION_TYPE = "com.lannora.unityPlugins.utils.notificationType";

    public static void Init(String buttonActionsGameObjName, String onButtonPressedAction) {
        strButtonActionsGameObjName = buttonActionsGameObjName;
        strOnButtonPressedAction = onButtonPressedAction;
    }


    public static void ShowMessage(String _title, String _message, String _strCancelButton, String _strOkButton, String _strNeutralButton) {
        // Uses the Unity player's current activity, which must be non-null here.
        ShowMessage(_title, _message, _strCancelButton, _strOkButton, _strNeutralButton, UnityPlayer.currentActivity);
    }

    public static void ShowMessage(String _title, String _message, String _strCancelButton, String _strOkButton, String _strNeutralButton, Activity activity) {
        final Activity finalActivity = activity;

        Resources res = activity.getResources();
        if (res == null)
            return;
        // Ids are looked up by name at run time, on the calling thread. getIdentifier returns 0
        // for a missing name, which matters only for the custom neutral-button dialog, since the
        // AlertDialog path uses none of these ids.
        final int id_customnativedialog = res.getIdentifier("customnativedialog", "layout", activity.getPackageName());
        final int id_message = res.getIdentifier("message", "id", activity.getPackageName());
        final int id_positiveButton = res.getIdentifier("positiveButton", "id", activity.getPackageName());
        final int id_negativeButton = res.getIdentifier("negativeButton", "id", activity.getPackageName());
        final int id_neutralButton = res.getIdentifier("neutralButton", "id", activity.getPackageName());

        final String title = _title;
        final String message = _message;
        final String strNegativeButton = _strCancelButton;
        final String strPositiveButton = _strOkButton;
        final String strNeutralButton = _strNeutralButton;

        // Dialogs must be created and shown on the UI thread; the final copies above let the
        // runnable capture the arguments.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A still-tracked dialog is closed first. For an exact AlertDialog, its negative
                // button is clicked, which reports "0" to Unity once the looper runs.
                if (previousDialogInstance != null) {
                    try {
                        if (previousDialogInstance.getClass() == AlertDialog.class) {
                            Button clickButton = ((AlertDialog)previousDialogInstance).getButton(AlertDialog.BUTTON_NEGATIVE);
                            if (clickButton != null)
                                clickButton.performClick();
                        }
                        if (previousDialogInstance.isShowing())
                            previousDialogInstance.dismiss();
                        previousDialogInstance = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If closing the old dialog throws, the new dialog is still shown, and the
                        // return keeps it from being created twice; createDialog then replaces
                        // previousDialogInstance with the new dialog.
                        createDialog(strNeutralButton, finalActivity, title, id_customnativedialog, id_message, message, id_negativeButton, strNegativeButton, id_positiveButton, strPositiveButton, id_neutralButton);
                        return;
                    }
                }
                createDialog(strNeutralButton, finalActivity, title, id_customnativedialog, id_message, message, id_negativeButton, strNegativeButton, id_positiveButton, strPositiveButton, id_neutralButton);
            }
        });
    }

    private static void createDialog(String strNeutralButton, Activity activity, String title, int id_customnativedialog, int id_message, String message, int id_negativeButton, String strNegativeButton, int id_positiveButton, String strPositiveButton, int id_neutralButton) {
        // A null or empty neutral label selects a themed AlertDialog; any other label selects the
        // custom layout with three buttons.
        if (strNeutralButton == null || strNeutralButton.length() == 0)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Dialog_Alert));
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            // Not cancelable, so neither the back key nor an outside touch cancels it without a
            // report; the key listener below reports back presses and dismisses the dialog itself.
            alertDialogBuilder.setCancelable(false);
            // A null or empty label leaves that button out, so a dialog with both labels empty has
            // no buttons and closes only through the back key.
            if (strNegativeButton != null && !strNegativeButton.equals(""))
                alertDialogBuilder.setNegativeButton(strNegativeButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        NotifyUnityGameObj("0", dialog);
                    }
                });
            if (strPositiveButton != null && !strPositiveButton.equals(""))
                alertDialogBuilder.setPositiveButton(strPositiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        NotifyUnityGameObj("1", dialog);
                    }
                });

            currentDialog = alertDialogBuilder.create();
            currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Clearing on dismiss keeps the back-key handler from dismissing a closed
                    // dialog. A closed dialog's late dismiss leaves a newer one tracked.
                    if (currentDialog == dialogInterface)
                        currentDialog = null;
                }
            });
        }
        else {
            // The custom dialog always shows all three buttons, even when a label is empty or
            // null.
            currentDialog = new Dialog(activity, R.style.DialogTheme);
            currentDialog.setTitle(title);

            LayoutInflater inflater = LayoutInflater.from(activity);
            // The inflated layout must contain the views named message, positiveButton,
            // negativeButton and neutralButton, or findViewById returns null for the missing one.
            LinearLayout layout = (LinearLayout) inflater.inflate(id_customnativedialog, null);

            TextView tv = layout.findViewById(id_message);
            tv.setText(message);

            Button cancelButton = layout.findViewById(id_negativeButton);
            cancelButton.setText(strNegativeButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports before dismissing, so the report still sees this dialog as
                    // previousDialogInstance and clears it.
                    NotifyUnityGameObj("0", currentDialog);
                    currentDialog.dismiss();
                }
            });

            Button okButton = layout.findViewById(id_positiveButton);
            okButton.setText(strPositiveButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    NotifyUnityGameObj("1", currentDialog);
                    currentDialog.dismiss();
                }
            });
            Button neutralButton = layout.findViewById(id_neutralButton);
            neutralButton.setText(strNeutralButton);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    NotifyUnityGameObj("2", currentDialog);
                    currentDialog.dismiss();
                }
            });

            currentDialog.setContentView(layout);
            currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (currentDialog == dialogInterface)
                        currentDialog = null;
                }
            });
        }

        currentDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back reports 2, the same as the neutral button, even for an AlertDialog that has
                // no neutral button.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    NotifyUnityGameObj("2", dialog);
                    if(currentDialog != null)
                        currentDialog.dismiss();
                    // Returning false lets the dialog still run its default back handling after
                    // the dismiss.
                    return false;
                } else {
                    // Every other key is consumed so it never reaches the dialog's default
                    // handling.
                    return true;
                }
            }
        });

        currentDialog.show();

        // Kept so the next ShowMessage can close it. NotifyUnityGameObj clears it after a button
        // report from it.
        previousDialogInstance = currentDialog;
    }

    public static void ScheduleNotification(String title, String contents, long time, String iconName, String iconNameCollapsed, String backgroundNameCollapsed, boolean singleUse, String notificationId, int [] textColorRGB) throws PackageManager.NameNotFoundException {
        ScheduleNotification(title, contents, time, iconName, iconNameCollapsed, backgroundNameCollapsed, singleUse, notificationId, textColorRGB, "" , null);
    }

    public static void ScheduleNotification(String title, String contents, long time, String iconName, String iconNameCollapsed, String backgroundNameCollapsed, boolean singleUse, String notificationId, int [] textColorRGB, String classToGo, String type) throws PackageManager.NameNotFoundException {
        boolean passId = false;
        // A single-use notification with a non-empty id is skipped once onNewIntent has stored a
        // non-zero mark for it. Otherwise the id travels in the intent so that opening the
        // notification can set the mark. The mark is never removed here, so that id stays blocked
        // afterwards.
        if (singleUse && !"".equals(notificationId)){
            SharedPreferences sharedPref = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
            int existingKey = sharedPref.getInt(SINGLE_USE_PREFIX + notificationId, 0);
            if (existingKey != 0)
                return;

            passId = true;
        }

        Context unityContext = UnityPlayer.currentActivity.getApplicationContext();
        // Time is in seconds from now and is cast to int. The empty expanded names mean only the
        // collapsed image pair can be added.
        createIntendAndSchedule(title, contents, (int)time, iconName, iconNameCollapsed, backgroundNameCollapsed, "", "", notificationId, passId, unityContext, textColorRGB, classToGo, type);
    }

    public static void ScheduleNotificationExpandedCustom(String title, String contents, long time, String iconName, String iconNameCollapsed, String backgroundNameCollapsed, String iconNameExpanded, String backgroundNameExpanded, boolean singleUse, String notificationId, int [] textColorRGB, String classToGo) throws PackageManager.NameNotFoundException {
        boolean passId = false;
        // Same single-use check as ScheduleNotification, but this path passes expanded images and
        // a null type.
        if (singleUse && !"".equals(notificationId)){
            SharedPreferences sharedPref = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
            int existingKey = sharedPref.getInt(SINGLE_USE_PREFIX + notificationId, 0);
            if (existingKey != 0)
                return;

            passId = true;
        }
        Context unityContext = UnityPlayer.currentActivity.getApplicationContext();
        createIntendAndSchedule(title, contents, (int)time, iconName, iconNameCollapsed, backgroundNameCollapsed, iconNameExpanded, backgroundNameExpanded, notificationId, passId, unityContext, textColorRGB, classToGo, null);
    }

    public static void ScheduleNotificationNativeTest(Activity activity, String title, String contents, long time, String iconName, String iconNameCollapsed, String backgroundNameCollapsed, String iconNameExpanded, String backgroundNameExpanded, boolean singleUse, String notificationId, int [] textColorRGB, String classToGo) throws PackageManager.NameNotFoundException {

        boolean passId = false;
        if (singleUse && !"".equals(notificationId)){
            // Uses the given activity's preferences and context, so neither this method nor
            // createIntendAndSchedule touches UnityPlayer.currentActivity.
            SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
            int existingKey = sharedPref.getInt(SINGLE_USE_PREFIX + notificationId, 0);
            if (existingKey != 0)
                return;

            passId = true;
        }

        createIntendAndSchedule(title, contents, (int)time, iconName, iconNameCollapsed, backgroundNameCollapsed, iconNameExpanded, backgroundNameExpanded, notificationId, passId, activity, textColorRGB, classToGo, null);
    }

    private static void createIntendAndSchedule(String title, String contents, int time, String iconName, String iconNameCollapsed, String backgroundNameCollapsed, String iconNameExpanded, String backgroundNameExpanded, String notificationId, boolean passId, Context unityContext, int [] textColorRGB, String classToGo, String type) {

        Intent alarmIntent = new Intent(unityContext, AndroidNotificationBroadcaster.class);
        // Intent.filterEquals compares categories but ignores extras, so intents for different ids
        // are unequal and each id gets its own PendingIntent despite the shared request code 2323.
        alarmIntent.addCategory(notificationId);
        alarmIntent.putExtra("notifContentTitle", title);
        alarmIntent.putExtra("notifContentText", contents);
        alarmIntent.putExtra("notifContentIconName", iconName);

        // Expanded and collapsed images are each added only when both the icon name and the
        // background name are non-empty.
        if (iconNameExpanded != null && !iconNameExpanded.equals("") && backgroundNameExpanded != null && !backgroundNameExpanded.equals("")) {
            alarmIntent.putExtra("notifContentIconNameExpanded", iconNameExpanded);
            alarmIntent.putExtra("notifContentBackgroundNameExpanded", backgroundNameExpanded);
        }

        if (iconNameCollapsed != null && !iconNameCollapsed.equals("") && backgroundNameCollapsed != null && !backgroundNameCollapsed.equals("")) {
            alarmIntent.putExtra("notifContentIconNameCollapsed", iconNameCollapsed);
            alarmIntent.putExtra("notifContentBackgroundNameCollapsed", backgroundNameCollapsed);
        }

        if (passId)
            alarmIntent.putExtra(NOTIFICATION_ID, notificationId);

        // Colors are passed only as an array of 3 or 4 entries; any other array is dropped.
        if (textColorRGB != null  && textColorRGB.length >= 3 && textColorRGB.length <= 4)
            alarmIntent.putExtra("notifTextColor", textColorRGB);

        if (classToGo != null && !classToGo.equals(""))
            alarmIntent.putExtra(LAUNCHER_CLASS, classToGo);

        if (type != null && !type.equals(""))
            alarmIntent.putExtra(EXTRA_NOTIFICATION_TYPE, type);

        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same id and replaces its
        // extras. AlarmManager.set replaces an alarm with an equal PendingIntent, so rescheduling
        // an id moves its single alarm rather than adding a second one.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(unityContext, 2323, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        // Fire after the given number of seconds from now
        Calendar c = Calendar.getInstance();
        // Example: time 90 gives now plus 90,000 ms. A negative time puts the trigger in the past,
        // which AlarmManager fires right away.
        c.add(Calendar.SECOND, time);
        long firstTime = c.getTimeInMillis();

        // Schedule the alarm!
        AlarmManager am = (AlarmManager)unityContext.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        am.set(AlarmManager.RTC_WAKEUP, firstTime, alarmPendingIntent);
    }

    public static void CancelNotification(String notificationId) {

        Context unityContext = UnityPlayer.currentActivity.getApplicationContext();
        Intent alarmIntent = new Intent(unityContext, AndroidNotificationBroadcaster.class);
        // Only the class, category and request code must match the scheduled intent; extras are
        // not compared, so no contents are needed here.
        alarmIntent.addCategory(notificationId);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent for this id before the alarm
        // itself is removed; an id that was never scheduled has nothing to cancel.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(unityContext, 2323, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager)unityContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmPendingIntent);
    }

    public static String GetLocaleCountry()
    {
        // Returns the default locale's country code, for example "US" for en_US, or an empty
        // string if the locale has no country.
        return Locale.getDefault().getCountry();
    }

    /**
     * Sends nothing, and leaves previousDialogInstance set, until Init has supplied both names.
     */
    protected static void NotifyUnityGameObj(String buttonIndex, DialogInterface dialog)
    {
        //buttonIndex - 0 negative; 1 positive; 2 neutral;
        if (!"".equals(strButtonActionsGameObjName) && !"".equals(strOnButtonPressedAction)) {
            // Only after the tracked dialog reports is it dropped, so the next ShowMessage will not
            // click its negative button. An AlertDialog reports a click later, from the looper, so
            // the report of a dialog closed by ShowMessage must not drop the dialog shown after it.
            UnityPlayer.UnitySendMessage(strButtonActionsGameObjName, strOnButtonPressedAction, buttonIndex);
            if (dialog == previousDialogInstance)
                previousDialogInstance = null;
        }
    }
}
