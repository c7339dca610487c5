/*
 * Handles the pay command and its tab completion. onCommand checks permission, player sender and
 * argument count, resolves the target through EconomyManager, rejects self-payment, and parses the
 * amount into cents. It then asks the manager to transfer and maps the returned status to a
 * message for the sender, plus one for the recipient if online. Tab completion offers target names
 * from online players and the manager's known names, and fixed amounts for the second argument.
 */
package ua.brabetro.simpleeconomy.command;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import ua.brabetro.simpleeconomy.service.EconomyManager;
import ua.brabetro.simpleeconomy.service.ResolvedPlayer;
import ua.brabetro.simpleeconomy.util.MessageUtil;

public final class PayCommand implements TabExecutor {

    /**
     * Fixed hints for the amount argument, filtered by prefix: typing 1 offers 10, 100 and 1000.
     */
    private static final List<String> AMOUNT_SUGGESTIONS = List.of("10", "50", "100", "1000");

    private final EconomyManager economyManager;
    private final MessageUtil messages;

    public PayCommand(EconomyManager economyManager, MessageUtil messages) {
        this.economyManager = Objects.requireNonNull(economyManager, "economyManager");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch returns true, so Bukkit never prints the plugin.yml usage text; errors go
        // out as MessageUtil keys instead.
        if (!sender.hasPermission("simpleeconomy.pay")) {
            messages.send(sender, "no-permission");
            return true;
        }
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        if (args.length != 2) {
            messages.send(sender, "usage-pay");
            return true;
        }

        // The name is resolved before the amount is parsed, so an unknown player is reported even
        // when the amount is also bad.
        Optional<ResolvedPlayer> resolved = economyManager.resolvePlayer(args[0]);
        if (resolved.isEmpty()) {
            messages.send(sender, "player-not-found", Map.of("player", args[0]));
            return true;
        }
        ResolvedPlayer target = resolved.get();
        if (target.uuid().equals(player.getUniqueId())) {
            // Explicit self-pay guard before parsing the amount.
            messages.send(sender, "cannot-pay-self");
            return true;
        }

        // A parse failure with MAX_BALANCE_EXCEEDED gets the limit message showing the formatted
        // maximum; any other failure echoes the raw text as an invalid amount.
        EconomyManager.ParsedAmount parsed = economyManager.parseCommandAmount(args[1], false);
        if (!parsed.isSuccess()) {
            sendAmountRefusal(sender, messages, economyManager, parsed.status(), args[1]);
            return true;
        }

        // Funds and limit checks come back as statuses from the manager; this command only
        // validates input and reports the outcome.
        EconomyManager.TransferResult result = economyManager.transfer(
                player.getUniqueId(),
                player.getName(),
                target.uuid(),
                target.name(),
                parsed.cents()
        );

        switch (result.status()) {
            case SUCCESS -> {
                // Formatted once and reused in both the sender's and the recipient's message.
                String formattedAmount = economyManager.formatCents(result.amountCents());
                messages.send(player, "pay-sent", Map.of(
                        "amount", formattedAmount,
                        "target", result.targetName(),
                        "balance", economyManager.formatCents(result.senderBalanceCents())
                ));
                // Notify the recipient if they are online.
                Player targetOnline = Bukkit.getPlayer(target.uuid());
                // The transfer is already done; an offline recipient just gets no notice.
                if (targetOnline != null) {
                    messages.send(targetOnline, "pay-received", Map.of(
                            "amount", formattedAmount,
                            "sender", result.senderName(),
                            "balance", economyManager.formatCents(result.targetBalanceCents())
                    ));
                }
            }
            case INSUFFICIENT_FUNDS -> messages.send(player, "insufficient-funds",
                    Map.of("balance", economyManager.formatCents(result.senderBalanceCents())));
            case MAX_BALANCE_EXCEEDED -> messages.send(player, "max-balance-exceeded",
                    Map.of("balance", economyManager.formatCents(economyManager.getMaxBalanceCents())));
            // Handled even though self-payment was checked above, because transfer can return this
            // status on its own.
            case CANNOT_PAY_SELF -> messages.send(player, "cannot-pay-self");
            // Any other status falls back to the invalid-amount message with the raw argument.
            default -> messages.send(player, "invalid-amount", Map.of("amount", args[1]));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("simpleeconomy.pay")) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            return suggestPlayerNames(sender, economyManager, args[0]);
        }
        if (args.length == 2) {
            return suggestAmounts(args[1]);
        }
        return Collections.emptyList();
    }

    /**
     * Target names for the player argument of /pay, /balance and /eco: online players plus the
     * manager's known names, matched by prefix ignoring case, with the sender left out.
     */
    static List<String> suggestPlayerNames(CommandSender sender, EconomyManager economyManager, String typed) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        // Exclude the sender from target suggestions.
        String selfName = sender instanceof Player p ? p.getName() : null;

        // Online players plus names known to the economy manager.
        Set<String> names = new LinkedHashSet<>();
        // The LinkedHashSet drops exact duplicates between online and known names, but names
        // differing only in case both remain.
        for (Player online : Bukkit.getOnlinePlayers()) {
            names.add(online.getName());
        }
        names.addAll(economyManager.getKnownPlayerNames());

        // Example: sender Alex typing al with names Alex, alice and Bob gets only alice, since
        // both the self filter and the prefix match ignore case.
        return names.stream()
                .filter(name -> selfName == null || !name.equalsIgnoreCase(selfName))
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /** The limit message with the formatted maximum for MAX_BALANCE_EXCEEDED, else invalid-amount with the raw text. */
    static void sendAmountRefusal(CommandSender sender, MessageUtil messages, EconomyManager economyManager,
                                  EconomyManager.OperationStatus status, String rawAmount) {
        if (status == EconomyManager.OperationStatus.MAX_BALANCE_EXCEEDED) {
            messages.send(sender, "max-balance-exceeded",
                    Map.of("balance", economyManager.formatCents(economyManager.getMaxBalanceCents())));
        } else {
            messages.send(sender, "invalid-amount", Map.of("amount", rawAmount));
        }
    }

    static List<String> suggestAmounts(String typed) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        return AMOUNT_SUGGESTIONS.stream()
                .filter(s -> s.startsWith(prefix))
                .toList();
    }
}
