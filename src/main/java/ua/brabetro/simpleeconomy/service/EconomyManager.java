/*
 * Keeps every player's balance in memory as long cents, indexed by UUID and by lowercase name, and
 * hands a snapshot of each changed account to the storage layer for persistence. Callers first
 * turn command text or Vault doubles into cents with the parse methods, then call deposit,
 * withdraw, setBalance or transfer, which report problems through status records instead of
 * exceptions. Every mutation takes the lifecycle read lock, then the per-UUID lock (transfer takes
 * two in UUID order), rechecks the accepting flag, changes the account and queues the save before
 * unlocking. loadInitialAccounts seeds the maps from stored snapshots, and stopAcceptingOperations
 * takes the write lock to close both this manager and storage writes.
 */
package ua.brabetro.simpleeconomy.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ua.brabetro.simpleeconomy.storage.AccountSnapshot;
import ua.brabetro.simpleeconomy.storage.SqliteEconomyStorage;

/**
 * Central balance engine for SimpleEconomy.
 *
 * <p>All money is stored internally as {@code long} cents. Vault {@code double} values are converted
 * to cents with {@link BigDecimal}; command amounts may include at most two decimal places.
 * Withdrawals and payments that the balance cannot fully cover are rejected. Balance mutations and
 * their storage saves are performed while holding the account-specific or ordered transfer lock.</p>
 */
public final class EconomyManager {

    /** Hard cap in cents applied regardless of the configured maximum. */
    public static final long HARD_MAX_BALANCE_CENTS = 9_000_000_000_000_000L; // $90 trillion.

    /**
     * Fallback maximum used by sanitizeMaxBalanceCents when the configured maximum is NaN,
     * infinite, zero or negative; it becomes 100,000,000,000,000 cents.
     */
    public static final double DEFAULT_MAX_BALANCE = 1_000_000_000_000.0D; // $1 trillion.

    public static final double DEFAULT_STARTING_BALANCE = 100.0D;

    /**
     * Outcome codes shared by the parse, mutation and transfer results, so callers branch on a
     * value instead of catching exceptions.
     */
    public enum OperationStatus {
        SUCCESS,
        INVALID_AMOUNT,
        INSUFFICIENT_FUNDS,
        MAX_BALANCE_EXCEEDED,
        PLAYER_NOT_FOUND,
        CANNOT_PAY_SELF,
        SHUTTING_DOWN
    }

    /**
     * Every non-SUCCESS result built in this class carries 0 cents, so cents is meaningful only
     * when isSuccess() is true.
     */
    public record ParsedAmount(OperationStatus status, long cents) {
        public boolean isSuccess() {
            return status == OperationStatus.SUCCESS;
        }
    }

    /**
     * On failure amountCents is 0 and balanceCents is the balance as it stands, unchanged; for
     * setBalance amountCents equals the new balance.
     */
    public record BalanceMutationResult(OperationStatus status, long amountCents, long balanceCents, String playerName) {
        public boolean isSuccess() {
            return status == OperationStatus.SUCCESS;
        }
    }

    /**
     * Both balances are reported even on failure, so a caller can show the unchanged amounts;
     * amountCents is non-zero only on SUCCESS.
     */
    public record TransferResult(
            OperationStatus status,
            long amountCents,
            long senderBalanceCents,
            long targetBalanceCents,
            String senderName,
            String targetName
    ) {
        public boolean isSuccess() {
            return status == OperationStatus.SUCCESS;
        }
    }

    /**
     * Mutable in-memory account; the methods here change a live account only while holding that
     * UUID's lock from lockFor, and the fields are volatile so unlocked readers such as
     * getTopBalances and resolvePlayer see the latest written values.
     */
    private static final class PlayerAccount {
        private final UUID uuid;
        private volatile String username;
        private volatile long balanceCents;
        private volatile long updatedAt;

        private PlayerAccount(UUID uuid, String username, long balanceCents, long updatedAt) {
            this.uuid = uuid;
            this.username = username;
            this.balanceCents = balanceCents;
            this.updatedAt = updatedAt;
        }

        /**
         * Copies the current field values into an immutable record for storage or sorting, so
         * later changes to this account do not affect a queued save.
         */
        private AccountSnapshot snapshot() {
            return new AccountSnapshot(uuid, username, balanceCents, updatedAt);
        }
    }

    private final SqliteEconomyStorage storage;
    private final PlayerLookup playerLookup;
    private final long startingBalanceCents;
    private final long maxBalanceCents;
    private final String currencySymbol;
    private final String currencySingular;
    private final String currencyPlural;
    private final boolean allowOfflinePlayers;

    /**
     * Authoritative in-memory balances; the storage layer receives copies through snapshot().
     */
    private final ConcurrentHashMap<UUID, PlayerAccount> accountsByUuid = new ConcurrentHashMap<>();
    /**
     * Case-insensitive name index with keys lowercased under Locale.ROOT; each key maps to one
     * UUID, so when two accounts share a name the last put wins.
     */
    private final ConcurrentHashMap<String, UUID> uuidByLowerName = new ConcurrentHashMap<>();
    /**
     * Locks are created on first use and never removed, so a UUID always gets the same lock object
     * and two threads can never lock different instances for one account.
     */
    private final ConcurrentHashMap<UUID, ReentrantLock> locksByUuid = new ConcurrentHashMap<>();
    /**
     * Operations hold the read lock, so many run in parallel; stopAcceptingOperations takes the
     * write lock, which waits until every operation already holding the read lock has finished.
     */
    private final ReentrantReadWriteLock lifecycleLock = new ReentrantReadWriteLock();
    /**
     * Read once before locking as a cheap early exit and again after locking, because shutdown may
     * complete between the two reads.
     */
    private final AtomicBoolean acceptingOperations = new AtomicBoolean(true);

