package com.evnotor.popvoyage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class NoticeReceiver extends BroadcastReceiver {

    @SuppressWarnings("deprecation")
	@Override
    public void onReceive(Context context, Intent intent) {
        //extract our message from intent
    	Bundle extras = intent.getExtras();
    	// This assumes the intent carries extras; a missing bundle throws here before any checks
    	// run.
    	Log.i("Unity", "NoticeReceiver.onReceive : "+extras.get("name"));

    	// check if app is valid unity app
        try {
        	// The loadClass call confirms that the Unity player is bundled before any notification
        	// is built.
        	context.getClassLoader().loadClass("com.unity3d.player.UnityPlayerProxyActivity");
        }
        catch (ClassNotFoundException e) {
        	e.printStackTrace();
        	return;
        }
		PackageManager pm = context.getPackageManager();
		int iconId;
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		iconId = ai.icon;
		// notify only if has index
        if (extras.get("index") != null) {
        	
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This intent will be fired when user taps on the notification
            PendingIntent contentIntent = PendingIntent.getActivity(context, (Integer)extras.get("index"),
                    new Intent(context, UnityBridge.class), 0);

            Notification notification;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
           		Resources resources = context.getResources();
            	Notification.Builder builder = new Notification.Builder(context);
            	
            	builder.setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setStyle(new Notification.BigTextStyle().
                		bigText((String)extras.get("label")))
                .setContentTitle((String)extras.get("title"))
                .setContentText((String)extras.get("label"));	
            	
            	// getIdentifier returns 0 when the drawable is not found.
            	int idSmall = resources.getIdentifier("notify_icon_big", "drawable", 
                		context.getPackageName());

            	// notification color is for status bar icon and small top left category icon 
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                	// The value is ARGB with a fully opaque alpha.
                	builder.setColor(0xFFFF6500);
                } 
                
                builder.setSmallIcon(idSmall);
                // The pattern waits 1000 ms, then vibrates for 1000 ms.
                builder.setVibrate(new long [] {1000, 1000}); 
            	
            	notification = builder.build();
            	
            } else {
	            notification = new Notification(iconId, (String)extras.get("name"), System.currentTimeMillis());
	            notification.setLatestEventInfo(context, (String)extras.get("title"), (String)extras.get("label"), contentIntent);
	            notification.defaults|= Notification.DEFAULT_VIBRATE;
            }
            
            // The id is the notice's index, so a new notice for that index replaces the one already
            // showing, and cancelAlarm removes it.
            mgr.notify((Integer)extras.get("index"), notification);
        }
    }

}
