package ua.brabetro.simpleeconomy.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Owns the SQLite connection, schema, synchronous startup load, and async write queue
 * (one connection plus a single-thread writer executor).
 */
public final class SqliteEconomyStorage {

    /**
     * Keyed on uuid: a new player inserts, an existing row has username, balance and timestamp
     * overwritten, so the last queued write for a UUID wins. Placeholder order matches bindUpsert.
     */
    private static final String UPSERT_SQL =
            "INSERT INTO balances (uuid, username, balance_cents, updated_at)\n"
                    + "VALUES (?, ?, ?, ?)\n"
                    + "ON CONFLICT(uuid) DO UPDATE SET\n"
                    + "    username = excluded.username,\n"
                    + "    balance_cents = excluded.balance_cents,\n"
                    + "    updated_at = excluded.updated_at;\n";

    private final File dbFile;
    private final Logger logger;
    /**
     * False until initialization completes and again from shutdown onward; both save methods check
     * it before queueing.
     */
    private final AtomicBoolean acceptingWrites = new AtomicBoolean(false);

    /**
     * Set only after a successful load and cleared by closeConnectionQuietly; tasks copy it to a
     * local and return when it is null.
     */
    private Connection connection;
    private ExecutorService writerExecutor;

    public SqliteEconomyStorage(File dbFile, Logger logger) {
        this.dbFile = Objects.requireNonNull(dbFile, "dbFile");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Opens the connection, creates the schema (if needed), and returns all balances as snapshots.
     *
     * <p>Runs synchronously on the calling thread.
     */
    public synchronized List<AccountSnapshot> initAndLoadAll() throws SQLException {
        File parent = dbFile.getParentFile();
        // A missing data folder is created; failing that is raised as SQLException, so callers
        // handle it like any other storage failure.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new SQLException("Failed to create plugin data directory: " + parent.getAbsolutePath());
        }

        String jdbcUrl = "jdbc:sqlite:" + dbFile.toPath().toAbsolutePath();
        Connection conn = DriverManager.getConnection(jdbcUrl);
        try {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("PRAGMA journal_mode=WAL;");
                stmt.execute("PRAGMA synchronous=NORMAL;");
                // Makes SQLite wait up to 5000 ms on a locked database before failing.
                stmt.execute("PRAGMA busy_timeout=5000;");
                stmt.execute("CREATE TABLE IF NOT EXISTS balances (\n"
                        + "    uuid TEXT PRIMARY KEY,\n"
                        + "    username TEXT NOT NULL,\n"
                        + "    balance_cents INTEGER NOT NULL,\n"
                        + "    updated_at INTEGER NOT NULL\n"
                        + ");\n");
                // An expression index on LOWER(username), usable by case-insensitive name queries.
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_balances_username_lower\n"
                        + "ON balances(LOWER(username));\n");
            }

