/*
 * Decides whether the running server is new enough by parsing Bukkit's version string into
 * numbers. Any string it cannot parse counts as unsupported.
 */
package dev.evrilor.truesleeping;

import org.bukkit.Bukkit;

final class VersionGate {
    private VersionGate() {
    }

    static boolean isSupported() {
        String version = Bukkit.getBukkitVersion();
        // Drops everything from the first hyphen. For example, "1.20.4-R0.1-SNAPSHOT" becomes
        // "1.20.4".
        int suffix = version.indexOf('-');
        if (suffix >= 0) {
            version = version.substring(0, suffix);
        }
        String[] parts = version.split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            // Major versions of 26 and above are accepted without checking minor or patch.
            if (major >= 26) {
                return true;
            }
            if (major != 1 || parts.length < 2) {
                return false;
            }
            int minor = Integer.parseInt(parts[1]);
            if (minor == 20) {
                // A missing patch counts as 0. "1.20" is rejected, "1.20.3" is accepted, and
                // "1.21" passes below.
                int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
                return patch >= 3;
            }
            return minor > 20;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}
