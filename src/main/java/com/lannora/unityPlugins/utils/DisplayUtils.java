/*
 * Masks the size field from the current Unity activity's screenLayout and compares its order
 * against large; UnityPlayer.currentActivity must already be set.
 */
package com.lannora.unityPlugins.utils;

import android.content.res.Configuration;

import com.unity3d.player.UnityPlayer;

/**
 * Screen queries for Unity.
 */
public class DisplayUtils {

    /**
     * A large or extra large screen is a tablet.
     */
    public static boolean isTablet() {
        int screenSize = UnityPlayer.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
