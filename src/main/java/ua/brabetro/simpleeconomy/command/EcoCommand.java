/*
 * Handles the eco command and its tab completion: give, take or set a player's balance. The target
 * is resolved and the amount parsed through EconomyManager as PayCommand does (zero only for set),
 * and the status that comes back is mapped to a message for the sender.
 */
package ua.brabetro.simpleeconomy.command;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

import ua.brabetro.simpleeconomy.service.EconomyManager;
import ua.brabetro.simpleeconomy.service.ResolvedPlayer;
import ua.brabetro.simpleeconomy.util.MessageUtil;

public final class EcoCommand implements TabExecutor {

    /**
     * This list both checks the action and supplies its completions, in this order.
     */
    private static final List<String> ACTIONS = List.of("give", "take", "set");

    private final EconomyManager economyManager;
    private final MessageUtil messages;

    public EcoCommand(EconomyManager economyManager, MessageUtil messages) {
        this.economyManager = Objects.requireNonNull(economyManager, "economyManager");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("simpleeconomy.admin")) {
            messages.send(sender, "no-permission");
            return true;
        }
        // Any argument count other than three leaves the action empty, which ACTIONS does not
        // contain, so one check covers both a wrong count and an unknown word such as "add".
        // Lowercasing with Locale.ROOT lets "GIVE" match without locale-specific case rules
        // changing letters.
        String action = args.length == 3 ? args[0].toLowerCase(Locale.ROOT) : "";
        if (!ACTIONS.contains(action)) {
            messages.send(sender, "usage-eco");
            return true;
        }

        // The player is resolved before the amount is parsed, so an unknown name is reported even
        // when the amount is also bad.
        Optional<ResolvedPlayer> resolved = economyManager.resolvePlayer(args[1]);
        if (resolved.isEmpty()) {
            messages.send(sender, "player-not-found", Map.of("player", args[1]));
            return true;
        }
        ResolvedPlayer target = resolved.get();

        // Zero is allowed only for set: "eco set Bob 0" succeeds, while "eco give Bob 0" answers
        // "Invalid amount: 0". A negative amount is refused even for set.
        EconomyManager.ParsedAmount parsed = economyManager.parseCommandAmount(args[2], action.equals("set"));
        if (!parsed.isSuccess()) {
            // Refusals reuse PayCommand's messages and quote the amount as it was typed.
            PayCommand.sendAmountRefusal(sender, messages, economyManager, parsed.status(), args[2]);
            return true;
        }

        EconomyManager.BalanceMutationResult result = switch (action) {
            case "give" -> economyManager.deposit(target.uuid(), target.name(), parsed.cents());
            case "take" -> economyManager.withdraw(target.uuid(), target.name(), parsed.cents());
            // default stands for set, because the ACTIONS check has already reduced action to
            // give, take or set.
            default -> economyManager.setBalance(target.uuid(), target.name(), parsed.cents());
        };
        // Formatted once, because both the success and the insufficient-funds messages show the
        // new balance.
        String balance = economyManager.formatCents(result.balanceCents());
        switch (result.status()) {
            // The message key is built from the action: eco-give, eco-take or eco-set. Name and
            // amount come from the result, so the reply shows the resolved name and the cents
            // actually applied.
            case SUCCESS -> messages.send(sender, "eco-" + action, Map.of(
                    "player", result.playerName(),
                    "amount", economyManager.formatCents(result.amountCents()),
                    "balance", balance
            ));
            // Only take can end here; the test shows "Bob has only $100.00." when 100.01 is taken
            // from 100.00.
            case INSUFFICIENT_FUNDS -> messages.send(sender, "eco-insufficient-funds",
                    Map.of("player", result.playerName(), "balance", balance));
            // Any other status, such as MAX_BALANCE_EXCEEDED from an over-large give, falls
            // through to the shared amount refusal.
            default -> PayCommand.sendAmountRefusal(sender, messages, economyManager, result.status(), args[2]);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("simpleeconomy.admin")) {
            return Collections.emptyList();
        }
        // args.length is the position being typed. The first position gets actions filtered by a
        // lower-cased prefix ("g" gives give), the second gets player names, the third gets
        // amounts, and anything later gets nothing.
        return switch (args.length) {
            case 1 -> ACTIONS.stream().filter(a -> a.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
            case 2 -> PayCommand.suggestPlayerNames(sender, economyManager, args[1]);
            case 3 -> PayCommand.suggestAmounts(args[2]);
            default -> Collections.emptyList();
        };
    }
}
