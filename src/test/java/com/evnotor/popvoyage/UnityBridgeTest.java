package com.evnotor.popvoyage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    private ActivityController<UnityBridge> game;
    private AlarmManager alarms;
    private NotificationManager notices;

    @Before
    public void launch() {
        game = Robolectric.buildActivity(UnityBridge.class).setup();
        alarms = (AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE);
        notices = (NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void fireAlarm() {
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(NoticeService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledNoticeIsPostedWhileInBackground() {
        UnityBridge.startAlarm(7, "daily", "Come back", "Your ship is ready", 3600);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(System.currentTimeMillis() + 3600_000, alarm.getTriggerAtMs(), 1000);
        game.pause();
        fireAlarm();
        Notification n = shadowOf(notices).getAllNotifications().get(0);
        assertEquals("Come back", shadowOf(n).getContentTitle());
        assertEquals("Your ship is ready", shadowOf(n).getContentText());
    }
}
