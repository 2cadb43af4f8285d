/*
 * Runs one scripted session of the game in Robolectric, making the calls the Unity scripts would
 * and printing what comes back instead of asserting. It starts Flurry through its singleton,
 * calling startSession by reflection, and logs an event whose parameters are key|||value pairs. It
 * then sends a Mixpanel event, connects Play Games and prints device facts. Last, it schedules an
 * alarm, backgrounds the game and fires the alarm by hand so that NoticeService posts the notice
 * printed at the end.
 */
package com.evnotor.popvoyage;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evvivan.u3d.plugins.flurry.FlurryBridge;
import com.mixpanel.android.mpmetrics.MPConfig;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Plays the Unity side: launches the game activity and makes the calls the game's scripts make. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void play() throws Exception {
        // Sends every log line, including the Flurry stub's reports and Mixpanel's debug log, to
        // standard output so the run can be followed.
        ShadowLog.stream = System.out;
        ActivityController<UnityBridge> game = Robolectric.buildActivity(UnityBridge.class).setup();

        FlurryBridge flurry = FlurryBridge.getInstance();
        flurry.init("EXAMPLEFLURRYKEY", true, false, false, false, false);
        Method startSession = FlurryBridge.class.getDeclaredMethod("startSession");
        startSession.setAccessible(true);
        startSession.invoke(flurry);
        // FlurryBridgeTest shows such pairs split on the separator into a map under their keys.
        flurry.logEvent("level_complete", new String[] {"level|||3", "stars|||2"}, false);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("level", "3");
        params.put("coins", "120");
        UnityBridge.Mixpanel_Init("example-token", "player-42", "123456789");
        MPConfig.DEBUG = true; // Mixpanel's own log of what it queues and sends
        UnityBridge.Mixpanel_LogEvent("Level Complete", params);

        UnityBridge.GooglePlayServices_Connect();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Play Games connected: " + UnityBridge.GooglePlayServices_Connected());
        System.out.println("Ad id: " + UnityBridge.getMyAdID());
        System.out.println("Rooted: " + UnityBridge.deviceIsRooted());
        System.out.println("Auto-rotate: " + UnityBridge.getAutorotateSetting());
        UnityBridge.startAlarm(1, "energy", "Energy is full", "Your ship is ready to sail", 3600);

        game.pause();
        AlarmManager alarms = (AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE);
        // The alarm's saved intent goes straight to NoticeService, and idling the main looper lets
        // work the service posted there finish.
        Intent alarm = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(NoticeService.class).create().get().onHandleIntent(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notices = (NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) throws if nothing was posted. Because the game was paused first, the service
        // posts the notice instead of aborting.
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        System.out.println("Notice: " + shadowOf(notice).getContentTitle() + " / " + shadowOf(notice).getContentText());
    }
}
