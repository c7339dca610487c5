/*
 * Tests EconomyManager on its own, without a server: amounts parsed from commands and from Vault
 * doubles, sanitising of configured limits, deposit, withdraw and transfer bounds, refusal after
 * stop, name resolution, the top list and formatting. The storage file is never opened and the
 * lookup finds nobody, so only accounts loaded or joined in a test exist, and names resolve only
 * through the manager's own index. manager() starts players at 10,000 cents with a cap of 100,000.
 */
package ua.brabetro.simpleeconomy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ua.brabetro.simpleeconomy.service.EconomyManager.OperationStatus;
import ua.brabetro.simpleeconomy.storage.AccountSnapshot;
import ua.brabetro.simpleeconomy.storage.SqliteEconomyStorage;

class EconomyManagerTest {

    /**
     * Two fixed UUIDs that differ only in their low bits.
     */
    private static final UUID ALEX = new UUID(0, 1);
    private static final UUID BOB = new UUID(0, 2);

    @TempDir
    Path folder;

    /** A storage that was never opened drops every save, so the manager is tested on its own. */
    private EconomyManager manager(double starting, double max, boolean allowOffline) {
        // Both lookups answer empty, so resolvePlayer can only find accounts the manager already
        // holds.
        PlayerLookup nobodyOnline = new PlayerLookup() {
            @Override
            public Optional<ResolvedPlayer> findOnlineExact(String name) {
                return Optional.empty();
            }

            @Override
            public Optional<ResolvedPlayer> findOfflineCached(String name) {
                return Optional.empty();
            }
        };
        return new EconomyManager(new SqliteEconomyStorage(folder.resolve("economy.db").toFile(), Logger.getAnonymousLogger()),
                nobodyOnline, starting, max, "$", "Dollar", "Dollars", allowOffline);
    }

    private EconomyManager manager() {
        return manager(100.0, 1000.0, true);
    }

    @Test
    void parseCommandAmountRules() {
        EconomyManager economy = manager();
        // Null, blank, letters, a grouping comma, a negative, zero when zero is not allowed, and
        // three decimal places all count as invalid.
        for (String bad : new String[] {null, "", "  ", "abc", "1,000", "-1", "0", "1.005"}) {
            assertEquals(OperationStatus.INVALID_AMOUNT, economy.parseCommandAmount(bad, false).status(), bad);
        }
        // Zero is accepted only when the second argument is true.
        assertEquals(new EconomyManager.ParsedAmount(OperationStatus.SUCCESS, 0), economy.parseCommandAmount("0", true));
        // A trailing zero past two places still gives 150 cents, and exponent notation works: 1e3
        // is 1000.00, or 100,000 cents.
        assertEquals(150, economy.parseCommandAmount("1.500", false).cents());
        assertEquals(100_000, economy.parseCommandAmount("1e3", false).cents());
        // Values over the 1000.00 cap, even an enormous exponent, report MAX_BALANCE_EXCEEDED
        // rather than INVALID_AMOUNT.
        assertEquals(OperationStatus.MAX_BALANCE_EXCEEDED, economy.parseCommandAmount("1000.01", false).status());
        assertEquals(OperationStatus.MAX_BALANCE_EXCEEDED, economy.parseCommandAmount("1e20000", false).status());
    }

    @Test
    void parseVaultAmountRules() {
        EconomyManager economy = manager();
        // Non-finite and negative values are refused by both Vault parsers.
        for (double bad : new double[] {Double.NaN, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, -0.01}) {
            assertEquals(OperationStatus.INVALID_AMOUNT, economy.parseVaultPositiveAmount(bad).status());
            assertEquals(OperationStatus.INVALID_AMOUNT, economy.parseVaultNonNegativeAmount(bad).status());
        }
        // 12.345 rounds half up to 1235 cents. 0.004 rounds to 0, which the positive parser
        // refuses and the non-negative one accepts.
        assertEquals(1235, economy.parseVaultPositiveAmount(12.345).cents());
        assertEquals(OperationStatus.INVALID_AMOUNT, economy.parseVaultPositiveAmount(0.004).status());
        assertEquals(new EconomyManager.ParsedAmount(OperationStatus.SUCCESS, 0), economy.parseVaultNonNegativeAmount(0.004));
        assertEquals(OperationStatus.MAX_BALANCE_EXCEEDED, economy.parseVaultPositiveAmount(1000.01).status());
    }

