/*
 * Robolectric tests drive ExposureGate against real app preferences and the shadowed
 * NotificationManager. Most tests open a gate, activate it with descriptor "d", issue tokens per
 * key and redeem them by id. They assert on the saved state, blockedUntil, the entries map and
 * cancelled notifications. Time moves only through ShadowSystemClock.advanceBy, so token times
 * stay deterministic.
 */
package app.gating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import config.GateSettings;
import gatestate.GateState;
import gatestate.GateStore;
import gatestate.Token;
import timing.GateClock;

@RunWith(RobolectricTestRunner.class)
public class ExposureGateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("gate", Context.MODE_PRIVATE);
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /**
     * The store and the settings share one preferences object, so a spied object makes loading and
     * saving fail together.
     */
    private ExposureGate open(SharedPreferences preferences) {
        return new ExposureGate(new GateStore(preferences), new GateSettings(preferences, manager), new GateClock());
    }

    /**
     * The gate exposes its state as a GateConfig, and these tests rely on it being a GateState.
     */
    private static GateState state(ExposureGate gate) {
        return (GateState) gate.state;
    }

    /**
     * The first descriptor accepted for the current epoch fixes it, so later checks must pass "d"
     * again.
     */
    private static String activate(ExposureGate gate) {
        String epoch = state(gate).epoch;
        assertTrue(gate.checkDescriptor(epoch, "d"));
        return epoch;
    }

    /**
     * Posts a notification under a fixed id, runs the action, and reports whether the action
     * removed that notification.
     */
    private boolean notificationCancelled(Runnable action) {
        manager.notify(791436, new Notification());
        action.run();
        return shadowOf(manager).getNotification(791436) == null;
    }

    @Test
    public void opensFreshOrCarriesOnSavedState() {
        ExposureGate gate = open(prefs);
        assertFalse(state(gate).active);
        assertFalse(gate.checkDescriptor("other", "d"));
        String epoch = activate(gate);
        // The redeemed key is saved in seen, so a gate reopened on the same preferences refuses to
        // issue it again.
        assertTrue(gate.redeem(gate.issueToken("k").id, 3000));

        ExposureGate reopened = open(prefs);
        assertEquals(epoch, state(reopened).epoch);
        assertTrue(state(reopened).active);
        assertEquals(List.of("k"), state(reopened).seen);
        assertNull(reopened.issueToken("k"));
    }

    @Test
    public void firstDescriptorActivatesAndIsFixed() {
        ExposureGate gate = open(prefs);
        String epoch = activate(gate);
        assertTrue(gate.checkDescriptor(epoch, "d"));
        assertFalse(gate.checkDescriptor(epoch, "e"));
    }

    @Test
    public void issueTokenRefusesFifthSeenKeyAndWithoutPermission() {
        ExposureGate gate = open(prefs);
        activate(gate);
        Token token = gate.issueToken("a");
        assertNotNull(token);
        gate.issueToken("b");
        gate.issueToken("c");
        gate.issueToken("d");
        // After four keys have been issued, a fifth key is refused.
        assertNull(gate.issueToken("e"));
        assertTrue(gate.redeem(token.id, 3000));
        assertNull(gate.issueToken("a"));
        shadowOf(manager).setNotificationsEnabled(false);
        assertNull(gate.issueToken("f"));
    }

    @Test
    public void redeemBlocksOnceWithinWindow() {
        ExposureGate gate = open(prefs);
        activate(gate);
        Token token = gate.issueToken("k");
        assertTrue(gate.redeem(token.id, 3000));
        // blockedUntil is the issue time plus the duration: a token issued at t and redeemed with
        // 3000 stores t + 3000.
        assertEquals(token.time + 3000, prefs.getLong("blockedUntil", 0));
        assertEquals(List.of("k"), state(gate).seen);
        assertFalse(gate.redeem(token.id, 3000));

        // Durations of 0 and 5001 are both rejected.
        assertFalse(gate.redeem(gate.issueToken("a").id, 0));
        assertFalse(gate.redeem(gate.issueToken("b").id, 5001));
        Token late = gate.issueToken("c");
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        // The same token issued before a 3000 ms wait is now refused.
        assertFalse(gate.redeem(late.id, 3000));
    }

    @Test
    public void suppressDropsTokensUntilLifted() {
        ExposureGate gate = open(prefs);
        activate(gate);
        gate.issueToken("k");
        // Suppressing cancels the posted notification and empties entries, and issuing stays
        // refused until suppression is lifted.
        assertTrue(notificationCancelled(() -> gate.setSuppressed(true)));
        assertTrue(((Map) gate.entries).isEmpty());
        assertNull(gate.issueToken("k"));
        gate.setSuppressed(false);
        assertNotNull(gate.issueToken("k"));
    }

    @Test
    public void resetStartsNewInactiveEpoch() {
        ExposureGate gate = open(prefs);
        String epoch = activate(gate);
        gate.issueToken("k");
        String[] fresh = new String[1];
        // The array lets the lambda hand back the epoch that reset returns.
        assertTrue(notificationCancelled(() -> fresh[0] = gate.reset()));
        assertNotEquals(epoch, fresh[0]);
        assertEquals(fresh[0], state(gate).epoch);
        assertFalse(state(gate).active);
        assertTrue(((Map) gate.entries).isEmpty());
    }

    @Test
    public void unreadableStateDisablesUntilReset() {
        // Text that is not valid JSON makes GateStore.load throw, so the gate opens disabled and
        // refuses descriptors.
        prefs.edit().putString("state", "{").commit();
        ExposureGate gate = open(prefs);
        assertFalse(gate.enabled);
        assertFalse(gate.checkDescriptor(state(gate).epoch, "d"));
        assertNotNull(gate.reset());
        assertTrue(gate.enabled);
        activate(gate);
    }

    @Test
    public void failedSaveDisablesAndKeepsPreviousState() {
        SharedPreferences spied = spy(prefs);
        ExposureGate gate = open(spied);
        activate(gate);
        Token token = gate.issueToken("k");
        gate.issueToken("j");
        // Every edit now yields a mocked editor whose commit returns false, so the save inside
        // redeem fails.
        doReturn(mock(SharedPreferences.Editor.class, RETURNS_SELF)).when(spied).edit();
        assertTrue(notificationCancelled(() -> assertFalse(gate.redeem(token.id, 3000))));
        assertFalse(gate.enabled);
        // The failed save leaves seen without "k" and drops all entries, including the one for
        // "j".
        assertTrue(state(gate).seen.isEmpty());
        assertTrue(((Map) gate.entries).isEmpty());
    }

    @Test
    public void expiredTokensArePruned() {
        ExposureGate gate = open(prefs);
        activate(gate);
        for (String key : new String[] {"a", "b", "c", "d"}) {
            gate.issueToken(key);
        }
        // Now minus each issue time equals 5000, which meets ExpiryFilter's limit, so the four
        // tokens are pruned and "e" fits.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        assertNotNull(gate.issueToken("e"));
    }
}
