/*
 * Holds one epoch's gate state: its id, descriptor, active flag and redeemed keys. GateStore.load
 * builds one from the stored JSON, and the tests read it back from ExposureGate.state.
 */
package gatestate;

import java.util.List;

import config.GateConfig;

public final class GateState implements GateConfig {
    public final String epoch;
    public final String descriptor;
    public final boolean active;
    // The keys already redeemed in this epoch.
    public final List seen;

    public GateState(String epoch, String descriptor, boolean active, List seen) {
        this.epoch = epoch;
        this.descriptor = descriptor;
        this.active = active;
        this.seen = seen;
    }
}