    @Test
    void configuredLimitsAreSanitisedAndStoredBalancesClamped() {
        // A NaN cap falls back to 100,000,000,000,000 cents (1,000,000,000,000.00). A cap of 0.001
        // is raised to 1 cent, and 1e300 is lowered to HARD_MAX_BALANCE_CENTS. A negative start
        // becomes 0, and a start above the cap is cut to the cap.
        assertEquals(100_000_000_000_000L, manager(100.0, Double.NaN, true).getMaxBalanceCents());
        assertEquals(1, manager(100.0, 0.001, true).getMaxBalanceCents());
        assertEquals(EconomyManager.HARD_MAX_BALANCE_CENTS, manager(100.0, 1e300, true).getMaxBalanceCents());
        assertEquals(0, manager(-5.0, 1000.0, true).getStartingBalanceCents());
        assertEquals(100_000, manager(5000.0, 1000.0, true).getStartingBalanceCents());

        EconomyManager economy = manager();
        // Loaded balances are clamped the same way: 250,000 falls to the 100,000 cap, and -5 rises
        // to 0.
        economy.loadInitialAccounts(List.of(new AccountSnapshot(ALEX, "Alex", 250_000, 1), new AccountSnapshot(BOB, "Bob", -5, 1)));
        assertEquals(100_000, economy.getBalanceCents(ALEX));
        assertEquals(0, economy.getBalanceCents(BOB));
    }

    @Test
    void depositAndWithdrawStayWithinTheLimits() {
        EconomyManager economy = manager();
        economy.handlePlayerJoin(ALEX, "Alex");
        // 10,000 plus 90,000 lands exactly on the cap and is allowed; one more cent is refused.
        assertEquals(100_000, economy.deposit(ALEX, "Alex", 90_000).balanceCents());
        assertEquals(OperationStatus.MAX_BALANCE_EXCEEDED, economy.deposit(ALEX, "Alex", 1).status());
        // A refused withdrawal leaves the balance as it was.
        assertEquals(OperationStatus.INSUFFICIENT_FUNDS, economy.withdraw(ALEX, "Alex", 100_001).status());
        assertEquals(100_000, economy.getBalanceCents(ALEX));
        // Withdrawing from Bob, who has no account, is refused and does not open one.
        assertEquals(OperationStatus.INSUFFICIENT_FUNDS, economy.withdraw(BOB, "Bob", 1).status());
        assertFalse(economy.hasAccount(BOB));
    }

    @Test
    void transferChecksFundsLimitsAndTheReceiver() {
        EconomyManager economy = manager();
        economy.handlePlayerJoin(ALEX, "Alex");
        // 10,001 is one cent more than Alex's 10,000.
        assertEquals(OperationStatus.INSUFFICIENT_FUNDS, economy.transfer(ALEX, "Alex", BOB, "Bob", 10_001).status());
        assertEquals(OperationStatus.CANNOT_PAY_SELF, economy.transfer(ALEX, "Alex", ALEX, "Alex", 1).status());

        // Bob had no account, so the receiver balance of 2,500 shows the new account holds only
        // the amount paid.
        EconomyManager.TransferResult toNewcomer = economy.transfer(ALEX, "Alex", BOB, "Bob", 2_500);
        assertEquals(new EconomyManager.TransferResult(OperationStatus.SUCCESS, 2_500, 7_500, 2_500, "Alex", "Bob"), toNewcomer);

        economy.setBalance(BOB, "Bob", 99_000);
        // 99,000 plus 1,001 is 100,001, over the cap, and Alex keeps his 7,500.
        assertEquals(OperationStatus.MAX_BALANCE_EXCEEDED, economy.transfer(ALEX, "Alex", BOB, "Bob", 1_001).status());
        assertEquals(7_500, economy.getBalanceCents(ALEX));
    }

