/*
 * Connects Unity game scripts to Android and Google services through static methods called from
 * Unity, with the activity's lifecycle and callbacks filling in the shared static state they use.
 * The methods schedule and cancel local notices via AlarmManager and NoticeService, send analytics
 * to Mixpanel, read device facts (advertising id, su binary, auto-rotate), and drive Google Play
 * Games sign-in and achievements. onCreate must run before GooglePlayServices_Connect, and
 * Mixpanel_Init before the other Mixpanel_ calls, since both use their static client without a
 * null check. While the game is in the foreground, a priority receiver aborts NoticeService
 * broadcasts, and Play Games connection events are forwarded to the Unity object
 * "GamePlayServices" via UnitySendMessage.
 */
package com.evnotor.popvoyage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.mixpanel.android.mpmetrics.InAppNotification;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityBridge extends UnityPlayerActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Application context captured in onCreate; getIdThread needs it, so it is null before the
	 * first onCreate.
	 */
	private static Context context;
	/**
	 * Last advertising id fetched; it keeps its previous value (null at first) whenever a lookup
	 * throws.
	 */
	private static String _myAdID;
	private static MixpanelAPI mixpanel = null; 
	static boolean notifCheched = false;
	/**
	 * Returned by Mixpanel_CheckInAppNotification when nothing is pending, the same instance on
	 * every such call.
	 */
	static HashMap<String, String> EmptyHash = new HashMap<String, String>();
	
	private static GoogleApiClient mGoogleApiClient;
	/**
	 * Request codes that let onActivityResult tell the sign-in resolution apart from the
	 * achievements screen.
	 */
	private static int RC_SIGN_IN = 9001;
	private static int RC_ACHIEVEMENTS = 9002;
	/**
	 * Sign-in flow flags: resolving is true while a resolution activity is open, auto-start lets
	 * only the first failure launch sign-in, and clicked is set by GooglePlayServices_Connect.
	 */
	private static boolean mResolvingConnectionFailure = false;
	private static boolean mAutoStartSignInflow = true;
	private static boolean mSignInClicked = false;

	/**
	 * Runs the lookup on the caller's thread and returns the fresh id, or the earlier value if the
	 * lookup failed.
	 */
	public static String getMyAdID() {
		getIdThread();
		return _myAdID;
	}
	
	
	public static boolean deviceIsRooted() {
	    return findBinary("su");
	}
	
	/**
	 * Returns true at the first listed directory containing a file named binaryName; for example
	 * "su" present at /system/xbin/su gives true and stops the loop.
	 */
	public static boolean findBinary(String binaryName) {
        boolean found = false;
        if (!found) {
            String[] places = { 
            		"/sbin/", "/system/bin/", "/system/xbin/", 
            		"/data/local/xbin/", "/data/local/bin/", 
            		"/system/sd/xbin/", "/system/bin/failsafe/", 
            		"/data/local/" };
            for (String where : places) {
                if ( new File( where + binaryName ).exists() ) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
	
	
	/**
	 * Yields 1 when auto-rotate is on and 0 when it is off or the setting cannot be read, because
	 * initialVal starts at 0.
	 */
	public static int getAutorotateSetting() {
		int initialVal = 0;
        try {
            initialVal = android.provider.Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION);
        } catch (Exception e) {
            Log.i("RotationLockUtil", "Couldn't retrieve auto rotation setting: " + e.getMessage());
        }
        return initialVal;
    }

	/**
	 * Schedules a one-shot notice at wall-clock now plus secondsFromNow; for example 3600 fires
	 * one hour after the call.
	 */
	public static void startAlarm(int AlarmIDX, String name, String title, String label, int secondsFromNow) {

        Activity act = UnityPlayer.currentActivity;

        Log.i("Unity","UnityBridge.startAlarm : " + name);

        Calendar c = Calendar.getInstance();

        c.add(Calendar.SECOND, secondsFromNow);
        
        long alarmTime = c.getTimeInMillis();

        Log.i("Unity","alarm time +" + secondsFromNow);

        NotificationManager nmgr = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, not only the one for AlarmIDX.
        nmgr.cancelAll();
        AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        
        Intent ii = new Intent(act, NoticeService.class);

        if (ii.hasExtra("name"))
        	ii.removeExtra("name");
        
        if (ii.hasExtra("title"))
        	ii.removeExtra("title");
        
        if (ii.hasExtra("label"))
        	ii.removeExtra("label");
        
        if (ii.hasExtra("index"))
        	ii.removeExtra("index");
         
        ii.putExtra("name", name);
        ii.putExtra("title", title);
        ii.putExtra("label", label);
        ii.putExtra("index", AlarmIDX);
        
        
        // PendingIntent matching ignores extras, so cancelAlarm can rebuild an equivalent
        // PendingIntent from the same service class and AlarmIDX alone, and FLAG_UPDATE_CURRENT
        // puts this call's extras into one that already exists. AlarmIDX is also the
        // notification id that cancelAlarm clears.
        PendingIntent pi = PendingIntent.getService(act, AlarmIDX, ii, PendingIntent.FLAG_UPDATE_CURRENT);

        // Drops any pending alarm held by this PendingIntent before the new time is set.
        am.cancel(pi);

        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
    }
	
	/**
	 * Rebuilds a matching PendingIntent from the class and AlarmIDX, cancels its alarm, and
	 * removes the notification whose id is AlarmIDX.
	 */
	public static void cancelAlarm(int AlarmIDX)
	{
		Activity act = UnityPlayer.currentActivity;
		 
		Intent i = new Intent(act, NoticeService.class);
		PendingIntent pi = PendingIntent.getService(act, AlarmIDX, i, 0);

		AlarmManager amgr = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
		amgr.cancel(pi);
		
		NotificationManager nmgr = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        nmgr.cancel(AlarmIDX);
	}
	
	
	/**
	 * Ties both event tracking and the people profile to DistinctID; SenderID is handed to
	 * Mixpanel's push handling.
	 */
	public static void Mixpanel_Init(String TOKEN, String DistinctID, String SenderID) {
		mixpanel = MixpanelAPI.getInstance(UnityPlayer.currentActivity, TOKEN);	
		mixpanel.identify(DistinctID);
		mixpanel.getPeople().identify(DistinctID);
		mixpanel.getPeople().initPushHandling(SenderID);
		
	}
	
	/**
	 * Copies each string pair into the event's JSON properties; null Params sends the event with
	 * none, and flush pushes the queue out right away.
	 */
	public static void Mixpanel_LogEvent(String EventID, HashMap<String, String> Params) {
		JSONObject props = new JSONObject();
		if (Params != null) {
			  for (Entry<String, String> entry : Params.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				try {
					// An entry that put rejects is logged and skipped, while the others are still
					// added.
					props.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		mixpanel.track(EventID, props);
		mixpanel.flush();
	}
	
	/**
	 * Records the amount on the identified people profile, with no extra properties.
	 */
	public static void Mixpanel_TrackCharge(float Charge) {
		mixpanel.getPeople().trackCharge(Charge, null);
	}
	
	
	/**
	 * A null map returns before anything is registered; registered super properties are attached
	 * to later tracked events.
	 */
	public static void Mixpanel_SetSuperProperty(HashMap<String, String> Props) {
		JSONObject props = new JSONObject();
		if (Props == null) return;

		  for (Entry<String, String> entry : Props.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			try {
				props.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mixpanel.registerSuperProperties(props);
	}
	
	/**
	 * Flattens a pending in-app notification into string fields, mapping its type to "mini",
	 * "takeover" or "unknown", and reports it as seen.
	 */
	public static HashMap<String, String> Mixpanel_CheckInAppNotification() {
		InAppNotification notif = mixpanel.getPeople().getNotificationIfAvailable();
		HashMap<String, String> RetVal;
		if (notif == null) {
			RetVal = EmptyHash;
		}
		else {
			RetVal = new HashMap<String, String>();
			RetVal.put("title", notif.getTitle());
			RetVal.put("body", notif.getBody());
			RetVal.put("callToAction", notif.getCallToAction());
			RetVal.put("callToActionUrl", notif.getCallToActionUrl());
			RetVal.put("imageUrl", notif.getImageUrl());
			RetVal.put("image2xUrl", notif.getImage2xUrl());
			RetVal.put("image4xUrl", notif.getImage4xUrl());
			if (notif.getType() == InAppNotification.Type.MINI)
				RetVal.put("type", "mini");
			else if (notif.getType() == InAppNotification.Type.TAKEOVER)
				RetVal.put("type", "takeover");
			else RetVal.put("type", "unknown");
			
			mixpanel.getPeople().trackNotificationSeen(notif);	
		}
		return RetVal;
	}
	
	/**
	 * OperationName must be non-null and is matched without regard to case; names other than "add"
	 * and "set" do nothing.
	 */
	public static void Mixpanel_ModifyUserProfile(String OperationName, HashMap<String, String> Params) {
		if (OperationName.equalsIgnoreCase("add")) {
			HashMap<String, Number> increments = new HashMap<String,Number>();
			  if (Params != null) {
				  for (Entry<String, String> entry : Params.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					// Each value must parse as a number; "5" becomes an increment of 5.0, and text
					// like "abc" throws NumberFormatException.
					increments.put(key, Double.valueOf(value));
				}
			}
			mixpanel.getPeople().increment(increments);
		}
		
		if (OperationName.equalsIgnoreCase("set")) {
			JSONObject props = new JSONObject();
			if (Params != null) {
				  for (Entry<String, String> entry : Params.entrySet()) {
					String key = entry.getKey();
					Object value = entry.getValue();
					try {
						props.put(key, value);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			mixpanel.getPeople().set(props);
		}		
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored statically so the static advertising-id lookup has a context.
        context = getApplicationContext();

        // Built once per activity creation, and the client is stored statically. Every static
        // GooglePlayServices_* call uses the client built by the most recent onCreate, so the one
        // it replaces is disconnected.
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        mGoogleApiClient = new GoogleApiClient.Builder(UnityPlayer.currentActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();

        Log.d("Unity","Created");
    }

    /**
     * Needs the client built in onCreate; setting the clicked flag lets a failed connection launch
     * the sign-in resolution.
     */
    public static void GooglePlayServices_Connect() {
    	Log.d("UnityBridge","GooglePlayServices_Connect");
        mGoogleApiClient.connect();
        mSignInClicked = true;
    }

    public static boolean GooglePlayServices_Connected() {
    	// No client yet means not connected.
    	if (mGoogleApiClient == null) return false;
    	return mGoogleApiClient.isConnected();
    }

    public static void GooglePlayServices_SignOut() {
    	Log.d("UnityBridge","GooglePlayServices_SignOut");
    	// Cleared first so a later connection failure does not start sign-in on its own.
    	mSignInClicked = false;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Games.signOut(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
    }

    public static void GooglePlayServices_AchievementUnlock(String achievement_id) {
    	Log.d("UnityBridge","GooglePlayServices_AchievementUnlock");
        // Unlocks and increments are sent only while connected and are otherwise dropped.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Games.Achievements.unlock(mGoogleApiClient, achievement_id);
        }
    }

    public static void GooglePlayServices_AchievementIncrement(String achievement_id, int increment) {
    	Log.d("UnityBridge","GooglePlayServices_AchievementUnlock");
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Games.Achievements.increment(mGoogleApiClient, achievement_id, increment);
        }
    }

    public static void GooglePlayServices_DisplayAchievements() {
        if (GooglePlayServices_Connected()) {
            // Its result returns to onActivityResult under RC_ACHIEVEMENTS.
            UnityPlayer.currentActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_ACHIEVEMENTS);
        }
    }

    // Swallows notice broadcasts while the game is in the foreground
    private BroadcastReceiver onNotice=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
        	             
            // The broadcast must carry extras, otherwise getExtras returns null and this line
            // throws.
            Log.d("Unity", "Aborting broadcast : " + intent.getExtras().get("name"));
        	// Stops the ordered broadcast before lower-priority receivers get it.
        	abortBroadcast();                        
        }
      };
    
    @Override
    protected void onPause() {
    	super.onPause();
    	Log.d("Unity","Paused");
    	// Pairs with the registration in onResume, so the receiver exists only while the activity
    	// is in the foreground.
    	unregisterReceiver(onNotice);
    }
    
    @SuppressLint("InlinedApi")
	@Override
    protected void onResume() {
    	super.onResume();
    	Log.d("Unity","Resumed");  	
    	IntentFilter filter=new IntentFilter("com.evnotor.popvoyage.NoticeService.BROADCAST");
        // Priority 2 puts this receiver ahead of receivers registered with lower priority for the
        // same action.
        filter.setPriority(2);
        registerReceiver(onNotice, filter);
    	
        // From API 19, sticky immersive mode hides the status and navigation bars, which come back
        // briefly on a swipe.
        if (Build.VERSION.SDK_INT >= 19) {
        	
        	int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        	
        	
        	findViewById(android.R.id.content).setSystemUiVisibility(flags);
    	}
    }
    
    protected void onDestroy() {
    	// Sends queued events before the activity goes away; skipped if Mixpanel_Init was never
    	// called.
    	if (mixpanel != null)
    		mixpanel.flush();
    	super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == RC_SIGN_IN) {
            // Whatever happens, we won't want to try and reauthenticate again
            mSignInClicked = false;
            mResolvingConnectionFailure = false;

            // A successful resolution is followed by a fresh connect to finish signing in.
            if (resultCode == RESULT_OK) {
                mGoogleApiClient.connect();
            } else {
                // Bring up an error dialog to alert the user that sign-in failed.
                BaseGameUtils.showActivityResultError(UnityPlayer.currentActivity, requestCode, resultCode, "There was an issue with sign-in, please try again later.");
            }
        }

        if(requestCode == RC_ACHIEVEMENTS){
            // 10001: the achievements screen asked for a reconnect
            if (resultCode == 10001) {

                // Disconnect from the Google Play Games API and report the connection as suspended.
                mSignInClicked = false;
                mResolvingConnectionFailure = false;

    			mGoogleApiClient.disconnect();
                onConnectionSuspended(10001);
    		}
        }
    }


    /**
     * Runs synchronously; IOException and GooglePlayServicesNotAvailableException are ignored
     * silently, and other listed failures are printed, each leaving the id unchanged.
     */
    public static void getIdThread(){

        try {
            _myAdID = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (IOException e) {
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d("Unity", "onConnected");
        // Unity receives only the event name as the method, with an empty message.
        UnityPlayer.UnitySendMessage("GamePlayServices", "onConnected", "");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("Unity", "onConnectionSuspended");
        UnityPlayer.UnitySendMessage("GamePlayServices", "onConnectionSuspended", "");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("Unity", "onConnectionFailed");
        // Unity is told of every failure, even when a resolution is already under way.
        UnityPlayer.UnitySendMessage("GamePlayServices", "onConnectionFailed", "");
        if (mResolvingConnectionFailure) {
            // Already resolving
            return;
        }

        // If the sign in button was clicked or if auto sign-in is enabled, launch the sign-in flow
        if (mSignInClicked || mAutoStartSignInflow) {
            // For example, the first failure with auto-start on clears both triggers and marks
            // resolving, so later failures do nothing until onActivityResult resets the flag.
            mAutoStartSignInflow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;

            // Attempt to resolve the connection failure using BaseGameUtils.
            if (!BaseGameUtils.resolveConnectionFailure(this,
                    mGoogleApiClient, connectionResult,
                    RC_SIGN_IN, "There was an issue with sign-in, please try again later.")) {
                // No resolution activity was started, so the flag is reset to let the next Connect
                // try again.
                mResolvingConnectionFailure = false;
            }
        }
    }
}
