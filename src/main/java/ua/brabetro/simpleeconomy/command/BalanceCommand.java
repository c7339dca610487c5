/*
 * Handles the balance command and its tab completion: a player's own balance without arguments,
 * or the balance of the player that a typed name resolves to through EconomyManager.
 */
package ua.brabetro.simpleeconomy.command;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import ua.brabetro.simpleeconomy.service.EconomyManager;
import ua.brabetro.simpleeconomy.service.ResolvedPlayer;
import ua.brabetro.simpleeconomy.util.MessageUtil;

/**
 * Every branch returns true, so the server never prints the command's own usage text; wrong
 * arguments get the usage-balance message instead.
 */
public final class BalanceCommand implements TabExecutor {

    private final EconomyManager economyManager;
    private final MessageUtil messages;

    public BalanceCommand(EconomyManager economyManager, MessageUtil messages) {
        // A missing dependency fails here, when the command is built, rather than on the first
        // command a player sends.
        this.economyManager = Objects.requireNonNull(economyManager, "economyManager");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check runs before anything else, so a sender without
        // simpleeconomy.balance gets no-permission even when asking about another player, and
        // never sees the usage line.
        if (!sender.hasPermission("simpleeconomy.balance")) {
            messages.send(sender, "no-permission");
            return true;
        }
        // Only a player with no arguments sees their own balance. A player who types one name
        // falls through to the lookup below, just as the console does.
        if (args.length == 0 && sender instanceof Player player) {
            messages.send(sender, "balance",
                    Map.of("balance", economyManager.formatCents(economyManager.getBalanceCents(player.getUniqueId()))));
            return true;
        }
        // The console has no balance of its own, so it must name a player.
        if (args.length != 1) {
            messages.send(sender, "usage-balance");
            return true;
        }
        // The raw argument goes to resolvePlayer, and the tests show the match ignores case:
        // "balance bob" finds Bob. The reply then shows the resolved name, not the typed one.
        Optional<ResolvedPlayer> resolved = economyManager.resolvePlayer(args[0]);
        if (resolved.isEmpty()) {
            messages.send(sender, "player-not-found", Map.of("player", args[0]));
            return true;
        }
        messages.send(sender, "balance-other", Map.of(
                "player", resolved.get().name(),
                "balance", economyManager.formatCents(economyManager.getBalanceCents(resolved.get().uuid()))
        ));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions come only while the first argument is typed. PayCommand's helper leaves out
        // the sender's own name: in the tests, "tab Alex balance " offers only Bob.
        if (!sender.hasPermission("simpleeconomy.balance") || args.length != 1) {
            return Collections.emptyList();
        }
        return PayCommand.suggestPlayerNames(sender, economyManager, args[0]);
    }
}
