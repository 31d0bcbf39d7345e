/*
 * Checks which button index AndroidMessagesController sends to Unity: 0 for negative, 1 for
 * positive, 2 for neutral and for back. An empty or null neutral label gives a two-button
 * AlertDialog, and any other label a custom dialog built from the layout's message and button
 * views. Before each test the static target names and remembered dialog are reset and an activity
 * is launched, so no test inherits an Init or an open dialog.
 */
package com.lannora.unityPlugins.utils;

import static com.lannora.unityPlugins.Example.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lannora.unityPlugins.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AndroidMessagesControllerTest {

    @Before
    public void startWithoutInit() throws Exception {
        // These statics outlive a single test; empty names are the state before Init.
        AndroidMessagesController.strButtonActionsGameObjName = "";
        AndroidMessagesController.strOnButtonPressedAction = "";
        AndroidMessagesController.previousDialogInstance = null;
        launch(new Intent());
        UnityPlayer.sentMessages.clear();
    }

    private static Dialog show(String neutralLabel) {
        AndroidMessagesController.ShowMessage("Title", "Message", "No", "Yes", neutralLabel);
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Work the click posts, such as the dismiss, runs only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertReportsNegativeAndPositive() {
        AndroidMessagesController.Init("Dialogs", "OnButton");
        click(show(""), AlertDialog.BUTTON_NEGATIVE);
        click(show(null), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Dialogs.OnButton(0)", "Dialogs.OnButton(1)"), UnityPlayer.sentMessages);
    }

    @Test
    public void customDialogReportsItsThreeButtonsAndBack() {
        AndroidMessagesController.Init("Dialogs", "OnButton");
        Dialog dialog = show("Later");
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals("Later", ((TextView) dialog.findViewById(R.id.neutralButton)).getText().toString());
        for (int id : new int[] {R.id.negativeButton, R.id.positiveButton, R.id.neutralButton}) {
            // Each show replaces the previous custom dialog without a message, so only the three
            // clicks are reported.
            Dialog next = show("Later");
            // The closed dialog's dismiss arrives from the looper, after the next one is shown.
            shadowOf(Looper.getMainLooper()).idle();
            next.findViewById(id).performClick();
        }
        // Back on the custom dialog reports the neutral index 2.
        show("Later").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("Dialogs.OnButton(0)", "Dialogs.OnButton(1)", "Dialogs.OnButton(2)", "Dialogs.OnButton(2)"), UnityPlayer.sentMessages);
    }

    @Test
    public void newMessageClosesTheOpenOneWithItsNegativeButton() {
        AndroidMessagesController.Init("Dialogs", "OnButton");
        Dialog first = show("");
        Dialog second = show("Later");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());
        show("");
        assertFalse(second.isShowing());
        // Replacing two open dialogs yields a single negative index, not one per dialog.
        assertEquals(Collections.singletonList("Dialogs.OnButton(0)"), UnityPlayer.sentMessages);
    }

    @Test
    public void nothingIsSentBeforeInit() {
        // Without Init the target names are empty and the click sends nothing.
        click(show(""), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Collections.emptyList(), UnityPlayer.sentMessages);
    }

    @Test
    public void localeCountryIsTheDefaultLocales() {
        // This changes the JVM-wide default and is not restored afterwards.
        Locale.setDefault(Locale.FRANCE);
        assertEquals("FR", AndroidMessagesController.GetLocaleCountry());
    }
}
