/*
 * Resolves typed names through the server: an online player by exact name, or a player the server
 * already knows without a remote lookup.
 */
package ua.brabetro.simpleeconomy.service;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class BukkitPlayerLookup implements PlayerLookup {

    @Override
    public Optional<ResolvedPlayer> findOnlineExact(String name) {
        Player player = Bukkit.getPlayerExact(name);
        return player == null ? Optional.empty() : Optional.of(new ResolvedPlayer(player.getUniqueId(), player.getName()));
    }

    /** Uses the server's cached name, or the typed one where the server has none. */
    @Override
    public Optional<ResolvedPlayer> findOfflineCached(String name) {
        OfflinePlayer player = Bukkit.getOfflinePlayerIfCached(name);
        if (player == null) {
            return Optional.empty();
        }
        return Optional.of(new ResolvedPlayer(player.getUniqueId(), player.getName() != null ? player.getName() : name));
    }
}
