// Stand-in for the game itself (the game isn't available here): loads the mods as the loader does, runs a one-player
// world with its integrated server and client, does what the game does for each typed line and tells what the player
// would see and hear. No job of the mod lives here.
package launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.blaze3d.vertex.PoseStack;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;
import launcher.Main;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.*;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.lwjgl.glfw.GLFW;
import yesman.epicfight.EpicFightHost;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.event.types.player.SkillCastEvent;
import yesman.epicfight.client.input.EpicFightKeyMappings;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.compat.playeranimator.PlayerAnimatorCompat;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public final class Session implements Function<String, String>, Supplier<String>, AutoCloseable {
    public static final String USAGE = """
            lines: /<command> | suggest /<partial command> | press|release|tap <key> | scroll <+1|-1> | give <item> [count]
              | offhand <item> | select <0-8> | look <yaw> <pitch> | spawn <entity> [distance] | tick [n] | click <x> <y> [left|right]
              | click "<label>" | hover <x> <y> | drop | swap | key <glfw code> | loot <table> | creative <tab> | respawn | relog | portal <dimension> | pose | help | quit
            keys: the mods' key names (casting_mode, cast, cast_alt, socket_modifier, menu, quick_1..quick_5, ...),
              battle (Epic Fight's mode key), attack, use, shift, forward, jump, sprint, and Epic Fight's guard and dodge;
              an unbound key is held through its mapping
            bind <key> <glfw code> sets a key mapping to another key (Options > Controls)
            with Iron's Spellbooks: spellbook <spell> equips a spellbook with that spell selected (Iron's cast key casts it)
            """;
    private static final List<String> CHESTS = List.of("abandoned_mineshaft", "ancient_city", "ancient_city_ice_box",
            "bastion_bridge", "bastion_hoglin_stable", "bastion_other", "bastion_treasure", "buried_treasure", "desert_pyramid",
            "end_city_treasure", "igloo_chest", "jungle_temple", "nether_bridge", "pillager_outpost", "ruined_portal",
            "shipwreck_map", "shipwreck_supply", "shipwreck_treasure", "simple_dungeon", "spawn_bonus_chest",
            "stronghold_corridor", "stronghold_crossing", "stronghold_library", "underwater_ruin_big", "underwater_ruin_small",
            "woodland_mansion");

    private final Main.GameLoader loader = (Main.GameLoader) Session.class.getClassLoader();
    private final List<Path> modRoots;
    private final StringBuilder startLog;
    private final IEventBus modBus = BusBuilder.builder().build();
    private final Minecraft mc = Minecraft.getInstance();
    private final Commands commands = new Commands();
    private final List<KeyMapping> keys = new ArrayList<>();
    private final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<Entity>> renderers = new HashMap<>();
    private final Map<ResourceLocation, LootTable> loot = new LinkedHashMap<>();
    private final Map<Entity, Entity> mirrors = new LinkedHashMap<>();
    private final MinecraftServer server;
    private ServerLevel level;
    private ClientLevel clientLevel = new ClientLevel();
    private ServerPlayer player;
    private LocalPlayer local;
    // what the player saw last, so a report tells only what changed
    private final Map<Integer, Entity> seen = new LinkedHashMap<>();
    private final Map<Integer, Float> health = new HashMap<>();
    private final Map<Integer, Vec3> positions = new HashMap<>();
    private Map<String, String> data = Map.of(), pools = Map.of();
    private String hud = "", hudFills = "", screenText = "";
    private Vec3 moved;
    private boolean sprinting;

    public Session(Path root, List<String> addons, List<Path> modRoots, StringBuilder startLog) throws Exception {
        this.modRoots = modRoots;
        this.startLog = startLog;
        Language.inject(new Language(language()));
        List<String> loaded = new ArrayList<>(List.of("minecraft", "neoforge", "epicfight", "bks_spellcraft"));
        for (String a : addons) loaded.add(Main.ADDONS.get(a));
        ModList.setLoaded(loaded);
        log("mods: " + String.join(", ", loaded));
        Blocks.AIR.defaultBlockState();   // the game's own blocks are registered before the mods load
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace("zombie"), EntityType.Builder
                .<LivingEntity>of((type, lvl) -> new LivingEntity(type, lvl) {}, MobCategory.MONSTER).sized(0.6f, 1.95f).build("zombie"));

        // the mods: their classes are scanned, the subscribers registered, the @Mod classes built in the order the mods are installed (add-ons, this mod, other mods)
        List<Class<?>> subscribers = new ArrayList<>(), jeiPlugins = new ArrayList<>(), entries = new ArrayList<>();
        for (Path mod : modRoots) scan(mod, subscribers, entries, jeiPlugins);
        for (Class<?> c : subscribers) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            if (!Arrays.asList(s.value()).contains(net.neoforged.api.distmarker.Dist.CLIENT)) continue;
            try {
                (s.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
            } catch (Throwable e) {
                log("skipped subscriber " + c.getName() + ": " + e);
            }
        }
        log("subscribers registered: " + subscribers.size());
        for (Class<?> c : entries) {
            // Only a public constructor with at most one parameter is taken, and a one-parameter
            // constructor is always handed the mod bus, whatever its type. NeoForge's loader also
            // accepts constructors that ask for the ModContainer, the Dist or several of these in
            // any order. Here those fail with an argument error, or no constructor is found at
            // all.
            Constructor<?> ctor = Stream.of(c.getConstructors()).filter(k -> k.getParameterCount() <= 1).findFirst().orElseThrow();
            ctor.newInstance(ctor.getParameterCount() == 1 ? new Object[] {modBus} : new Object[0]);
            log("constructed " + c.getAnnotation(Mod.class).value() + " (" + c.getSimpleName() + ")");
        }

        // loading events, in the game's order
        RegisterEvent.postAll(modBus);
        log("registries: " + BuiltInRegistries.ITEM.keySet().size() + " items, " + BuiltInRegistries.ENTITY_TYPE.keySet().size()
                + " entity types, " + BuiltInRegistries.PARTICLE_TYPE.keySet().size() + " particle types, "
                + BuiltInRegistries.SOUND_EVENT.keySet().size() + " sounds, " + BuiltInRegistries.ATTRIBUTE.keySet().size() + " attributes");
        log("creative tabs: " + BuiltInRegistries.CREATIVE_MODE_TAB.keySet());
        var skills = BuiltInRegistries.getOrCreate(yesman.epicfight.registry.EpicFightRegistries.Keys.SKILL).keySet();
        if (!skills.isEmpty()) log("skills: " + skills);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new EntityAttributeModificationEvent());
        int animations = EpicFightHost.postAnimationRegistry(modBus);
        Map<String, Integer> byMod = new TreeMap<>();
        yesman.epicfight.api.animation.AnimationManager.accessors().keySet().forEach(id -> byMod.merge(id.getNamespace(), 1, Integer::sum));
        log("animations: " + animations + " " + byMod);
        log("weapon presets: " + EpicFightHost.postWeaponPresets());
        int bound = 0;
        for (var e : data("capabilities/weapons").entrySet()) {
            if (!BuiltInRegistries.ITEM.containsKey(e.getKey())) continue;
            EpicFightHost.bindItemPreset(BuiltInRegistries.ITEM.get(e.getKey()), ResourceLocation.parse(e.getValue().get("type").getAsString()));
            bound++;
        }
        log("items given a weapon preset: " + bound);
        FMLCommonSetupEvent common = modBus.post(new FMLCommonSetupEvent());
        common.runQueuedWork();
        keys.addAll(modBus.post(new RegisterKeyMappingsEvent()).getMappings());
        keys.addAll(List.of(EpicFightKeyMappings.SWITCH_MODE, EpicFightKeyMappings.WEAPON_INNATE_SKILL, EpicFightKeyMappings.SKILL_EDIT));
        log("key mappings: " + keys.stream().map(k -> k.getName() + "=" + k.getKey().getDisplayName().getString()).toList());
        layers.putAll(modBus.post(new RegisterGuiLayersEvent()).getLayers());
        log("gui layers: " + layers.keySet());
        modBus.post(new RegisterColorHandlersEvent.Item());
        List<ModelResourceLocation> models = new ArrayList<>(modBus.post(new ModelEvent.RegisterAdditional()).getModels());
        BuiltInRegistries.ITEM.keySet().forEach(item -> models.add(ModelResourceLocation.inventory(item)));
        mc.getModelManager().bakeAll(models);   // the resource load: every item's model and the extra ones, their sprites stitched
        modBus.post(new RegisterParticleProvidersEvent(mc.particleEngine));
        EntityRenderersEvent.RegisterRenderers renderersEvent = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        renderersEvent.getRenderers().forEach((type, provider) -> renderers.put(type, cast(provider.create(new EntityRendererProvider.Context()))));
        log("entity renderers: " + renderersEvent.getRenderers().size());
        FMLClientSetupEvent client = modBus.post(new FMLClientSetupEvent());
        client.runQueuedWork();
        EpicFightHost.clientSetup();
        KeyMapping.resetMapping();
        if (addons.contains("jei")) jei(jeiPlugins);

        // the integrated server starts: data (tags, loot tables), commands; then the player logs in
        server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        level = server.overworld();
        for (var e : data("tags/item").entrySet()) {
            TagKey<Item> tag = TagKey.create(Registries.ITEM, e.getKey());
            for (JsonElement v : e.getValue().getAsJsonArray("values")) {
                String id = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                // Entries that name another tag ("#...") are skipped rather than expanded, so a
                // tag built from other tags gets only its direct items. The game resolves nested
                // tags into their items.
                if (!id.startsWith("#") && BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(id)))
                    BuiltInRegistries.ITEM.bindTag(tag, BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)));
            }
            log("item tag " + e.getKey() + ": " + e.getValue().getAsJsonArray("values").size() + " entries");
        }
        commands.getDispatcher().register(Commands.literal("kill").requires(s -> s.hasPermission(2)).executes(c -> {
            Entity self = c.getSource().getPlayerOrException();
            self.hurt(new DamageSource(new DamageType("genericKill", true)), Float.MAX_VALUE);
            return 1;
        }));
        // Only the literal @s and whole amounts from 0 to 1000 are accepted. The game's /damage
        // takes any target selector, a decimal amount of 0 or more, and an optional damage type
        // and source.
        commands.getDispatcher().register(Commands.literal("damage").requires(s -> s.hasPermission(2)).then(Commands.literal("@s")
                .then(Commands.argument("amount", IntegerArgumentType.integer(0, 1000)).executes(c -> {
                    c.getSource().getPlayerOrException().hurt(new DamageSource(new DamageType("generic")), IntegerArgumentType.getInteger(c, "amount"));
                    return 1;
                }))));
        var gamemode = Commands.literal("gamemode").requires(s -> s.hasPermission(2));
        for (net.minecraft.world.level.GameType mode : net.minecraft.world.level.GameType.values()) {
            String name = mode.name().toLowerCase(Locale.ROOT);
            gamemode.then(Commands.literal(name).executes(c -> {
                c.getSource().getPlayerOrException().setGameMode(mode);
                c.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + Character.toUpperCase(name.charAt(0)) + name.substring(1) + " Mode"), true);
                return 1;
            }));
        }
        commands.getDispatcher().register(gamemode);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        log("commands: " + commands.getDispatcher().getRoot().getChildren().stream().map(n -> "/" + n.getName()).toList());
        int changed = 0;
        for (String chest : CHESTS) {
            ResourceLocation id = ResourceLocation.withDefaultNamespace("chests/" + chest);
            // Each chest table enters LootTableLoadEvent with no pools, so mods find no vanilla
            // pools to change or remove, and the "loot" line rolls only what they added. In the
            // game the event carries the table as loaded from data. The count logged below
            // therefore counts the tables that mods gave pools.
            LootTable table = NeoForge.EVENT_BUS.post(new LootTableLoadEvent(id, new LootTable())).getTable();
            loot.put(id, table);
            if (!table.getPools().isEmpty()) changed++;
        }
        log("loot tables given pools by mods: " + changed + " of " + CHESTS.size());
        UUID id = UUID.nameUUIDFromBytes("Dev".getBytes());
        player = new ServerPlayer(server, level, id, "Dev");
        player.setPermissionLevel(4);
        mc.level = clientLevel;
        joinClient(id);
        server.getPlayerList().placeNewPlayer(player);
        log("Dev joined the world (operator) at " + player.position() + "; add-ons: " + (addons.isEmpty() ? "none" : String.join(", ", addons)));
        sync();
        startLog.append(report());
        startShown = startLog.length();
    }

    @SuppressWarnings("unchecked")
    private static EntityRenderer<Entity> cast(EntityRenderer<?> r) { return (EntityRenderer<Entity>) r; }

    private void log(String line) { synchronized (startLog) { startLog.append(line).append('\n'); } }

    private void joinClient(UUID id) {
        if (local != null) local.discard();
        local = new LocalPlayer(clientLevel, id, "Dev");
        local.setPermissionLevel(4);
        if (player != null) local.setId(player.getId());
        clientLevel.addFreshEntity(local);
        mc.player = local;
    }

    // ---- the loader's part: class scan, language and data from the mods' resources

    private void scan(Path mod, List<Class<?>> subscribers, List<Class<?>> entries, List<Class<?>> jeiPlugins) throws IOException {
        Path from = mod.resolve("com/bk/spellcraft");
        // When a mod root holds com/bk/spellcraft, only classes under it are scanned, so annotated
        // classes in its other packages are missed. The mod loader scans every class of a mod.
        try (Stream<Path> files = Files.walk(Files.isDirectory(from) ? from : mod)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(f)).accept(node, ClassReader.SKIP_CODE);
                Set<String> marks = new HashSet<>();
                if (node.visibleAnnotations != null) for (AnnotationNode a : node.visibleAnnotations) marks.add(a.desc);
                // A class marked both @Mod and @EventBusSubscriber lands only in the @Mod list and
                // is never registered as a subscriber. The loader handles each annotation on its
                // own.
                List<Class<?>> into = marks.contains("Lnet/neoforged/fml/common/Mod;") ? entries
                        : marks.contains("Lnet/neoforged/fml/common/EventBusSubscriber;") ? subscribers
                        : marks.contains("Lmezz/jei/api/JeiPlugin;") && ModList.get().isLoaded("jei") ? jeiPlugins : null;   // JEI looks for its plugins
                if (into == null) continue;
                String name = node.name.replace('/', '.');
                try {
                    into.add(Class.forName(name, false, loader));
                } catch (Throwable e) {
                    log("skipped " + name + ": " + e);
                }
            }
        }
    }

    private List<Path> resourceRoots() {
        List<Path> roots = new ArrayList<>();
        for (var url : loader.getURLs()) {
            try {
                Path p = Path.of(url.toURI());
                if (Files.isDirectory(p)) roots.add(p);
            } catch (Exception ignored) {
            }
        }
        return roots;
    }

    /** Every json under data/<namespace>/<kind>/, by id namespace:path. */
    private Map<ResourceLocation, JsonObject> data(String kind) throws IOException {
        Map<ResourceLocation, JsonObject> out = new TreeMap<>();
        for (Path root : resourceRoots()) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path ns : namespaces.toList()) {
                    Path dir = ns.resolve(kind);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path f : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                            String path = dir.relativize(f).toString().replace('\\', '/').replaceAll("\\.json$", "");
                            try (Reader r = Files.newBufferedReader(f)) {
                                out.put(ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString(), path), JsonParser.parseReader(r).getAsJsonObject());
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    private Map<String, String> language() throws IOException {
        Map<String, String> table = new HashMap<>(Map.of("entity.minecraft.zombie", "Zombie", "entity.minecraft.player", "Player",
                "key.attack", "Attack/Destroy"));
        for (Path root : resourceRoots()) {
            Path assets = root.resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            try (Stream<Path> namespaces = Files.list(assets)) {
                // Only en_us.json is read from each namespace, so text is always English. The game
                // loads the chosen language's file over en_us.
                for (Path lang : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                    try (Reader r = Files.newBufferedReader(lang)) {
                        JsonParser.parseReader(r).getAsJsonObject().entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        }
        return table;
    }

    /** JEI's part: each @JeiPlugin gets JEI's registrations; what they registered is shown. */
    private void jei(List<Class<?>> plugins) throws Exception {
        for (Class<?> c : plugins) {
            Object plugin = c.getConstructor().newInstance();
            Class<?> subtypes = Class.forName("mezz.jei.api.registration.SubtypeRegistration", true, loader);
            Class<?> extras = Class.forName("mezz.jei.api.registration.ExtraIngredientRegistration", true, loader);
            Object s = subtypes.getConstructor().newInstance(), x = extras.getConstructor().newInstance();
            Class<?> api = Class.forName("mezz.jei.api.IModPlugin", true, loader);
            api.getMethod("registerItemSubtypes", Class.forName("mezz.jei.api.registration.ISubtypeRegistration", true, loader)).invoke(plugin, s);
            api.getMethod("registerExtraIngredients", Class.forName("mezz.jei.api.registration.IExtraIngredientRegistration", true, loader)).invoke(plugin, x);
            Map<?, ?> interpreters = (Map<?, ?>) subtypes.getMethod("interpreters").invoke(s);
            List<?> stacks = (List<?>) extras.getMethod("stacks").invoke(x);
            StringBuilder names = new StringBuilder();
            for (Object st : stacks) names.append(names.isEmpty() ? "" : ", ").append(((ItemStack) st).getHoverName().getString())
                    
                    .append(Stream.of((String) subtypes.getMethod("subtypeOf", ItemStack.class).invoke(s, st)).filter(t -> !t.isEmpty()).map(t -> " [" + t + "]").findFirst().orElse(""));
            log("jei plugin " + api.getMethod("getPluginUid").invoke(plugin) + ": subtype interpreters for " + interpreters.keySet()
                    + "; extra stacks: " + names);
        }
    }

    // ---- the world: ticks, the network between the two sides, frames

    private void tick() {
        player.setYRot(local.getYRot());   // the client sends where it looks
        player.setXRot(local.getXRot());
        player.setYHeadRot(local.getYHeadRot());
        // and how it moves: the walk and jump keys (Epic Fight holds it still while its animation locks movement), its sprint and sneak
        PlayerPatch<?> localPatch = EpicFightCapabilities.getEntityPatch(local, PlayerPatch.class);
        boolean still = localPatch != null && localPatch.getEntityState().movementLocked();
        // Only the forward key moves the player: back, left and right are never read and no
        // sideways movement is set. The game's input drives both forward and strafing movement.
        player.zza = !still && mc.options.keyUp.isDown() ? 1f : 0f;
        player.setJumping(!still && mc.options.keyJump.isDown());
        if (player.isSprinting() != local.isSprinting()) player.setSprinting(local.isSprinting());
        player.setShiftKeyDown(mc.options.keyShift.isDown());
        server.tickServer();
        EpicFightHost.tick(false);
        // Only the Post halves of the server and client tick events are posted. NeoForge also
        // posts ServerTickEvent.Pre and ClientTickEvent.Pre before each tick, so their subscribers
        // never run here.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        sync();
        if (mc.screen == null) handleKeybinds();
        clientLevel.tick();
        EpicFightHost.tick(true);
        mc.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        PacketDistributor.flush();
        frame();
    }

    /** What the connection carries: payloads, entities (added, moved, data, removed), the player's state and inventory. */
    private void sync() {
        PacketDistributor.flush();
        for (Entity e : level.getAllEntities()) {
            if (e instanceof Player || mirrors.containsKey(e)) continue;
            Entity copy = e.getType().create(clientLevel);
            if (copy == null) continue;
            copy.setId(e.getId());
            copy.setUUID(e.getUUID());
            copy.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
            copy.setDeltaMovement(e.getDeltaMovement());
            var values = e.getEntityData().getNonDefaultValues();
            if (values != null) copy.getEntityData().assignValues(values);
            e.getEntityData().packDirty();
            if (e instanceof Projectile p && p.getOwner() != null && copy instanceof Projectile c) c.setOwner(clientLevel.getEntity(p.getOwner().getId()));
            mirrors.put(e, copy);
            clientLevel.addFreshEntity(copy);
            NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, e));
        }
        for (Iterator<Map.Entry<Entity, Entity>> it = mirrors.entrySet().iterator(); it.hasNext(); ) {
            var m = it.next();
            Entity e = m.getKey(), copy = m.getValue();
            if (e.isRemoved()) {
                copy.discard();
                it.remove();
                continue;
            }
            copy.setPos(e.position());
            copy.setYRot(e.getYRot());
            copy.setXRot(e.getXRot());
            copy.setDeltaMovement(e.getDeltaMovement());
            var dirty = e.getEntityData().packDirty();
            if (dirty != null) copy.getEntityData().assignValues(dirty);
            if (e instanceof LivingEntity l && copy instanceof LivingEntity c) c.setHealth(l.getHealth());
        }
        local.setPos(player.position());
        local.setDeltaMovement(player.getDeltaMovement());
        local.setHealth(player.getHealth());
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!ItemStack.matches(s, local.getInventory().getItem(i))) local.getInventory().setItem(i, s.copy());
        }
        local.getInventory().selected = player.getInventory().selected;
        local.setGameMode(player.gameMode());
        PacketDistributor.flush();
    }

    /** One frame drawn: the level's render stages, the entities' renderers and the hand (drawing itself is inert). */
    private void frame() {
        PoseStack pose = new PoseStack();
        // Only the AFTER_BLOCK_ENTITIES and AFTER_PARTICLES stages are posted. The game posts a
        // stage event for each of its render stages (sky, solid blocks, entities, weather, level
        // end and others), so handlers waiting on the rest never run.
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, RenderLevelStageEvent.Stage.AFTER_PARTICLES)) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                for (Entity e : clientLevel.getAllEntities()) {
                    EntityRenderer<Entity> r = renderers.get(e.getType());
                    // Every renderer gets full-bright packed light and a partial tick of 1,
                    // whatever the light at the entity. The game passes the light level at the
                    // entity's position and the frame's partial tick.
                    if (r != null) r.render(e, e.getYRot(), 1f, pose, mc.renderBuffers().bufferSource(), 0xF000F0);
                }
            }
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, DeltaTracker.ONE, mc.gameRenderer.getMainCamera(), new Frustum()));
        }
        // the hotbar and the first-person hands (each hand first offered to RenderHandEvent); F1 hides them
        if (mc.options.hideGui) return;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        for (int slot = 0; slot < 9; slot++)
            mc.getItemRenderer().renderStatic(local, local.getInventory().getItem(slot), ItemDisplayContext.GUI, false, pose, buffers, clientLevel, 0xF000F0, OverlayTexture.NO_OVERLAY, slot);
        mc.getItemRenderer().renderStatic(local, local.getOffhandItem(), ItemDisplayContext.GUI, false, pose, buffers, clientLevel, 0xF000F0, OverlayTexture.NO_OVERLAY, 9);
        for (InteractionHand hand : InteractionHand.values()) {
            if (NeoForge.EVENT_BUS.post(new RenderHandEvent(1f)).isCanceled()) continue;
            boolean left = hand == InteractionHand.OFF_HAND;
            mc.getItemRenderer().renderStatic(local, local.getItemInHand(hand), left ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                    : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, left, pose, buffers, clientLevel, 0xF000F0, OverlayTexture.NO_OVERLAY, 0);
        }
    }

    private final ItemInHandLayer heldItems = new ItemInHandLayer();

    /** The player drawn in third person: its model's held-item layer, then RenderPlayerEvent.Post (drawing is inert). */
    private void drawPlayer() {
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        heldItems.render(pose, buffers, 0xF000F0, local);
        for (InteractionHand hand : InteractionHand.values()) {
            HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            if (!local.getItemInHand(hand).isEmpty()) note((heldItems.drawn.containsKey(arm) ? "drawn: " : "skipped: ") + "held item "
                    + held(local.getItemInHand(hand)) + " (" + arm.name().toLowerCase(Locale.ROOT) + " arm)");
        }
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(local, pose, buffers, 0xF000F0));
        if (!ModList.get().isLoaded("playeranimator")) return;
        int rendered = PlayerAnimatorCompat.rendered();   // Epic Fight checks the model, where PlayerAnimator's render hook runs
        EpicFightHost.validatePlayerModel(EpicFightCapabilities.getEntityPatch(local, AbstractClientPlayerPatch.class));
        note("playeranimator: render hook " + (PlayerAnimatorCompat.rendered() > rendered ? "ran" : "skipped") + " for Dev");
    }

    // ---- input: what the game and Epic Fight do with keys and buttons

    private void handleKeybinds() {
        while (EpicFightKeyMappings.SWITCH_MODE.consumeClick()) {
            EpicFightHost.toggleMode(local);
            note("epicfight: " + (battleMode() ? "battle mode" : "mining mode"));
        }
        while (mc.options.keyAttack.consumeClick()) startAttack();
        while (mc.options.keyUse.consumeClick()) startUse();
        while (EpicFightKeyMappings.WEAPON_INNATE_SKILL.consumeClick()) { }   // Epic Fight reads it with the use click
        // Letting go of the use key calls stopUsingItem, not releaseUsingItem, so
        // Item.releaseUsing never runs. A drawn bow or trident is dropped without firing, where
        // the game fires it on release.
        if (player.isUsingItem() && !mc.options.keyUse.isDown()) { player.stopUsingItem(); local.stopUsingItem(); }
    }

    private boolean battleMode() {
        PlayerPatch<?> patch = EpicFightCapabilities.getEntityPatch(local, PlayerPatch.class);
        return patch != null && patch.isEpicFightMode();
    }

    private void startAttack() {
        var event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(mc.options.keyAttack));
        if (event.isCanceled()) return;
        if (event.shouldSwingHand()) { local.swing(InteractionHand.MAIN_HAND); player.swing(InteractionHand.MAIN_HAND); }
        if (battleMode()) { skill(SkillSlots.COMBO_ATTACKS); return; }
        // The attack reaches 3 blocks along the look and hits the nearest living entity whose box,
        // grown by 0.1, the ray crosses. Blocks in the way never stop it, and only living entities
        // can be hit. The damage is the bare attack-damage attribute, without the game's cooldown
        // scaling, critical hits, enchantment bonus or knockback.
        Vec3 eye = player.getEyePosition(), end = eye.add(player.getLookAngle().scale(3.0));
        LivingEntity target = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, end).inflate(1.0), e -> e != player && e.isAlive())) {
            Optional<Vec3> hit = e.getBoundingBox().inflate(0.1).clip(eye, end);
            if (hit.isPresent() && hit.get().distanceToSqr(eye) < best) { best = hit.get().distanceToSqr(eye); target = e; }
        }
        if (target != null) target.hurt(new DamageSource(new DamageType("player"), player), (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    private void startUse() {
        var event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(mc.options.keyUse));
        if (event.isCanceled()) return;
        ItemStack main = player.getMainHandItem();
        if (battleMode() && EpicFightCapabilities.getItemStackCapability(main).getInnateSkill(
                EpicFightCapabilities.getEntityPatch(player, PlayerPatch.class), main) != null) {
            skill(SkillSlots.WEAPON_INNATE);
            return;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.isEmpty()) continue;
            // Only each hand's Item.use runs. The game first tries the entity or block under the
            // crosshair before falling back to the item, so nothing in the world is ever used on
            // here.
            local.getItemInHand(hand).getItem().use(clientLevel, local, hand);
            InteractionResultHolder<ItemStack> result = stack.getItem().use(level, player, hand);
            if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
            if (result.getResult() == InteractionResult.SUCCESS || result.getResult() == InteractionResult.CONSUME) {
                if (event.shouldSwingHand()) local.swing(hand);
                break;
            }
        }
    }

    private void skill(SkillSlots slot) {
        SkillCastEvent e = EpicFightHost.castSkill(player, slot);
        note("epicfight: " + slot.name().toLowerCase(Locale.ROOT) + (e == null ? " not cast"
                : e.isCanceled() ? " cancelled" + (e.isExecutable() ? "" : " (not executable)") : e.isExecutable() ? " cast" : " not executable"));
    }

    private final List<String> notes = new ArrayList<>();

    private void note(String line) { notes.add(line); }

    /** A key or button pressed or released, as the window reports it to the game. */
    private void input(String name, boolean down) {
        InputConstants.Key key;
        switch (name) {
            case "attack" -> key = mc.options.keyAttack.getKey();
            case "use" -> key = mc.options.keyUse.getKey();
            case "battle" -> key = EpicFightKeyMappings.SWITCH_MODE.getKey();
            case "forward" -> key = mc.options.keyUp.getKey();
            case "jump" -> key = mc.options.keyJump.getKey();
            case "sprint" -> key = mc.options.keySprint.getKey();
            case "guard", "dodge" -> {   // Epic Fight's guard and dodge keys cast the skill of that slot, in battle mode
                if (down && mc.screen == null && battleMode()) skill(name.equals("guard") ? SkillSlots.GUARD : SkillSlots.DODGE);
                return;
            }
            case "shift" -> { key = mc.options.keyShift.getKey(); Screen.setShiftDown(down); }
            default -> {
                KeyMapping m = keys.stream().filter(k -> k.getName().endsWith("." + name)).findFirst()
                        .orElseThrow(() -> new Mistyped("No key named " + name));
                key = m.getKey();
                if (key.getValue() == InputConstants.UNKNOWN.getValue()) {   // unbound: no physical key to press
                    m.setDown(down);
                    if (down) m.click();
                    return;
                }
            }
        }
        boolean mouse = key.getType() == InputConstants.Type.MOUSE;
        int action = down ? InputConstants.PRESS : InputConstants.RELEASE;
        if (down) (mouse ? Devices.BUTTONS : Devices.KEYS).add(key.getValue());
        else (mouse ? Devices.BUTTONS : Devices.KEYS).remove(key.getValue());
        if (mc.screen == null) {
            KeyMapping.set(key, down);
            if (down) KeyMapping.click(key);
        } else if (down) {
            if (mouse) mc.screen.mouseClicked(mc.mouseHandler.xpos() / scale(), mc.mouseHandler.ypos() / scale(), key.getValue());
            else mc.screen.keyPressed(key.getValue(), 0, 0);
        }
        NeoForge.EVENT_BUS.post(mouse ? new InputEvent.MouseButton.Post(key.getValue(), action) : new InputEvent.Key(key.getValue(), 0, action));
    }

    private double scale() { return (double) mc.getWindow().getScreenWidth() / mc.getWindow().getGuiScaledWidth(); }

    // ---- typed lines

    @Override public String get() { return startLog + USAGE; }

    @Override public String apply(String line) {
        String[] w = line.strip().split("\\s+");
        typed = line;
        try {
            run(line.strip(), w);
            sync();
        } catch (Throwable e) {
            StackTraceElement at = Stream.of(e.getStackTrace()).filter(f -> !f.getClassName().startsWith("java.")).findFirst().orElse(null);
            boolean typo = (e instanceof ArrayIndexOutOfBoundsException || e instanceof NumberFormatException)
                    && at != null && at.getClassName().equals(Session.class.getName());
            if (e instanceof Mistyped || typo) {
                note(typo ? "missing or wrong argument (help shows the lines)" : e.getMessage());
                return report();
            }
            note("error: " + e);
            StackTraceElement[] trace = e.getStackTrace();
            for (int i = 0; i < Math.min(6, trace.length); i++) note("  at " + trace[i]);
        }
        return report();
    }

    private String typed = "";

    private void run(String line, String[] w) {
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            commands.performPrefixedCommand(player.createCommandSourceStack(), line);
            return;
        }
        switch (w[0]) {
            // the chat box suggests for the text as typed, a trailing space included
            case "suggest" -> note("suggestions: " + commands.getDispatcher().getCompletionSuggestions(typed.stripLeading().substring(7).stripLeading(),
                    player.createCommandSourceStack()).join().getList());
            case "press", "release" -> input(w[1], w[0].equals("press"));
            case "tap" -> { input(w[1], true); tick(); input(w[1], false); }
            case "attack", "use" -> { input(w[0], true); tick(); input(w[0], false); }
            case "scroll" -> {
                double delta = Double.parseDouble(w[1]);
                if (!NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta)).isCanceled() && mc.screen == null)
                    select(Math.floorMod(player.getInventory().selected - (int) Math.signum(delta), 9));
            }
            case "give" -> {
                Item item = item(w[1]);
                player.getInventory().add(new ItemStack(item, w.length > 2 ? Integer.parseInt(w[2]) : 1));
                note("given: " + describe(new ItemStack(item)));
            }
            case "offhand" -> { player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(item(w[1]))); note("off hand: " + describe(player.getOffhandItem())); offHand = held(player.getOffhandItem()); }
            case "select" -> select(Integer.parseInt(w[1]));
            case "look" -> {
                for (Player p : List.of(player, local)) { p.setYRot(Float.parseFloat(w[1])); p.setXRot(Float.parseFloat(w[2])); p.setYHeadRot(p.getYRot()); }
            }
            case "spawn" -> {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(w[1]));
                Entity e = type == null ? null : type.create(level);
                if (e == null) throw new Mistyped("Can't spawn " + w[1]);
                Vec3 look = player.getLookAngle().multiply(1, 0, 1).normalize().scale(w.length > 2 ? Double.parseDouble(w[2]) : 4);
                e.moveTo(player.getX() + look.x, player.getY(), player.getZ() + look.z, player.getYRot() + 180f, 0f);
                if (e instanceof LivingEntity l) { l.yBodyRot = l.getYRot(); l.setYHeadRot(l.getYRot()); }   // a mob spawns facing its way whole
                level.addFreshEntity(e);
            }
            case "tick" -> { for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) tick(); }
            case "click" -> click(line, w);
            case "hover" -> mc.mouseHandler.setPos(Double.parseDouble(w[1]) * scale(), Double.parseDouble(w[2]) * scale());
            case "drop" -> {   // the drop key (Q): one item of the held stack is tossed, unless a mod cancels the toss
                ItemStack held = player.getMainHandItem();
                if (held.isEmpty()) throw new Mistyped("Nothing in hand to drop");
                // No throw along the look and no pickup delay are set here. The game's drop throws
                // the item forward and keeps it from being picked up again at once.
                net.minecraft.world.entity.item.ItemEntity thrown = new net.minecraft.world.entity.item.ItemEntity(level, player.getX(), player.getEyeY() - 0.3, player.getZ(), held.copyWithCount(1));
                if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.item.ItemTossEvent(thrown, player)).isCanceled()) note("drop: cancelled");
                else { held.shrink(1); level.addFreshEntity(thrown); }
            }
            case "swap" -> {   // the swap-hands key (F): the two hands' items change places, unless a mod cancels it
                var swap = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent.Hands(player));
                if (swap.isCanceled()) note("swap: cancelled");
                else { player.setItemInHand(InteractionHand.MAIN_HAND, swap.getItemSwappedToMainHand()); player.setItemInHand(InteractionHand.OFF_HAND, swap.getItemSwappedToOffHand()); }
            }
            case "key" -> {
                int code = Integer.parseInt(w[1]);
                if (mc.screen == null && code == GLFW.GLFW_KEY_F1) mc.options.hideGui = !mc.options.hideGui;
                if (mc.screen != null) mc.screen.keyPressed(code, 0, 0);
                else for (int action : new int[] {InputConstants.PRESS, InputConstants.RELEASE})
                    NeoForge.EVENT_BUS.post(new InputEvent.Key(code, 0, action));
            }
            case "loot" -> {
                LootTable table = loot.get(ResourceLocation.parse(w[1].contains(":") || w[1].startsWith("chests/") ? w[1] : "chests/" + w[1]));
                if (table == null) throw new Mistyped("No loot table " + w[1]);
                note("loot: " + table.getRandomItems(level.random).stream().map(this::describe).toList());
            }
            case "respawn" -> {
                if (!player.isDeadOrDying()) throw new Mistyped("The player is alive");
                player = server.getPlayerList().respawn(player, false);
                joinClient(player.getUUID());
                note(String.format("respawned at (%.1f, %.1f, %.1f)", player.getX(), player.getY(), player.getZ()));
            }
            case "portal" -> {   // through a portal: the player changes dimension, the client switches to the new level
                ServerLevel to = server.getLevel(net.minecraft.resources.ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(w[1])));
                if (to == null || to == level) throw new Mistyped(to == null ? "No dimension " + w[1] : "Already in " + w[1]);
                player.changeDimension(to);
                level = to;
                mc.level = clientLevel = new ClientLevel();
                clientLevel.addFreshEntity(local);
                mirrors.clear();
                note("Dev went through a portal to " + to.dimension().location());
            }
            case "pose" -> {   // the player looks at itself (third person): its animation, and its body and head as others see them
                AnimationPlayer clip = EpicFightCapabilities.getEntityPatch(local, PlayerPatch.class).getAnimator().getPlayerFor(null);
                note(String.format("pose: body %.1f, head %.1f; ", player.yBodyRot, player.getYHeadRot()) + (clip.isEmpty() ? "no animation"
                        : clip.getRealAnimation().get().getRegistryName() + (clip.getAnimation().get().isLinkAnimation() ? " (blending in)"
                        : String.format(" at %.2f s", clip.getElapsedTime()))));
                drawPlayer();
            }
            case "relog" -> {   // leave the world and join it again: the server saves the player and loads it back
                NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
                server.getPlayerList().remove(player);
                PacketDistributor.flush();
                player = new ServerPlayer(server, level, player.getUUID(), "Dev");
                player.setPermissionLevel(4);
                joinClient(player.getUUID());
                server.getPlayerList().placeNewPlayer(player);
                note("Dev left and joined the world again");
            }
            case "creative" -> {   // the creative inventory opened on a tab: its title, then the items it lists, in order
                var tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.parse(w[1]));
                if (tab == null) throw new Mistyped("No creative tab " + w[1]);
                note("creative tab: " + tab.getDisplayName().getString() + " (icon: " + tab.getIconItem().getHoverName().getString() + ")");
                tab.getDisplayItems().forEach(s -> note("    | " + s.getHoverName().getString() + " (" + BuiltInRegistries.ITEM.getKey(s.getItem()) + ")"));
            }
            case "bind" -> {   // Options > Controls: a key mapping set to another key (a GLFW key code)
                KeyMapping m = keys.stream().filter(k -> k.getName().endsWith("." + w[1])).findFirst()
                        .orElseThrow(() -> new Mistyped("No key named " + w[1]));
                // Only keyboard codes can be bound (KEYSYM), whereas the game's Controls screen
                // also takes mouse buttons.
                m.setKey(InputConstants.Type.KEYSYM.getOrCreate(Integer.parseInt(w[2])));
                KeyMapping.resetMapping();
                note("bound: " + m.getName() + " = " + m.getKey().getDisplayName().getString());
            }
            case "spellbook" -> {   // Iron's Spellbooks: a spellbook equipped, its spell picked on Iron's spell wheel
                try {
                    Class<?> registry = Class.forName("io.redspace.ironsspellbooks.api.registry.SpellRegistry", true, loader);
                    Object spell = registry.getMethod("getSpell", String.class).invoke(null, w[1]);
                    if (spell == registry.getField("NONE").get(null)) throw new Mistyped("Iron's Spellbooks has no spell " + w[1]);
                    Class<?> magic = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData", true, loader);
                    String id = (String) spell.getClass().getMethod("getSpellId").invoke(spell);
                    magic.getMethod("setSpellbookSpellId", String.class).invoke(magic.getMethod("getPlayerMagicData", LivingEntity.class).invoke(null, player), id);
                    note("spellbook: " + id + " selected");
                } catch (ClassNotFoundException e) {
                    throw new Mistyped("Iron's Spellbooks isn't installed");
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            case "help" -> note(USAGE.strip() + "\nadd-ons (./start <add-on>...): " + String.join(" ", Main.ADDONS.keySet()));
            default -> throw new Mistyped("unknown line (help shows the lines)");
        }
    }

    /** A line the game can't do: told to the player, no stack trace. */
    private static final class Mistyped extends RuntimeException {
        Mistyped(String message) { super(message, null, false, false); }
    }

    private Item item(String id) {
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) throw new Mistyped("Unknown item " + id);
        return BuiltInRegistries.ITEM.get(rl);
    }

    private void select(int slot) {
        player.getInventory().selected = slot;
        local.getInventory().selected = slot;
        note("holding: " + describe(player.getMainHandItem()));
    }

    private void click(String line, String[] w) {
        Screen screen = mc.screen;
        if (screen == null) throw new Mistyped("No screen is open");
        double x, y;
        int button = 0;
        if (line.contains("\"")) {
            String label = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
            Button b = screen.widgets().stream().filter(k -> k.visible && k.getMessage().getString().equals(label)).findFirst()
                    .orElseThrow(() -> new Mistyped("No button \"" + label + "\""));
            x = b.getX() + b.getWidth() / 2.0;
            y = b.getY() + b.getHeight() / 2.0;
            if (line.endsWith(" right")) button = 1;
        } else {
            x = Double.parseDouble(w[1]);
            y = Double.parseDouble(w[2]);
            if (w.length > 3 && w[3].equals("right")) button = 1;
        }
        mc.mouseHandler.setPos(x * scale(), y * scale());
        screen.mouseClicked(x, y, button);
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, InputConstants.PRESS));
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, InputConstants.RELEASE));
    }

    private String describe(ItemStack stack) {
        if (stack.isEmpty()) return "nothing";
        List<Component> tooltip = new ArrayList<>();
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
        StringBuilder s = new StringBuilder((stack.getCount() > 1 ? stack.getCount() + " " : "") + stack.getHoverName().getString()
                + " (" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + ")");
        for (Component c : tooltip) s.append("\n    | ").append(c.getString());
        return s.toString();
    }

    // ---- what the player sees and hears

    private String offHand = "nothing";

    private static String held(ItemStack stack) { return stack.isEmpty() ? "nothing" : String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())); }

    private String report() {
        StringBuilder out = new StringBuilder();
        notes.forEach(n -> out.append(n).append('\n'));
        notes.clear();
        for (Player p : List.of(player, local)) {
            p.chatLines.forEach(l -> out.append("chat: ").append(l).append('\n'));
            p.actionBarLines.forEach(l -> out.append("action bar: ").append(l).append('\n'));
            p.chatLines.clear();
            p.actionBarLines.clear();
        }
        GuiGraphics hudDrawn = new GuiGraphics();
        if (!mc.options.hideGui) layers.values().forEach(l -> l.render(hudDrawn, DeltaTracker.ONE));
        String nowHud = text(hudDrawn);
        if (!nowHud.equals(hud)) out.append("hud: ").append(nowHud.isEmpty() ? "(empty)" : nowHud).append('\n');
        hud = nowHud;
        String nowFills = String.join(", ", hudDrawn.fills().stream().map(f -> (f.x2() - f.x1()) + "x" + (f.y2() - f.y1())).toList());
        if (!nowFills.equals(hudFills)) out.append("hud fills: ").append(nowFills.isEmpty() ? "(none)" : nowFills).append('\n');
        hudFills = nowFills;
        String nowOff = held(player.getOffhandItem());   // the off hand, as the player sees it beside the hotbar
        if (!nowOff.equals(offHand)) out.append("off hand: ").append(nowOff).append('\n');
        offHand = nowOff;
        Screen screen = mc.screen;
        String nowScreen = screen == null ? "" : "[" + screen.getTitle().getString() + "] "
                + draw(g -> screen.render(g, (int) (mc.mouseHandler.xpos() / scale()), (int) (mc.mouseHandler.ypos() / scale()), 1f));
        if (!nowScreen.equals(screenText)) out.append("screen: ").append(nowScreen.isEmpty() ? "(closed)" : nowScreen).append('\n');
        screenText = nowScreen;
        List<String> sounds = new ArrayList<>(level.soundsPlayed);
        sounds.addAll(clientLevel.soundsPlayed);
        mc.getSoundManager().played().forEach(s -> sounds.add(s.getLocation().toString()));
        level.soundsPlayed.clear();
        clientLevel.soundsPlayed.clear();
        mc.getSoundManager().played().clear();
        if (!sounds.isEmpty()) out.append("sounds: ").append(counted(sounds)).append('\n');
        Map<String, Integer> particles = new TreeMap<>(level.particleCounts);
        clientLevel.particleCounts.forEach((k, v) -> particles.merge(k, v, Integer::sum));
        level.particleCounts.clear();
        clientLevel.particleCounts.clear();
        if (!particles.isEmpty()) out.append("particles: ").append(counts(particles)).append('\n');
        if (!mc.particleEngine.addedCounts.isEmpty()) out.append("client particles: ").append(counts(mc.particleEngine.addedCounts)).append('\n');
        mc.particleEngine.addedCounts.clear();
        if (!SpriteContents.uploadedFrames.isEmpty()) out.append("texture uploads: ").append(counts(SpriteContents.uploadedFrames)).append('\n');
        SpriteContents.uploadedFrames.clear();
        Map<Integer, Entity> now = new LinkedHashMap<>();
        for (Entity e : level.getAllEntities()) if (!(e instanceof Player)) now.put(e.getId(), e);
        now.forEach((id, e) -> {
            if (!seen.containsKey(id)) out.append(String.format("spawned: %s at (%.1f, %.1f, %.1f)%n", name(e), e.getX(), e.getY(), e.getZ()));
        });
        List<Entity> living = new ArrayList<>(level.players());
        living.addAll(now.values());
        seen.forEach((id, e) -> { if (!now.containsKey(id)) living.add(e); });
        for (Entity e : living) {
            if (!(e instanceof LivingEntity l)) continue;
            Float before = health.put(e.getId(), l.getHealth());
            if (before != null && before != l.getHealth()) out.append(String.format("health: %s %.1f -> %.1f%n", name(e), before, l.getHealth()));
            Vec3 was = e instanceof Player ? null : positions.put(e.getId(), e.position());
            if (was != null && was.distanceTo(e.position()) > 0.05) out.append(String.format("moved: %s (%.1f, %.1f, %.1f) -> (%.1f, %.1f, %.1f)%n",
                    name(e), was.x, was.y, was.z, e.getX(), e.getY(), e.getZ()));
        }
        seen.forEach((id, e) -> { if (!now.containsKey(id)) { out.append("removed: ").append(name(e)).append('\n'); health.remove(id); positions.remove(id); } });
        seen.clear();
        seen.putAll(now);
        if (moved != null && player.position().distanceToSqr(moved) > 1.0E-6) out.append(String.format("moved: (%.2f, %.2f, %.2f) -> (%.2f, %.2f, %.2f)%n",
                moved.x, moved.y, moved.z, player.getX(), player.getY(), player.getZ()));
        moved = player.position();
        if (local.isSprinting() != sprinting) out.append((sprinting = local.isSprinting()) ? "sprinting\n" : "sprinting stopped\n");
        if (player.isDeadOrDying()) out.append("You died! (respawn)\n");
        Map<String, String> nowData = new TreeMap<>();
        flatten("", player.getPersistentData(), nowData);
        diff("data", data, nowData, out);
        data = nowData;
        Map<String, String> nowPools = pools();
        diff("mana", pools, nowPools, out);
        pools = nowPools;
        poise(out);
        asked(out);
        try {   // Iron's Spellbooks' lightning lance model, drawn by whoever renders it (its renderer counts the draws)
            int lances = (Integer) Class.forName("io.redspace.ironsspellbooks.entity.spells.lightning_lance.LightningLanceRenderer", true, loader)
                    .getMethod("rendered").invoke(null);
            if (lances > lancesDrawn) out.append("drawn: lightning lance x").append(lances - lancesDrawn).append('\n');
            lancesDrawn = lances;
        } catch (ClassNotFoundException absent) {
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (startShown >= 0 && startLog.length() > startShown) {   // the loader's lines since (classes loaded late)
            synchronized (startLog) { out.append(startLog.substring(startShown)); startShown = startLog.length(); }
        }
        return out.toString();
    }

    private static String name(Entity e) {
        return e instanceof Player p ? p.getScoreboardName() : e.getType() + " #" + e.getId()
                + (e instanceof net.minecraft.world.entity.item.ItemEntity i ? " (" + held(i.getItem()) + ")" : "");   // an item on the ground shows what it is
    }

    private static String draw(java.util.function.Consumer<GuiGraphics> render) {
        GuiGraphics g = new GuiGraphics();
        render.accept(g);
        return text(g);
    }

    private static String text(GuiGraphics g) {
        return String.join(" | ", g.texts().stream().map(GuiGraphics.Text::text).filter(t -> !t.isBlank()).toList());
    }

    private static String counted(List<String> items) {
        Map<String, Integer> n = new LinkedHashMap<>();
        items.forEach(i -> n.merge(i, 1, Integer::sum));
        return String.join(", ", n.entrySet().stream().map(e -> e.getKey() + (e.getValue() > 1 ? " x" + e.getValue() : "")).toList());
    }

    private static String counts(Map<String, Integer> n) {
        return String.join(", ", n.entrySet().stream().map(e -> e.getKey() + " x" + e.getValue()).toList());
    }

    private static void flatten(String prefix, CompoundTag tag, Map<String, String> out) {
        for (String k : tag.getAllKeys()) {
            if (tag.get(k) instanceof CompoundTag c) flatten(prefix + k + ".", c, out);
            else out.put(prefix + k, String.valueOf(tag.get(k)));
        }
    }

    private static void diff(String what, Map<String, String> before, Map<String, String> now, StringBuilder out) {
        now.forEach((k, v) -> { if (!v.equals(before.get(k))) out.append(what).append(": ").append(k).append(' ').append(before.getOrDefault(k, "(none)")).append(" -> ").append(v).append('\n'); });
        before.forEach((k, v) -> { if (!now.containsKey(k)) out.append(what).append(": ").append(k).append(' ').append(v).append(" -> (none)\n"); });
    }

    private int startShown = -1, lancesDrawn;
    private String poiseBonus = "";

    /** Poise & Stance's part the player sees: each poise hit it took (the bars over targets), and the player's own bonus. */
    private void poise(StringBuilder out) {
        try {
            for (Object h : recorded("com.epicfightaddon.api.ExternalHitPoise", "hits")) {
                Object reaction = get(h, "reaction");
                out.append(String.format("poise: %s hit by %s: poise %.2f, stance %.2f%s%s%n", name((Entity) get(h, "target")),
                        name((Entity) get(h, "attacker")), (Double) get(h, "poise"), (Double) get(h, "stance"),
                        (Boolean) get(h, "longStagger") ? ", long stagger" : "", reaction == null ? "" : ", reaction " + reaction));
            }
            Class<?> bonuses = Class.forName("com.epicfightaddon.api.AnimationPoiseBonuses", true, loader);
            List<String> now = new ArrayList<>();
            for (Object id : ((Map<?, ?>) bonuses.getMethod("contexts").invoke(null)).keySet()) {
                Object b = bonuses.getMethod("bonus", ResourceLocation.class, LivingEntity.class).invoke(null, id, player);
                if (b != null) now.add(String.format("%s +%.1f%s", id, (Double) get(b, "extraPoise"), (Boolean) get(b, "hyperArmor") ? " hyper armour" : ""));
            }
            String bonus = String.join(", ", now);
            if (!bonus.equals(poiseBonus)) out.append("poise bonus: ").append(bonus.isEmpty() ? "(none)" : bonus).append('\n');
            poiseBonus = bonus;
        } catch (ClassNotFoundException absent) {
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Object record, String component) throws ReflectiveOperationException {
        return record.getClass().getMethod(component).invoke(record);
    }

    /**
     * Weapon Arts' part: each art input it received (the art it starts, with the held weapon's art). Armaments' part: what
     * it asked the conjured-blade hooks and its attack-jump gate, with the answers; EFIS's, the animations it asked for
     * casts. Iron's client part: its charge layer drawn (or skipped) on players, and the player animations it played.
     */
    private void asked(StringBuilder out) {
        try {
            for (Object r : recorded("com.bk.arts.art.WeaponArts", "received"))
                out.append("weapon art: ").append(get(r, "input")).append(" (art ").append(get(r, "art")).append(")\n");
            for (Object a : recorded("com.er.ErAnimations", "asked"))
                out.append("armaments: ").append(get(a, "question")).append(": ").append(get(a, "answer")).append('\n');
            for (Object a : recorded("com.yukami.efiscompat.EfisCompat", "asked"))
                out.append("efis: ").append(get(a, "question")).append(": ").append(get(a, "answer")).append('\n');
            for (Object d : recorded("io.redspace.ironsspellbooks.render.ChargeSpellLayer", "draws"))
                out.append((Boolean) get(d, "drawn") ? "drawn: " : "skipped: ").append("Iron's charge layer (").append(get(d, "spellId")).append(")\n");
            for (Object p : recorded("io.redspace.ironsspellbooks.player.ClientSpellCastHelper", "played"))
                out.append("iron animation: ").append(get(p, "animation")).append(" (").append(get(p, "spellId")).append(")\n");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private final Map<String, Integer> recordsShown = new HashMap<>();

    /** What an add-on recorded (a static method listing it, oldest first) since the last report; nothing when it's absent. */
    private List<?> recorded(String type, String method) throws ReflectiveOperationException {
        List<?> all;
        try {
            all = (List<?>) Class.forName(type, true, loader).getMethod(method).invoke(null);
        } catch (ClassNotFoundException absent) {
            return List.of();
        }
        int shown = Math.min(recordsShown.getOrDefault(type, 0), all.size());
        recordsShown.put(type, all.size());
        return all.subList(shown, all.size());
    }

    /** The add-ons' own mana pools, where their stand-ins keep one. */
    private Map<String, String> pools() {
        Map<String, String> out = new TreeMap<>();
        try {
            Class<?> arts = Class.forName("com.bk.arts.mana.ManaPools", true, loader);
            out.put("weapon arts", String.format("%.1f", (Float) arts.getMethod("mana", ServerPlayer.class).invoke(null, player)));
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        try {
            Class<?> irons = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData", true, loader);
            Object data = irons.getMethod("getPlayerMagicData", LivingEntity.class).invoke(null, player);
            out.put("iron's spellbooks", String.format("%.1f", (Float) irons.getMethod("getMana").invoke(data)));
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        return out;
    }

    @Override public void close() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.getPlayerList().remove(player);
        PacketDistributor.flush();
        // ServerStoppedEvent is posted on its own. The game posts ServerStoppingEvent first and
        // saves the world, so subscribers to the stopping event never run here.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        mc.player = null;
        mc.level = null;
    }
}
