// Stand-in host launcher (not a Minecraft or Forge class): loads the mods as Forge would, runs one single-player world, takes typed input.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ClientRegistry;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.forgespi.language.ModFileScanData;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

public class Launcher {
    private static final String MOD = Type.getDescriptor(Mod.class);
    private static final String SUBSCRIBER = Type.getDescriptor(Mod.EventBusSubscriber.class);
    private static final GameProfile PROFILE = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()), "Player");

    private static final Map<String, IEventBus> modBuses = new LinkedHashMap<>();
    private CommandDispatcher<CommandSourceStack> serverCommands;
    private CommandDispatcher<CommandSourceStack> clientCommands;
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;
    private Minecraft minecraft;
    private LocalPlayer localPlayer;
    private int mouseX;
    private int mouseY;

    public static void main(String[] args) throws IOException {
        Launcher launcher = new Launcher();
        launcher.start();
        launcher.run(new BufferedReader(new InputStreamReader(System.in)));
    }

    /** Loads the mods (once per process, as the game does), starts the world and logs the player in. */
    public void start() {
        if (Host.minecraft == null) {
            bootstrap();
        }
        minecraft = Host.minecraft;
        startServer();
        logIn();
    }

    private void bootstrap() {
        new Minecraft(Host.runDir);
        for (String holder : List.of("EntityType", "item.Items", "level.block.Blocks", "effect.MobEffects",
                "entity.ai.attributes.Attributes")) {
            load("net.minecraft.world." + (holder.contains(".") ? holder : "entity." + holder));
        }
        load("net.minecraft.sounds.SoundEvents");
        load("net.minecraft.core.particles.ParticleTypes");
        loadMods();
    }

    /** Reads typed lines until quit or the end of input, then quits. */
    public void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            if (!handle(line.trim())) {
                return;
            }
        }
        quit();
    }

    /** Does what one typed line says; false once the line was quit. */
    public boolean handle(String line) {
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "quit" -> {
                    quit();
                    return false;
                }
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "key", "hold", "release" -> key(words[0], words[1]);
                case "inventory" -> minecraft.m_91152_(new InventoryScreen(localPlayer));
                case "screen" -> printScreen();
                case "frame" -> printFrame();
                case "click" -> click(words);
                case "scroll" -> scroll(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Double.parseDouble(words[3]));
                case "type" -> type(line.substring(4).trim());
                case "esc" -> withScreen(screen -> screen.m_7933_(256, 0, 0));
                case "press" -> press(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
                case "attack" -> attack(Integer.parseInt(words[1]));
                case "interact" -> interact(Integer.parseInt(words[1]), words.length > 2 && words[2].equals("sneak"));
                case "entities" -> printEntities();
                case "toss" -> toss();
                case "suggest" -> suggest(line.substring(7).trim());
                case "setup" -> printSetup();
                case "dimension" -> Host.runAs(LogicalSide.SERVER, () -> post(new PlayerEvent.PlayerChangedDimensionEvent(player)));
                default -> {
                    if (!line.startsWith("/")) {
                        throw new IllegalArgumentException(line);
                    }
                    command(line.substring(1));
                }
            }
        } catch (RuntimeException e) {
            if (e instanceof IllegalArgumentException || e instanceof IndexOutOfBoundsException) {
                Host.say("host", "Usage: /<command> | key|hold|release <mapping> | tick [n] | inventory | screen"
                        + " | click <label>|<x> <y> [right] | scroll <x> <y> <notches> | type <text> | press <key> [n] | esc | attack <entity id> | interact <entity id> [sneak]"
                        + " | entities | frame | toss | suggest /<command words> | setup | dimension | quit");
            } else {
                e.printStackTrace(Host.out);
            }
        }
        SimpleChannel.deliverReplies();
        return true;
    }

    /** Stops the server (the player still online), logs the player out saving, and clears the client's world. */
    public void quit() {
        SimpleChannel.deliverReplies();
        Host.runAs(LogicalSide.SERVER, () -> {
            post(new ServerStoppingEvent(server));
            post(new PlayerEvent.PlayerLoggedOutEvent(player));
            savePlayer();
            saveLevel();
            level.removeEntity(player);
            server.m_6846_().remove(player);
            post(new WorldEvent.Unload(level));
            server.stop();
        });
        Host.runAs(LogicalSide.CLIENT, () -> {
            minecraft.m_91152_(null);
            post(new ClientPlayerNetworkEvent.LoggedOutEvent(localPlayer));
            minecraft.f_91074_ = null;
            minecraft.f_91073_ = null;
        });
        Host.say("host", "Stopped");
    }

    /** Runs n game ticks: the server with its players and entities, then the client and its frame. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            // The server half and the client half of each tick run one after the other on this
            // thread, with packets handed over in between, where the game's integrated server
            // ticks on a thread of its own alongside the client.
            Host.runAs(LogicalSide.SERVER, () -> {
                server.tickCount++;
                server.runTasks();
                playerInput();
                post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                level.tick();
                post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
                if (!player.m_6084_()) {
                    respawn();
                }
            });
            SimpleChannel.deliverReplies();
            Host.runAs(LogicalSide.CLIENT, () -> {
                mirrorPlayer();
                post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                minecraft.f_91061_.tick();
                post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
                frame();
            });
        }
    }

    /** What the client's held keys tell the server each tick: the sneak state (a rider who sneaks gets off), and a jump from the ground. */
    private void playerInput() {
        player.setShiftKeyDown(minecraft.f_91066_.f_92090_.m_90857_());
        if (player.m_20159_() && player.m_6144_()) {
            player.m_8127_();
        }
        if (minecraft.f_91066_.f_92089_.m_90857_() && player.m_20096_() && !player.m_20159_()) {
            player.jump();
        }
    }

    private void loadMods() {
        ModFileScanData scan = new ModFileScanData();
        Map<String, String> modClasses = new LinkedHashMap<>();
        List<Map<String, Object>> subscribers = new ArrayList<>();
        for (Path root : classFolders()) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    try (InputStream bytes = Files.newInputStream(file)) {
                        scanClass(new ClassReader(bytes), scan, modClasses, subscribers);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot scan " + root, e);
            }
        }
        ModList.get().addScanData(scan);
        modClasses.forEach((className, modId) -> {
            ModList.get().addMod(modId);
            modBuses.put(modId, new EventBus());
        });
        for (Map<String, Object> subscriber : subscribers) {
            subscribe(subscriber, modClasses);
        }
        modClasses.forEach((className, modId) -> {
            FMLJavaModLoadingContext.setModEventBus(modBuses.get(modId));
            try {
                Class.forName(className).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct mod " + modId, e);
            }
        });
        // Entries are created register by register, in the order mods attached them and before any
        // setup event, where Forge goes registry by registry in its own fixed order, blocks before
        // items.
        DeferredRegister.resolveAll();
        EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent();
        postToMods(() -> attributes);
        attributes.getAttributes().forEach(EntityType::setAttributes);
        // Each setup event goes to the mods one at a time on this thread, where Forge hands these
        // to the mods on worker threads in parallel; client setup is always posted, since the host
        // always plays the client.
        postToMods(FMLCommonSetupEvent::new);
        postToMods(FMLClientSetupEvent::new);
        postToMods(EntityRenderersEvent.RegisterRenderers::new);
        postToMods(() -> new EntityRenderersEvent.AddLayers(Map.of("default", new PlayerRenderer(), "slim", new PlayerRenderer())));
        postToMods(ParticleFactoryRegisterEvent::new);
    }

    /** The folders of classes on the classpath: where the mods are (jars hold only libraries here). */
    private static List<Path> classFolders() {
        List<Path> roots = new ArrayList<>();
        try {
            // Only folders on the classpath are scanned, so a mod packed in a jar is never found,
            // where Forge finds mods by the mods.toml in their mod files.
            for (URL url : Collections.list(Launcher.class.getClassLoader().getResources(""))) {
                if (url.getProtocol().equals("file")) {
                    roots.add(Paths.get(url.toURI()));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the classpath", e);
        }
        return roots;
    }

    private void scanClass(ClassReader reader, ModFileScanData scan, Map<String, String> modClasses,
                           List<Map<String, Object>> subscribers) {
        Type clazz = Type.getObjectType(reader.getClassName());
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                scan.addAnnotation(Type.getType(descriptor), clazz, "");
                if (descriptor.equals(MOD)) {
                    return values(value -> modClasses.put(clazz.getClassName(), (String) value.get("value")));
                }
                if (descriptor.equals(SUBSCRIBER)) {
                    return values(value -> {
                        value.put("class", clazz.getClassName());
                        subscribers.add(value);
                    });
                }
                return null;
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                        scan.addAnnotation(Type.getType(annotation), clazz, name + descriptor);
                        return null;
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
    }

    /** Collects an annotation's values (enums as their constant names, arrays as lists) and hands them on. */
    private static AnnotationVisitor values(java.util.function.Consumer<Map<String, Object>> done) {
        Map<String, Object> values = new LinkedHashMap<>();
        return new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public void visit(String name, Object value) {
                values.put(name, value);
            }

            @Override
            public void visitEnum(String name, String descriptor, String value) {
                values.put(name, value);
            }

            @Override
            public AnnotationVisitor visitArray(String name) {
                List<Object> list = new ArrayList<>();
                values.put(name, list);
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitEnum(String unused, String descriptor, String value) {
                        list.add(value);
                    }
                };
            }

            @Override
            public void visitEnd() {
                done.accept(values);
            }
        };
    }

    /** Subscribes an @Mod.EventBusSubscriber class to its bus, when it is meant for this (client) side. */
    private void subscribe(Map<String, Object> subscriber, Map<String, String> modClasses) {
        Object sides = subscriber.get("value");
        // Only the client side is loaded, so a subscriber limited to the dedicated server is
        // skipped; with no sides given it is subscribed, as in Forge.
        if (sides instanceof List<?> list && !list.contains(Dist.CLIENT.name())) {
            return;
        }
        String className = (String) subscriber.get("class");
        String modId = (String) subscriber.getOrDefault("modid", "");
        if (modId.isEmpty()) {
            // With no modid given, the class goes to the first @Mod class whose package is a
            // prefix of its own, where Forge uses the mod of the subscriber's own file; an empty
            // id leaves a MOD-bus subscriber with no bus, which the catch below turns into an
            // IllegalStateException.
            modId = modClasses.entrySet().stream()
                    .filter(mod -> className.startsWith(mod.getKey().substring(0, mod.getKey().lastIndexOf('.') + 1)))
                    .map(Map.Entry::getValue).findFirst().orElse("");
        }
        IEventBus bus = "MOD".equals(subscriber.get("bus")) ? modBuses.get(modId) : Host.FORGE_BUS;
        try {
            bus.register(Class.forName(className));
        } catch (ClassNotFoundException | NullPointerException e) {
            throw new IllegalStateException("Cannot subscribe " + className + " for mod " + modId, e);
        }
    }

    /** Host-side: a loaded mod's own event bus (its mod container's), for a caller that posts mod-bus events. */
    public IEventBus modBus(String modId) {
        return modBuses.get(modId);
    }

    private void postToMods(java.util.function.Supplier<? extends Event> event) {
        modBuses.forEach((modId, bus) -> {
            FMLJavaModLoadingContext.setModEventBus(bus);
            bus.post(event.get());
        });
    }

    private void startServer() {
        Host.runAs(LogicalSide.SERVER, () -> {
            server = new MinecraftServer(Host.runDir.resolve("saves/world"));
            Host.server = server;
            level = new ServerLevel(server);
            server.setOverworld(level);
            try {
                level.setGameTime(levelFile().exists() ? NbtIo.m_128937_(levelFile()).m_128454_("Time") : 0);
            } catch (IOException e) {
                e.printStackTrace(Host.out);
            }
            serverCommands = new CommandDispatcher<>();
            clientCommands = new CommandDispatcher<>();
            registerHostCommands();
            post(new RegisterCommandsEvent(serverCommands));
            post(new ServerStartingEvent(server));
            post(new WorldEvent.Load(level));
            post(new ServerStartedEvent(server));
        });
        Host.runAs(LogicalSide.CLIENT, () -> post(new RegisterClientCommandsEvent(clientCommands)));
    }

    private void logIn() {
        Host.runAs(LogicalSide.SERVER, () -> {
            player = new ServerPlayer(server, level, PROFILE);
            Host.player = player;
            player.m_6034_(0.5, 64, 0.5);
            File saved = playerFile();
            if (saved.exists()) {
                try {
                    player.m_20258_(NbtIo.m_128937_(saved));
                } catch (IOException e) {
                    e.printStackTrace(Host.out);
                }
            }
            server.m_6846_().add(player);
            level.m_7967_(player);
            post(new PlayerEvent.PlayerLoggedInEvent(player));
        });
        Host.runAs(LogicalSide.CLIENT, () -> {
            ClientLevel clientLevel = new ClientLevel(level);
            localPlayer = new LocalPlayer(clientLevel, PROFILE);
            minecraft.f_91073_ = clientLevel;
            minecraft.f_91074_ = localPlayer;
            mirrorPlayer();
            post(new ClientPlayerNetworkEvent.LoggedInEvent(localPlayer));
        });
        Host.say("host", "Player logged in to the single-player world");
    }

    private File playerFile() {
        return server.m_129843_(LevelResource.f_78176_).resolve(player.m_142081_() + ".dat").toFile();
    }

    private void savePlayer() {
        try {
            File file = playerFile();
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(player.m_20240_(new CompoundTag()), file);
        } catch (IOException e) {
            e.printStackTrace(Host.out);
        }
    }

    /** The world's level.dat keeps its game time, so the world started again goes on from where it stopped. */
    private File levelFile() {
        return server.m_129843_(LevelResource.f_78182_).resolve("level.dat").toFile();
    }

    /**
     * Only the game time is kept, where the game's level.dat holds the world's settings under a
     * Data tag; nothing is saved before quit, since there is no autosave.
     */
    private void saveLevel() {
        CompoundTag data = new CompoundTag();
        data.m_128356_("Time", level.m_46467_());
        try {
            NbtIo.m_128944_(data, levelFile());
        } catch (IOException e) {
            e.printStackTrace(Host.out);
        }
    }

    /**
     * The same player object comes back at once, during the server tick, at a fixed point, where
     * the game waits for the client's respawn request and replaces the player with a new one at
     * the world spawn.
     */
    private void respawn() {
        player.respawn();
        player.m_6034_(0.5, 64, 0.5);
        post(new PlayerEvent.PlayerRespawnEvent(player));
    }

    /** The vanilla commands the jobs need, answered by the host: /xp add, /give, /summon, /tp and /kill. */
    private void registerHostCommands() {
        // The syntax is /xp add <levels>, with no target and always levels, unlike vanilla's /xp
        // add <targets> <amount> [levels|points]; the source's player gets them.
        serverCommands.register(Commands.m_82127_("xp").then(Commands.m_82127_("add")
                .then(Commands.m_82129_("levels", IntegerArgumentType.integer(-100000, 100000)).executes(ctx -> {
                    int levels = IntegerArgumentType.getInteger(ctx, "levels");
                    ctx.getSource().m_81375_().m_6749_(levels);
                    ctx.getSource().m_81354_(new TextComponent("Gave " + levels + " experience levels to Player"), true);
                    return levels;
                }))));
        // There is no target argument, and what does not fit in the inventory is not dropped,
        // unlike vanilla /give, which drops the rest at the player.
        serverCommands.register(Commands.m_82127_("give")
                .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_()).executes(ctx -> give(ctx.getSource(),
                                ResourceLocationArgument.m_107011_(ctx, "item"), 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 6400)).executes(ctx -> give(ctx.getSource(),
                                ResourceLocationArgument.m_107011_(ctx, "item"), IntegerArgumentType.getInteger(ctx, "count"))))));
        serverCommands.register(Commands.m_82127_("summon")
                .then(Commands.m_82129_("entity", ResourceLocationArgument.m_106984_()).executes(ctx -> {
                    ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "entity");
                    EntityType<?> type = ForgeRegistries.ENTITIES.getValue(id);
                    Entity entity = type == null ? null : type.m_20615_(level);
                    if (entity == null) {
                        ctx.getSource().m_81352_(new TextComponent("Unknown entity: " + id));
                        return 0;
                    }
                    // The entity appears two blocks along +x from the player, where vanilla
                    // /summon without a position uses the source's own position.
                    entity.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
                    level.m_7967_(entity);
                    ctx.getSource().m_81354_(new TextComponent("Summoned new " + id + " (entity " + entity.m_142049_() + ")"), true);
                    return 1;
                })));
        // Only /tp x y z for the source's player, with plain floats: none of the ~ or ^ relative
        // forms that vanilla takes.
        serverCommands.register(Commands.m_82127_("tp").then(Commands.m_82129_("x", FloatArgumentType.floatArg(-30000000, 30000000))
                .then(Commands.m_82129_("y", FloatArgumentType.floatArg(-64, 320)).then(Commands.m_82129_("z", FloatArgumentType.floatArg(-30000000, 30000000))
                        .executes(ctx -> {
                            ctx.getSource().m_81375_().m_6034_(FloatArgumentType.getFloat(ctx, "x"), FloatArgumentType.getFloat(ctx, "y"),
                                    FloatArgumentType.getFloat(ctx, "z"));
                            ctx.getSource().m_81354_(new TextComponent("Teleported Player"), true);
                            return 1;
                        })))));
        serverCommands.register(Commands.m_82127_("kill").executes(ctx -> {
            ServerPlayer target = ctx.getSource().m_81375_();
            target.m_6469_(DamageSource.f_19317_, Float.MAX_VALUE);
            ctx.getSource().m_81354_(new TextComponent("Killed Player"), true);
            return 1;
        }));
    }

    private int give(CommandSourceStack source, ResourceLocation id, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            source.m_81352_(new TextComponent("Unknown item: " + id));
            return 0;
        }
        source.m_81375_().m_150109_().m_36054_(new ItemStack(item, count));
        source.m_81354_(new TextComponent("Gave " + count + " [" + id + "] to Player"), true);
        return count;
    }

    /** Client commands first, then server commands as the player (single player, cheats on). */
    private void command(String line) {
        CommandSourceStack clientSource = new CommandSourceStack(null, null, 4, true);
        if (clientCommands.knows(line, clientSource)) {
            Host.runAs(LogicalSide.CLIENT, () -> clientCommands.execute(line, clientSource));
        } else {
            Host.runAs(LogicalSide.SERVER, () -> serverCommands.execute(line, new CommandSourceStack(player, server, 4, false)));
        }
    }

    /** Tab after the typed command words: what the client offers for the next word. */
    private void suggest(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        CommandSourceStack clientSource = new CommandSourceStack(null, null, 4, true);
        boolean client = clientCommands.knows(command, clientSource);
        Host.runAs(client ? LogicalSide.CLIENT : LogicalSide.SERVER, () -> {
            try {
                Host.say("suggestions", String.join(" ", client ? clientCommands.suggest(command, clientSource)
                        : serverCommands.suggest(command, new CommandSourceStack(player, server, 4, false))));
            } catch (CommandSyntaxException e) {
                Host.say("chat", e.getMessage());
            }
        });
    }

    private void key(String action, String name) {
        KeyMapping mapping = ClientRegistry.find(name);
        if (mapping == null) {
            Host.say("host", "No key mapping " + name + "; known: " + ClientRegistry.getKeyMappings().stream()
                    .map(KeyMapping::getName).toList());
            return;
        }
        if (!action.equals("release")) {
            mapping.press();
        }
        if (action.equals("key")) {
            tick(1);
        }
        if (!action.equals("hold")) {
            mapping.release();
            tick(1);
        }
    }

    private void interact(int entityId, boolean sneak) {
        Entity target = level.m_6815_(entityId);
        if (target == null) {
            Host.say("host", "No entity " + entityId);
            return;
        }
        Host.runAs(LogicalSide.SERVER, () -> {
            player.setShiftKeyDown(sneak);
            // Only EntityInteract is posted, where the game first posts EntityInteractSpecific
            // and, if no listener cancels, runs the target's own interaction; neither happens
            // here.
            post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
            player.setShiftKeyDown(false);
        });
    }

    /** Left-clicks a living entity: the player hits it with its attack damage. */
    private void attack(int entityId) {
        if (!(level.m_6815_(entityId) instanceof LivingEntity target)) {
            Host.say("host", "No living entity " + entityId);
            return;
        }
        // The damage is the attribute value alone: none of the game's cooldown, critical,
        // enchantment or knockback steps run, and no AttackEntityEvent is posted first as Forge
        // does.
        Host.runAs(LogicalSide.SERVER, () -> target.m_6469_(DamageSource.m_19335_(player), (float) player.m_21133_(Attributes.f_22281_)));
    }

    /** Q: the player throws one of the held items, which lands in the world unless a listener cancels the toss. */
    private void toss() {
        ItemStack held = player.m_21205_();
        if (held.m_41619_()) {
            Host.say("host", "Nothing in hand");
            return;
        }
        Host.runAs(LogicalSide.SERVER, () -> {
            ItemStack thrown = held.m_41777_();
            thrown.m_41764_(1);
            held.m_41764_(held.m_41613_() - 1);
            ItemEntity item = new ItemEntity(level, player.m_20185_(), player.m_20186_() + 1.3, player.m_20189_(), thrown);
            if (!post(new ItemTossEvent(item, player))) {
                level.m_7967_(item);
            }
        });
    }

    private void printEntities() {
        for (Entity entity : level.m_8583_()) {
            ResourceLocation type = entity.m_6095_() == null ? null : ForgeRegistries.ENTITIES.getKey(entity.m_6095_());
            Host.say("entity", String.format("%d %s \"%s\" at %.1f %.1f %.1f%s", entity.m_142049_(),
                    entity instanceof Player ? "player" : type, entity.m_7755_().getString(),
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    entity instanceof LivingEntity living ? String.format(" health %.1f", living.m_21223_())
                            : entity instanceof ItemEntity item ? " " + item.m_32055_().m_41739_(new CompoundTag()) : "")
                    + String.format(" size %.2fx%.2f", entity.m_20205_(), entity.m_20206_()));
        }
    }

    /** What client setup registered: the key mappings, and the renderer bound to each entity type. */
    private void printSetup() {
        ClientRegistry.getKeyMappings().forEach(mapping -> Host.say("key", mapping.getName()));
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(minecraft.m_91290_());
        EntityRenderers.getProviders().forEach((type, provider) -> Host.say("renderer",
                ForgeRegistries.ENTITIES.getKey(type) + " " + provider.create(context).getClass().getSimpleName()));
    }

    private void withScreen(java.util.function.Consumer<Screen> action) {
        Screen screen = minecraft.f_91080_;
        if (screen == null) {
            Host.say("host", "No screen is open");
        } else {
            Host.runAs(LogicalSide.CLIENT, () -> action.accept(screen));
        }
    }

    /** scroll <x> <y> <notches>: turns the mouse wheel over the point (positive scrolls up). */
    private void scroll(int x, int y, double notches) {
        withScreen(screen -> {
            mouseX = x;
            mouseY = y;
            screen.m_6050_(x, y, notches);
        });
    }

    /** click <label>|<x> <y> [right]: a left click, or a right click when the last word is right. */
    private void click(String[] allWords) {
        boolean right = allWords.length > 2 && allWords[allWords.length - 1].equals("right");
        String[] words = right ? Arrays.copyOf(allWords, allWords.length - 1) : allWords;
        int button = right ? 1 : 0;
        withScreen(screen -> {
            if (words.length == 3 && words[1].matches("-?\\d+") && words[2].matches("-?\\d+")) {
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
            } else {
                String label = String.join(" ", List.of(words).subList(1, words.length));
                AbstractWidget widget = screen.widgets().stream()
                        .filter(w -> w.f_93624_ && w.m_6035_() != null && w.m_6035_().getString().equals(label)).findFirst()
                        .or(() -> screen.widgets().stream().filter(w -> w.f_93624_ && w.m_6035_() != null
                                && w.m_6035_().getString().contains(label)).findFirst()).orElse(null);
                if (widget == null) {
                    Host.say("host", "No widget labelled " + label);
                    return;
                }
                mouseX = widget.f_93620_ + widget.f_93618_ / 2;
                mouseY = widget.f_93621_ + widget.f_93619_ / 2;
            }
            // Window coordinates are the screen's times two, as if the GUI scale were fixed at 2,
            // where in the game it is a setting.
            minecraft.f_91067_.setPos(mouseX * 2, mouseY * 2);
            screen.m_6305_(new PoseStack(), mouseX, mouseY, 0);
            screen.m_6375_(mouseX, mouseY, button);
            screen.m_6348_(mouseX, mouseY, button);
        });
    }

    private void type(String text) {
        withScreen(screen -> text.chars().forEach(c -> screen.m_5534_((char) c, 0)));
    }

    /** press <key> [n]: presses a keyboard key (enter, tab, backspace or delete) n times on the open screen. */
    private void press(String name, int times) {
        Integer code = Map.of("enter", 257, "tab", 258, "backspace", 259, "delete", 261).get(name);
        if (code == null) {
            throw new IllegalArgumentException(name);
        }
        withScreen(screen -> {
            for (int i = 0; i < times; i++) {
                screen.m_7933_(code, 0, 0);
            }
        });
    }

    /**
     * One client frame: the entities with their renderers (which post the render and name plate events, as the game's
     * do), the HUD, then the open screen.
     */
    private void frame() {
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        buffers.clearFrame();
        minecraft.m_91290_().clearFrame();
        post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            // A fixed 64-block cut, where the game asks each entity's renderer whether it is in
            // view and within its render distance.
            if (entity == player || entity.m_20270_(player) > 64) {
                continue;
            }
            // the client draws its own copy of the entity, which lives in the client's level
            Level own = entity.f_19853_;
            entity.f_19853_ = minecraft.f_91073_;
            try {
                minecraft.m_91290_().m_114384_(entity, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(),
                        0, pose, buffers, 0xF000F0);
            } finally {
                entity.f_19853_ = own;
            }
        }
        worldDrawn = minecraft.m_91290_().drawnThisFrame().size();
        minecraft.f_91062_.clearFrame();
        GuiComponent.clearFrame();
        post(new RenderGameOverlayEvent.Post(pose, minecraft.m_91268_(), RenderGameOverlayEvent.ElementType.ALL));
        List<String> hud = new ArrayList<>(minecraft.f_91062_.drawnThisFrame());
        hud.addAll(GuiComponent.drawnThisFrame());
        if (!hud.isEmpty() && !hud.equals(lastHud)) {
            Host.say("hud", String.join(" | ", hud));
        }
        lastHud = hud;
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_6305_(pose, mouseX, mouseY, 0);
            post(new ScreenEvent.DrawScreenEvent.Post(minecraft.f_91080_));
        }
        lastFrame = List.copyOf(minecraft.m_91290_().drawnThisFrame());
        post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
    }

    private List<String> lastHud = List.of();
    private List<EntityRenderDispatcher.Drawn> lastFrame = List.of();
    private int worldDrawn;

    /** What the last frame drew: each entity with its renderer, scale and render types (textures), then the previews the screen drew. */
    private void printFrame() {
        if (lastFrame.isEmpty()) {
            Host.say("frame", "nothing drawn");
        }
        for (int i = 0; i < lastFrame.size(); i++) {
            Entity entity = lastFrame.get(i).entity();
            String renderer = lastFrame.get(i).renderer().getClass().getName();
            Host.say("frame", String.format("%s%d %s \"%s\" %s scale %.2f %s", i < worldDrawn ? "" : "preview ", entity.m_142049_(),
                    entity.m_6095_() == null ? null : ForgeRegistries.ENTITIES.getKey(entity.m_6095_()), entity.m_7755_().getString(),
                    renderer.substring(renderer.lastIndexOf('.') + 1), lastFrame.get(i).pose()[5], lastFrame.get(i).types()));
        }
    }

    private void printScreen() {
        withScreen(screen -> {
            Host.say("screen", screen.getClass().getName() + " \"" + (screen.f_96539_ == null ? "" : screen.f_96539_.getString())
                    + "\" " + screen.f_96543_ + "x" + screen.f_96544_);
            for (AbstractWidget widget : screen.widgets()) {
                Host.say("widget", String.format("\"%s\" at %d %d size %dx%d%s%s%s", widget.m_6035_() == null ? "" : widget.m_6035_().getString(),
                        widget.f_93620_, widget.f_93621_, widget.f_93618_, widget.f_93619_, widget.f_93623_ ? "" : " inactive",
                        widget.f_93624_ ? "" : " hidden", widget == screen.focused() ? " focused" : ""));
            }
            minecraft.f_91062_.clearFrame();
            minecraft.m_91269_().m_110104_().clearFrame();
            minecraft.m_91290_().clearFrame();
            screen.m_6305_(new PoseStack(), mouseX, mouseY, 0);
            post(new ScreenEvent.DrawScreenEvent.Post(screen));
            List<String> seen = new ArrayList<>();
            for (String text : minecraft.f_91062_.drawnThisFrame()) {
                if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(text)) {
                    seen.add(text);
                }
            }
            Host.say("text", String.join(" | ", seen));
        });
    }

    /** The client's copy of the player follows the server's: position and ground, rotation, XP, health, effects, vehicle, shoulders and inventory. */
    private void mirrorPlayer() {
        localPlayer.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        localPlayer.m_6853_(player.m_20096_());
        localPlayer.m_146922_(player.m_146908_());
        localPlayer.m_146926_(player.m_146909_());
        localPlayer.f_36078_ = player.f_36078_;
        localPlayer.m_21153_(player.m_21223_());
        localPlayer.mirrorEffects(player);
        localPlayer.mirrorVehicle(player.m_20202_());
        localPlayer.m_36362_(player.m_36331_());
        localPlayer.m_36364_(player.m_36332_());
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            localPlayer.m_150109_().m_6836_(slot, player.m_150109_().m_8020_(slot));
        }
    }

    private static boolean post(Event event) {
        return Host.FORGE_BUS.post(event);
    }

    private static void load(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
