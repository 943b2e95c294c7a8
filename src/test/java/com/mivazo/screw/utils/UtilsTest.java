/*
 * Checks the general helpers the game calls on the activity built in setUp: dialogs, toast,
 * finishing, screen type, package and version data, the advertising id, and launching other apps,
 * social links and the store page. Dialog button presses are reported back to the game and read as
 * the newest "Unity" log message. Launches are read from the activity's shadow, where a null
 * next-started intent means nothing was launched.
 */
package com.mivazo.screw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /**
     * Returns null instead of failing when no message has reached the game.
     */
    private String lastMessageToGame() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /**
     * The latest dialog Robolectric saw, cast because the helpers build AlertDialogs.
     */
    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idles the main looper after the click so anything it posts to the main thread has run before
     * the caller checks.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showAlertDialogReportsEachButtonToTheGame() {
        // Every one of the three buttons has a label, so all three are shown.
        Utils.showAlertDialog("Title", "Message", "OK", "Cancel", "More");

        AlertDialog dialog = latestDialog();
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        // Button order fixes the reported index: positive gives dialog:0, negative dialog:1,
        // neutral dialog:2.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int i = 0; i < buttons.length; i++) {
            click(dialog, buttons[i]);
            assertEquals("Bootstrap.OnNativeMessage(dialog:" + i + ")", lastMessageToGame());
        }
    }

    @Test
    public void showAlertDialogLeavesOutEmptyButtons() {
        // An empty label and a null label must both leave their button out.
        Utils.showAlertDialog("Title", "Message", "OK", "", null);

        AlertDialog dialog = latestDialog();
        // A left-out button still exists in the dialog but is GONE, so getButton never returns
        // null here.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void screenTypeIsPhoneByDefault() {
        assertEquals("phone", Utils.screenType());
        assertFalse(Utils.isTablet());
    }

    /**
     * A smallest width of 600dp must count as a tablet; the default Robolectric screen is narrower
     * and counts as a phone.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void screenTypeIsTabletOnAWideScreen() {
        assertEquals("tablet", Utils.screenType());
        assertTrue(Utils.isTablet());
    }

    @Test
    public void showToastAndFinishActivity() {
        Utils.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // Finishing marks the current activity as finishing at once, without running the rest of
        // its lifecycle.
        Utils.finishActivity();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void packageAndVersionAreTheApps() {
        // The expected values are those of the app under test.
        assertEquals("com.norrivex.gang", Utils.getPackageName());
        assertEquals("0.1", Utils.getAppVersionName());
        assertEquals(2, Utils.getAppVersionCode());
    }

    @Test
    public void getAdvertisingIdIsTheDevicesId() {
        // Whatever id the ad client returns must come back unchanged.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), Utils.getAdvertisingId());
    }

    @Test
    public void openAppLaunchesOnlyAnInstalledApp() {
        // Registered with MAIN and LAUNCHER, as a launchable app is, so the package counts as
        // installed and can be started.
        ComponentName component = new ComponentName("com.example.game", "com.example.game.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);

        assertTrue(Utils.isAppInstalled(activity, "com.example.game"));
        Utils.openApp("com.example.game");
        assertEquals(component, shadowOf(activity).getNextStartedActivity().getComponent());

        assertFalse(Utils.isAppInstalled(activity, "com.example.missing"));
        // For a package that is not installed, openApp starts nothing and throws nothing to the
        // caller.
        Utils.openApp("com.example.missing");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openFacebookAndTwitterStartTheirLinks() {
        Utils.openFacebook("screw");
        assertEquals("fb://page/screw", shadowOf(activity).getNextStartedActivity().getDataString());

        Utils.openTwitter("screw");
        assertEquals("twitter://user?screen_name=screw", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void showRatePopupOpensTheStorePage() {
        Utils.showRatePopup("Rate us", "Enjoying it?", "It takes a minute", "Rate");

        AlertDialog dialog = latestDialog();
        assertEquals("Rate us", shadowOf(dialog).getTitle().toString());
        // The two texts are joined by a newline: "Enjoying it?" + "\n" + "It takes a minute".
        assertEquals("Enjoying it?\nIt takes a minute", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.norrivex.gang", intent.getDataString());
    }
}
