/*
 * Turns a received broadcast into one posted notification whose tap opens an activity named in the
 * extras. onReceive first builds the tap intent, then resolves drawable names from string extras
 * into resource IDs, checks the text colours and picks a small icon with fallbacks. When both
 * collapsed drawables resolve, it fills a custom collapsed layout and, if possible, an expanded
 * one; otherwise it posts a standard title-and-text notification. On Android O and later both
 * paths register a channel before posting, and an exception anywhere is printed and ends the call
 * with nothing posted.
 */
package com.lannora.unityPlugins.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.lannora.brixcandyblockblast.R;

public class AndroidNotificationBroadcaster extends BroadcastReceiver {
	/**
	 * Extra key under which the tap intent carries the notification type copied from the
	 * broadcast.
	 */
	public static final String PUSH_TYPE = "pushType";	
	// Set by the activity: false while it is resumed, true when it is paused or destroyed.
	public static boolean isEnabled = true;
	private static final String ANDROID_CHANNEL_ID = "Android_Disney";
	private static final String CHANNEL_NAME = "Brix";	
	/**
	 * Extra key holding the fully qualified class name of the activity to open on tap.
	 */
	private static final String LAUNCHER_CLASS = "launcherClass";
	// Fallback drawables tried in order when no small icon was given
	private static final String[] notificationIcons = new String[] {
			"notification_icon",
			"app_icon"
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
			String packageName = context.getPackageName();
			// Zero means no drawable; it stays zero when a lookup fails, which is what triggers
			// the fallback loop below.
			int smallIconId = 0;
			
			// Read the launcher class name passed in the extras
			Intent notificationIntent = new Intent();
			// NEW_TASK lets the activity start from a receiver context that has no activity of its
			// own; SINGLE_TOP reuses the running instance when it is already on top instead of
			// stacking another.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (intent != null && intent.getExtras() != null) {
                // A missing or empty class name leaves the tap intent without a target class.
                String packageClassName = intent.getExtras().getString(LAUNCHER_CLASS, "");
                if (packageClassName != null && !packageClassName.equals("")) {
                    try
                    {
                        // An unknown class name is swallowed, so the notification is still posted
                        // with an untargeted tap intent.
                        notificationIntent.setClass(context, Class.forName(packageClassName));
                    } catch (ClassNotFoundException e) {
                    }
                }
                // The type and ID are copied so the opened activity can read them; either is null
                // when the broadcast lacked it.
                notificationIntent.putExtra(PUSH_TYPE, intent.getStringExtra(AndroidMessagesController.EXTRA_NOTIFICATION_TYPE));
                notificationIntent.putExtra(AndroidMessagesController.NOTIFICATION_ID, intent.getStringExtra(AndroidMessagesController.NOTIFICATION_ID));
            }

            Resources resources = context.getResources();

			// Read and set the notification content text & big picture name
			String contentIconName = intent.getStringExtra("notifContentIconName");
			// getIdentifier returns 0 for a name that does not exist, so a bad name falls through
			// to the fallback icons.
			if (contentIconName != null && contentIconName != "")
				smallIconId = resources.getIdentifier(contentIconName, "drawable", packageName);

			String contentIconNameCollapsed = intent.getStringExtra("notifContentIconNameCollapsed");
			int contentIconIdCollapsed = 0;
			// The collapsed icon and background work as a pair: the custom layout is used only
			// when both resolve.
			if (contentIconNameCollapsed != null && contentIconNameCollapsed != "")
				contentIconIdCollapsed = resources.getIdentifier(contentIconNameCollapsed, "drawable", packageName);
			
			String contentBackgroundNameCollapsed = intent.getStringExtra("notifContentBackgroundNameCollapsed");
			int contentBackgroundIdCollapsed = 0;
			if (contentBackgroundNameCollapsed != null && contentBackgroundNameCollapsed != "")
				contentBackgroundIdCollapsed = resources.getIdentifier(contentBackgroundNameCollapsed, "drawable", packageName);

			String contentIconNameExpanded = intent.getStringExtra("notifContentIconNameExpanded");
			int contentIconIdExpanded = 0;
			// The expanded pair follows the same rule and is only considered inside the custom
			// collapsed branch.
			if (contentIconNameExpanded != null && contentIconNameExpanded != "")
				contentIconIdExpanded = resources.getIdentifier(contentIconNameExpanded, "drawable", packageName);

			String contentBackgroundNameExpanded = intent.getStringExtra("notifContentBackgroundNameExpanded");
			int contentBackgroundIdExpanded = 0;
			if (contentBackgroundNameExpanded != null && contentBackgroundNameExpanded != "")
				contentBackgroundIdExpanded = resources.getIdentifier(contentBackgroundNameExpanded, "drawable", packageName);

			// Colours are an array of 0–255 components: three entries mean RGB, four mean ARGB
			// with alpha first.
			int[] textColors = intent.getIntArrayExtra("notifTextColor");
			boolean canUseColors = true;
			if (textColors != null)
			{
				for (int value : textColors) {
					// One out-of-range component abandons the whole broadcast, so no notification
					// is shown at all.
					if (value < 0 || value > 255)
						return;
				}
				// Any other length, such as 2 or 5, just disables the colours; the notification is
				// still posted.
				canUseColors = textColors.length >= 3 && textColors.length <= 4;
			}

