// Stand-in for Forge's mod loading and a Minecraft client with an integrated server: loads the mods,
// runs the game thread at 20 ticks a second and takes what a player types at the console.
package stubs.launcher.game;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Runs the mods and a one-player client with its integrated server: start loads the mods, starts
 * the server and logs in the host, then performs each console or script line followed by one tick.
 * Server and client queued tasks and tick events all run from tick, on the thread reading the
 * console, one after the other. Only the host has a client, so other players joined from the
 * console get their messages and packets printed instead.
 */
public final class Game {
    /** The last lines the console printed, for verbs that wait on what the game shows. */
    private static final List<String> PRINTED = new ArrayList<>();
    private static final PrintStream OUT = new PrintStream(System.out, true) {
        @Override
        public void println(String line) {
            super.println(line);
            synchronized (PRINTED) {
                PRINTED.add(line);
                if (PRINTED.size() > 1000) PRINTED.remove(0);
            }
        }
    };
    private static final int TICK_MILLIS = 50;

    private final Path run;
    private final Path script;
    private final IEventBus forge = MinecraftForge.EVENT_BUS;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final List<KeyMapping> keys = new ArrayList<>();
    private final List<ModLoader.LoadedMod> mods;
    private final ModLoader loader;
    private Minecraft minecraft;
    private GameServer server;
    private ServerLevel level;
    private ServerPlayer host;
    /** The player named by `as` while a verb runs for them. */
    private ServerPlayer actor;
    private boolean running = true;

    private Game(Path run, Path script) {
        this.run = run;
        this.script = script;
        this.loader = new ModLoader(this::loadConfig);
        this.mods = loader.mods();
    }

    public static void main(String[] args) throws Exception {
        Path run = Path.of("run");
        Path script = null;
        for (int i = 0; i < args.length; i++) {
            if ("--run".equals(args[i]) && i + 1 < args.length) run = Path.of(args[++i]);
            else if ("--script".equals(args[i]) && i + 1 < args.length) script = Path.of(args[++i]);
        }
        new Game(run.toAbsolutePath(), script).start();
    }

    private void start() throws Exception {
        Files.createDirectories(run.resolve("logs"));
        System.setProperty("org.slf4j.simpleLogger.logFile", run.resolve("logs/latest.log").toString());
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "true");
        Files.createDirectories(run.resolve("config"));
        Files.createDirectories(run.resolve("world/data"));
        Files.createDirectories(run.resolve("world/serverconfig"));
        Files.createDirectories(run.resolve("audio"));
        FMLPaths.setGameDir(run);
        DimensionDataStorage.directory = run.resolve("world/data").toFile();
        System.setProperty("stubs.audio.dir", run.resolve("audio").toString());
        showClientOutput();

