/*
 * Robolectric tests call FlurryBridge and compare, line for line, what the stubbed FlurryAgent
 * logs under its tag, so each expected list is the exact sequence of reports. launch() drops the
 * singleton by reflection so session state and settings from one test never reach the next. The
 * tests fix several rules. The key is trimmed. A session start asked for before init is held until
 * init gets a non-blank key. Events outside a session or with blank names are dropped, and event
 * parameters are split on the separator. User id, age and gender each have their own checks.
 */
package com.evvivan.u3d.plugins.flurry;

import static org.junit.Assert.*;

import com.evnotor.popvoyage.UnityBridge;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlurryBridgeTest {
    private FlurryBridge flurry;

    /** Launches the game and drops the singleton, so that getInstance builds it afresh. */
    @Before
    public void launch() throws Exception {
        // Launching sets UnityPlayer.currentActivity, which PluginHelper reads for its package
        // manager.
        Robolectric.buildActivity(UnityBridge.class).setup();
        Field instance = FlurryBridge.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        flurry = FlurryBridge.getInstance();
    }

    private void startSession() {
        flurry.init("KEY", true, false, false, false, false);
        flurry.startSession();
    }

    /**
     * Messages keep log order, so the assertions also check ordering and catch duplicates.
     */
    private static List<String> reported() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) messages.add(item.msg);
        return messages;
    }

    @Test
    public void sessionStartsWithTrimmedKeyAndEnds() {
        flurry.init("  KEY  ", true, false, false, false, false);
        flurry.startSession();
        flurry.endSession();
        assertEquals(List.of("session start KEY", "session end"), reported());
    }

    @Test
    public void startBeforeInitIsReplayedByInitButNotByBlankKey() {
        flurry.startSession();
        flurry.init("  ", true, false, false, false, false);
        assertTrue(reported().isEmpty());
        flurry.init("KEY", true, false, false, false, false);
        assertEquals(List.of("session start KEY"), reported());
    }

    @Test
    public void eventsAreDroppedOutsideSessionAndWithBlankName() {
        flurry.logEvent("early", null, false);
        startSession();
        flurry.logEvent("  ", null, false);
        flurry.logEvent(null, null, false);
        flurry.logEvent(" level_up ", null, true);
        assertEquals(List.of("session start KEY", "event level_up timed=true"), reported());
    }

    @Test
    public void eventParametersGoUnderTheirKeysOrNumberedOnesSkippingNulls() {
        startSession();
        String sep = flurry.getParamSeparator();
        // Elements without the separator are numbered param0, param1 in order, and a null element
        // takes no number.
        flurry.logEvent("buy", new String[] {"item" + sep + "sail", "x", null, "y"}, false);
        assertEquals("event buy {item=sail, param0=x, param1=y} timed=false", reported().get(1));
    }

    @Test
    public void timedEventsEndWithOrWithoutParameters() {
        // Ending a timed event needs no session, and null parameters lead to the end call without
        // a map.
        flurry.endTimedEvent("voyage", new String[] {"port|||Lisbon", "calm"});
        flurry.endTimedEvent("voyage", null);
        assertEquals(List.of("end voyage {port=Lisbon, param0=calm}", "end voyage"), reported());
    }

    @Test
    public void errorsAndPageViewsAreReported() {
        flurry.logError("E1", "boom", "Crash");
        flurry.logPageView();
        assertEquals(List.of("error E1: boom", "page view"), reported());
    }

    @Test
    public void userIdAgeAndGenderFollowTheirRules() {
        // Only the non-blank id must reach the agent, and the userId field must be null
        // afterwards.
        flurry.setUserId("captain");
        flurry.setUserId("  ");
        assertNull(flurry.userId);
        // An age of 0 is not reported; true maps to gender 0 and false to 1.
        flurry.setAge(0);
        flurry.setAge(30);
        flurry.setGender(true);
        flurry.setGender(false);
        assertEquals(List.of("user captain", "age 30", "gender 0", "gender 1"), reported());
    }
}
