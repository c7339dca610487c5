/*
 * SimpleEconomy as Vault's Economy provider: every call goes through the plugin's EconomyManager,
 * Vault's dollar amounts parsed into cents by the manager's Vault parsers. Names are resolved with
 * resolvePlayer, world arguments are ignored and banks are not supported.
 */
package ua.brabetro.simpleeconomy.vault;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;

import ua.brabetro.simpleeconomy.SimpleEconomyPlugin;
import ua.brabetro.simpleeconomy.service.EconomyManager;
import ua.brabetro.simpleeconomy.service.ResolvedPlayer;

/**
 * Every Vault entry point turns its player argument into an Optional<ResolvedPlayer> and hands it
 * to a private helper. The world-name overloads call the overloads without a world.
 */
public final class VaultHook implements Economy {

    /**
     * Kept only for isEnabled and getName, so the provider reports the plugin's own state and
     * name.
     */
    private final SimpleEconomyPlugin plugin;
    private final EconomyManager economyManager;

    /**
     * Private, so register is the only place an instance is made.
     */
    private VaultHook(SimpleEconomyPlugin plugin, EconomyManager economyManager) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.economyManager = Objects.requireNonNull(economyManager, "economyManager");
    }

    /** Registers a provider over the manager; the plugin's onDisable unregisters it. */
    public static void register(SimpleEconomyPlugin plugin, EconomyManager economyManager) {
        // Registers at ServicePriority.Highest, which ranks this provider above lower-priority
        // Economy providers when the services manager is asked. The plugin test finds it loaded
        // while enabled and gone after stop.
        plugin.getServer().getServicesManager()
                .register(Economy.class, new VaultHook(plugin, economyManager), plugin, ServicePriority.Highest);
    }

    @Override
    public boolean isEnabled() {
        // Follows the plugin, so a client still holding this instance after a disable sees false.
        return plugin.isEnabled();
    }

    @Override
    public String getName() {
        return plugin.getName();
    }

    @Override
    public boolean hasBankSupport() {
        return false;
    }

    @Override
    public int fractionalDigits() {
        // Two digits, matching the cents in which the manager keeps balances.
        return 2;
    }

    @Override
    public String format(double amount) {
        // The manager rounds to cents: 1234.565 becomes "$1,234.57", and NaN becomes "$0.00".
        return economyManager.formatAmount(amount);
    }

    @Override
    public String currencyNamePlural() {
        return economyManager.getCurrencyPlural();
    }

    @Override
    public String currencyNameSingular() {
        return economyManager.getCurrencySingular();
    }

    /**
     * A null player becomes empty, and every helper treats empty as an unknown player.
     */
    private static Optional<ResolvedPlayer> of(OfflinePlayer player) {
        return player == null ? Optional.empty() : Optional.of(new ResolvedPlayer(player.getUniqueId(), player.getName()));
    }

    private boolean hasAccount(Optional<ResolvedPlayer> player) {
        // True only when the manager holds an account for the UUID; resolving a name is not enough
        // on its own.
        return player.isPresent() && economyManager.hasAccount(player.get().uuid());
    }

    private double getBalance(Optional<ResolvedPlayer> player) {
        // An unknown player reads as 0.0; otherwise the cents are converted back to a double.
        return player.map(p -> EconomyManager.centsToDouble(economyManager.getBalanceCents(p.uuid()))).orElse(0.0D);
    }

    private boolean has(Optional<ResolvedPlayer> player, double amount) {
        // The amount is parsed as non-negative, so NaN, infinity or a negative value answer false.
        // A value under half a cent, such as 0.004, parses to 0 cents and is checked against the
        // balance as zero.
        EconomyManager.ParsedAmount parsed = economyManager.parseVaultNonNegativeAmount(amount);
        return player.isPresent() && parsed.isSuccess() && economyManager.has(player.get().uuid(), parsed.cents());
    }

    /** Deposits or withdraws; a FAILURE carries the asked amount and the balance as it stands. */
    private EconomyResponse change(Optional<ResolvedPlayer> player, double amount, boolean deposit) {
        // No player: FAILURE with balance 0.0 and the reason "player not found".
        if (player.isEmpty()) {
            return failure(amount, 0.0D, EconomyManager.OperationStatus.PLAYER_NOT_FOUND);
        }
        // A positive amount is rounded to cents (12.345 becomes 1235). Anything that rounds to 0,
        // such as 0.004, is INVALID_AMOUNT, and anything above the cap is MAX_BALANCE_EXCEEDED.
        EconomyManager.ParsedAmount parsed = economyManager.parseVaultPositiveAmount(amount);
        if (!parsed.isSuccess()) {
            // A bad amount still reports the player's current balance.
            return failure(amount, getBalance(player), parsed.status());
        }
        ResolvedPlayer target = player.get();
        // The resolved name is passed along with the UUID on both paths.
        EconomyManager.BalanceMutationResult result = deposit
                ? economyManager.deposit(target.uuid(), target.name(), parsed.cents())
                : economyManager.withdraw(target.uuid(), target.name(), parsed.cents());
        if (!result.isSuccess()) {
            // A refused change, such as a withdrawal beyond the balance, reports the balance from
            // the result and a reason like "insufficient funds".
            return failure(amount, EconomyManager.centsToDouble(result.balanceCents()), result.status());
        }
        // Success reports the cents that were actually applied, not the double asked for: a
        // deposit of 12.345 reports 12.35. The error message is null.
        return new EconomyResponse(EconomyManager.centsToDouble(result.amountCents()),
                EconomyManager.centsToDouble(result.balanceCents()), EconomyResponse.ResponseType.SUCCESS, null);
    }

    /** The reason is the status in words, such as "insufficient funds". */
    private static EconomyResponse failure(double amount, double balance, EconomyManager.OperationStatus status) {
        // MAX_BALANCE_EXCEEDED, for example, becomes "max balance exceeded".
        return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.FAILURE,
                status.name().toLowerCase(Locale.ROOT).replace('_', ' '));
    }

    private boolean createPlayerAccount(Optional<ResolvedPlayer> player) {
        // Returns the manager's answer. The manager tests show it is false once operations have
        // stopped.
        return player.isPresent() && economyManager.createPlayerAccount(player.get().uuid(), player.get().name());
    }

    @Override
    public boolean hasAccount(String playerName) {
        // Name overloads go through the manager's resolvePlayer, which trims the name and ignores
        // case.
        return hasAccount(economyManager.resolvePlayer(playerName));
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        return hasAccount(of(player));
    }

    @Override
    public boolean hasAccount(String playerName, String worldName) {
        // The world argument is ignored here and in every other world overload.
        return hasAccount(playerName);
    }

    @Override
    public boolean hasAccount(OfflinePlayer player, String worldName) {
        return hasAccount(player);
    }

    @Override
    public double getBalance(String playerName) {
        return getBalance(economyManager.resolvePlayer(playerName));
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return getBalance(of(player));
    }

    @Override
    public double getBalance(String playerName, String world) {
        return getBalance(playerName);
    }

    @Override
    public double getBalance(OfflinePlayer player, String world) {
        return getBalance(player);
    }

    @Override
    public boolean has(String playerName, double amount) {
        return has(economyManager.resolvePlayer(playerName), amount);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return has(of(player), amount);
    }

    @Override
    public boolean has(String playerName, String worldName, double amount) {
        return has(playerName, amount);
    }

    @Override
    public boolean has(OfflinePlayer player, String worldName, double amount) {
        return has(player, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(String playerName, double amount) {
        // Withdrawals and deposits by name share change with the OfflinePlayer overloads; only the
        // way the player is found differs.
        return change(economyManager.resolvePlayer(playerName), amount, false);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return change(of(player), amount, false);
    }

    @Override
    public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) {
        return withdrawPlayer(playerName, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) {
        return withdrawPlayer(player, amount);
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, double amount) {
        return change(economyManager.resolvePlayer(playerName), amount, true);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return change(of(player), amount, true);
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, String worldName, double amount) {
        return depositPlayer(playerName, amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) {
        return depositPlayer(player, amount);
    }

    @Override
    public boolean createPlayerAccount(String playerName) {
        return createPlayerAccount(economyManager.resolvePlayer(playerName));
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        return createPlayerAccount(of(player));
    }

    @Override
    public boolean createPlayerAccount(String playerName, String worldName) {
        return createPlayerAccount(playerName);
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player, String worldName) {
        return createPlayerAccount(player);
    }

    private static EconomyResponse noBanks() {
        // Every bank call answers NOT_IMPLEMENTED with zero amount and balance.
        return new EconomyResponse(0.0D, 0.0D, EconomyResponse.ResponseType.NOT_IMPLEMENTED,
                "SimpleEconomy does not support banks");
    }

    @Override
    public EconomyResponse createBank(String name, String player) {
        return noBanks();
    }

    @Override
    public EconomyResponse createBank(String name, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public EconomyResponse deleteBank(String name) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankBalance(String name) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankHas(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankWithdraw(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankDeposit(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankOwner(String name, String playerName) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankOwner(String name, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankMember(String name, String playerName) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankMember(String name, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public List<String> getBanks() {
        // Empty, in line with hasBankSupport returning false.
        return Collections.emptyList();
    }
}