    @Test
    void everyMutationAnswersShuttingDownAfterStop() {
        EconomyManager economy = manager();
        economy.handlePlayerJoin(ALEX, "Alex");
        // After this call every mutation answers SHUTTING_DOWN, joining opens no account, and
        // balances can still be read.
        economy.stopAcceptingOperations();
        Stream.of(economy.deposit(ALEX, "Alex", 1).status(), economy.withdraw(ALEX, "Alex", 1).status(),
                        economy.setBalance(ALEX, "Alex", 1).status(), economy.transfer(ALEX, "Alex", BOB, "Bob", 1).status())
                .forEach(status -> assertEquals(OperationStatus.SHUTTING_DOWN, status));
        assertFalse(economy.createPlayerAccount(BOB, "Bob"));
        economy.handlePlayerJoin(BOB, "Bob");
        assertFalse(economy.hasAccount(BOB));
        assertEquals(10_000, economy.getBalanceCents(ALEX));
    }

    @Test
    void resolvePlayerUsesTheNameIndex() {
        EconomyManager economy = manager(100.0, 1000.0, false);
        economy.loadInitialAccounts(List.of(new AccountSnapshot(ALEX, "Alex", 1, 1)));
        // The input is trimmed and matched regardless of case, and a blank name finds nothing.
        assertEquals(Optional.of(new ResolvedPlayer(ALEX, "Alex")), economy.resolvePlayer(" aLEX "));
        assertTrue(economy.resolvePlayer("Stranger").isEmpty());
        assertTrue(economy.resolvePlayer(" ").isEmpty());

        // Joining under a new name on a known UUID moves the index entry, so the old name no
        // longer resolves.
        economy.handlePlayerJoin(ALEX, "Sam");
        assertEquals(Optional.of(new ResolvedPlayer(ALEX, "Sam")), economy.resolvePlayer("sam"));
        assertTrue(economy.resolvePlayer("Alex").isEmpty());
    }

    @Test
    void topBalancesRichestFirstThenByName() {
        EconomyManager economy = manager();
        UUID carl = new UUID(0, 3);
        // ALEX's UUID carries the name Bob, so the order follows usernames rather than the
        // constants' names. Bob and carl tie at 500 and are ordered by name.
        economy.loadInitialAccounts(List.of(new AccountSnapshot(carl, "carl", 500, 1),
                new AccountSnapshot(ALEX, "Bob", 500, 1), new AccountSnapshot(BOB, "Alex", 900, 1)));
        assertEquals(List.of("Alex", "Bob", "carl"), economy.getTopBalances(10).stream().map(AccountSnapshot::username).toList());
        // A count of 0 still returns one entry.
        assertEquals(1, economy.getTopBalances(0).size());
    }

    @Test
    void formattingOfCentsAndAmounts() {
        EconomyManager economy = manager();
        // Thousands are grouped and the minus sign goes before the symbol. 1234.565 rounds up to
        // .57, -0.004 rounds to zero and prints without a minus, and NaN prints as $0.00.
        assertEquals("$1,234.56", economy.formatCents(123_456));
        assertEquals("-$0.05", economy.formatCents(-5));
        assertEquals("$1,234.57", economy.formatAmount(1234.565));
        assertEquals("-$1.50", economy.formatAmount(-1.5));
        assertEquals("$0.00", economy.formatAmount(-0.004));
        assertEquals("$0.00", economy.formatAmount(Double.NaN));
    }
}
