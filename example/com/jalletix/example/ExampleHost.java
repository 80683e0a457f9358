package com.jalletix.example;

import com.mojang.authlib.GameProfile;
import com.wc3model2mc.entity.StationaryMdxProjectile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The start: does Forge's and the game's part in one process (loads the mods, runs an integrated
 * server with one player and a few cows, and a client joined to it), then reads a user's actions
 * from standard input and prints what the player sees after each. Every reaction is the mod's
 * own code or a stand-in's.
 * <p>
 * Options: {@code --world DIR} (default target/run/world; config lives beside it) and
 * {@code --irons} (also load Iron's Spells 'n Spellbooks and Curios).
 */
public final class ExampleHost {
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("SPACE", 32),
            Map.entry("ESCAPE", 256), Map.entry("ENTER", 257), Map.entry("TAB", 258), Map.entry("BACKSPACE", 259),
            Map.entry("DELETE", 261), Map.entry("RIGHT", 262), Map.entry("LEFT", 263), Map.entry("DOWN", 264),
            Map.entry("UP", 265), Map.entry("HOME", 268), Map.entry("END", 269), Map.entry("SHIFT", 340),
            Map.entry("CTRL", 341), Map.entry("ALT", 342));
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Minecraft minecraft;
    private final List<Cow> cows = new ArrayList<>();
    private int messagesShown;
    private int soundsShown;

    private ExampleHost(Path world, boolean irons) throws Exception {
        Files.createDirectories(world);
        Path gameDir = world.toAbsolutePath().getParent();
        FMLPaths.setGameDir(gameDir);
        Set<String> loaded = irons ? Set.of("minecraft", "forge", "jalletix", "irons_spellbooks", "curios")
                : Set.of("minecraft", "forge", "jalletix");
        ModList.setLoaded(loaded);

        // Forge's part: construct each loaded @Mod with its own bus (the mod itself last, since
        // Iron's loads before it), then register the event subscribers on the bus each names.
        List<Class<?>> classes = classes();
        Map<String, IEventBus> buses = new LinkedHashMap<>();
        classes.stream().filter(type -> type.isAnnotationPresent(Mod.class))
                .filter(type -> loaded.contains(type.getAnnotation(Mod.class).value()))
                .sorted((left, right) -> Boolean.compare(left.getAnnotation(Mod.class).value().equals("jalletix"),
                        right.getAnnotation(Mod.class).value().equals("jalletix")))
                .forEach(type -> {
                    IEventBus bus = new EventBus();
                    buses.put(type.getAnnotation(Mod.class).value(), bus);
                    FMLJavaModLoadingContext.setBus(bus);
                    construct(type);
                });
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !subscriber.modid().isEmpty() && !loaded.contains(subscriber.modid())) continue;
            if (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD) buses.get(subscriber.modid()).register(type);
            else MinecraftForge.EVENT_BUS.register(type);
        }
        for (ForgeRegistry<?> registry : ForgeRegistry.all()) {
            buses.values().forEach(bus -> bus.post(new RegisterEvent(registry)));
        }
        minecraft = Minecraft.create(gameDir);
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        buses.values().forEach(bus -> {
            bus.post(new RegisterKeyMappingsEvent(minecraft.f_91066_));
            bus.post(reload);
            bus.post(new RegisterGameTestsEvent());
        });
        minecraft.addReloadListeners(reload.listeners());
        minecraft.reloadResources();

        // The integrated server: a stone floor, the player facing south and looking a little down,
        // cows standing in front.
        server = new MinecraftServer(world);
        ServerLevel level = server.m_129783_();
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 32; z++) level.m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
        }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        player = new ServerPlayer(server, level, profile);
        player.m_6034_(0.5, 64, 0.5);
        player.m_146926_(10.0F);
        for (int index = 0; index < 3; index++) {
            Cow cow = new Cow(EntityType.f_20557_, level);
            cow.m_6034_(index - 0.5, 64, 4.5 + index);
            level.m_7967_(cow);
            cows.add(cow);
        }
        minecraft.login(profile, server.registries());
        SimpleChannel.connect(player);
        server.m_6846_().join(player);
        SimpleChannel.flush();
    }

    public static ExampleHost start(Path world, boolean irons) throws Exception { return new ExampleHost(world, irons); }

    public static void main(String[] args) throws Exception {
        Path world = Path.of("target", "run", "world");
        boolean irons = false;
        for (int index = 0; index < args.length; index++) {
            if (args[index].equals("--irons")) irons = true;
            else if (args[index].equals("--world") && index + 1 < args.length) world = Path.of(args[++index]);
        }
        ExampleHost host = start(world, irons);
        System.out.println(host.view());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            System.out.println(host.run(line));
            if (line.strip().equals("quit")) return;
        }
        host.run("quit");
    }

    public MinecraftServer server() { return server; }

    public ServerPlayer player() { return player; }

    public Minecraft minecraft() { return minecraft; }

    public List<Cow> cows() { return cows; }

    /** Carries out one line of user input and returns what the player sees afterwards. */
    public String run(String line) {
        String command = line.strip();
        String argument = command.contains(" ") ? command.substring(command.indexOf(' ') + 1) : "";
        switch (command.split(" ", 2)[0]) {
            case "key" -> {
                List<Integer> keys = new ArrayList<>();
                for (String name : argument.split("\\+")) keys.add(key(name));
                keys.forEach(minecraft::keyPress);
                for (int index = keys.size() - 1; index >= 0; index--) minecraft.keyRelease(keys.get(index));
                tick();
            }
            case "click" -> {
                Screen screen = minecraft.f_91080_;
                AbstractWidget widget = screen == null ? null : widgets(screen).stream()
                        .filter(candidate -> label(candidate).equals(argument)).findFirst()
                        .or(() -> widgets(screen).stream().filter(candidate -> label(candidate).contains(argument)).findFirst())
                        .orElse(null);
                if (widget == null) return "no widget '" + argument + "' on the screen\n" + view();
                minecraft.click(widget.m_252754_() + widget.m_5711_() / 2.0, widget.m_252907_() + widget.getHeight() / 2.0);
                tick();
            }
            case "type" -> {
                minecraft.type(argument);
                tick();
            }
            case "tick" -> {
                for (int count = argument.isEmpty() ? 1 : Integer.parseInt(argument); count > 0; count--) tick();
            }
            case "quit" -> {
                server.m_6846_().leave(player);
                minecraft.logout();
                SimpleChannel.disconnect();
                server.stop();
                return "stopped; the world is saved";
            }
            default -> { return "commands: key NAME[+NAME], click LABEL, type TEXT, tick N, quit"; }
        }
        return view();
    }

    /** One game tick: packets, server tick, client tick, packets again. */
    private void tick() {
        SimpleChannel.flush();
        server.tick();
        SimpleChannel.flush();
        minecraft.tick();
        SimpleChannel.flush();
    }

    /**
     * What the player sees: the screen or the HUD, the newest action-bar message, the model effects in
     * the level, the sounds played since the last view and the cows with their status effects.
     */
    public String view() {
        StringBuilder out = new StringBuilder();
        GuiGraphics frame = minecraft.renderFrame();
        Screen screen = minecraft.f_91080_;
        if (screen == null) {
            out.append("screen: none\n");
            frame.recorded().forEach(line -> out.append("  hud: ").append(line).append('\n'));
        } else {
            out.append("screen: ").append(screen.getTitle().getString()).append('\n');
            for (AbstractWidget widget : widgets(screen)) {
                out.append("  [").append(label(widget)).append(']').append(widget.f_93623_ ? "" : " inactive").append('\n');
            }
            frame.texts().forEach(text -> out.append("  text: ").append(text).append('\n'));
        }
        List<Component> messages = player.actionBar();
        for (; messagesShown < messages.size(); messagesShown++) {
            out.append("action bar: ").append(messages.get(messagesShown).getString()).append('\n');
        }
        for (Entity entity : player.m_9236_().entities()) {
            if (entity instanceof StationaryMdxProjectile effect && !effect.m_213877_()) {
                out.append(String.format(java.util.Locale.ROOT, "effect: %s %s at %.2f %.2f %.2f%n", effect.getMdxModelId(),
                        effect.getMdxAnimationName(), effect.m_20185_(), effect.m_20186_(), effect.m_20189_()));
            }
        }
        List<SoundInstance> sounds = minecraft.m_91106_().played();
        for (; soundsShown < sounds.size(); soundsShown++) {
            SoundInstance sound = sounds.get(soundsShown);
            out.append(String.format(java.util.Locale.ROOT, "sound: %s at %.2f %.2f %.2f volume %.1f pitch %.1f%n",
                    sound.getLocation(), sound.getX(), sound.getY(), sound.getZ(), sound.m_7769_(), sound.m_7783_()));
        }
        for (int index = 0; index < cows.size(); index++) {
            Cow cow = cows.get(index);
            List<String> effects = cow.m_21220_().stream().map(MobEffectInstance::m_19544_)
                    .map(effect -> effect.m_19481_().substring(effect.m_19481_().lastIndexOf('.') + 1)).toList();
            out.append(String.format(java.util.Locale.ROOT, "cow %d: %.2f %.2f %.2f health %.1f%s%s%n", index + 1,
                    cow.m_20185_(), cow.m_20186_(), cow.m_20189_(), cow.m_21223_(),
                    effects.isEmpty() ? "" : " " + String.join(", ", effects), cow.m_213877_() ? " (gone)" : ""));
        }
        return out.toString().stripTrailing();
    }

    private static List<AbstractWidget> widgets(Screen screen) {
        return screen.m_6702_().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(widget -> widget.f_93624_).toList();
    }

    private static String label(AbstractWidget widget) {
        if (widget instanceof EditBox box) return "text box: " + box.getValue();
        String text = widget.m_6035_() == null ? "" : widget.m_6035_().getString();
        // Icon buttons carry no label; they are found by what they narrate.
        return text.isEmpty() ? widget.narration() : text;
    }

    private static int key(String name) {
        String upper = name.toUpperCase(java.util.Locale.ROOT);
        if (KEYS.containsKey(upper)) return KEYS.get(upper);
        if (upper.matches("F([1-9]|1[0-2])")) return 289 + Integer.parseInt(upper.substring(1));
        if (upper.length() == 1) return upper.charAt(0);
        throw new IllegalArgumentException("Unknown key " + name);
    }

    private static void construct(Class<?> type) {
        try {
            type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot construct mod " + type.getName(), exception);
        }
    }

    /** Every class beside this one (the build's classes folder or jar), loaded without running it. */
    private static List<Class<?>> classes() throws IOException, URISyntaxException {
        Path root = Path.of(ExampleHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> names;
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                names = files.map(file -> root.relativize(file).toString().replace('\\', '/')).toList();
            }
        } else {
            try (JarFile jar = new JarFile(root.toFile())) {
                names = jar.stream().map(entry -> entry.getName()).toList();
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (!name.endsWith(".class") || name.startsWith("META-INF")) continue;
            try {
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                        ExampleHost.class.getClassLoader());
                if (!Modifier.isInterface(type.getModifiers())) classes.add(type);
            } catch (LinkageError | ClassNotFoundException ignored) {
                // A class that cannot link here (a mixin's target is missing) holds no handlers.
            }
        }
        return classes;
    }
}
