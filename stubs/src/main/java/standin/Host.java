// Stand-in Paper server (not served here): the host's own running part.
package standin;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.mojang.authlib.GameProfile;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.ChatVisiblity;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.Objective;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server: boots worlds and plug-ins, runs ticks on its main thread, simulates human
 * players and answers the console. Tests drive the same object through its public methods.
 */
public final class Host {
    private static volatile Host current;
    private static volatile boolean loggingReady;

    private final Path root;
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler;
    private final CraftServer server;
    private final ConsoleSender console = new ConsoleSender(this);
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Set<ServerPlayer> humans = ConcurrentHashMap.newKeySet();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final List<ClientboundCustomPayloadPacket> proxyReceived = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    /** Console commands of the stand-in services, by first word; each gets the words of its line. */
    private final Map<String, Consumer<String[]>> extraCommands = new ConcurrentHashMap<>();
    private final long[] tickStarts = new long[1200];
    private final long[] tickNanos = new long[100];
    private volatile Thread mainThread;
    private volatile boolean running;
    private volatile boolean echo = true;
    private long ticks;

    public Host(Path root) {
        this.root = root;
        this.scheduler = new BukkitScheduler((task, e) -> log(Level.WARN, "Task " + task.getTaskId() + " of "
                + (task.getOwner() == null ? "the server" : task.getOwner().getName()) + " failed", e));
        this.pluginManager = new PluginManager(p -> {
            scheduler.cancelTasks(p);
            Bukkit.getServicesManager().unregisterAll(p);
        });
        this.server = new CraftServer(this, pluginManager, scheduler);
    }

    public static Host get() { return current; }

    // ---- Boot and stop -------------------------------------------------------------------------

