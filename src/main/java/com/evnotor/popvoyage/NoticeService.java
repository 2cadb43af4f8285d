package com.evnotor.popvoyage;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NoticeService extends IntentService {

    /**
     * A single shared Intent is reused for every broadcast, so the old extras are cleared before
     * new ones are written.
     */
    private static Intent broadcast;
    public static final String BROADCAST = "com.evnotor.popvoyage.NoticeService.BROADCAST";
    static {
    	broadcast = new Intent(BROADCAST);
    }
    
    public NoticeService() {
        super("NoticeService");
    }

    /* 
     * This will be called on a background thread
     * when an intent is delivered using startService. 
     * 
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
    	// Fails when the intent has no extras.
    	Log.i("Unity", "NoticeService.onHandleIntent : "+extras.get("name"));
    	
        // remove existing message note
        if (broadcast.hasExtra("name")) 
        	broadcast.removeExtra("name");
        if (broadcast.hasExtra("title")) 
        	broadcast.removeExtra("title");
        if (broadcast.hasExtra("label")) 
        	broadcast.removeExtra("label");
        if (broadcast.hasExtra("index")) 
        	broadcast.removeExtra("index");

        // broadcast the string to any interested activities.
        broadcast.putExtra("name", (String)extras.get("name"));
        broadcast.putExtra("title", (String)extras.get("title"));
        broadcast.putExtra("label", (String)extras.get("label"));
        // A missing index puts a null Integer into the extra; the receiver then skips the
        // notification because it checks for a value.
        broadcast.putExtra("index", (Integer)extras.get("index"));
        // Delivered only to this app's receivers; ordered delivery lets the game's in-foreground
        // receiver stop it before NoticeReceiver posts it.
        broadcast.setPackage(getPackageName());
        sendOrderedBroadcast(broadcast, null);
    }
}
