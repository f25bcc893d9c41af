/*
 * Gates a timed block behind a one-use token flow that is bound to a persisted state holding an
 * epoch, a descriptor, an active flag and a list of seen keys. A caller first binds a descriptor
 * to the current epoch with checkDescriptor. issueToken then hands out an in-memory token for each
 * unseen key, and redeem consumes that token within a duration, records the key and sets the
 * settings' blocked-until time. Persisted changes go through save, which writes JSON to the
 * store's preferences and, on failure, disables the gate and drops all tokens. Public methods
 * other than save are synchronized on the instance.
 */
package app.gating;

import android.app.NotificationManager;
import android.os.SystemClock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import config.GateConfig;
import config.GateSettings;
import timing.GateClock;
import gatestate.ExpiryFilter;
import gatestate.GateState;
import gatestate.GateStore;
import gatestate.Token;

public final class ExposureGate {
    public final Object store;
    public final Object settings;
    public final Object clock;
    /**
     * Holds outstanding tokens keyed by token id, only in memory, with at most four at a time.
     */
    public final Serializable entries;
    public Object state;
    /**
     * Turned off when loading or saving fails; a later successful save turns it back on.
     */
    public boolean enabled;
    public boolean suppressed;
    /**
     * True once the state was loaded from or written to the store; reset uses it to decide whether
     * to write.
     */
    public boolean persisted;

    public ExposureGate(GateStore store, GateSettings settings, GateClock clock) {
        this.entries = new HashMap<String, Token>();
        this.enabled = true;
        this.store = store;
        this.settings = settings;
        this.clock = clock;
        // A load error disables the gate but still leaves a fresh in-memory state below, so the
        // methods always have a state to read.
        try {
            this.state = store.load();
            this.persisted = this.state != null;
        } catch (Exception ignored) {
            this.enabled = false;
        }
        if (this.state == null) {
            this.state = new GateState(UUID.randomUUID().toString(), "", false, Collections.emptyList());
        }
    }

    public synchronized boolean checkDescriptor(String epoch, String descriptor) {
        // Only the current epoch is accepted, and descriptors longer than 2048 characters are
        // refused.
        if (!this.enabled || !((GateState) this.state).epoch.equals(epoch) || descriptor.length() > 2048) {
            return false;
        }
        GateState current = (GateState) this.state;
        // Once the state is active, the descriptor is fixed for that epoch, so a repeat call
        // succeeds only with the same string.
        if (current.active) {
            return current.descriptor.equals(descriptor);
        }
        return save(new GateState(epoch, descriptor, true, Collections.emptyList()));
    }

    public synchronized Token issueToken(String key) {
        long now = SystemClock.elapsedRealtime();
        ((HashMap<String, Token>) this.entries).values().removeIf(new ExpiryFilter(now));
        // A fifth outstanding token is refused, as is any key already redeemed in this epoch.
        if (
                !this.enabled
                        || this.suppressed
                        || !((GateState) this.state).active
                        || !((GateSettings) this.settings).isAllowed()
                        || ((HashMap<String, Token>) this.entries).size() >= 4
                        || ((GateState) this.state).seen.contains(key)
        ) {
            return null;
        }
        Token token = new Token(((GateState) this.state).epoch, ((GateState) this.state).descriptor, key, now);
        ((HashMap<String, Token>) this.entries).put(token.id, token);
        return token;
    }