            // Load every row; rows with an invalid UUID are skipped.
            List<AccountSnapshot> loaded = new ArrayList<>();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT uuid, username, balance_cents, updated_at FROM balances ORDER BY updated_at ASC;");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String rawUuid = rs.getString("uuid");
                    String username = rs.getString("username");
                    long balanceCents = rs.getLong("balance_cents");
                    long updatedAt = rs.getLong("updated_at");
                    try {
                        UUID uuid = UUID.fromString(rawUuid);
                        // A NULL username falls back to the UUID's string form, because
                        // AccountSnapshot rejects null.
                        loaded.add(new AccountSnapshot(uuid, username != null ? username : uuid.toString(), balanceCents, updatedAt));
                    } catch (IllegalArgumentException invalidUuid) {
                        logger.log(Level.WARNING, "Skipping invalid UUID row in economy.db: " + rawUuid, invalidUuid);
                    }
                }
            }

            // Fields are assigned only after schema and load succeed, so a failure above leaves
            // neither a connection nor an executor behind.
            this.connection = conn;
            this.writerExecutor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "SimpleEconomy-SQLite-Writer");
                // Non-daemon, so the JVM won't exit while writes are queued; shutdown is what ends
                // this thread.
                thread.setDaemon(false);
                return thread;
            });
            // Set last, so no save can be queued before the executor exists.
            acceptingWrites.set(true);
            return loaded;
        } catch (SQLException | RuntimeException e) {
            try {
                // Closes the half-initialized connection before rethrowing, attaching any close
                // error as suppressed.
                conn.close();
            } catch (SQLException closeSuppressed) {
                e.addSuppressed(closeSuppressed);
            }
            throw e;
        }
    }

    /**
     * Writes a single snapshot on the single-thread SQLite executor.
     */
    public void saveAccountAsync(AccountSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        if (!acceptingWrites.get()) {
            return;
        }
        // Copied to a local because shutdown may null the field concurrently.
        ExecutorService executor = writerExecutor;
        if (executor == null || executor.isShutdown()) {
            return;
        }
        try {
            // SQL errors are logged inside upsertSingle and never reach the caller.
            executor.execute(() -> upsertSingle(snapshot));
        } catch (RejectedExecutionException ignored) {
            // Executor is shutting down; the write is dropped.
        }
    }

    /**
     * Persists both rows of a transfer in a single transaction via {@code addBatch()} + {@code executeBatch()}
     * on the single-thread SQLite executor.
     */
    public void saveTransferAsync(AccountSnapshot from, AccountSnapshot to) {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        if (!acceptingWrites.get()) {
            return;
        }
        ExecutorService executor = writerExecutor;
        if (executor == null || executor.isShutdown()) {
            return;
        }
        try {
            // Both rows go in one task, so they commit together and keep their order relative to
            // single saves.
            executor.execute(() -> upsertTransfer(from, to));
        } catch (RejectedExecutionException ignored) {
            // Executor is shutting down; the write is dropped.
        }
    }

    /**
     * Only closes the gate; writes already queued still run.
     */
    public void stopAcceptingWrites() {
        acceptingWrites.set(false);
    }

    public void flush() {
        ExecutorService executor = writerExecutor;
        if (executor == null || executor.isShutdown()) {
            return;
        }
        try {
            // Marker task after pending writes; completes once the writer thread reaches it.
            CompletableFuture<Void> marker = CompletableFuture.runAsync(() -> {}, executor);
            // Tasks run in order on one thread, so this no-op completing means every earlier write
            // has finished; after 10 seconds it gives up with only a warning.
            marker.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.log(Level.WARNING, "Interrupted while flushing SQLite write queue", e);
        } catch (ExecutionException | TimeoutException | RejectedExecutionException e) {
            logger.log(Level.WARNING, "Failed to flush SQLite write queue cleanly", e);
        }
    }

    /**
     * Runs a PRAGMA query on the SQLite writer thread.
     *
     * @param pragmaName pragma name such as {@code journal_mode} (alphanumeric / underscore only)
     * @return first-column string value, or {@code null} if closed / on error
     */
    public String queryPragma(String pragmaName) {
        Objects.requireNonNull(pragmaName, "pragmaName");
        // The name is concatenated into the SQL text, so only letters, digits and underscore pass;
        // wal_checkpoint(TRUNCATE) is refused for its parentheses.
        if (!pragmaName.matches("[a-zA-Z0-9_]+")) {
            throw new IllegalArgumentException("Invalid pragma name: " + pragmaName);
        }
        ExecutorService executor = writerExecutor;
        if (executor == null || executor.isShutdown()) {
            return null;
        }
        try {
            // Runs on the writer thread so it never overlaps an upsert on the shared connection;
            // the caller blocks up to 5 seconds.
            return CompletableFuture.supplyAsync(() -> {
                Connection conn = connection;
                if (conn == null) {
                    return null;
                }
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery("PRAGMA " + pragmaName + ";")) {
                    return rs.next() ? rs.getString(1) : null;
                } catch (SQLException e) {
                    logger.log(Level.WARNING, "Failed to query PRAGMA " + pragmaName, e);
                    return null;
                }
            }, executor).get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException | TimeoutException | RejectedExecutionException e) {
            // Timeouts, task failures and rejection all map to null, the same as a closed
            // connection.
            return null;
        }
    }

    /** Stops new writes, drains queued tasks on the single writer thread, WAL checkpoint + close there, then joins the executor. */
    public synchronized void shutdown() {
        // The gate closes first, so saves arriving during shutdown return without touching the
        // executor.
        acceptingWrites.set(false);
        ExecutorService executor = writerExecutor;
        if (executor == null) {
            // With no executor, init never completed or shutdown already ran; the quiet close does
            // nothing when the connection is already null.
            closeConnectionQuietly();
            return;
        }
        if (!executor.isShutdown()) {
            // Same thread as upserts — avoids closing `connection` while queued saves still run.
            try {
                // Queued behind pending writes, so they all run before the checkpoint and close.
                executor.execute(this::checkpointAndCloseOnWriter);
            } catch (RejectedExecutionException ignored) {
            }
            // Refuses new tasks but still runs the queued ones.
            executor.shutdown();
        }
        try {
            // On timeout the writer is interrupted and the connection is closed from this thread
            // instead of the writer.
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                logger.severe("Timed out waiting for SQLite writer executor to terminate; forcing shutdown.");
                executor.shutdownNow();
                closeConnectionQuietly();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.log(Level.SEVERE, "Interrupted while shutting down SQLite storage", e);
            executor.shutdownNow();
            closeConnectionQuietly();
        } finally {
            // Runs even after a timeout, so later calls always see no executor.
            writerExecutor = null;
        }
    }

    private void upsertSingle(AccountSnapshot snapshot) {
        Connection conn = connection;
        if (conn == null) {
            return;
        }
        try (PreparedStatement ps = conn.prepareStatement(UPSERT_SQL)) {
            bindUpsert(ps, snapshot);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to save account snapshot for " + snapshot.uuid(), e);
        }
    }

    private void upsertTransfer(AccountSnapshot from, AccountSnapshot to) {
        Connection conn = connection;
        if (conn == null) {
            return;
        }
        try {
            // The prior mode is kept so the finally block can restore it for later single upserts.
            boolean previousAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(UPSERT_SQL)) {
                bindUpsert(ps, from);
                ps.addBatch();
                bindUpsert(ps, to);
                ps.addBatch();
                // One prepared statement bound twice and run in one transaction: both balances
                // change or neither does.
                ps.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                try {
                    // A partial batch is rolled back before the error goes to the outer handler,
                    // which logs it.
                    conn.rollback();
                } catch (SQLException rollbackEx) {
                    e.addSuppressed(rollbackEx);
                }
                throw e;
            } finally {
                try {
                    conn.setAutoCommit(previousAutoCommit);
                } catch (SQLException restoreEx) {
                    logger.log(Level.WARNING, "Failed to restore autoCommit after transfer", restoreEx);
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE,
                    "Failed to save atomic transfer " + from.uuid() + " -> " + to.uuid(), e);
        }
    }

    private static void bindUpsert(PreparedStatement ps, AccountSnapshot snapshot) throws SQLException {
        ps.setString(1, snapshot.uuid().toString());
        ps.setString(2, snapshot.username());
        ps.setLong(3, snapshot.balanceCents());
        ps.setLong(4, snapshot.updatedAt());
    }

    private void checkpointAndCloseOnWriter() {
        Connection conn = connection;
        if (conn == null) {
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            // TRUNCATE copies the WAL into the main database file and empties the WAL file.
            stmt.execute("PRAGMA wal_checkpoint(TRUNCATE);");
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Failed to checkpoint SQLite WAL on shutdown", e);
        } finally {
            // The connection is closed even if the checkpoint fails.
            closeConnectionQuietly();
        }
    }

    private void closeConnectionQuietly() {
        Connection conn = connection;
        if (conn == null) {
            return;
        }
        try {
            if (!conn.isClosed()) {
                conn.close();
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error closing SQLite connection", e);
        } finally {
            // Cleared even if close throws, so later tasks see null and skip their work.
            connection = null;
        }
    }
}