			int index = 0;
			// Tries each fallback in order until one resolves; for example, with no icon extra and
			// a notification_icon drawable present, the loop stops after one step with that ID,
			// and if neither exists the ID stays 0.
			while (smallIconId == 0 && index < notificationIcons.length) {
				smallIconId = resources.getIdentifier(notificationIcons[index], "drawable", packageName);
				index++;
			}
			
			RemoteViews customBigView = new RemoteViews(context.getPackageName(), R.layout.expanded_notification);
			RemoteViews customSmallView = new RemoteViews(context.getPackageName(), R.layout.collapsed_notification);
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationChannel channel = null;
			// Only the channel object is built here; it is registered just before posting in
			// whichever branch runs.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				channel = new NotificationChannel(ANDROID_CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
				channel.enableLights(true);
				channel.enableVibration(true);
			}

			// Custom layout path, taken only when both collapsed drawables were found.
			if (contentIconIdCollapsed != 0 && contentBackgroundIdCollapsed != 0)
			{
				customSmallView.setImageViewResource(R.id.big_icon, contentIconIdCollapsed);
				customSmallView.setInt(R.id.collapsed_notification_container, "setBackgroundResource", contentBackgroundIdCollapsed);
				customSmallView.setCharSequence(R.id.content_title, "setText", intent.getStringExtra("notifContentTitle"));
				customSmallView.setCharSequence(R.id.content_text, "setText", intent.getStringExtra("notifContentText"));

                NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(smallIconId)
                        .setCustomContentView(customSmallView)
                        .setContentTitle(intent.getStringExtra("notifContentTitle"))
                        .setContentText(intent.getStringExtra("notifContentText"))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setAutoCancel(true);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                // broadcasts and overwrites its extras, so a tap always carries the newest type
                // and ID.
                PendingIntent intentContent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				if (textColors != null && canUseColors)
				{
					if (textColors.length == 4)
					{
						// Four entries map straight to Color.argb, so {128, 255, 0, 0} gives
						// half-transparent red.
						customSmallView.setTextColor(R.id.content_title, Color.argb(textColors[0], textColors[1], textColors[2], textColors[3]));
						customSmallView.setTextColor(R.id.content_text, Color.argb(textColors[0], textColors[1], textColors[2], textColors[3]));
					}
					else
					{
						// Three entries get full alpha, so {0, 0, 255} becomes Color.argb(255, 0,
						// 0, 255), opaque blue.
						customSmallView.setTextColor(R.id.content_title, Color.argb(255, textColors[0], textColors[1], textColors[2]));
						customSmallView.setTextColor(R.id.content_text, Color.argb(255, textColors[0], textColors[1], textColors[2]));
					}
				}

				// The expanded view is attached only when both expanded drawables resolve;
				// otherwise the notification shows only the collapsed custom view.
				if (contentIconIdExpanded != 0 && contentBackgroundIdExpanded != 0)
				{
					customBigView.setImageViewResource(R.id.notification_img, contentIconIdExpanded);
					customBigView.setInt(R.id.notification_info, "setBackgroundResource", contentBackgroundIdExpanded);
					customBigView.setCharSequence(R.id.notification_message, "setText", intent.getStringExtra("notifContentText"));

					notification.setCustomBigContentView(customBigView);
				}
				// Colours are set on the big view whether or not it was attached above.
				if (textColors != null && canUseColors)
				{
					if (textColors.length == 4)
					{
						customBigView.setTextColor(R.id.notification_message, Color.argb(textColors[0], textColors[1], textColors[2], textColors[3]));
					}
					else
					{
						customBigView.setTextColor(R.id.notification_message, Color.argb(255, textColors[0], textColors[1], textColors[2]));
					}
				}

				// The channel must be registered before posting so that the channel ID set on the
				// builder names an existing channel.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && channel != null) {
					notificationManager.createNotificationChannel(channel);
					notification.setChannelId(ANDROID_CHANNEL_ID);
				}

				notification.setContentIntent(intentContent);
				// The fixed ID 0 makes each new notification replace the previous one instead of
				// stacking.
				notificationManager.notify(0, notification.build());
			}
			else
			{
                // Standard path, used when either collapsed drawable is missing; the text colours
                // and expanded drawables go unused here.
                PendingIntent intentContent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(smallIconId)
                        .setContentIntent(intentContent)
                        .setContentTitle(intent.getStringExtra("notifContentTitle"))
                        .setContentText(intent.getStringExtra("notifContentText"))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setAutoCancel(true);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && channel != null) {
					notificationManager.createNotificationChannel(channel);
					notification.setChannelId(ANDROID_CHANNEL_ID);
				}

				// Same fixed ID 0 as the custom path, so the two paths also replace each other.
				notificationManager.notify(0, notification.build());
			}
		}
		catch (Exception e)
		{
			// Failures are only printed; the broadcast ends without a notification.
			e.printStackTrace();
		}
	}
}