    public synchronized boolean redeem(String tokenId, int durationMs) {
        // The token is removed before any check, so it is single use even when redemption fails.
        Token token = ((HashMap<String, Token>) this.entries).remove(tokenId);
        long now = SystemClock.elapsedRealtime();
        // The duration must be 1 to 5000 ms, and redemption must come before token.time plus
        // durationMs; for a token issued at 10000 with 3000 ms, 12999 passes and 13000 fails.
        if (
                token == null
                        || !this.enabled
                        || this.suppressed
                        || !((GateState) this.state).active
                        || !((GateState) this.state).epoch.equals(token.epoch)
                        || !((GateState) this.state).descriptor.equals(token.descriptor)
                        || durationMs < 1
                        || durationMs > 5000
                        || now < token.time
                        || now - token.time >= durationMs
                        || ((GateState) this.state).seen.contains(token.key)
                        || !((GateSettings) this.settings).isAllowed()
        ) {
            return false;
        }

        List seen = new ArrayList<>(((GateState) this.state).seen);
        seen.add(token.key);
        // Keeps only the 50 most recent keys, dropping the oldest from the front.
        while (seen.size() > 50) {
            seen.remove(0);
        }

        if (!save(new GateState(((GateState) this.state).epoch, ((GateState) this.state).descriptor, true, seen))) {
            return false;
        }

        // Permission and timing are checked again after the write, since the commit can take time;
        // the key stays recorded even if these later checks fail.
        if (!((GateSettings) this.settings).isAllowed()) {
            return false;
        }

        now = SystemClock.elapsedRealtime();
        // The block ends at issue time plus duration, which is 13000 in the example above, not at
        // redemption time plus duration.
        long expires = token.time + durationMs;
        if (now < token.time || now - token.time >= durationMs) {
            return false;
        }

        try {
            ((GateSettings) this.settings).setBlockedUntil(expires);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public synchronized void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
        // Suppressing drops outstanding tokens and cancels the gate's notification; lifting it
        // restores neither.
        if (suppressed) {
            ((HashMap<String, Token>) this.entries).clear();
            NotificationManager manager = ((GateSettings) this.settings).notificationManager;
            if (manager != null) {
                manager.cancel(791436);
            }
        }
    }

    public synchronized String reset() {
        ((HashMap<String, Token>) this.entries).clear();
        GateState fresh = new GateState(UUID.randomUUID().toString(), "", false, Collections.emptyList());
        // A state already in storage, or a gate disabled by an earlier failure, must be
        // overwritten so the new epoch survives; a successful save also re-enables the gate.
        if (this.persisted || !this.enabled) {
            if (!save(fresh)) {
                return null;
            }
        } else {
            this.state = fresh;
        }
        NotificationManager manager = ((GateSettings) this.settings).notificationManager;
        if (manager != null) {
            manager.cancel(791436);
        }
        // Returns the new random epoch for the next checkDescriptor call, or null when saving
        // failed.
        return ((GateState) this.state).epoch;
    }

    public boolean save(GateState next) {
        GateStore gateStore = (GateStore) this.store;
        boolean saved = false;
        try {
            JSONObject object = new JSONObject();
            object.put("epoch", next.epoch);
            object.put("descriptor", next.descriptor);
            object.put("active", next.active);
            object.put("seen", new JSONArray(next.seen));
            // commit writes synchronously and reports success, which decides whether the gate
            // stays enabled.
            saved = gateStore.preferences.edit().putString("state", object.toString()).commit();
        } catch (Exception ignored) {
            // a failed write is handled below like a rejected commit
        }
        // Any write failure disables the gate and revokes tokens, while the previous state stays
        // in memory.
        if (!saved) {
            this.enabled = false;
            ((HashMap<String, Token>) this.entries).clear();
            NotificationManager manager = ((GateSettings) this.settings).notificationManager;
            if (manager != null) {
                manager.cancel(791436);
            }
            return false;
        }
        this.state = next;
        this.persisted = true;
        this.enabled = true;
        return true;
    }

    // Assigns every field directly from the given values.
    public ExposureGate(String store, String settings, String clock, GateConfig state, boolean enabled, boolean suppressed, boolean persisted, Integer entries) {
        // Unlike the other constructor, this one loads nothing from the store and creates no fresh
        // state.
        this.store = store;
        this.settings = settings;
        this.clock = clock;
        this.state = state;
        this.enabled = enabled;
        this.suppressed = suppressed;
        this.persisted = persisted;
        this.entries = entries;
    }
}
