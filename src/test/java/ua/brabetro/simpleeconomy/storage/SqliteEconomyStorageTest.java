/*
 * Checks SqliteEconomyStorage on real SQLite files in a temp directory: each test calls
 * initAndLoadAll first and shutdown last, and persistence is checked by reopening a second storage
 * on the same file.
 */
package ua.brabetro.simpleeconomy.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteEconomyStorageTest {

    /**
     * Fixed UUIDs, so rows written by one storage compare equal to the expected snapshots after
     * the reload.
     */
    private static final UUID ALEX = new UUID(0, 1);
    private static final UUID BOB = new UUID(0, 2);

    @TempDir
    Path folder;

    private SqliteEconomyStorage storage(File dbFile) {
        return new SqliteEconomyStorage(dbFile, Logger.getAnonymousLogger());
    }

    @Test
    void savesAndTransfersAreThereAfterShutdown() throws Exception {
        // The data folder does not exist yet, so init has to create it.
        File dbFile = folder.resolve("data/economy.db").toFile();
        SqliteEconomyStorage first = storage(dbFile);
        assertEquals(List.of(), first.initAndLoadAll());
        assertEquals("wal", first.queryPragma("journal_mode"));
        first.saveAccountAsync(new AccountSnapshot(ALEX, "Alex", 10_000, 1));
        // Alex's second snapshot replaces the first, so the reload holds one row each: 7,500 +
        // 2,500 = 10,000 in total.
        first.saveTransferAsync(new AccountSnapshot(ALEX, "Alex", 7_500, 2), new AccountSnapshot(BOB, "Bob", 2_500, 2));
        // The reload below expects the queued async writes to be on disk once shutdown returns.
        first.shutdown();

        SqliteEconomyStorage second = storage(dbFile);
        assertEquals(List.of(new AccountSnapshot(ALEX, "Alex", 7_500, 2), new AccountSnapshot(BOB, "Bob", 2_500, 2)),
                second.initAndLoadAll());
        second.shutdown();
    }

    @Test
    void aRowWithAnInvalidUuidIsSkipped() throws Exception {
        File dbFile = folder.resolve("economy.db").toFile();
        SqliteEconomyStorage first = storage(dbFile);
        first.initAndLoadAll();
        first.shutdown();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile)) {
            // The values are positional, so this assumes the balances columns run uuid, name, then
            // the two numbers.
            conn.createStatement().execute("INSERT INTO balances VALUES ('not-a-uuid', 'Ghost', 5, 1), ('" + ALEX + "', 'Alex', 5, 2)");
        }
        SqliteEconomyStorage second = storage(dbFile);
        // Only the row with the unparseable uuid is dropped, and the valid row still loads.
        assertEquals(List.of(new AccountSnapshot(ALEX, "Alex", 5, 2)), second.initAndLoadAll());
        second.shutdown();
    }

    @Test
    void queryPragmaRefusesOtherCharacters() throws Exception {
        SqliteEconomyStorage storage = storage(folder.resolve("economy.db").toFile());
        storage.initAndLoadAll();
        assertThrows(IllegalArgumentException.class, () -> storage.queryPragma("wal_checkpoint(TRUNCATE)"));
        storage.shutdown();
    }

    @Test
    void aDataFolderThatCannotBeMadeRaisesSqlException() throws Exception {
        // A plain file sits where the data folder should go, so making that folder fails, and the
        // test expects SQLException.
        Path file = Files.createFile(folder.resolve("not-a-folder"));
        assertThrows(SQLException.class, () -> storage(file.resolve("economy.db").toFile()).initAndLoadAll());
    }
}
