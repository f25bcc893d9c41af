package config;

import android.app.NotificationManager;
import android.content.SharedPreferences;

public final class GateSettings {
    // May be null: then nothing is allowed and nothing is cancelled.
    public final NotificationManager notificationManager;
    public final SharedPreferences preferences;

    public GateSettings(SharedPreferences preferences, NotificationManager notificationManager) {
        this.preferences = preferences;
        this.notificationManager = notificationManager;
    }

    // Whether this app may post notifications.
    public boolean isAllowed() {
        return notificationManager != null && notificationManager.areNotificationsEnabled();
    }

    // Stores the end of the block, in elapsedRealtime milliseconds.
    public void setBlockedUntil(long until) {
        if (!preferences.edit().putLong("blockedUntil", until).commit()) {
            throw new IllegalStateException("blockedUntil not saved");
        }
    }
}
