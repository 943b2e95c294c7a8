// The start: plays the Unity game's part under Robolectric, calling the plug-in as the game's C# scripts do.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.mivazo.screw.notification.Notification;
import com.mivazo.screw.twitter.Twitter;
import com.mivazo.screw.utils.Utils;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Returns the newest message logged under the tag "Unity", where UnityPlayer.UnitySendMessage
     * writes each message as gameObject.method(message); at least one message must have been sent
     * before this is called.
     */
    private static String toGame() {
        return ShadowLog.getLogsForTag("Unity").get(ShadowLog.getLogsForTag("Unity").size() - 1).msg;
    }

    @Test
    public void playTheGamesPart() throws Exception {
        // setup() runs create, start and resume, and UnityPlayerActivity.onCreate stores the
        // instance in UnityPlayer.currentActivity before any plug-in call below.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        // NotificationTest shows the delay is in seconds (60 gives an alarm at now + 60000 ms),
        // and this form takes the icon as a drawable name.
        Notification.schedule(1, 5, "Gang", "Your crew is waiting", "notification_icon");
        AlarmManager alarmManager = activity.getSystemService(AlarmManager.class);
        // Robolectric does not fire alarms by itself, so the alarm's pending intent is sent by
        // hand instead of waiting the five seconds.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        // The broadcast is handled on the main looper, so it must be idled before the notification
        // can be read.
        ShadowLooper.idleMainLooper();
        // Looked up by the same id 1 that was passed to schedule.
        android.app.Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        System.out.println("notification: " + shown.extras.getString(android.app.Notification.EXTRA_TITLE)
                + " / " + shown.extras.getString(android.app.Notification.EXTRA_TEXT) + " on channel " + shown.getChannelId());

        // An empty label leaves that button out; UtilsTest shows the same for null.
        Utils.showAlertDialog("Quit?", "Leave the game?", "Yes", "No", "");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The result reaches the game through the main looper, so it is idled before the message
        // is read.
        ShadowLooper.idleMainLooper();
        // The negative button reports dialog:1; UtilsTest shows positive gives 0, negative 1 and
        // neutral 2.
        System.out.println("dialog: " + toGame());

        Utils.showToast("Saved");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // On the default Robolectric screen, screenType gives "phone"; UtilsTest expects version
        // 0.1 with code 2.
        System.out.println("screen: " + Utils.screenType() + ", version: " + Utils.getAppVersionName()
                + " (" + Utils.getAppVersionCode() + "), advertising id: " + Utils.getAdvertisingId());

        // Twitter.tweet takes a file name inside the files folder, so the snapshot must exist
        // there first; the three bytes are only content to share.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "snapshot.png"))) {
            out.write(new byte[] {1, 2, 3});
        }
        // If no installed activity accepts ACTION_SEND for images, tweet starts nothing and the
        // game receives twitter:2.
        ComponentName twitterApp = new ComponentName("com.twitter.android", "com.twitter.android.Composer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(twitterApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(twitterApp, filter);
        Twitter.tweet(0, "Beat my score!", "snapshot.png");
        // tweet starts the share for a result, so it appears as an intent with a request code
        // rather than a plain start.
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("share: " + share.intent + " text=" + share.intent.getStringExtra(Intent.EXTRA_TEXT)
                + " stream=" + share.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Returns the outcome as Unity's activity would: RESULT_OK on the tweet request code gives
        // twitter:0, a cancel gives twitter:1, and other request codes send nothing.
        Twitter.onActivityResult(share.requestCode, Activity.RESULT_OK, null);
        System.out.println("share result: " + toGame());
    }
}