    public EconomyManager(
            SqliteEconomyStorage storage,
            PlayerLookup playerLookup,
            double startingBalance,
            double maxBalance,
            String currencySymbol,
            String currencySingular,
            String currencyPlural,
            boolean allowOfflinePlayers
    ) {
        this.storage = Objects.requireNonNull(storage, "storage");
        this.playerLookup = Objects.requireNonNull(playerLookup, "playerLookup");
        // The maximum must be computed first because the starting balance is clamped to it.
        this.maxBalanceCents = sanitizeMaxBalanceCents(maxBalance);
        this.startingBalanceCents = sanitizeStartingBalanceCents(startingBalance, this.maxBalanceCents);
        // Only null falls back to the symbol; a blank symbol is kept as given, unlike the currency
        // names, which also replace blank values.
        this.currencySymbol = currencySymbol != null ? currencySymbol : "$";
        this.currencySingular = currencySingular != null && !currencySingular.isBlank() ? currencySingular : "Dollar";
        this.currencyPlural = currencyPlural != null && !currencyPlural.isBlank() ? currencyPlural : "Dollars";
        this.allowOfflinePlayers = allowOfflinePlayers;
    }

    /**
     * Converts dollars to cents in {@link BigDecimal}. Double.isFinite rejects NaN and Infinity
     * before conversion, and values at or above the hard cap are clamped to it so the result cannot
     * overflow long. Invalid, zero, or negative values use the default $1T.
     */
    private static long sanitizeMaxBalanceCents(double maxBalance) {
        // Example: a configured value of -5 or NaN gives the default of 100,000,000,000,000 cents.
        if (!Double.isFinite(maxBalance) || maxBalance <= 0.0D) {
            return BigDecimal.valueOf(DEFAULT_MAX_BALANCE).movePointRight(2).longValue();
        }
        // Comparing in dollars before any BigDecimal work keeps huge doubles such as 1e300 from
        // being converted at all.
        double hardMaxDollars = HARD_MAX_BALANCE_CENTS / 100.0D;
        if (maxBalance >= hardMaxDollars) {
            return HARD_MAX_BALANCE_CENTS;
        }
        // BigDecimal.valueOf goes through the double's shortest decimal string, so 1234.567
        // becomes exactly 123456.7 and rounds half-up to 123457 cents.
        long cents = BigDecimal.valueOf(maxBalance)
                .movePointRight(2)
                .setScale(0, RoundingMode.HALF_UP)
                .longValue();
        // A tiny positive value such as 0.001 rounds to 0 cents and is raised to 1, so the maximum
        // is never zero.
        return Math.max(1L, Math.min(cents, HARD_MAX_BALANCE_CENTS));
    }

    private static long sanitizeStartingBalanceCents(double startingBalance, long maxBalanceCents) {
        // Unlike the maximum, an invalid or non-positive starting balance means new accounts start
        // empty rather than at a default amount.
        if (!Double.isFinite(startingBalance) || startingBalance <= 0.0D) {
            return 0L;
        }
        // Example: with a 1000-dollar maximum (100000 cents), a configured start of 5000 returns
        // 100000.
        double maxDollars = maxBalanceCents / 100.0D;
        if (startingBalance >= maxDollars) {
            return maxBalanceCents;
        }
        // Same half-up conversion as the maximum: 100.0 becomes 10000 cents and 0.005 becomes 1
        // cent.
        long cents = BigDecimal.valueOf(startingBalance)
                .movePointRight(2)
                .setScale(0, RoundingMode.HALF_UP)
                .longValue();
        return Math.max(0L, Math.min(cents, maxBalanceCents));
    }

    /**
     * Seeds the maps from stored snapshots without taking any lock or checking the accepting flag;
     * later snapshots with the same UUID or lowercase name replace earlier entries.
     */
    public void loadInitialAccounts(List<AccountSnapshot> snapshots) {
        Objects.requireNonNull(snapshots, "snapshots");
        for (AccountSnapshot snap : snapshots) {
            // Stored balances are clamped into 0..maxBalanceCents, so lowering the configured
            // maximum to 100000 cents loads a stored 250000 as 100000 in memory.
            PlayerAccount account = new PlayerAccount(
                    snap.uuid(),
                    snap.username(),
                    Math.max(0L, Math.min(snap.balanceCents(), maxBalanceCents)),
                    snap.updatedAt()
            );
            accountsByUuid.put(snap.uuid(), account);
            // Accounts whose stored name is blank or just the UUID string (the placeholder used
            // when no name hint was available) are left out of the name index so they cannot be
            // found by that text.
            if (!snap.username().isBlank() && !snap.username().equals(snap.uuid().toString())) {
                uuidByLowerName.put(snap.username().toLowerCase(Locale.ROOT), snap.uuid());
            }
        }
    }

