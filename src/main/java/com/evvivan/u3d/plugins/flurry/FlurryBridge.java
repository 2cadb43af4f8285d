/*
 * Relays analytics calls from a Unity game to the Flurry SDK through one shared instance. init
 * stores the API key and options, then configures FlurryAgent in a task posted to the activity's
 * UI thread. Most other calls also post their work to that thread, so the tasks run in the order
 * they were posted. A session start asked for before a key exists only sets startPending, and
 * init's task replays it. Event parameters arrive as strings joined by the "|||" separator and are
 * split into a key/value map.
 */
package com.evvivan.u3d.plugins.flurry;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Interface between Unity and Flurry SDK.
 */
public class FlurryBridge {
	
	/**
	 * Name of the Unity game object that sendUnityMessage addresses.
	 */
	private static final String UNITY_OBJECT_NAME = "FlurryAnalyticsAgent";
	private static final String PARAM_SEPARATOR = "|||";
	/**
	 * The same separator escaped for split, which takes a regular expression, where a bare "|"
	 * would mean alternation.
	 */
	private static final String PARAM_SEPARATOR_REGEX = "\\|\\|\\|";
	/**
	 * Created on the first getInstance call and returned on every later one.
	 */
	private static FlurryBridge instance = null;
	
	/**
	 * Captured when the instance is built; every UI-thread task in this class is posted through
	 * this activity.
	 */
	Activity activity = UnityPlayer.currentActivity;
	
	/**
	 * Stays null until init gets a non-blank key; while it is null, a session start is deferred
	 * instead of run.
	 */
	String apiKey = null;
	
	private boolean permissionsGranted = true;
	
	/**
	 * Set and cleared only inside the posted start and end tasks; logEvent drops events while it
	 * is false.
	 */
	boolean sessionStarted = false;
	
	boolean useHttps = false;
	
	private boolean reportLocation = false;
	
	private boolean keepSessionAlive = false;
	
	boolean captureUncaughtExceptions = false;
	
	boolean verboseLogging = false;
	
	String userId = null;
	
	/**
	 * Zero means unset; setAge forwards only positive values.
	 */
	int age = 0;
	
	/**
	 * Stays -1 until setGender stores 0 for male or 1 otherwise.
	 */
	byte gender = -1;
	
	// set when a session start is requested before the api key is known;
	// the session is then started once initialization has run.
	boolean startPending = false;
	
	private FlurryBridge() {
		// Both checks run even when the first fails, and either failure clears permissionsGranted.
		if(!PluginHelper.checkPermission("android.permission.INTERNET", true, "flurry won't work")) {
			permissionsGranted = false;
		}
		if(!PluginHelper.checkPermission("android.permission.ACCESS_NETWORK_STATE", true, "flurry won't work")) {
			permissionsGranted = false;
		}
		if(!permissionsGranted) {
			
		}
	}
	
