/*
 * Robolectric tests drive UnityBridge, the game's activity, through its static entry points and
 * check the results through Android shadows and the log. Before each test, launch() resets four
 * private static fields by reflection and builds a set-up activity, so sign-in and Mixpanel state
 * start the same every time. Alarm tests take the intent saved in the shadow AlarmManager's
 * PendingIntent and hand it straight to NoticeService, so no real time has to pass. Mixpanel
 * checks poll the log, because Mixpanel logs from its own worker thread once MPConfig.DEBUG is on.
 * Play Games checks idle the main looper, where the stubbed client posts onConnected.
 */
package com.evnotor.popvoyage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.mixpanel.android.mpmetrics.MPConfig;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication.Wrapper;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    /**
     * Tests call pause(), stop() and destroy() on this controller to move the bridge through its
     * lifecycle.
     */
    private ActivityController<UnityBridge> game;
    private AlarmManager alarms;
    private NotificationManager notices;

    /** Puts UnityBridge's statics back to a fresh start, then launches the game. */
    @Before
    public void launch() throws Exception {
        set("mixpanel", null);
        set("mSignInClicked", false);
        set("mResolvingConnectionFailure", false);
        set("mAutoStartSignInflow", true);
        game = Robolectric.buildActivity(UnityBridge.class).setup();
        alarms = (AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE);
        notices = (NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Null works as the target only because every named field is static. A renamed field makes
     * getDeclaredField throw NoSuchFieldException, which fails every test in launch().
     */
    private static void set(String name, Object value) throws Exception {
        Field f = UnityBridge.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Runs the service's handler synchronously on a fresh instance, then idles the main looper so
     * that work the handler posted there runs before the test asserts.
     */
    private void fire(Intent intent) {
        Robolectric.buildService(NoticeService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fireAlarm() {
        // Fires the alarm the shadow AlarmManager holds next. It throws NullPointerException if
        // nothing was scheduled.
        fire(shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
    }

    /**
     * ShadowLog keeps every line of the current test, so this finds a match logged at any earlier
     * point, but only under exactly this tag.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text)) return true;
        return false;
    }

    /** Waits for Mixpanel's worker thread to log a line holding every text. */
    private static boolean mixpanelLogged(String... texts) throws InterruptedException {
        // Makes up to 100 scans 100 ms apart, about ten seconds in all. The sleep sits in the
        // update clause, so it runs after each full scan.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            // The label lets the inner loop jump to the next log item as soon as one text is
            // absent, so a match needs every text on a single line. Tags are matched by prefix so
            // that lines under tags such as MixpanelAPI.Messages count.
            next: for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (!item.tag.startsWith("MixpanelAPI")) continue;
                for (String text : texts) if (!item.msg.contains(text)) continue next;
                return true;
            }
        }
        return false;
    }

    private static HashMap<String, String> map(String key, String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }

    /**
     * Debug logging is switched on here because mixpanelLogged reads it. getInstance keeps one
     * instance per token, so each test uses its own token and gets its own instance.
     */
    private static MixpanelAPI mixpanel(String token) {
        UnityBridge.Mixpanel_Init(token, "player-7", "42");
        MPConfig.DEBUG = true;
        return MixpanelAPI.getInstance(UnityPlayer.currentActivity, token);
    }

    /**
     * Any receiver on the application whose filter has priority 2 and the NoticeService.BROADCAST
     * action counts as the in-game receiver.
     */
    private boolean inGameReceiverRegistered() {
        for (Wrapper w : shadowOf(game.get().getApplication()).getRegisteredReceivers())
            if (w.getIntentFilter().getPriority() == 2
                    && w.getIntentFilter().hasAction(NoticeService.BROADCAST)) return true;
        return false;
    }

    @Test
    public void launchRegistersInGameReceiverAndHidesBarsUntilPausedAndDestroyFlushes()
            throws Exception {
        assertTrue(inGameReceiverRegistered());
        int flags = game.get().findViewById(android.R.id.content).getSystemUiVisibility();
        // The exact flag set is compared, so any extra system UI flag fails the test.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags);
        game.pause();
        assertFalse(inGameReceiverRegistered());
        // Mixpanel is initialised before teardown so that destroying the activity has an instance
        // to flush, which Mixpanel reports as a forced flush.
        mixpanel("token-start");
        game.stop().destroy();
        assertTrue(mixpanelLogged("forced flush"));
    }

    @Test
    public void scheduledNoticeIsPostedWhileInBackground() {
        // Index 7 later becomes the notification id. The last argument is checked as seconds: 3600
        // must trigger one hour from now, within one second of slack.
        UnityBridge.startAlarm(7, "daily", "Come back", "Your ship is ready", 3600);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(System.currentTimeMillis() + 3600_000, alarm.getTriggerAtMs(), 1000);
        // Pausing puts the game in the background, the state in which the service posts the notice
        // instead of aborting it.
        game.pause();
        fireAlarm();
        Notification n = shadowOf(notices).getNotification(7);
        assertEquals("Come back", shadowOf(n).getContentTitle());
        assertEquals("Your ship is ready", shadowOf(n).getContentText());
        assertEquals(0xFFFF6500, n.color);
        assertArrayEquals(new long[] {1000, 1000}, n.vibrate);
        assertEquals(game.get().getResources().getIdentifier("notify_icon_big", "drawable",
                game.get().getPackageName()), n.getSmallIcon().getResId());
        // A tap must reopen UnityBridge, and the first broadcast sent must be limited to the
        // game's own package.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityBridge.class.getName(), tap.getComponent().getClassName());
        assertEquals(game.get().getPackageName(),
                shadowOf(game.get().getApplication()).getBroadcastIntents().get(0).getPackage());
    }

    @Test
    public void noticeIsAbortedWhileInForeground() {
        UnityBridge.startAlarm(7, "daily", "Come back", "Your ship is ready", 60);
        // Without a pause the game is in the foreground, so the service is expected to log an
        // abort under tag Unity and post nothing.
        fireAlarm();
        assertTrue(logged("Unity", "Aborting broadcast : daily"));
        assertTrue(shadowOf(notices).getAllNotifications().isEmpty());
    }

    @Test
    public void noticeWithoutIndexPostsNothing() {
        game.pause();
        // The intent carries a name but no index: the name is still logged, but no notification
        // may appear.
        Intent intent = new Intent(game.get(), NoticeService.class);
        intent.putExtra("name", "daily");
        fire(intent);
        assertTrue(logged("Unity", "NoticeReceiver.onReceive : daily"));
        assertTrue(shadowOf(notices).getAllNotifications().isEmpty());
    }

    @Test
    public void cancelAlarmRemovesAlarmAndNotice() {
        UnityBridge.startAlarm(7, "daily", "Come back", "Your ship is ready", 60);
        game.pause();
        fireAlarm();
        // Cancelling after the notice is shown must clear both the pending alarm and the posted
        // notification for that index.
        UnityBridge.cancelAlarm(7);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(shadowOf(notices).getAllNotifications().isEmpty());
    }

    @Test
    public void reschedulingAnIndexLeavesOneAlarm() {
        UnityBridge.startAlarm(7, "daily", "Come back", "first", 60);
        // Rescheduling index 7 replaces its alarm, so three calls leave two alarms, and the notice
        // for 7 carries the later text, second.
        UnityBridge.startAlarm(7, "daily", "Come back", "second", 120);
        UnityBridge.startAlarm(8, "bonus", "Bonus", "other", 60);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        game.pause();
        for (ScheduledAlarm alarm : scheduled) fire(shadowOf(alarm.operation).getSavedIntent());
        assertEquals("second", shadowOf(shadowOf(notices).getNotification(7)).getContentText());
    }

    @Test
    public void advertisingIdIsRead() {
        // The stubbed ad id client makes a random id, so only non-null is checked.
        assertNotNull(UnityBridge.getMyAdID());
    }

    @Test
    public void findBinaryLooksInTheSystemPlaces() {
        assertTrue(UnityBridge.findBinary("ldconfig"));
        assertFalse(UnityBridge.findBinary("no-such-binary"));
        // Whatever the host machine holds, deviceIsRooted must agree with whether su is found.
        assertEquals(UnityBridge.findBinary("su"), UnityBridge.deviceIsRooted());
    }

    @Test
    public void autorotateSettingIsReadOnOffAndUnset() {
        // Before anything is written the setting is unset, and it must read as 0.
        assertEquals(0, UnityBridge.getAutorotateSetting());
        Settings.System.putInt(game.get().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertEquals(1, UnityBridge.getAutorotateSetting());
        Settings.System.putInt(game.get().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertEquals(0, UnityBridge.getAutorotateSetting());
    }

    @Test
    public void mixpanelInitIdentifiesThePlayer() {
        MixpanelAPI api = mixpanel("token-init");
        // Init must use the given player id for both event tracking and the people profile.
        assertEquals("player-7", api.getDistinctId());
        assertEquals("player-7", api.getPeople().getDistinctId());
    }

    @Test
    public void mixpanelEventIsQueuedAndFlushed() throws Exception {
        mixpanel("token-event");
        UnityBridge.Mixpanel_LogEvent("Level Complete", map("level", "3"));
        // Both texts must sit on one logged line, with the parameter value kept as the string "3".
        assertTrue(mixpanelLogged("\"event\":\"Level Complete\"", "\"level\":\"3\""));
        assertTrue(mixpanelLogged("forced flush"));
    }

    @Test
    public void mixpanelChargeIsAppendedToTransactions() throws Exception {
        mixpanel("token-charge");
        // A charge of 5.5 must appear as an $amount of 5.5 inside the profile's $transactions
        // list.
        UnityBridge.Mixpanel_TrackCharge(5.5f);
        assertTrue(mixpanelLogged("$transactions", "\"$amount\":5.5"));
    }

    @Test
    public void mixpanelSuperPropertiesAreRegistered() throws Exception {
        MixpanelAPI api = mixpanel("token-super");
        UnityBridge.Mixpanel_SetSuperProperty(map("ship", "sloop"));
        assertEquals("sloop", api.getSuperProperties().getString("ship"));
    }

    @Test
    public void mixpanelInAppNotificationIsTheSharedEmptyMapWhenNone() {
        mixpanel("token-inapp");
        // assertSame demands the shared EmptyHash object itself, not an equal empty map.
        assertSame(UnityBridge.EmptyHash, UnityBridge.Mixpanel_CheckInAppNotification());
    }

    @Test
    public void mixpanelProfileAddsSetsOrIgnores() throws Exception {
        mixpanel("token-profile");
        // The operation is matched ignoring case: ADD and add both parse the value as a number
        // (2.5 here), set sends it as a string, and remove is dropped, so gems never reaches the
        // log.
        UnityBridge.Mixpanel_ModifyUserProfile("ADD", map("coins", "2.5"));
        assertTrue(mixpanelLogged("\"$add\":{\"coins\":2.5}"));
        UnityBridge.Mixpanel_ModifyUserProfile("remove", map("gems", "7"));
        UnityBridge.Mixpanel_ModifyUserProfile("set", map("coins", "gold"));
        assertTrue(mixpanelLogged("\"$set\":{", "\"coins\":\"gold\""));
        assertFalse(logged("MixpanelAPI.Messages", "gems"));
        try {
            // A value that does not parse as a number must let NumberFormatException escape from
            // the bridge.
            UnityBridge.Mixpanel_ModifyUserProfile("add", map("coins", "gold"));
            fail("a non-number was added");
        } catch (NumberFormatException expected) {
        }
    }

    /**
     * The stub client reports the connection only when the main looper runs, so the looper is
     * idled straight after connecting.
     */
    private void connect() {
        UnityBridge.GooglePlayServices_Connect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInTellsUnityAndSignOutDisconnects() {
        assertFalse(UnityBridge.GooglePlayServices_Connected());
        connect();
        assertTrue(UnityBridge.GooglePlayServices_Connected());
        // The connection must reach Unity as a message to object GamePlayServices, method
        // onConnected, with an empty text.
        assertTrue(logged("Unity", "GamePlayServices.onConnected()"));
        UnityBridge.GooglePlayServices_SignOut();
        assertFalse(UnityBridge.GooglePlayServices_Connected());
        assertTrue(logged("Games", "signOut"));
    }

    @Test
    public void achievementsAreSentOnlyWhileConnected() {
        // While disconnected, unlocks, increments and the achievements screen must all be skipped:
        // nothing reaches the Games stub and no activity starts.
        UnityBridge.GooglePlayServices_AchievementUnlock("first-voyage");
        UnityBridge.GooglePlayServices_AchievementIncrement("hundred-voyages", 3);
        UnityBridge.GooglePlayServices_DisplayAchievements();
        assertTrue(ShadowLog.getLogsForTag("Games").isEmpty());
        assertNull(shadowOf(game.get()).getNextStartedActivityForResult());
        connect();
        UnityBridge.GooglePlayServices_AchievementUnlock("first-voyage");
        UnityBridge.GooglePlayServices_AchievementIncrement("hundred-voyages", 3);
        assertTrue(logged("Games", "unlock first-voyage"));
        assertTrue(logged("Games", "increment hundred-voyages by 3"));
    }

    @Test
    public void achievementsScreenOpensAndItsReconnectResultSuspends() {
        connect();
        UnityBridge.GooglePlayServices_DisplayAchievements();
        IntentForResult started = shadowOf(game.get()).getNextStartedActivityForResult();
        // The achievements screen must use request code 9002. A result of 10001 for that request
        // must disconnect and report suspension to Unity.
        assertEquals(9002, started.requestCode);
        game.get().onActivityResult(9002, 10001, null);
        assertFalse(UnityBridge.GooglePlayServices_Connected());
        assertTrue(logged("Unity", "GamePlayServices.onConnectionSuspended()"));
    }

    @Test
    public void connectionFailureTriesResolutionOnlyOnFirstFailureOrAfterConnect() {
        // The first failure tries resolution, which shows up as the stub's dialog. A second
        // failure with no new connect call must only report to Unity. Calling Connect again makes
        // the next failure try resolution again.
        UnityBridge bridge = game.get();
        bridge.onConnectionFailed(new ConnectionResult());
        assertTrue(logged("Unity", "GamePlayServices.onConnectionFailed()"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.reset();
        bridge.onConnectionFailed(new ConnectionResult());
        assertEquals(2, ShadowLog.getLogsForTag("Unity").stream()
                .filter(l -> l.msg.equals("GamePlayServices.onConnectionFailed()")).count());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        UnityBridge.GooglePlayServices_Connect();
        bridge.onConnectionFailed(new ConnectionResult());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void signInResultConnectsOrShowsTheError() {
        // Request 9001 carries the sign-in result. A cancel shows the fixed error text, and OK
        // must reconnect once the main looper runs the stub's posted callback.
        game.get().onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertEquals("There was an issue with sign-in, please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        game.get().onActivityResult(9001, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityBridge.GooglePlayServices_Connected());
    }
}
