/*
 * Builds and shows a one-button alert on the given activity with the permission_denied_info text;
 * the OK button has a null listener, so tapping it only dismisses the alert and reports nothing.
 */
package com.lannora.unityPlugins.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.lannora.unityPlugins.R;

/**
 * Dialogs about runtime permissions.
 */
public class PermissionUtility {

    /**
     * Tells that the storage permission was denied and can be granted in the app's settings.
     */
    public static void showInfoDialogForDeniedPermission(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.permission_denied_info)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
