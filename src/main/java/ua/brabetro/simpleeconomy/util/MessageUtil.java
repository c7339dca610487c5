/*
 * Sends the texts under messages.<key> in the plugin's config, with each {name} replaced by the
 * value given for it.
 */
package ua.brabetro.simpleeconomy.util;

import java.util.Map;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageUtil {

    private final JavaPlugin plugin;

    public MessageUtil(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    /** A key missing from the config is sent as the key itself. */
    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = plugin.getConfig().getString("messages." + key, key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        sender.sendMessage(text);
    }
}
