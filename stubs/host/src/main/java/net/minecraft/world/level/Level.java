// Stand-in for Minecraft's Level (the game isn't available here): holds entities and answers id and box queries,
// counts game time, and is a flat world (stone below y = 0, air above) for block reads and ray clips. Sounds and
// particles are not played but recorded (soundsPlayed, particleCounts) so the launcher can print them.
package net.minecraft.world.level;

import java.util.*;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    /** Host hook: run after each entity's tick (e.g. for Epic Fight's patches); does nothing by default. */
    public static Consumer<Entity> afterEntityTick = e -> {};

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DamageSources damageSources = new DamageSources();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private long gameTime;
    /** Ids of the sounds played here, oldest first; the launcher prints and clears them. */
    public final List<String> soundsPlayed = new ArrayList<>();
    /** Particles added or sent here, counted per particle type id; the launcher prints and clears them. */
    public final Map<String, Integer> particleCounts = new TreeMap<>();

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) { this.isClientSide = isClientSide; this.dimension = dimension; }
    protected Level(boolean isClientSide) { this(isClientSide, OVERWORLD); }

    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public DamageSources damageSources() { return damageSources; }
    public long getGameTime() { return gameTime; }
    /**
     * Always null here, unlike Minecraft, where a server level returns its running server.
     */
    @Nullable public MinecraftServer getServer() { return null; }

    // entities
    /** Adds the entity unless EntityJoinLevelEvent is cancelled; true when it joined. */
    public boolean addFreshEntity(Entity entity) {
        // A repeated entity id is refused here, while Minecraft's server level refuses a repeated
        // UUID instead.
        if (entity.isRemoved() || entities.containsKey(entity.getId())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        return true;
    }
    /** Host hook: takes the entity out at once (a player changing dimension), posting EntityLeaveLevelEvent. */
    public void removeImmediately(Entity entity) {
        if (entities.remove(entity.getId(), entity)) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }
    @Nullable public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }
    /** Every entity in the level, removed ones excluded (a copy, safe to hold while entities are added). */
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>(entities.size());
        for (Entity e : entities.values()) if (!e.isRemoved()) out.add(e);
        return out;
    }
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }
    public List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> !e.isSpectator()); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities())
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> !e.isSpectator()); }
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }
    @Nullable public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    /** Host hook: one game tick: advances game time, then ticks every entity and drops the removed ones. */
    public void tick() {
        gameTime++;
        tickEntities();
    }

    /** Host hook: ticks each entity (old position kept, tickCount counted first), then drops removed ones. */
    public void tickEntities() {
        for (Entity e : getAllEntities()) {
            if (e.isRemoved()) continue;
            e.setOldPosAndRot();
            e.tickCount++;
            e.tick();
            afterEntityTick.accept(e);
        }
        for (Iterator<Entity> it = entities.values().iterator(); it.hasNext(); ) {
            Entity e = it.next();
            if (!e.isRemoved()) continue;
            it.remove();
            if (isClientSide) e.onClientRemoval();
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
        }
    }

    // the flat world
    @Override public BlockState getBlockState(BlockPos pos) { return pos.getY() < 0 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(); }
    public boolean hasChunkAt(BlockPos pos) { return true; }

    /** A ray against the floor: starting below y = 0 hits at once (inside); crossing y = 0 downward hits the top face there. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        if (from.y < 0) return new BlockHitResult(from, Direction.UP, BlockPos.containing(from), true);
        if (to.y < 0) {
            double t = from.y / (from.y - to.y);
            Vec3 hit = new Vec3(from.x + (to.x - from.x) * t, 0.0, from.z + (to.z - from.z) * t);
            return new BlockHitResult(hit, Direction.UP, BlockPos.containing(hit.x, -1, hit.z), false);
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, nearest(d), BlockPos.containing(to));
    }
    private static Direction nearest(Vec3 d) {
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ay >= ax && ay >= az) return d.y >= 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return d.x >= 0 ? Direction.EAST : Direction.WEST;
        return d.z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // sounds and particles (recorded)
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only the sound id is recorded; the excepted player, position, source, volume and pitch
        // are ignored, and nobody hears it, unlike Minecraft, where a server level sends it to
        // nearby players.
        soundsPlayed.add(sound.getLocation().toString());
    }
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        // Counted on either side here, while Minecraft's base Level.addParticle does nothing and
        // only a client level shows particles.
        recordParticles(particle, 1);
    }
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        recordParticles(particle, 1);
    }
    protected void recordParticles(ParticleOptions particle, int count) {
        if (count > 0) particleCounts.merge(String.valueOf(particle.getType()), count, Integer::sum);
    }
}
