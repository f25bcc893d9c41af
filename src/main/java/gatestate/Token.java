/*
 * Records one issued token: a fresh random id, the epoch, descriptor and key it was issued for,
 * and its issue time, which ExpiryFilter compares with now.
 */
package gatestate;

import java.util.UUID;

public final class Token {
    public final String id;
    public final String epoch;
    public final String descriptor;
    public final String key;
    // elapsedRealtime milliseconds at issue.
    public final long time;

    public Token(String epoch, String descriptor, String key, long time) {
        this.id = UUID.randomUUID().toString();
        this.epoch = epoch;
        this.descriptor = descriptor;
        this.key = key;
        this.time = time;
    }
}
