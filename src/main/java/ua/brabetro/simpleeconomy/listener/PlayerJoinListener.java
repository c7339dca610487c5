/*
 * Forwards each player join to EconomyManager.handlePlayerJoin with the player's UUID and current
 * name.
 */
package ua.brabetro.simpleeconomy.listener;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import ua.brabetro.simpleeconomy.service.EconomyManager;

public final class PlayerJoinListener implements Listener {

    private final EconomyManager economyManager;

    public PlayerJoinListener(EconomyManager economyManager) {
        this.economyManager = Objects.requireNonNull(economyManager, "economyManager");
    }

    /**
     * LOWEST priority runs before other plugins' join handlers, so they see the account already
     * handled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        economyManager.handlePlayerJoin(
                event.getPlayer().getUniqueId(),
                event.getPlayer().getName()
        );
    }
}
