/*
 * Defines how EconomyManager turns a typed name into a ResolvedPlayer, either online or from
 * cached offline data, plus an online check by UUID.
 */
package ua.brabetro.simpleeconomy.service;

import java.util.Optional;
import java.util.UUID;

/**
 * Thin abstraction over player-name resolution used by {@link EconomyManager}.
 */
public interface PlayerLookup {

    /** Returns an online player whose name matches {@code name}, if any. */
    Optional<ResolvedPlayer> findOnlineExact(String name);

    /** Returns a known offline player by name, if any. */
    Optional<ResolvedPlayer> findOfflineCached(String name);

    /** Default implementation always returns false. */
    default boolean isOnline(UUID uuid) {
        // Implementations that don't override this treat every player as offline.
        return false;
    }
}
