/*
 * Handles the baltop command: a header, then one line per account from EconomyManager's ranking,
 * richest first. The manager clamps the count to 1..50.
 */
package ua.brabetro.simpleeconomy.command;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

import ua.brabetro.simpleeconomy.service.EconomyManager;
import ua.brabetro.simpleeconomy.storage.AccountSnapshot;
import ua.brabetro.simpleeconomy.util.MessageUtil;

public final class BaltopCommand implements TabExecutor {

    /**
     * Used when baltop is typed with no argument.
     */
    private static final int DEFAULT_COUNT = 10;

    private final EconomyManager economyManager;
    private final MessageUtil messages;

    public BaltopCommand(EconomyManager economyManager, MessageUtil messages) {
        this.economyManager = Objects.requireNonNull(economyManager, "economyManager");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("simpleeconomy.baltop")) {
            messages.send(sender, "no-permission");
            return true;
        }
        // Zero arguments give 10 and one argument gives its parsed value. Two or more, or a
        // non-number, give null, and null means the usage message. Zero and negative numbers pass
        // this check and go to the manager, which clamps them: "baltop 0" lists one line.
        Integer count = args.length == 0 ? Integer.valueOf(DEFAULT_COUNT) : args.length == 1 ? parseCount(args[0]) : null;
        if (count == null) {
            messages.send(sender, "usage-baltop");
            return true;
        }

        // The tests show the list is ordered richest first, with ties broken by name.
        List<AccountSnapshot> top = economyManager.getTopBalances(count);
        messages.send(sender, "baltop-header");
        // Ranks count from 1 because i starts at 0. The header is sent even when the list is
        // empty.
        for (int i = 0; i < top.size(); i++) {
            messages.send(sender, "baltop-entry", Map.of(
                    "rank", String.valueOf(i + 1),
                    "player", top.get(i).username(),
                    "balance", economyManager.formatCents(top.get(i).balanceCents())
            ));
        }
        return true;
    }

    /**
     * The result is a boxed Integer so that null can mark text that is not a whole number, such as
     * "x" or "1.5".
     */
    private static Integer parseCount(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // No suggestions are offered for the count.
        return Collections.emptyList();
    }
}
