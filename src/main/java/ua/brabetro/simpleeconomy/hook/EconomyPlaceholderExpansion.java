/*
 * Answers PlaceholderAPI balance requests by reading the plugin's EconomyManager on each call; the
 * plugin registers it only after the manager exists.
 */
package ua.brabetro.simpleeconomy.hook;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

import ua.brabetro.simpleeconomy.SimpleEconomyPlugin;

/**
 * Exposes %simpleeconomy_balance%, %simpleeconomy_balance_raw%, and %simpleeconomy_balance_formatted%
 * via PlaceholderAPI. Registered only when PlaceholderAPI is present on the server.
 */
public final class EconomyPlaceholderExpansion extends PlaceholderExpansion {

    private final SimpleEconomyPlugin plugin;

    public EconomyPlaceholderExpansion(SimpleEconomyPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "simpleeconomy";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Keep registered across /papi reload.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player == null || params == null) {
            return "";
        }
        // The balance is read before the parameter is checked, so unknown parameters still cost a
        // lookup.
        long cents = plugin.getEconomyManager().getBalanceCents(player.getUniqueId());
        // Parameters are lowercased, so BALANCE_RAW matches too; balance and balance_formatted
        // return the same manager-formatted text.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "balance", "balance_formatted" -> plugin.getEconomyManager().formatCents(cents);
            // A plain number with a dot separator whatever the server locale: 12345 cents gives
            // 123.45.
            case "balance_raw" -> String.format(Locale.US, "%.2f", cents / 100.0);
            // null for any other parameter.
            default -> null;
        };
    }
}
