/*
 * Stand-in for a Paper server (not the real one). It loads each plugin jar in <folder>/plugins,
 * keeps players as an offline-mode server does, passes joins to event handlers, commands to their
 * executors and services between plugins, and reads console lines from standard input:
 * join <name> [uuid], quit <name>, op <name>, perm <name> <permission> <true|false>,
 * as <name> <command> [args], tab <name|console> <command> [args], papi parse <name> <text>, stop;
 * any other line is a console command. Tests drive the same server in-process through handle.
 */
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * One object plays server, plugin manager and services manager at once, and it is narrower than
 * Bukkit in the places noted below, so a plugin that works here can still behave differently on a
 * real server.
 */
public final class StandInServer implements Server, PluginManager, ServicesManager {

    private record Meta(String name, String version) implements PluginMeta {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getVersion() {
            return version;
        }
    }

    private record Listening(Plugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {
    }

    private final class StandInPlayer implements Player {
        private final UUID uuid;
        private final Map<String, Boolean> permissions = new HashMap<>();
        private String name;
        private boolean online;
        private boolean joinedBefore;
        private boolean op;

        private StandInPlayer(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public void sendMessage(String message) {
            print("[" + name + "] " + message);
        }

        /** A permission set by the perm line wins; otherwise the plugin.yml default decides. */
        @Override
        public boolean hasPermission(String permission) {
            Boolean set = permissions.get(permission);
            if (set != null) {
                return set;
            }
            // Bukkit also accepts spellings such as notop, !op and isop as defaults; here any text
            // other than true, false and not op falls to the op rule. Child permissions declared
            // in plugin.yml are not granted along with their parent.
            return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
                case "true" -> true;
                case "false" -> false;
                case "not op" -> !op;
                default -> op;
            };
        }
    }

    private final File folder;
    private final PrintStream out;
    private final StringBuilder transcript = new StringBuilder();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Listening> listeners = new ArrayList<>();
    private final List<Registration> services = new ArrayList<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[CONSOLE] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            // The console passes every check here, while a Bukkit console is an operator and so
            // fails permissions whose default is false.
            return true;
        }
    };
    private boolean running = true;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        PlaceholderAPI.unregisterAll();
    }

    /** java -jar paper-standin-1.0.0-server.jar [server folder]: loads the plugins, then reads console lines. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."), System.out);
        File[] jars = new File(server.folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            // Jars load in file-name order; depend, softdepend and loadbefore from plugin.yml are
            // not read, whereas Bukkit orders loading by them.
            Arrays.sort(jars);
            for (File jar : jars) {
                server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
            }
        }
        System.out.println("Done. Type stop to end.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            System.out.println("> " + line);
            server.handle(line);
        }
        if (server.running) {
            server.handle("stop");
        }
    }

    /** Creates the plugin that plugin.yml in the loader names, gives it its folder, logger and meta, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<?, ?> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        String version = String.valueOf(yml.get("version"));
        JavaPlugin plugin = Class.forName(String.valueOf(yml.get("main")), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, new Meta(name, version), new File(new File(folder, "plugins"), name), logger(name));
        if (yml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((permission, spec) -> permissionDefaults.put(String.valueOf(permission),
                    spec instanceof Map<?, ?> map && map.get("default") != null ? String.valueOf(map.get("default")) : "op"));
        }
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((commandName, spec) -> {
                Map<?, ?> map = spec instanceof Map<?, ?> m ? m : Map.of();
                // Only usage and aliases are copied from plugin.yml; the permission,
                // permission-message and description keys that Bukkit applies to a command are
                // dropped.
                PluginCommand command = new PluginCommand(String.valueOf(commandName), plugin);
                command.setUsage(map.get("usage") == null ? null : String.valueOf(map.get("usage")));
                commands.put(command.getName().toLowerCase(Locale.ROOT), command);
                Object aliases = map.get("aliases");
                for (Object alias : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases)) {
                    commands.putIfAbsent(String.valueOf(alias).toLowerCase(Locale.ROOT), command);
                }
            });
        }
        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + name + " v" + version);
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().severe("Error occurred while enabling " + name + ": " + e);
            disablePlugin(plugin);
        }
        return plugin;
    }

    /** Runs one console line and returns what it printed. */
    public String handle(String line) {
        int start = output().length();
        try {
            run(line);
        } catch (RuntimeException e) {
            print("Could not run '" + line + "': " + e);
        }
        return output().substring(start);
    }

    /** Everything printed since the server started. */
    public String output() {
        synchronized (transcript) {
            return transcript.toString();
        }
    }

    private void run(String line) {
        String[] words = line.strip().split(" ");
        String rest = words.length > 1 ? line.strip().substring(words[0].length() + 1) : "";
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "" -> {
            }
            case "join" -> join(words[1], words.length > 2 ? UUID.fromString(words[2]) : offlineUuid(words[1]));
            case "quit" -> {
                StandInPlayer player = (StandInPlayer) getPlayerExact(words[1]);
                if (player != null) {
                    // Quitting fires no PlayerQuitEvent, unlike Bukkit, so listeners only ever
                    // receive joins.
                    player.online = false;
                    print(player.name + " left the game");
                }
            }
            case "op" -> {
                player(words[1]).op = true;
                print("Made " + words[1] + " a server operator");
            }
            case "perm" -> {
                player(words[1]).permissions.put(words[2], Boolean.parseBoolean(words[3]));
                print("Set " + words[2] + " to " + words[3] + " for " + words[1]);
            }
            case "as" -> {
                Player player = getPlayerExact(words[1]);
                if (player == null) {
                    print("No online player " + words[1]);
                } else {
                    dispatch(player, rest.substring(words[1].length()).strip(), false);
                }
            }
            case "tab" -> {
                CommandSender sender = words[1].equalsIgnoreCase("console") ? console : getPlayerExact(words[1]);
                if (sender == null) {
                    print("No online player " + words[1]);
                } else {
                    // Keeps a trailing space as an empty last argument, as a client asking to complete it does.
                    dispatch(sender, line.stripLeading().substring(words[0].length() + words[1].length() + 2), true);
                }
            }
            case "papi" -> {
                String text = rest.substring(words[1].length()).strip().substring(words[2].length()).strip();
                console.sendMessage(PlaceholderAPI.setPlaceholders(player(words[2]), text));
            }
            case "stop" -> {
                print("Stopping the server");
                for (int i = plugins.size() - 1; i >= 0; i--) {
                    if (plugins.get(i).isEnabled()) {
                        disablePlugin(plugins.get(i));
                    }
                }
                running = false;
            }
            default -> dispatch(console, line.strip(), false);
        }
    }

    private void dispatch(CommandSender sender, String commandLine, boolean tab) {
        String[] words = commandLine.split(" ", tab ? -1 : 0);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else if (tab) {
            print("Completions: " + String.join(", ", command.tabComplete(sender, words[0], args)));
        } else {
            try {
                command.execute(sender, words[0], args);
            } catch (RuntimeException e) {
                sender.sendMessage("An internal error occurred while attempting to perform this command");
                print("[SEVERE] [Server] Command exception: /" + commandLine + ": " + e);
            }
        }
    }

    private void join(String name, UUID uuid) {
        StandInPlayer player = players.computeIfAbsent(uuid, id -> new StandInPlayer(id, name));
        player.name = name;
        player.online = true;
        player.joinedBefore = true;
        print(name + " joined the game");
        PlayerJoinEvent event = new PlayerJoinEvent(player);
        for (Listening listening : List.copyOf(listeners)) {
            if (listening.plugin().isEnabled() && listening.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    listening.method().invoke(listening.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    print("[SEVERE] [Server] Could not pass PlayerJoinEvent to " + listening.plugin().getName() + ": "
                            + (e.getCause() != null ? e.getCause() : e));
                }
            }
        }
    }

    /** The player known by that name in any case, or a new record under the offline-mode UUID. */
    private StandInPlayer player(String name) {
        for (StandInPlayer player : players.values()) {
            if (player.name.equalsIgnoreCase(name)) {
                return player;
            }
        }
        return players.computeIfAbsent(offlineUuid(name), id -> new StandInPlayer(id, name));
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void print(String text) {
        synchronized (transcript) {
            transcript.append(text).append('\n');
            out.println(text);
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() != null ? "\n    " + record.getThrown() : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.values().stream().filter(p -> p.online && p.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null && player.online ? player : null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    /** Players who joined before, found by name in any case. */
    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return players.values().stream().filter(p -> p.joinedBefore && p.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, whereas Bukkit also registers non-public handlers
        // declared on the listener class. ignoreCancelled is not read, and nothing stops a
        // disabled plugin from registering.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                listeners.add(new Listening(plugin, listener, method, handler.priority()));
            }
        }
        listeners.sort(Comparator.comparing(Listening::priority));
    }

    /** Calls onDisable, then drops the plugin's services. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            ((JavaPlugin) plugin).getLogger().info("Disabling " + plugin.getName());
            ((JavaPlugin) plugin).setEnabled(false);
            unregisterAll(plugin);
        }
    }

    /** Vault and PlaceholderAPI count as enabled; their stand-in API is on the server's class path. */
    @Override
    public boolean isPluginEnabled(String name) {
        return name.equals("Vault") || name.equals("PlaceholderAPI")
                || plugins.stream().anyMatch(p -> p.getName().equals(name) && p.isEnabled());
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired here, and unregisterAll fires no
        // ServiceUnregisterEvent, while Bukkit calls both.
        services.add(new Registration(service, provider, plugin, priority));
    }

    @Override
    public <T> T load(Class<T> service) {
        return services.stream().filter(r -> r.service() == service)
                .max(Comparator.comparing(Registration::priority))
                .map(r -> service.cast(r.provider())).orElse(null);
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        services.removeIf(r -> r.plugin() == plugin);
    }
}
