/*
 * Boots the plugin through PluginTestBase and joins Alex, then checks the Economy provider loaded
 * from the services manager against its own rules and against the balance command.
 */
package ua.brabetro.simpleeconomy.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.Test;

import ua.brabetro.simpleeconomy.PluginTestBase;

class VaultHookTest extends PluginTestBase {

    @Test
    void theRegisteredProviderAgreesWithBalance() throws Exception {
        start();
        server.handle("join Alex");
        Economy economy = Bukkit.getServicesManager().load(Economy.class);
        OfflinePlayer alex = Bukkit.getOfflinePlayerIfCached("Alex");

        assertEquals(100.0, economy.getBalance(alex));
        // Lookup by name ignores case, and has allows the full balance while 100.01 is refused.
        assertTrue(economy.has("alex", 100.0));
        assertFalse(economy.has(alex, 100.01));
        EconomyResponse deposit = economy.depositPlayer(alex, 12.345);
        assertEquals(EconomyResponse.ResponseType.SUCCESS, deposit.type);
        // The deposit is rounded to cents: 12.345 gives 12.35, so 100 + 12.35 = 112.35.
        assertEquals(12.35, deposit.amount);
        assertEquals(112.35, deposit.balance);
        assertEquals("[CONSOLE] Alex's balance: $112.35\n", server.handle("balance Alex"));

        // 200 exceeds 112.35, so the withdrawal fails and the balance stays as it was.
        EconomyResponse tooMuch = economy.withdrawPlayer("Alex", 200.0);
        assertEquals(EconomyResponse.ResponseType.FAILURE, tooMuch.type);
        assertEquals("insufficient funds", tooMuch.errorMessage);
        assertEquals(112.35, tooMuch.balance);
        assertEquals("invalid amount", economy.withdrawPlayer(alex, -1.0).errorMessage);
        assertEquals("invalid amount", economy.depositPlayer(alex, Double.NaN).errorMessage);
        // 112.35 − 110 = 2.35.
        assertEquals(2.35, economy.withdrawPlayer(alex, 110.0).balance);

        assertFalse(economy.hasAccount("Bob"));
        // Bob has no account until it is created, then starts at the same 100.00 as a joined
        // player.
        assertTrue(economy.createPlayerAccount("Bob"));
        assertEquals(100.0, economy.getBalance("Bob"));
        assertEquals("[CONSOLE] Bob's balance: $100.00\n", server.handle("balance Bob"));
        // Rounds to cents and groups thousands, so 1234.565 shows as $1,234.57.
        assertEquals("$1,234.57", economy.format(1234.565));
        assertEquals(EconomyResponse.ResponseType.NOT_IMPLEMENTED, economy.bankBalance("bank").type);
    }
}