        minecraft = new Minecraft(run.toFile(), new User("Dev"), Game::classpathResource);
        loadMods();
        startServer();
        WorldVerbs.loadEntities(level, run.resolve("world/entities.dat"));
        SimpleChannel.transport = this::deliver;
        login("Dev");
        stubs.launcher.Launcher.audit();
        OUT.println("[game] mods: " + String.join(", ", mods.stream().map(ModLoader.LoadedMod::id).toList()));
        OUT.println("[game] channels: " + String.join(", ", NetworkRegistry.channels().stream().map(c -> c.getName().toString()).toList()));
        OUT.println("[game] commands: " + String.join(", ", commands.getRoot().getChildren().stream().map(c -> "/" + c.getName()).toList()));
        OUT.println("[game] keys: " + String.join(", ", keys.stream().map(KeyMapping::m_90860_).toList()));
        OUT.println("[game] controls: " + String.join(", ", keys.stream().map(k -> translate(k.m_90861_()) + " > " + translate(k.m_90860_())).toList()));
        OUT.println("[game] started in " + run);
        tick();
        readConsole();
        quit();
    }

    // ---- mods ----

    private void loadMods() {
        for (ModLoader.LoadedMod mod : mods) loader.construct(mod);
        // As with Forge, config events follow once every mod is constructed.
        for (ModLoader.LoadedMod mod : mods) {
            ModLoadingContext context = ModLoadingContext.forMod(mod.id()).orElseThrow();
            for (ModConfig config : context.getConfigs()) post(mod, new ModConfigEvent.Loading(config));
        }
        for (ModLoader.LoadedMod mod : mods) {
            FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
            post(mod, setup);
            // Enqueued work runs right after this mod's own setup event, where Forge runs it only
            // once every mod has handled the event.
            setup.runEnqueuedWork();
        }
        for (ModLoader.LoadedMod mod : mods) {
            FMLClientSetupEvent setup = new FMLClientSetupEvent();
            post(mod, setup);
            setup.runEnqueuedWork();
        }
        for (ModLoader.LoadedMod mod : mods) {
            RegisterKeyMappingsEvent event = new RegisterKeyMappingsEvent();
            post(mod, event);
            keys.addAll(event.getMappings());
        }
    }

    private void post(ModLoader.LoadedMod mod, Event event) {
        ModLoadingContext.activate(mod.id()).getModEventBus().post(event);
    }

    /**
     * Reads a config file, filling in and saving what is missing; later changes save themselves, as with Forge.
     * Server configs belong to the world, as Forge keeps them: {@code world/serverconfig}.
     */
    private void loadConfig(ModConfig config) {
        Path dir = run.resolve(config.getType() == ModConfig.Type.SERVER ? "world/serverconfig" : "config");
        Path file = dir.resolve(config.getFileName());
        CommentedFileConfig data = CommentedFileConfig.builder(file.toFile()).sync().autosave().preserveInsertionOrder().build();
        data.load();
        config.getSpec().setConfig(data);
        data.save();
    }

    // ---- server and players ----

    private void startServer() {
        server = new GameServer();
        level = new ServerLevel(server) {
            // A sound made in the world reaches the local client, which plays it.
            @Override
            public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
                // Every sound reaches the local client whatever its position, and the excepted
                // player is ignored, where a vanilla server sends it only to players near pos
                // other than that one.
                minecraft.execute(() -> minecraft.m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch)));
            }
        };
        minecraft.singleplayerServer = server;
        minecraft.connection = new ClientPacketListener(command -> server.execute(() -> runCommand(host, command)));
        minecraft.f_91073_ = new ClientLevel();
        VanillaCommands.register(commands);
        forge.post(new RegisterCommandsEvent(commands));
    }

    /** A player's id follows from their name, so the same name is the same player at every start. */
    private ServerPlayer login(String name) {
        // A vanilla offline server hashes "OfflinePlayer:" followed by the name, so ids made here
        // from the bare name differ from its ids for the same name.
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);
        ServerPlayer player = new ConsolePlayer(server, level, profile);
        if (host == null) host = player;
        players.put(name.toLowerCase(), player);
        server.m_6846_().placeNewPlayer(player);
        level.m_7967_(player);
        if (minecraft.f_91074_ == null) {
            minecraft.f_91074_ = new LocalPlayer(minecraft.f_91073_, profile, minecraft.connection);
            minecraft.f_91073_.m_7967_(minecraft.f_91074_);
        }
        minecraft.connection.players.add(new PlayerInfo(id, name));
        forge.post(new PlayerEvent.PlayerLoggedInEvent(player));
        OUT.println("[game] " + name + " joined the game");
        return player;
    }

    private void logout(ServerPlayer player) {
        forge.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.values().remove(player);
        server.m_6846_().remove(player);
        player.m_146870_();
        minecraft.connection.players.removeIf(info -> info.id().equals(player.m_20148_()));
        OUT.println("[game] " + player.m_36316_().getName() + " left the game");
    }

    private void quit() {
        forge.post(new ClientPlayerNetworkEvent.LoggingOut());
        forge.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : new ArrayList<>(players.values())) logout(player);
        server.runAllTasks();
        WorldVerbs.saveEntities(level, run.resolve("world/entities.dat"));
        for (ServerLevel each : server.m_129785_()) each.m_8895_().m_78151_();
        forge.post(new LevelEvent.Unload(minecraft.f_91073_));
        minecraft.runAllTasks();
        OUT.println("[game] world saved; bye");
        SimpleChannel.transport = null;
        server = null;
    }

    /** Integrated server whose world can be opened to LAN. */
    static final class GameServer extends MinecraftServer {
        private boolean published;

        @Override
        public boolean m_6992_() {
            return published;
        }
    }

    /** A server player whose messages reach the local client, or the console for players without one. */
    final class ConsolePlayer extends ServerPlayer {
        ConsolePlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
            super(server, level, profile);
        }

        @Override
        public void m_5661_(Component message, boolean actionBar) {
            if (this == host) {
                minecraft.execute(() -> minecraft.f_91074_.m_5661_(message, actionBar));
            } else {
                OUT.println("[to " + m_36316_().getName() + (actionBar ? " action bar" : "") + "] " + message.getString());
            }
        }
    }

    // ---- network ----

    private void deliver(SimpleChannel channel, PacketDistributor.PacketTarget target, Object message, FriendlyByteBuf packet) {
        if (target == null) {
            ServerPlayer sender = host;
            // A packet with no target goes from the client to the server, and its sender is always
            // the host, the only player with a client.
            server.execute(() -> channel.handle(packet, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender, server::execute)));
            return;
        }
        List<ServerPlayer> receivers = target.player() != null ? List.of(target.player()) : new ArrayList<>(players.values());
        for (ServerPlayer receiver : receivers) {
            if (receiver == host) {
                // Only the host has a client, so the encoded packet is read once, there.
                minecraft.execute(() -> channel.handle(packet, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null, minecraft)));
            } else {
                // Players other than the host have no client, so their packets are printed and
                // never decoded, where Forge would send them to that player's own client.
                OUT.println("[packet to " + receiver.m_36316_().getName() + "] " + message.getClass().getSimpleName() + detail(message));
            }
        }
    }

    /** A message class that isn't a record and describes itself is shown with its description. */
    private static String detail(Object message) {
        try {
            Class<?> type = message.getClass();
            return type.isRecord() || type.getMethod("toString").getDeclaringClass() != type ? "" : " " + message;
        } catch (NoSuchMethodException e) {
            return "";
        }
    }

    // ---- console ----

    private void readConsole() throws IOException, InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        if (script != null) lines.addAll(Files.readAllLines(script));
        else {
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) lines.add(line);
                } catch (IOException ignored) {
                }
                lines.add("quit");
            }, "console");
            reader.setDaemon(true);
            reader.start();
        }
        while (running) {
            // A script's lines are taken without waiting and the loop ends when they run out, with
            // no idle ticks; from standard input, an empty 50 ms wait gives one tick.
            String line = script != null ? lines.poll() : lines.poll(TICK_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (line == null) {
                if (script != null) return;
                tick();
                continue;
            }
            if (line.isBlank() || line.startsWith("#")) continue;
            OUT.println("> " + line);
            try {
                perform(line.stripLeading());
            } catch (RuntimeException e) {
                OUT.println("[error] " + e);
                e.printStackTrace(OUT);
            }
            if (running) tick();
        }
    }

    private void perform(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].strip() : "";
        switch (words[0]) {
            case "quit" -> running = false;
            case "tick" -> {
                int count = rest.isEmpty() ? 1 : Integer.parseInt(rest);
                for (int i = 0; i < count; i++) tick();
            }
            case "key" -> pressKey(rest);
            case "mods" -> openConfigScreen();
            case "screen" -> listScreen();
            case "click" -> click(rest);
            case "type" -> type(rest);
            case "tab" -> tab(words.length > 1 ? words[1] : "");
            case "esc" -> {
                if (minecraft.f_91080_ != null) minecraft.f_91080_.m_7379_();
            }
            case "join" -> login(rest);
            case "leave" -> logout(player(rest));
            case "as" -> {
                String[] parts = rest.split(" ", 2);
                act(player(parts[0]), parts.length > 1 ? parts[1] : "");
            }
            case "lan" -> {
                // Only sets the flag that m_6992_ reports; no port is opened, unlike a real
                // integrated server, which starts listening for connections when published.
                server.published = true;
                OUT.println("[game] Local game hosted on port 25565");
            }
            default -> {
                Verb verb = VERBS.get(words[0]);
                if (verb != null) verb.run(this, rest);
                else clientChat(line.strip());
            }
        }
    }

    // ---- for the verbs of other files ----

    /** A console verb: what the player does with the rest of the line. */
    interface Verb {
        void run(Game game, String rest);
    }

    private static final Map<String, Verb> VERBS = new LinkedHashMap<>();

    static {
        ChatVerbs.register(VERBS);
        WorldVerbs.register(VERBS);
        VoiceVerbs.register(VERBS);
        RenderVerbs.register(VERBS);
        ProfileVerbs.register(VERBS);
    }

    static PrintStream out() {
        return OUT;
    }

    Minecraft minecraft() {
        return minecraft;
    }

    MinecraftServer server() {
        return server;
    }

    ServerLevel level() {
        return level;
    }

    /** The player at this console, the one with the client. */
    ServerPlayer host() {
        return host;
    }

    /** What the game printed since the console line before the current one began, the typed lines left out. */
    static List<String> printedSinceLastLine() {
        synchronized (PRINTED) {
            int start = PRINTED.size();
            for (int lines = 0; start > 0 && lines < 2; ) if (PRINTED.get(--start).startsWith("> ")) lines++;
            return PRINTED.subList(start, PRINTED.size()).stream().filter(line -> !line.startsWith("> ")).toList();
        }
    }

    /** Who does what a verb says: the player named by `as`, else the host. */
    ServerPlayer actor() {
        return actor != null ? actor : host;
    }

    IEventBus forgeBus() {
        return forge;
    }

    ServerPlayer player(String name) {
        ServerPlayer player = players.get(name.toLowerCase());
        if (player == null) throw new IllegalArgumentException("No player named " + name);
        return player;
    }

    /** What the local player types into the chat box: a command or a chat line, through the client's events. */
    void clientChat(String line) {
        ClientChatEvent event = new ClientChatEvent(line);
        if (forge.post(event)) return;
        String message = event.getMessage();
        if (message.startsWith("/")) minecraft.connection.m_246623_(message.substring(1));
        else server.execute(() -> serverChat(host, message));
    }

    /** A line from a player without a client, reaching the server as theirs; a verb is done by them. */
    private void act(ServerPlayer player, String line) {
        String[] words = line.split(" ", 2);
        Verb verb = VERBS.get(words[0]);
        if (verb != null) {
            actor = player;
            try {
                verb.run(this, words.length > 1 ? words[1].strip() : "");
            } finally {
                actor = null;
            }
            return;
        }
        if (line.startsWith("/")) server.execute(() -> runCommand(player, line.substring(1)));
        else server.execute(() -> serverChat(player, line));
    }

    private void serverChat(ServerPlayer player, String message) {
        if (forge.post(new ServerChatEvent(player, message))) return;
        Component shown = Component.m_237113_("<" + player.m_36316_().getName() + "> " + message);
        for (ServerPlayer each : new ArrayList<>(players.values())) each.m_213846_(shown);
    }

    private CommandSourceStack source(ServerPlayer player) {
        return new CommandSourceStack(player, level, player == host ? 4 : 0, player, server);
    }

    private void runCommand(ServerPlayer player, String command) {
        try {
            commands.execute(command, source(player));
        } catch (CommandSyntaxException e) {
            player.m_213846_(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            player.m_213846_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
            e.printStackTrace(OUT);
        }
    }

    /** The player has typed a partial command, trailing space kept, and presses Tab: what the command tree offers. */
    private void tab(String partial) {
        String command = partial.startsWith("/") ? partial.substring(1) : partial;
        server.execute(() -> {
            // Completions are always asked as the host, whoever the player named by `as` is.
            List<String> offered = commands.getCompletionSuggestions(command, source(host)).getList();
            OUT.println("[suggestions] " + (offered.isEmpty() ? "none" : String.join(" ", offered)));
        });
    }

    private void pressKey(String name) {
        KeyMapping key = keys.stream().filter(k -> k.m_90860_().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No key mapping " + name));
        key.m_7249_(true);
        tick();
        key.m_7249_(false);
    }

    private void openConfigScreen() {
        Function<Screen, Screen> factory = ConfigScreenHandler.getScreenFactoryFor(mods.get(mods.size() - 1).id())
                .orElseThrow(() -> new IllegalStateException("No config screen"));
        minecraft.m_91152_(factory.apply(minecraft.f_91080_));
    }

    private List<? extends GuiEventListener> widgets() {
        Screen screen = minecraft.f_91080_;
        if (screen == null) throw new IllegalStateException("No screen is open");
        return screen.m_6702_();
    }

    /** Lists the open screen's widgets, then the text it draws. */
    private void listScreen() {
        Screen screen = minecraft.f_91080_;
        OUT.println("[screen] " + (screen == null ? "none" : title(screen)));
        if (screen == null) return;
        List<? extends GuiEventListener> widgets = widgets();
        for (int i = 0; i < widgets.size(); i++) OUT.println("  " + i + ": " + describe(widgets.get(i)));
        for (String text : screenText()) OUT.println("  text: " + text);
    }

    /** The text the open screen draws in one frame. */
    List<String> screenText() {
        List<String> drawn = new ArrayList<>();
        Screen screen = minecraft.f_91080_;
        if (screen == null) return drawn;
        screen.m_88315_(new GuiGraphics() {
            @Override
            public void m_280653_(Font font, Component text, int centerX, int y, int color) {
                drawn.add(text.getString());
            }

            @Override
            public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
                drawn.add(text);
                return super.m_280056_(font, text, x, y, color, shadow);
            }
        }, 0, 0, 0);
        return drawn;
    }

    private static String describe(GuiEventListener widget) {
        String kind = widget.getClass().getSimpleName();
        if (widget instanceof EditBox box) return kind + " [" + box.m_94155_() + "]";
        if (widget instanceof MultiLineEditBox box) return kind + " [" + box.m_239249_() + "]";
        if (widget instanceof AbstractWidget labelled) return kind + " " + labelled.m_6035_().getString();
        return kind;
    }

    private void click(String label) {
        for (GuiEventListener widget : widgets()) {
            if (widget instanceof Button button && button.m_6035_().getString().equals(label)) {
                button.m_5691_();
                return;
            }
        }
        for (GuiEventListener widget : widgets()) {
            if (widget instanceof Button button && button.m_6035_().getString().startsWith(label)) {
                button.m_5691_();
                return;
            }
        }
        throw new IllegalArgumentException("No button " + label);
    }

    private void type(String rest) {
        String[] parts = rest.split(" ", 2);
        GuiEventListener widget = widgets().get(Integer.parseInt(parts[0]));
        String text = parts.length > 1 ? parts[1] : "";
        if (widget instanceof EditBox box) box.m_94144_(text);
        else if (widget instanceof MultiLineEditBox box) box.m_240159_(text);
        else throw new IllegalArgumentException("Widget " + parts[0] + " takes no text");
    }

    // ---- the game thread ----

    void tick() {
        long start = System.currentTimeMillis();
        server.runAllTasks();
        forge.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        for (ServerPlayer player : new ArrayList<>(players.values())) forge.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
        // Players are skipped here; what they get each tick is only the two player tick events
        // around this loop.
        for (Entity entity : new ArrayList<>(level.allEntities())) {
            if (!(entity instanceof ServerPlayer)) entity.m_8119_();
        }
        for (ServerPlayer player : new ArrayList<>(players.values())) forge.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        forge.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));

        minecraft.runAllTasks();
        minecraft.f_91065_.tick();
        forge.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        forge.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        forge.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        // One frame is drawn per tick, where the real client draws frames apart from its 20 ticks
        // a second.
        minecraft.m_91385_().drawFrame(minecraft.f_91066_.f_92062_);
        forge.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
        long left = TICK_MILLIS - (System.currentTimeMillis() - start);
        if (left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ---- what the game shows ----

    private static void showClientOutput() {
        ChatComponent.listener = message -> OUT.println("[chat] " + message.getString());
        Gui.overlayListener = message -> OUT.println("[action bar] " + message.getString());
        SoundManager.listener = sound -> OUT.println("[sound] " + sound.sound().m_11660_());
        Minecraft.screenListener = screen -> OUT.println("[screen] " + (screen == null ? "closed" : title(screen)));
    }

    private static String title(Screen screen) {
        Component title = screen.m_96636_();
        String text = title == null ? "" : title.getString();
        return screen.getClass().getSimpleName() + (text.isEmpty() ? "" : " \"" + text + "\"");
    }

    /** A name as the Controls screen shows it: from a loaded mod's lang/en_us.json, else the key itself. */
    private String translate(String key) {
        for (ModLoader.LoadedMod mod : mods) {
            Optional<Resource> lang = classpathResource(new ResourceLocation(mod.id(), "lang/en_us.json"));
            if (lang.isEmpty()) continue;
            try (java.io.Reader in = new InputStreamReader(lang.get().m_215507_(), StandardCharsets.UTF_8)) {
                com.google.gson.JsonElement name = com.google.gson.JsonParser.parseReader(in).getAsJsonObject().get(key);
                if (name != null) return name.getAsString();
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return key;
    }

    /** Resources (textures, sounds, lang) come from the classpath under assets/, as a resource pack's would. */
    private static Optional<Resource> classpathResource(ResourceLocation location) {
        String path = "assets/" + location.m_135827_() + "/" + location.m_135815_();
        ClassLoader classes = Game.class.getClassLoader();
        if (classes.getResource(path) == null) return Optional.empty();
        return Optional.of(new Resource(() -> classes.getResourceAsStream(path)));
    }
}