    /**
     * Closes the lifecycle gate. Taking the write lock waits for operations already inside their
     * critical section; new operations are rejected afterward.
     */
    public void stopAcceptingOperations() {
        lifecycleLock.writeLock().lock();
        try {
            // The flag is cleared while the write lock is held, so every operation that later gets
            // the read lock sees false on its recheck and returns SHUTTING_DOWN.
            acceptingOperations.set(false);
            // No mutation in this class can be between its recheck and its save here, so no save
            // is queued through these methods after storage stops accepting writes.
            storage.stopAcceptingWrites();
        } finally {
            lifecycleLock.writeLock().unlock();
        }
    }

    public long getStartingBalanceCents() {
        return startingBalanceCents;
    }

    public long getMaxBalanceCents() {
        return maxBalanceCents;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getCurrencySingular() {
        return currencySingular;
    }

    public String getCurrencyPlural() {
        return currencyPlural;
    }

    public boolean isAllowOfflinePlayers() {
        return allowOfflinePlayers;
    }

    /**
     * Command amount parser. Commas are not stripped. Amounts with more than two significant
     * decimal places are rejected, and oversized inputs are rejected before conversion to cents.
     */
    public ParsedAmount parseCommandAmount(String input, boolean allowZero) {
        // Returns cents only when status is SUCCESS; with allowZero a zero input succeeds as 0,
        // otherwise zero is INVALID_AMOUNT.
        if (input == null || input.isBlank()) {
            return new ParsedAmount(OperationStatus.INVALID_AMOUNT, 0L);
        }

        BigDecimal bd;
        try {
            // BigDecimal accepts plain and exponent forms such as "12.5" or "1e3", so "1e3" parses
            // as 1000 dollars.
            bd = new BigDecimal(input.trim());
        } catch (NumberFormatException ex) {
            return new ParsedAmount(OperationStatus.INVALID_AMOUNT, 0L);
        }

        // Checks on the BigDecimal itself come before any scaling, so a rejected input never
        // reaches the later conversion work.
        if (bd.signum() < 0) {
            return new ParsedAmount(OperationStatus.INVALID_AMOUNT, 0L);
        }
        if (!allowZero && bd.signum() == 0) {
            return new ParsedAmount(OperationStatus.INVALID_AMOUNT, 0L);
        }
        // Zero is finished here, so every later step handles only positive values.
        if (bd.signum() == 0) {
            return new ParsedAmount(OperationStatus.SUCCESS, 0L);
        }
        // More than 20 integer digits always exceeds the hard balance cap. Rejecting this early
        // prevents values like 1e20000 from allocating an enormous BigDecimal.
        if (bd.signum() != 0 && (long) bd.precision() - bd.scale() > 20L) {
            // Integer digits are precision minus scale: "12.345" has precision 5 and scale 3, so 2
            // digits, while "1e20000" has precision 1 and scale -20000, so 20001 digits; the long
            // cast keeps that subtraction from overflowing int when the scale is very negative.
            return new ParsedAmount(OperationStatus.MAX_BALANCE_EXCEEDED, 0L);
        }
        // Reject extremely long fractional parts before further conversion work.
        if (bd.signum() != 0 && bd.scale() > 1000) {
            // Example: a decimal string with 1001 digits after the point is rejected here before
            // stripTrailingZeros has to walk it.
            return new ParsedAmount(OperationStatus.INVALID_AMOUNT, 0L);
        }

        long cents;
        try {
            // Trailing zeros do not count as extra places: "1.500" strips to 1.5 and passes, while
            // "1.005" keeps scale 3 and is rejected.
            BigDecimal normalized = bd.stripTrailingZeros();
            if (normalized.scale() > 2) {
                return new ParsedAmount(OperationStatus.INVALID_AMOUNT, 0L);
            }
            // The original value is scaled, not the stripped one: "12.34" becomes 1234 and "1.5"
            // becomes 150.
            BigDecimal scaled = bd.movePointRight(2);
            // Compared as BigDecimal, so an amount just over the maximum is reported as
            // MAX_BALANCE_EXCEEDED instead of failing the exact long conversion.
            if (scaled.compareTo(BigDecimal.valueOf(maxBalanceCents)) > 0) {
                return new ParsedAmount(OperationStatus.MAX_BALANCE_EXCEEDED, 0L);
            }
            // longValueExact throws if any fraction or out-of-range part remained, and the catch
            // below turns that into INVALID_AMOUNT.
            cents = scaled.longValueExact();
        } catch (ArithmeticException ex) {
            return new ParsedAmount(OperationStatus.INVALID_AMOUNT, 0L);
        }

        if (!allowZero && cents <= 0L) {
            return new ParsedAmount(OperationStatus.INVALID_AMOUNT, 0L);
        }
        return new ParsedAmount(OperationStatus.SUCCESS, cents);
    }

    /** Vault amounts are rounded half-up to whole cents. */
    public ParsedAmount parseVaultPositiveAmount(double amount) {
        // Rejects NaN, infinities, zero and negatives before any conversion, so the later
        // BigDecimal never sees a non-finite value.
        if (!Double.isFinite(amount) || amount <= 0.0D) {
            return new ParsedAmount(OperationStatus.INVALID_AMOUNT, 0L);
        }
        // Amounts up to the hard cap in dollars scale to at most 9,000,000,000,000,000 cents,
        // which fits in a long, so longValueExact below does not throw.
        if (amount > HARD_MAX_BALANCE_CENTS / 100.0D) {
            return new ParsedAmount(OperationStatus.MAX_BALANCE_EXCEEDED, 0L);
        }
        // Example: 12.345 becomes 1234.5 and rounds half-up to 1235 cents; 0.1 becomes exactly 10
        // cents.
        long cents = BigDecimal.valueOf(amount)
                .movePointRight(2)
                .setScale(0, RoundingMode.HALF_UP)
                .longValueExact();
        // Positive amounts below half a cent, such as 0.004, round to 0 and are rejected as
        // invalid rather than becoming a zero-cent operation.
        if (cents <= 0L) {
            return new ParsedAmount(OperationStatus.INVALID_AMOUNT, 0L);
        }
        if (cents > maxBalanceCents) {
            return new ParsedAmount(OperationStatus.MAX_BALANCE_EXCEEDED, 0L);
        }
        return new ParsedAmount(OperationStatus.SUCCESS, cents);
    }

    /**
     * Same conversion as parseVaultPositiveAmount, but zero is accepted and a tiny value such as
     * 0.004 succeeds as 0 cents instead of being rejected.
     */
    public ParsedAmount parseVaultNonNegativeAmount(double amount) {
        if (!Double.isFinite(amount) || amount < 0.0D) {
            return new ParsedAmount(OperationStatus.INVALID_AMOUNT, 0L);
        }
        if (amount > HARD_MAX_BALANCE_CENTS / 100.0D) {
            return new ParsedAmount(OperationStatus.MAX_BALANCE_EXCEEDED, 0L);
        }
        long cents = BigDecimal.valueOf(amount)
                .movePointRight(2)
                .setScale(0, RoundingMode.HALF_UP)
                .longValueExact();
        if (cents > maxBalanceCents) {
            return new ParsedAmount(OperationStatus.MAX_BALANCE_EXCEEDED, 0L);
        }
        return new ParsedAmount(OperationStatus.SUCCESS, cents);
    }

    /**
     * Resolves an online player, optional cache, existing account, or configured offline UUID.
     * The account-name pass finds accounts whose names are neither online nor cached.
     */
    public Optional<ResolvedPlayer> resolvePlayer(String rawName) {
        // Tries sources from most to least authoritative and returns the first match; an empty
        // result means the name is blank, or is unknown while offline players are disallowed.
        if (rawName == null || rawName.isBlank()) {
            return Optional.empty();
        }
        String trimmed = rawName.trim();
        // Online and cached lookups use the trimmed name as given; only this class's own index
        // below is case-insensitive.
        Optional<ResolvedPlayer> online = playerLookup.findOnlineExact(trimmed);
        if (online.isPresent()) {
            return online;
        }
        Optional<ResolvedPlayer> cached = playerLookup.findOfflineCached(trimmed);
        if (cached.isPresent()) {
            return cached;
        }
        // Returns the stored spelling of the name, so "alex" can resolve to an account stored as
        // "Alex".
        UUID existingUuid = uuidByLowerName.get(trimmed.toLowerCase(Locale.ROOT));
        if (existingUuid != null) {
            PlayerAccount existingAccount = accountsByUuid.get(existingUuid);
            String canonicalName = existingAccount != null && !existingAccount.username.isBlank()
                    ? existingAccount.username
                    : trimmed;
            return Optional.of(new ResolvedPlayer(existingUuid, canonicalName));
        }
        if (allowOfflinePlayers) {
            // A name-based UUID from a fixed prefix plus the exact trimmed name, so the same
            // spelling always yields the same UUID, while a different capitalisation yields a
            // different one.
            UUID offlineUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + trimmed).getBytes(StandardCharsets.UTF_8));
            return Optional.of(new ResolvedPlayer(offlineUuid, trimmed));
        }
        return Optional.empty();
    }

    /**
     * Reads usernames without locks; names differing only in case are both kept, since distinct
     * compares exactly, and placeholder UUID-string names are included.
     */
    public Collection<String> getKnownPlayerNames() {
        return accountsByUuid.values().stream()
                .map(acc -> acc.username)
                .filter(name -> name != null && !name.isBlank())
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Membership test only; it takes no locks and does not check whether operations are still
     * accepted.
     */
    public boolean hasAccount(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        return accountsByUuid.containsKey(uuid);
    }

    /**
     * Unknown or null UUIDs read as 0 rather than failing, so callers cannot tell a missing
     * account from an empty one.
     */
    public long getBalanceCents(UUID uuid) {
        if (uuid == null) {
            return 0L;
        }
        ReentrantLock lock = lockFor(uuid);
        // Lifecycle read lock first, account lock second: every method here uses this order, so
        // shutdown's write lock and account locks cannot wait on each other in a cycle.
        lifecycleLock.readLock().lock();
        lock.lock();
        try {
            PlayerAccount account = accountsByUuid.get(uuid);
            return account != null ? account.balanceCents : 0L;
        } finally {
            lock.unlock();
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * Zero is always covered and negative amounts never are; otherwise an unknown UUID has 0
     * cents, so has(uuid, 1) is false.
     */
    public boolean has(UUID uuid, long amountCents) {
        if (uuid == null || amountCents < 0L) {
            return false;
        }
        if (amountCents == 0L) {
            return true;
        }
        return getBalanceCents(uuid) >= amountCents;
    }

    /**
     * Creates a missing account at the starting balance and persists it, or updates and persists a
     * changed name; a blank username creates an account stored with a blank name that is left out
     * of the name index.
     */
    public void handlePlayerJoin(UUID uuid, String username) {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(username, "username");
        if (!acceptingOperations.get()) {
            return;
        }
        ReentrantLock lock = lockFor(uuid);
        lifecycleLock.readLock().lock();
        lock.lock();
        try {
            // Rechecked under the locks because shutdown may have finished after the first check.
            if (!acceptingOperations.get()) {
                return;
            }
            long now = System.currentTimeMillis();
            PlayerAccount existing = accountsByUuid.get(uuid);
            if (existing == null) {
                PlayerAccount created = new PlayerAccount(uuid, username, startingBalanceCents, now);
                accountsByUuid.put(uuid, created);
                if (!username.isBlank()) {
                    uuidByLowerName.put(username.toLowerCase(Locale.ROOT), uuid);
                }
                storage.saveAccountAsync(created.snapshot());
            } else {
                // Passing true persists a rename immediately, unlike createPlayerAccount.
                updateUsernameIfChanged(existing, username, now, true);
            }
        } finally {
            lock.unlock();
            lifecycleLock.readLock().unlock();
        }
    }

    /** Creates a missing account at the configured starting balance; existing balances win. */
    public boolean createPlayerAccount(UUID uuid, String usernameHint) {
        // Returns false only for a null UUID or during shutdown; an existing account also returns
        // true and keeps its balance.
        if (uuid == null || !acceptingOperations.get()) {
            return false;
        }
        ReentrantLock lock = lockFor(uuid);
        lifecycleLock.readLock().lock();
        lock.lock();
        try {
            if (!acceptingOperations.get()) {
                return false;
            }
            long now = System.currentTimeMillis();
            PlayerAccount existing = accountsByUuid.get(uuid);
            if (existing != null) {
                if (usernameHint != null && !usernameHint.isBlank()) {
                    // With persist false the new name is changed in memory and updatedAt is
                    // bumped, but no save is queued for it here.
                    updateUsernameIfChanged(existing, usernameHint, now, false);
                }
                return true;
            }
            // Without a usable hint the account is stored under its UUID string, which
            // loadInitialAccounts later keeps out of the name index.
            String effectiveName = usernameHint != null && !usernameHint.isBlank() ? usernameHint : uuid.toString();
            PlayerAccount created = new PlayerAccount(uuid, effectiveName, startingBalanceCents, now);
            accountsByUuid.put(uuid, created);
            if (usernameHint != null && !usernameHint.isBlank()) {
                uuidByLowerName.put(usernameHint.toLowerCase(Locale.ROOT), uuid);
            }
            storage.saveAccountAsync(created.snapshot());
            return true;
        } finally {
            lock.unlock();
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * Adds a positive amount, creating the account if missing; an unknown UUID starts at the
     * deposited amount, not at the starting balance plus the amount.
     */
    public BalanceMutationResult deposit(UUID uuid, String usernameHint, long amountCents) {
        if (uuid == null) {
            return new BalanceMutationResult(OperationStatus.PLAYER_NOT_FOUND, 0L, 0L, "");
        }
        if (!acceptingOperations.get()) {
            // These early results call getBalanceCents, which takes the locks itself, so they must
            // run before this method acquires them.
            return new BalanceMutationResult(OperationStatus.SHUTTING_DOWN, 0L, getBalanceCents(uuid),
                    safeName(usernameHint, uuid));
        }
        if (amountCents <= 0L) {
            return new BalanceMutationResult(OperationStatus.INVALID_AMOUNT, 0L, getBalanceCents(uuid),
                    safeName(usernameHint, uuid));
        }

        ReentrantLock lock = lockFor(uuid);
        lifecycleLock.readLock().lock();
        lock.lock();
        try {
            // Inside the locks the unlocked balance read is used because this thread already holds
            // both locks the locked variant would take.
            if (!acceptingOperations.get()) {
                return new BalanceMutationResult(OperationStatus.SHUTTING_DOWN, 0L, getBalanceCentsUnlocked(uuid),
                        safeName(usernameHint, uuid));
            }
            long now = System.currentTimeMillis();
            PlayerAccount existing = accountsByUuid.get(uuid);
            long currentCents = existing != null ? existing.balanceCents : 0L;
            String displayName = resolveDisplayName(existing, usernameHint, uuid);
            // Written as a subtraction so the sum is never formed and cannot overflow; with a
            // 10000-cent maximum, 9500 plus 600 is rejected since 9500 > 9400, while 9400 plus 600
            // reaches exactly 10000 and succeeds.
            if (currentCents > maxBalanceCents - amountCents) {
                return new BalanceMutationResult(OperationStatus.MAX_BALANCE_EXCEEDED, 0L, currentCents, displayName);
            }
            long newCents = currentCents + amountCents;
            if (existing == null) {
                String storedName = usernameHint != null && !usernameHint.isBlank() ? usernameHint : uuid.toString();
                PlayerAccount created = new PlayerAccount(uuid, storedName, newCents, now);
                accountsByUuid.put(uuid, created);
                if (usernameHint != null && !usernameHint.isBlank()) {
                    uuidByLowerName.put(usernameHint.toLowerCase(Locale.ROOT), uuid);
                }
                storage.saveAccountAsync(created.snapshot());
                return new BalanceMutationResult(OperationStatus.SUCCESS, amountCents, newCents, storedName);
            }
            // The in-memory balance changes before the save is queued, and both happen under the
            // account lock, so the queued snapshot holds this new balance.
            existing.balanceCents = newCents;
            existing.updatedAt = now;
            if (usernameHint != null && !usernameHint.isBlank()) {
                updateUsernameInPlace(existing, usernameHint);
            }
            storage.saveAccountAsync(existing.snapshot());
            return new BalanceMutationResult(OperationStatus.SUCCESS, amountCents, newCents, existing.username);
        } finally {
            lock.unlock();
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * Subtracts a positive amount only when it is fully covered; no account is ever created here
     * and partial withdrawals do not happen.
     */
    public BalanceMutationResult withdraw(UUID uuid, String usernameHint, long amountCents) {
        if (uuid == null) {
            return new BalanceMutationResult(OperationStatus.PLAYER_NOT_FOUND, 0L, 0L, "");
        }
        if (!acceptingOperations.get()) {
            return new BalanceMutationResult(OperationStatus.SHUTTING_DOWN, 0L, getBalanceCents(uuid),
                    safeName(usernameHint, uuid));
        }
        if (amountCents <= 0L) {
            return new BalanceMutationResult(OperationStatus.INVALID_AMOUNT, 0L, getBalanceCents(uuid),
                    safeName(usernameHint, uuid));
        }

        ReentrantLock lock = lockFor(uuid);
        lifecycleLock.readLock().lock();
        lock.lock();
        try {
            if (!acceptingOperations.get()) {
                return new BalanceMutationResult(OperationStatus.SHUTTING_DOWN, 0L, getBalanceCentsUnlocked(uuid),
                        safeName(usernameHint, uuid));
            }
            PlayerAccount existing = accountsByUuid.get(uuid);
            long currentCents = existing != null ? existing.balanceCents : 0L;
            String displayName = resolveDisplayName(existing, usernameHint, uuid);
            // A missing account counts as having no funds: withdrawing 501 from 500 returns
            // INSUFFICIENT_FUNDS with the balance still 500.
            if (existing == null || currentCents < amountCents) {
                return new BalanceMutationResult(OperationStatus.INSUFFICIENT_FUNDS, 0L, currentCents, displayName);
            }
            long now = System.currentTimeMillis();
            long newCents = currentCents - amountCents;
            existing.balanceCents = newCents;
            existing.updatedAt = now;
            if (usernameHint != null && !usernameHint.isBlank()) {
                updateUsernameInPlace(existing, usernameHint);
            }
            storage.saveAccountAsync(existing.snapshot());
            return new BalanceMutationResult(OperationStatus.SUCCESS, amountCents, newCents, existing.username);
        } finally {
            lock.unlock();
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * Overwrites the balance with any value in 0..maxBalanceCents, creating the account if
     * missing; zero is allowed.
     */
    public BalanceMutationResult setBalance(UUID uuid, String usernameHint, long newBalanceCents) {
        if (uuid == null) {
            return new BalanceMutationResult(OperationStatus.PLAYER_NOT_FOUND, 0L, 0L, "");
        }
        if (!acceptingOperations.get()) {
            return new BalanceMutationResult(OperationStatus.SHUTTING_DOWN, 0L, getBalanceCents(uuid),
                    safeName(usernameHint, uuid));
        }
        // Range checks run before locking since they depend only on the argument and the fixed
        // maximum.
        if (newBalanceCents < 0L) {
            return new BalanceMutationResult(OperationStatus.INVALID_AMOUNT, 0L, getBalanceCents(uuid),
                    safeName(usernameHint, uuid));
        }
        if (newBalanceCents > maxBalanceCents) {
            return new BalanceMutationResult(OperationStatus.MAX_BALANCE_EXCEEDED, 0L, getBalanceCents(uuid),
                    safeName(usernameHint, uuid));
        }

        ReentrantLock lock = lockFor(uuid);
        lifecycleLock.readLock().lock();
        lock.lock();
        try {
            if (!acceptingOperations.get()) {
                return new BalanceMutationResult(OperationStatus.SHUTTING_DOWN, 0L, getBalanceCentsUnlocked(uuid),
                        safeName(usernameHint, uuid));
            }
            long now = System.currentTimeMillis();
            PlayerAccount existing = accountsByUuid.get(uuid);
            if (existing == null) {
                String storedName = usernameHint != null && !usernameHint.isBlank() ? usernameHint : uuid.toString();
                PlayerAccount created = new PlayerAccount(uuid, storedName, newBalanceCents, now);
                accountsByUuid.put(uuid, created);
                if (usernameHint != null && !usernameHint.isBlank()) {
                    uuidByLowerName.put(usernameHint.toLowerCase(Locale.ROOT), uuid);
                }
                storage.saveAccountAsync(created.snapshot());
                // The amount field reports the new balance, because there is no delta for a set
                // operation.
                return new BalanceMutationResult(OperationStatus.SUCCESS, newBalanceCents, newBalanceCents, storedName);
            }
            existing.balanceCents = newBalanceCents;
            existing.updatedAt = now;
            if (usernameHint != null && !usernameHint.isBlank()) {
                updateUsernameInPlace(existing, usernameHint);
            }
            storage.saveAccountAsync(existing.snapshot());
            return new BalanceMutationResult(OperationStatus.SUCCESS, newBalanceCents, newBalanceCents, existing.username);
        } finally {
            lock.unlock();
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * Atomic value transfer. Locks are acquired in deterministic UUID order. Memory values are
     * updated, then the persistence job is queued while both locks are still held.
     */
    public TransferResult transfer(
            UUID fromUuid,
            String fromNameHint,
            UUID toUuid,
            String toNameHint,
            long amountCents
    ) {
        // Null UUIDs report zero balances and the raw hints, with null hints turned into empty
        // strings.
        if (fromUuid == null || toUuid == null) {
            return new TransferResult(OperationStatus.PLAYER_NOT_FOUND, 0L, 0L, 0L,
                    fromNameHint != null ? fromNameHint : "", toNameHint != null ? toNameHint : "");
        }
        // Checked before the shutdown flag, so paying oneself reports CANNOT_PAY_SELF even while
        // shutting down.
        if (fromUuid.equals(toUuid)) {
            long bal = getBalanceCents(fromUuid);
            return new TransferResult(OperationStatus.CANNOT_PAY_SELF, 0L, bal, bal,
                    safeName(fromNameHint, fromUuid), safeName(toNameHint, toUuid));
        }
        if (!acceptingOperations.get()) {
            return new TransferResult(OperationStatus.SHUTTING_DOWN, 0L, getBalanceCents(fromUuid),
                    getBalanceCents(toUuid), safeName(fromNameHint, fromUuid), safeName(toNameHint, toUuid));
        }
        if (amountCents <= 0L) {
            return new TransferResult(OperationStatus.INVALID_AMOUNT, 0L, getBalanceCents(fromUuid),
                    getBalanceCents(toUuid), safeName(fromNameHint, fromUuid), safeName(toNameHint, toUuid));
        }

        // Both transfers between the same pair lock the smaller UUID first, so an A-to-B and a
        // B-to-A transfer running at once cannot each hold one lock and wait for the other.
        UUID first = fromUuid.compareTo(toUuid) < 0 ? fromUuid : toUuid;
        UUID second = fromUuid.compareTo(toUuid) < 0 ? toUuid : fromUuid;
        ReentrantLock firstLock = lockFor(first);
        ReentrantLock secondLock = lockFor(second);

        // Same order as single-account methods: lifecycle read lock, then account locks.
        lifecycleLock.readLock().lock();
        firstLock.lock();
        try {
            // Nested try blocks release the first lock even if anything fails after it was
            // acquired.
            secondLock.lock();
            try {
                if (!acceptingOperations.get()) {
                    return new TransferResult(OperationStatus.SHUTTING_DOWN, 0L, getBalanceCentsUnlocked(fromUuid),
                            getBalanceCentsUnlocked(toUuid), safeName(fromNameHint, fromUuid), safeName(toNameHint, toUuid));
                }
                PlayerAccount fromAccount = accountsByUuid.get(fromUuid);
                PlayerAccount toAccount = accountsByUuid.get(toUuid);
                long fromBalance = fromAccount != null ? fromAccount.balanceCents : 0L;
                long toBalance = toAccount != null ? toAccount.balanceCents : 0L;
                String fromDisplay = resolveDisplayName(fromAccount, fromNameHint, fromUuid);
                String toDisplay = resolveDisplayName(toAccount, toNameHint, toUuid);

                // The sender must already exist and fully cover the amount; the receiver may be
                // missing.
                if (fromAccount == null || fromBalance < amountCents) {
                    return new TransferResult(OperationStatus.INSUFFICIENT_FUNDS, 0L, fromBalance, toBalance,
                            fromDisplay, toDisplay);
                }
                // Overflow-safe limit check on the receiver, as in deposit: with a 10000-cent
                // maximum, a receiver at 9800 cannot take 300.
                if (toBalance > maxBalanceCents - amountCents) {
                    return new TransferResult(OperationStatus.MAX_BALANCE_EXCEEDED, 0L, fromBalance, toBalance,
                            fromDisplay, toDisplay);
                }

                long now = System.currentTimeMillis();
                long newFromBalance = fromBalance - amountCents;
                long newToBalance = toBalance + amountCents;

                fromAccount.balanceCents = newFromBalance;
                fromAccount.updatedAt = now;
                if (fromNameHint != null && !fromNameHint.isBlank()) {
                    updateUsernameInPlace(fromAccount, fromNameHint);
                }
                // A missing receiver is created holding only the transferred amount, not the
                // starting balance.
                if (toAccount == null) {
                    String storedToName = toNameHint != null && !toNameHint.isBlank() ? toNameHint : toUuid.toString();
                    toAccount = new PlayerAccount(toUuid, storedToName, newToBalance, now);
                    accountsByUuid.put(toUuid, toAccount);
                    if (toNameHint != null && !toNameHint.isBlank()) {
                        uuidByLowerName.put(toNameHint.toLowerCase(Locale.ROOT), toUuid);
                    }
                } else {
                    toAccount.balanceCents = newToBalance;
                    toAccount.updatedAt = now;
                    if (toNameHint != null && !toNameHint.isBlank()) {
                        updateUsernameInPlace(toAccount, toNameHint);
                    }
                }
                // Both snapshots go to storage in one call, so the debit and credit are persisted
                // together rather than as two separate saves.
                storage.saveTransferAsync(fromAccount.snapshot(), toAccount.snapshot());
                return new TransferResult(OperationStatus.SUCCESS, amountCents, newFromBalance, newToBalance,
                        fromAccount.username, toAccount.username);
            } finally {
                secondLock.unlock();
            }
        } finally {
            firstLock.unlock();
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * Example: 123456 formats as "$1,234.56" and -5 as "-$0.05", with the sign placed before the
     * symbol.
     */
    public String formatCents(long cents) {
        boolean negative = cents < 0L;
        long abs = Math.abs(cents);
        BigDecimal value = BigDecimal.valueOf(abs, 2);
        // Locale.US fixes the comma grouping and dot decimal whatever the server locale; a new
        // formatter is built per call because DecimalFormat is not thread-safe.
        DecimalFormat df = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return (negative ? "-" : "") + currencySymbol + df.format(value);
    }

    /**
     * Non-finite input formats as zero; 1234.565 rounds half-up to "$1,234.57".
     */
    public String formatAmount(double amount) {
        if (!Double.isFinite(amount)) {
            return currencySymbol + "0.00";
        }
        BigDecimal value = BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP);
        // The sign is taken after rounding, so -0.004 rounds to zero and prints without a minus
        // sign.
        boolean negative = value.signum() < 0;
        DecimalFormat df = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return (negative ? "-" : "") + currencySymbol + df.format(value.abs());
    }

    /**
     * Plain division for Vault callers: 1234 cents becomes 12.34, subject to double precision.
     */
    public static double centsToDouble(long cents) {
        return cents / 100.0D;
    }

    /**
     * Ranks snapshots of all accounts, highest balance first, ties by name ignoring case; balances
     * are read from the volatile fields without taking account locks.
     */
    public List<AccountSnapshot> getTopBalances(int limit) {
        // The limit is clamped to 1..50: 0 or -3 returns one entry and 100 returns at most 50.
        int safeLimit = Math.max(1, Math.min(limit, 50));
        return accountsByUuid.values().stream()
                .map(PlayerAccount::snapshot)
                .sorted(Comparator.comparingLong(AccountSnapshot::balanceCents).reversed()
                        .thenComparing(AccountSnapshot::username, String.CASE_INSENSITIVE_ORDER))
                .limit(safeLimit)
                .toList();
    }

    private ReentrantLock lockFor(UUID uuid) {
        return locksByUuid.computeIfAbsent(uuid, ignored -> new ReentrantLock());
    }

    /**
     * Only for callers that already hold this UUID's lock and the lifecycle read lock; a missing
     * account reads as 0.
     */
    private long getBalanceCentsUnlocked(UUID uuid) {
        PlayerAccount account = accountsByUuid.get(uuid);
        return account != null ? account.balanceCents : 0L;
    }

    /**
     * Case-sensitive comparison, so "Steve" replacing "steve" counts as a change and is renamed; a
     * blank new name is ignored.
     */
    private void updateUsernameIfChanged(PlayerAccount account, String newUsername, long now, boolean persistOnChange) {
        if (newUsername == null || newUsername.isBlank()) {
            return;
        }
        String oldUsername = account.username;
        if (!newUsername.equals(oldUsername)) {
            updateUsernameInPlace(account, newUsername);
            account.updatedAt = now;
            if (persistOnChange) {
                storage.saveAccountAsync(account.snapshot());
            }
        } else {
            // When the name is unchanged, the index entry is restored only if the key is free, so
            // it never takes a key already pointing at another account.
            uuidByLowerName.putIfAbsent(newUsername.toLowerCase(Locale.ROOT), account.uuid);
        }
    }

    /**
     * Renames an account and keeps the reverse name index consistent. If another account still
     * uses the old name, the old key is pointed at that account instead of being left empty.
     */
    private void updateUsernameInPlace(PlayerAccount account, String newUsername) {
        String oldUsername = account.username;
        if (oldUsername != null && !oldUsername.isBlank()) {
            String oldLower = oldUsername.toLowerCase(Locale.ROOT);
            String newLower = newUsername.toLowerCase(Locale.ROOT);
            // The two-argument remove deletes the old key only if it still points at this account;
            // a change only in capitalisation skips removal because the final put reuses the same
            // key.
            if (!oldLower.equals(newLower) && uuidByLowerName.remove(oldLower, account.uuid)) {
                // Linear scan over all accounts: if another account still uses the old name in any
                // case, the key is handed to that account, so renaming "Alex" to "Sam" leaves
                // "alex" pointing at another account stored as "alex".
                for (PlayerAccount other : accountsByUuid.values()) {
                    if (other == account || other.username == null) {
                        continue;
                    }
                    if (other.username.toLowerCase(Locale.ROOT).equals(oldLower)) {
                        uuidByLowerName.putIfAbsent(oldLower, other.uuid);
                        break;
                    }
                }
            }
        }
        account.username = newUsername;
        // Plain put, so the new name takes over the key even if another account had it.
        uuidByLowerName.put(newUsername.toLowerCase(Locale.ROOT), account.uuid);
    }

    /**
     * Prefers the stored name over the caller's hint, so results show the account's known
     * spelling.
     */
    private static String resolveDisplayName(PlayerAccount existing, String hint, UUID uuid) {
        if (existing != null && existing.username != null && !existing.username.isBlank()) {
            return existing.username;
        }
        return safeName(hint, uuid);
    }

    /**
     * Falls back to the UUID string when the hint is null or blank, so result names are never
     * empty.
     */
    private static String safeName(String hint, UUID uuid) {
        return hint != null && !hint.isBlank() ? hint : uuid.toString();
    }
}