	private void sendUnityMessage(final String methodName, final String message) {
		UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, methodName, message);
	}
	
	
	private void stopSession() {
		endSessionOnUiThread();
	}
	
	final void startSessionOnUiThread() {
		// Without a key the session cannot start, so the request is recorded and init's UI task
		// replays it.
		if(apiKey != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					FlurryAgent.onStartSession(activity, apiKey);
					// Set inside the posted task, so an event posted after this start finds the
					// session started, because the UI thread runs tasks in order.
					sessionStarted = true;
				}
			});
		} else {
			startPending = true;
		}
	}
	
	private void endSessionOnUiThread() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				FlurryAgent.onEndSession(activity);
				sessionStarted = false;
			}
		});
		
	}
	
	/**
	 * @return the FlurryBridge instance. 
	 */
	public static FlurryBridge getInstance() {
		if(instance == null) {
			instance = new FlurryBridge();
		}
		return instance;
	}
	
	void startSession() {
		startSessionOnUiThread();
	}

	public void init(String apiKey, boolean useHttps, boolean reportLocation,
			boolean keepSessionAlive, boolean captureUncaughtExceptions,
			boolean verboseLogging) {
		// A blank key leaves apiKey and every option unchanged, and a pending start stays pending.
		if(StringUtils.isNullOrBlank(apiKey)) {
			PluginHelper.log("ApiKey is not supplied, " +
					"Flurry Analytics is not going to work.");
		} else {
			this.apiKey = apiKey.trim();
			
			this.useHttps = useHttps;
			this.reportLocation = reportLocation;
			this.keepSessionAlive = keepSessionAlive;
			this.captureUncaughtExceptions = captureUncaughtExceptions;
			this.verboseLogging = verboseLogging;
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(FlurryBridge.this.verboseLogging) FlurryAgent.setLogLevel(Log.VERBOSE);
					else FlurryAgent.setLogLevel(Log.ERROR);
					FlurryAgent.setVersionName(PluginHelper.getVersionName());
					FlurryAgent.setUseHttps(FlurryBridge.this.useHttps);
					FlurryAgent.setReportLocation(FlurryBridge.this.reportLocation);
					FlurryAgent.setCaptureUncaughtExceptions(FlurryBridge.this.captureUncaughtExceptions);
					FlurryAgent.setLogEnabled(true);
					// Runs after the settings above, so a deferred session starts with them in
					// place. apiKey is non-null by now, so this call posts a start task. For
					// example, startSession before init sets startPending, and init("KEY") then
					// posts this task, which posts the start.
					if(startPending) {
						startSessionOnUiThread();
						startPending = false;
					}
				}
			});
		}
		
	}

	void endSession() {
		endSessionOnUiThread();
	}
	
	public void onPause() {
	}
	
	public void onResume() {
	}
	
	public void logEvent(final String eventName, final String[] params, final boolean timed) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Events posted before a session starts or after it ends are dropped, not queued.
				if(sessionStarted) {
					if(eventName != null) {
						String trimmedEventName = eventName.trim();
						// A name that is only whitespace, such as "  ", logs nothing.
						if(trimmedEventName.length() != 0) {
							if(params != null && params.length > 0) {
								int index = 0;
								Map<String, String> paramMap = new HashMap<String, String>();
								for(int i=0; i<params.length; i++) {
									String param = params[i];
									if(param != null) {
										// Parameters are written as "key|||value"; an entry
										// without the separator is stored under an automatic key,
										// so "a|||1" and "x" give {a=1, param0=x}, and "b|||" gives
										// b an empty value. Text after a second separator is
										// discarded, and a repeated key keeps the last value.
										String[] keyValue = param.split(PARAM_SEPARATOR_REGEX, -1);
										if(keyValue.length > 1) {
											paramMap.put(keyValue[0], keyValue[1]);
										} else if(keyValue.length == 1) {
											// The counter advances only for entries without a key,
											// so keyed entries leave no gaps in the numbering, and
											// unkeyed ones are numbered param0, param1, and so on.
											paramMap.put("param"+index, keyValue[0]);
											index ++;
										}
									}
								}
								// With timed true, the event stays open until endTimedEvent is
								// called with the same trimmed name.
								FlurryAgent.logEvent(trimmedEventName, paramMap, timed);
							} else {
								FlurryAgent.logEvent(trimmedEventName, timed);
							}
						}
					}
				}
			}
		});
		
	}
	
	public void endTimedEvent(final String eventName, final String[] params) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Unlike logEvent, this runs whether or not a session has started. The name is
				// trimmed as logEvent trims it, so both name the same event.
				String trimmedEventName = eventName != null ? eventName.trim() : null;
				// Builds the parameter map with the same rules as logEvent, including the param0,
				// param1 keys for entries without a separator.
				if(params != null && params.length != 0) {
					int index = 0;
					Map<String, String> paramMap = new HashMap<String, String>();
					for(int i=0; i<params.length; i++) {
						String param = params[i];
						if(param != null) {
							String[] keyValue = param.split(PARAM_SEPARATOR_REGEX, -1);
							if(keyValue.length > 1) {
								paramMap.put(keyValue[0], keyValue[1]);
							} else if(keyValue.length == 1) {
								paramMap.put("param"+index, keyValue[0]);
								index ++;
							}
						}
					}
					FlurryAgent.endTimedEvent(trimmedEventName, paramMap);
				} else {
					FlurryAgent.endTimedEvent(trimmedEventName);
				}
			}
		});
		
	}

	public void logError(final String errorId, final String message, final String errorClass) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A new Exception supplies the throwable that onError takes; its stack trace is
				// that of this UI-thread task.
				Exception e = new Exception();
				FlurryAgent.onError(errorId, message, e);
			}
		});
		
	}

	public void logPageView() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FlurryAgent.onPageView();
			}
		});
		
	}

	public void onDestroy() {
	}

	public void setUserId(final String id) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A blank id is stored as null and nothing is sent, so an id set earlier stays in
				// effect in Flurry; " " gives null, and "abc" is forwarded.
				if(id != null && id.trim().length() == 0) {
					userId = null;
				} else {
					userId = id;
				}
				if(userId != null) {
					FlurryAgent.setUserId(userId);
				}
			}
		});
	}

	public void setAge(final int age) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FlurryBridge.this.age = age;
				// An age of zero or below is stored but never sent.
				if(FlurryBridge.this.age > 0) {
					FlurryAgent.setAge(FlurryBridge.this.age);
				}
			}
		});
	}

	public void setGender(final boolean isMale) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isMale) {
					gender = 0;
				} else {
					gender = 1;
				}
				FlurryAgent.setGender(gender);
			}
		});
		
	}

	public void setLocation(double latitude, double longitude) {
	}

	public void setReportingInterval(final int seconds) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
		
	}
	
	/**
	 * Get the separator string that separates parameters. 
	 * 
	 * @return the separator string that separates parameters. 
	 */
	public String getParamSeparator() {
		// Callers join a key and a value with this text, as in "level|||3", for logEvent and
		// endTimedEvent.
		return PARAM_SEPARATOR;
	}
	
}
