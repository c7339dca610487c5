/* Stand-in for the Paper API (not the real one): only the members that SimpleEconomy and the stand-in server use. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();
}