    /**
     * Starts in this thread, which becomes the main thread: worlds, then PlaceholderAPI, the stand-in
     * plug-ins named, the plug-ins of the jars and, with fromClassPath, each plugin.yml on the class
     * path; then enables them.
     */
    public Host boot(List<Path> jars, boolean fromClassPath, List<String> standIns) {
        setupLogging();
        current = this;
        mainThread = Thread.currentThread();
        running = true;
        Bukkit.setServer(server);
        server.addWorld(new CraftWorld("world"));
        server.addWorld(new CraftWorld("world_nether"));
        log(Level.INFO, "Starting stand-in Paper server in " + root.toAbsolutePath());
        addPlugin(new PlaceholderAPIPlugin(), new PluginMeta("PlaceholderAPI", "2.11-standin",
                PlaceholderAPIPlugin.class.getName(), List.of("papi"), List.of()), null,
                Map.of("papi", Map.of("permission", "placeholderapi.admin")));
        for (String name : standIns) StandInPlugins.add(this, name);
        try {
            for (Path jar : jars) {
                URL base = new URL("jar:" + jar.toAbsolutePath().toUri() + "!/");
                URLClassLoader loader = new URLClassLoader(new URL[]{jar.toAbsolutePath().toUri().toURL()},
                        Host.class.getClassLoader());
                loadPlugin(new URL(base, "plugin.yml"), base, loader);
            }
            if (fromClassPath) {
                for (URL yml : Collections.list(Host.class.getClassLoader().getResources("plugin.yml"))) {
                    loadPlugin(yml, new URL(yml, "."), Host.class.getClassLoader());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        enableAll();
        return this;
    }

    /** Adds a plug-in the host carries itself, such as a stand-in plug-in named at start. */
    public void addPlugin(JavaPlugin plugin, PluginMeta meta, URL resources, Map<String, ?> commands) {
        plugin.init(meta, root.resolve("plugins").resolve(meta.getName()).toFile(), resources);
        pluginManager.addPlugin(plugin);
        commands.forEach((name, spec) -> {
            PluginCommand cmd = new PluginCommand(name, plugin);
            if (spec instanceof Map<?, ?> m && m.get("permission") != null) cmd.setPermission(String.valueOf(m.get("permission")));
            server.getCommandMap().register(meta.getName(), cmd);
        });
        plugins.add(plugin);
    }

    @SuppressWarnings("unchecked")
    private void loadPlugin(URL yml, URL resources, ClassLoader loader) throws IOException {
        Map<String, Object> desc;
        try (InputStream in = yml.openStream()) {
            desc = new Yaml().load(in);
        }
        Map<String, Object> commands = desc.get("commands") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : Map.of();
        // Only softdepend is read, and depend is ignored, so a plug-in whose hard dependency is
        // missing still loads, while Paper refuses to load it.
        List<String> soft = desc.get("softdepend") instanceof List<?> l ? (List<String>) l : List.of();
        PluginMeta meta = new PluginMeta(String.valueOf(desc.get("name")), String.valueOf(desc.get("version")),
                String.valueOf(desc.get("main")), List.copyOf(commands.keySet()), soft);
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(meta.getMainClass(), true, loader)
                    .getDeclaredConstructor().newInstance();
            addPlugin(plugin, meta, resources, commands);
        } catch (ReflectiveOperationException e) {
            log(Level.ERROR, "Could not load " + meta.getName() + " from " + yml, e);
        }
    }

    /** Enables each plug-in after the plug-ins it soft-depends on. */
    private void enableAll() {
        List<JavaPlugin> waiting = new ArrayList<>(plugins);
        while (!waiting.isEmpty()) {
            JavaPlugin next = waiting.stream().filter(p -> p.getPluginMeta().softDepend().stream()
                    .noneMatch(d -> waiting.stream().anyMatch(w -> w.getName().equalsIgnoreCase(d))))
                    .findFirst().orElse(waiting.get(0));
            waiting.remove(next);
            log(Level.INFO, "[" + next.getName() + "] Enabling " + next.getName() + " v" + next.getPluginMeta().getVersion());
            pluginManager.enablePlugin(next);
        }
        log(Level.INFO, "Done! Console: join NAME, quit NAME, op NAME, chat NAME text, as NAME /command, sneak NAME,"
                + " move NAME x y z, world NAME WORLD, tab line, ping, setblock, mob, packets NAME, scoreboard,"
                + " proxy request, stop; anything else is a server command.");
    }

    /** Humans leave, then the plug-ins are disabled in the reverse order. */
    public void stop() {
        if (!running) return;
        for (ServerPlayer p : new ArrayList<>(humans)) quit(p.getGameProfile().name());
        for (int i = plugins.size() - 1; i >= 0; i--) {
            log(Level.INFO, "[" + plugins.get(i).getName() + "] Disabling " + plugins.get(i).getName());
            pluginManager.disablePlugin(plugins.get(i));
        }
        running = false;
        log(Level.INFO, "Stopped.");
        if (current == this) current = null;
    }

    public boolean isRunning() { return running; }

    // ---- Main thread, ticks ----------------------------------------------------------------------

    public boolean isMainThread() { return Thread.currentThread() == mainThread; }

    /** Queues work (such as a console line) for the main thread. */
    public void queue(Runnable work) { mainQueue.add(work); }

    /** One tick: world time, due tasks, then queued host work. */
    public void tick() {
        long start = System.nanoTime();
        tickStarts[(int) (ticks % tickStarts.length)] = start;
        ticks++;
        for (var w : server.getWorlds()) ((CraftWorld) w).tickTime();
        scheduler.runDue(ticks);
        Runnable r;
        while ((r = mainQueue.poll()) != null) r.run();
        tickNanos[(int) (ticks % tickNanos.length)] = System.nanoTime() - start;
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Ticks (pausing briefly between ticks) until the condition holds; false on timeout. */
    public boolean tickUntil(BooleanSupplier condition, Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            tick();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Ticks at 20 a second on this thread until stopped. */
    public void runTicking() {
        while (running) {
            long start = System.nanoTime();
            tick();
            long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Ticks per second over the last minute (at most 20), three times, as the 1, 5 and 15 minute values. */
    public double[] tps() {
        int n = (int) Math.min(ticks, tickStarts.length);
        double tps = 20;
        if (n >= 2) {
            long newest = tickStarts[(int) ((ticks - 1) % tickStarts.length)];
            long oldest = tickStarts[(int) ((ticks - n) % tickStarts.length)];
            double seconds = (newest - oldest) / 1e9;
            if (seconds > 0) tps = Math.min(20, (n - 1) / seconds);
        }
        return new double[]{tps, tps, tps};
    }

    /** Mean milliseconds of the last 100 ticks. */
    public double averageTickMillis() {
        int n = (int) Math.min(ticks, tickNanos.length);
        if (n == 0) return 0;
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickNanos[i];
        return sum / 1e6 / n;
    }

    // ---- Output and logging ----------------------------------------------------------------------

    /** Prints a line at the console and keeps it. */
    public void out(String line) {
        output.add(line);
        if (echo) System.out.println(line);
    }

    public void setEcho(boolean echo) { this.echo = echo; }

    public List<String> output() { return output; }

    public static java.util.logging.Logger pluginLogger(String name) {
        java.util.logging.Logger l = java.util.logging.Logger.getLogger(name);
        l.setUseParentHandlers(false);
        for (Handler h : l.getHandlers()) l.removeHandler(h);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                int v = r.getLevel().intValue();
                Level level = v >= 1000 ? Level.ERROR : v >= 900 ? Level.WARN : v >= 800 ? Level.INFO : Level.DEBUG;
                String msg = r.getParameters() == null ? r.getMessage()
                        : java.text.MessageFormat.format(r.getMessage(), r.getParameters());
                LogManager.getLogger(name).log(level, "[" + name + "] " + msg, r.getThrown());
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return l;
    }

    private void log(Level level, String message) { log(level, message, null); }

    private void log(Level level, String message, Throwable e) { LogManager.getLogger("Server").log(level, message, e); }

    /** Sends every log4j line at INFO or above to the console of the running host. */
    private static synchronized void setupLogging() {
        if (loggingReady) return;
        loggingReady = true;
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration cfg = ctx.getConfiguration();
        PatternLayout layout = PatternLayout.newBuilder().withConfiguration(cfg)
                .withPattern("[%d{HH:mm:ss} %level]: %msg%throwable").build();
        AbstractAppender appender = new AbstractAppender("StandInConsole", null, layout, true,
                org.apache.logging.log4j.core.config.Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                String line = String.valueOf(getLayout().toSerializable(event));
                Host h = current;
                if (h != null) h.out(line); else System.out.println(line);
            }
        };
        appender.start();
        cfg.addAppender(appender);
        cfg.getRootLogger().addAppender(appender, null, null);
        ctx.updateLoggers();
    }

    // ---- Accessors for the stand-in classes and tests ------------------------------------------------

    public CraftServer server() { return server; }
    public MinecraftServer minecraft() { return server.getServer(); }
    public ConsoleSender console() { return console; }
    public Path root() { return root; }
    public boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ROOT)); }
    public void op(String name) { ops.add(name.toLowerCase(Locale.ROOT)); }
    public boolean isHuman(CraftPlayer p) { return humans.contains(p.getHandle()); }
    public List<ClientboundCustomPayloadPacket> proxyReceived() { return proxyReceived; }
    public void addConsoleCommand(String word, Consumer<String[]> action) { extraCommands.put(word, action); }

    public CraftPlayer player(String name) {
        ServerPlayer sp = minecraft().getPlayerList().getPlayerByName(name);
        return sp == null ? null : sp.getBukkitEntity();
    }

    public CraftWorld world(String name) { return (CraftWorld) server.getWorld(name); }

    /** The packets a human player received so far, oldest first. */
    public List<Object> packets(String name) {
        CraftPlayer p = player(name);
        if (p == null) return List.of();
        return new ArrayList<>(((EmbeddedChannel) p.getHandle().connection.connection.channel).outboundMessages());
    }

    // ---- Console --------------------------------------------------------------------------------

    /** Runs a console line now (main thread) and returns what the console was sent meanwhile. */
    public List<String> run(String line) {
        int before = console.received().size();
        handleConsoleLine(line);
        return new ArrayList<>(console.received().subList(before, console.received().size()));
    }

    private static String rest(String line, int words) {
        String[] p = line.trim().split("\\s+", words + 1);
        return p.length > words ? p[words] : "";
    }

    private void handleConsoleLine(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty()) return;
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "join" -> {
                    if (a.length >= 6) join(a[1], a[2], Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]));
                    else join(a[1]);
                }
                case "quit" -> quit(a[1]);
                case "op" -> {
                    op(a[1]);
                    console.sendMessage("Made " + a[1] + " a server operator");
                }
                case "chat" -> chat(a[1], rest(line, 2));
                case "as" -> playerCommand(a[1], rest(line, 2));
                case "sneak" -> sneak(a[1]);
                case "move" -> move(a[1], Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                case "world" -> changeWorld(a[1], a[2]);
                case "tab" -> console.sendMessage("Completions: " + String.join(", ",
                        server.getCommandMap().tabComplete(console, line.replaceFirst("^\\s*tab\\s+", "").replaceFirst("^/", ""))));
                case "ping" -> ping();
                case "setblock" -> {
                    world(a[1]).setType(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]),
                            Material.valueOf(a[5].toUpperCase(Locale.ROOT)));
                    console.sendMessage("Set " + a[1] + " " + a[2] + " " + a[3] + " " + a[4] + " to " + a[5].toUpperCase(Locale.ROOT));
                }
                case "mob" -> {
                    CraftWorld w = world(a[2]);
                    w.addEntity(new Mob(EntityType.valueOf(a[1].toUpperCase(Locale.ROOT)),
                            new Location(w, Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]))));
                    console.sendMessage("Summoned " + a[1].toUpperCase(Locale.ROOT) + " in " + a[2]);
                }
                case "packets" -> printPackets(a[1]);
                case "scoreboard" -> {
                    for (Objective o : server.getScoreboardManager().getMainScoreboard().getObjectives()) {
                        StringBuilder sb = new StringBuilder("Objective " + o.getName() + ":");
                        o.getScores().forEach((entry, s) -> sb.append(' ').append(entry).append('=').append(s.getScore()));
                        console.sendMessage(sb.toString());
                    }
                }
                case "proxy" -> proxyRequest();
                case "stop" -> stop();
                default -> {
                    Consumer<String[]> extra = extraCommands.get(a[0].toLowerCase(Locale.ROOT));
                    if (extra != null) {
                        extra.accept(a);
                    } else {
                        log(Level.INFO, "CONSOLE issued server command: /" + line.trim().replaceFirst("^/", ""));
                        server.dispatchCommand(console, line.trim().replaceFirst("^/", ""));
                    }
                }
            }
        } catch (RuntimeException e) {
            console.sendMessage("Could not run '" + line.trim() + "': " + e);
        }
    }

    private void printPackets(String name) {
        List<Object> packets = packets(name);
        Map<String, Integer> counts = new TreeMap<>();
        for (Object p : packets) counts.merge(p.getClass().getSimpleName(), 1, Integer::sum);
        console.sendMessage("Packets to " + name + ": " + packets.size() + " " + counts);
        for (Object p : packets.subList(Math.max(0, packets.size() - 5), packets.size())) console.sendMessage("  " + p);
    }

    // ---- Human players -----------------------------------------------------------------------------

    private CraftPlayer human(String name) {
        CraftPlayer p = player(name);
        if (p == null || !isHuman(p)) throw new IllegalArgumentException("No player named " + name + " is online");
        return p;
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public CraftPlayer join(String name) { return join(name, "world", 0.5, 64, 0.5); }

    /**
     * Pre-login on its own thread (tasks it queues for now run first), then the player list and the
     * join event. Null when the name or id is already online.
     */
    public CraftPlayer join(String name, String worldName, double x, double y, double z) {
        UUID id = offlineUuid(name);
        // The pre-login result is never read, so a plug-in that disallows the login does not keep
        // the player out, unlike Paper. No PlayerLoginEvent follows either.
        runAsync("PreLogin " + name, () -> pluginManager.callEvent(new AsyncPlayerPreLoginEvent(name, id)));
        scheduler.runDue(ticks);
        GameProfile profile = new GameProfile(id, name);
        CraftWorld world = world(worldName);
        ServerPlayer sp = new ServerPlayer(minecraft(), world.getHandle(), profile, new ClientInformation("en_us", 10,
                ChatVisiblity.FULL, true, 127, HumanoidArm.RIGHT, false, true, ParticleStatus.ALL));
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        connection.channel = new EmbeddedChannel(new ProxyLink(name));
        sp.connection = new ServerGamePacketListenerImpl(minecraft(), connection, sp, CommonListenerCookie.createInitial(profile, false));
        sp.setPos(x, y, z);
        if (!minecraft().getPlayerList().placeNewPlayer(sp)) {
            console.sendMessage(name + " could not join: that name or id is already online");
            return null;
        }
        humans.add(sp);
        log(Level.INFO, name + "[/127.0.0.1] logged in with entity id " + sp.getId() + " at ([" + worldName + "]"
                + x + ", " + y + ", " + z + ")");
        CraftPlayer p = sp.getBukkitEntity();
        PlayerJoinEvent ev = new PlayerJoinEvent(p, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(ev);
        if (ev.joinMessage() != null) server.broadcast(ev.joinMessage());
        return p;
    }

    public void quit(String name) {
        CraftPlayer p = human(name);
        PlayerQuitEvent ev = new PlayerQuitEvent(p, Component.text(name + " left the game", NamedTextColor.YELLOW),
                PlayerQuitEvent.QuitReason.DISCONNECTED);
        pluginManager.callEvent(ev);
        minecraft().getPlayerList().remove(p.getHandle());
        humans.remove(p.getHandle());
        p.getHandle().connection.connection.disconnect(null);
        if (ev.quitMessage() != null) server.broadcast(ev.quitMessage());
    }

    /** Player chat: the async chat event on a chat thread, then the line for everyone. */
    public void chat(String name, String text) {
        CraftPlayer p = human(name);
        runAsync("Chat " + name, () -> {
            AsyncChatEvent ev = new AsyncChatEvent(p, Component.text(text));
            pluginManager.callEvent(ev);
            // The event's renderer and viewers are not used. The line is always built as "<name>
            // message" and broadcast to everyone, while Paper renders it through the event for
            // each viewer.
            if (!ev.isCancelled()) server.broadcast(Component.text("<" + name + "> ").append(ev.message()));
        });
    }

    /** The player types a command: the preprocess event, then the command unless cancelled. */
    public void playerCommand(String name, String command) {
        CraftPlayer p = human(name);
        String typed = command.startsWith("/") ? command : "/" + command;
        log(Level.INFO, name + " issued server command: " + typed);
        PlayerCommandPreprocessEvent ev = new PlayerCommandPreprocessEvent(p, typed);
        pluginManager.callEvent(ev);
        if (!ev.isCancelled()) server.dispatchCommand(p, ev.getMessage().substring(1));
    }

    public void sneak(String name) {
        CraftPlayer p = human(name);
        boolean next = !p.getHandle().isShiftKeyDown();
        PlayerToggleSneakEvent ev = new PlayerToggleSneakEvent(p, next);
        pluginManager.callEvent(ev);
        if (ev.isCancelled()) return;
        p.getHandle().setShiftKeyDown(next);
        p.getHandle().setPose(next ? Pose.CROUCHING : Pose.STANDING);
        console.sendMessage(name + (next ? " is sneaking" : " stopped sneaking"));
    }

    public void move(String name, double x, double y, double z) {
        // The position is set directly and no PlayerMoveEvent is fired, so listeners cannot see or
        // cancel the move as they can on Paper.
        human(name).getHandle().setPos(x, y, z);
        console.sendMessage("Moved " + name + " to " + x + ", " + y + ", " + z);
    }

    public void changeWorld(String name, String worldName) {
        CraftPlayer p = human(name);
        CraftWorld from = (CraftWorld) p.getWorld();
        CraftWorld to = world(worldName);
        p.getHandle().setLevel(to.getHandle());
        p.getHandle().setPos(0.5, 64, 0.5);
        // Only PlayerChangedWorldEvent fires here, with no teleport or portal event before it,
        // unlike a change of world on Paper.
        pluginManager.callEvent(new PlayerChangedWorldEvent(p, from));
        console.sendMessage(name + " went from " + from.getName() + " to " + worldName);
    }

    /** A server list ping, as a client's multiplayer screen asks for it. */
    public PaperServerListPingEvent ping() {
        List<PaperServerListPingEvent.ListedPlayerInfo> sample = new ArrayList<>();
        // Every online player goes into the sample and the maximum is fixed at 20, while the
        // vanilla server samples at most 12 players and reads the maximum from its settings.
        for (var p : server.getOnlinePlayers()) sample.add(new PaperServerListPingEvent.ListedPlayerInfo(p.getName(), p.getUniqueId()));
        PaperServerListPingEvent ev = new PaperServerListPingEvent(sample.size(), 20, sample);
        runAsync("Ping", () -> pluginManager.callEvent(ev));
        // Cancelling the event has no effect here and the result is printed anyway, while Paper
        // sends the client no answer for a cancelled ping.
        console.sendMessage("Server list: " + ev.getNumPlayers() + "/" + ev.getMaxPlayers() + " players | sample: "
                + String.join(", ", ev.getListedPlayers().stream().map(PaperServerListPingEvent.ListedPlayerInfo::name).toList()));
        return ev;
    }

    private static void runAsync(String name, Runnable work) {
        Thread t = new Thread(work, name);
        t.start();
        try {
            // The caller waits for the thread to finish, so pre-login, chat and ping events always
            // complete before the next step. On Paper these events run alongside the main thread.
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- The proxy behind the players' connections ----------------------------------------------

    /** Passes plug-in messages written to a player's connection on to the proxy, which prints them. */
    private final class ProxyLink extends ChannelOutboundHandlerAdapter {
        private final String playerName;

        ProxyLink(String playerName) { this.playerName = playerName; }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            if (msg instanceof ClientboundCustomPayloadPacket p) {
                proxyReceived.add(p);
                out("[proxy] " + p.channel() + " via " + playerName + ": " + p);
            }
            ctx.write(msg, promise);
        }
    }

    /** The proxy asks for a sync: REQUEST_SYNC on each incoming channel, through the first human online. */
    private void proxyRequest() {
        ServerPlayer carrier = minecraft().getPlayerList().getPlayers().stream().filter(humans::contains).findFirst().orElse(null);
        if (carrier == null) {
            console.sendMessage("[proxy] no player is connected to carry the request");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(bytes)) {
            data.writeUTF("REQUEST_SYNC");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String channel : server.getMessenger().getIncomingChannels()) {
            int n = server.getMessenger().dispatchIncomingMessage(carrier.getBukkitEntity(), channel, bytes.toByteArray());
            console.sendMessage("[proxy] REQUEST_SYNC sent on " + channel + " to " + n + " listener(s)");
        }
    }

    // ---- Console launcher -----------------------------------------------------------------------

    /**
     * Plug-in jars named at start, and --with=NAME,NAME for stand-in plug-ins; reads console lines
     * from standard input, stops at its end.
     */
    public static void main(String[] args) {
        List<Path> jars = new ArrayList<>();
        List<String> standIns = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("--with=")) standIns.addAll(List.of(arg.substring(7).split(",")));
            else jars.add(Path.of(arg));
        }
        Host host = new Host(Path.of("").toAbsolutePath());
        OutsideServices.start(host);
        host.boot(jars, false, standIns);
        Thread reader = new Thread(() -> {
            try (var in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String l = line;
                    host.queue(() -> host.run(l));
                }
            } catch (IOException ignored) {
                // console closed
            }
            host.queue(host::stop);
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        host.runTicking();
        System.exit(0);
    }

    public Plugin plugin(String name) { return pluginManager.getPlugin(name); }
}
