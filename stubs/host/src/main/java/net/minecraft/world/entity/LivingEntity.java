// Stand-in for Minecraft's LivingEntity (the game isn't available here): health, attributes with modifiers, effects,
// damage and death (posting NeoForge's damage/heal/death/drops/equipment events), hand items, simple motion.
package net.minecraft.world.entity;

import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.living.*;

public abstract class LivingEntity extends Entity {
    /** Attributes by value (different holders of one attribute share an instance); made on first use from the default. */
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final EnumMap<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float lastHurt;
    public float yBodyRot, yHeadRot;
    /** The forward walk input (1 walks forward), set by the player's input. */
    public float zza;
    protected boolean jumping;
    public boolean swinging;
    @Nullable private InteractionHand usedItemHand;
    private ItemStack useItem = ItemStack.EMPTY;
    private boolean dead;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    // attributes
    /** Base value for an attribute this kind of entity starts with; the attribute's default otherwise. */
    protected double baseAttributeValue(Attribute attribute) { return attribute.getDefaultValue(); }

    /** Null for a mod's attribute not added to this entity's type (the game's own attributes are on every living entity). */
    @Nullable public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        ResourceLocation id = BuiltInRegistries.ATTRIBUTE.getKey(attribute.value());
        if (!attributes.containsKey(attribute.value()) && id != null && !id.getNamespace().equals("minecraft")
                && !EntityAttributeModificationEvent.given(getType(), attribute.value())) return null;
        return attributes.computeIfAbsent(attribute.value(), a -> {
            AttributeInstance inst = new AttributeInstance(attribute);
            inst.setBaseValue(baseAttributeValue(a));
            return inst;
        });
    }
    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value().getDescriptionId());
        return instance.getValue();
    }

    // health
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0f, Math.min(getMaxHealth(), health)); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return health <= 0f; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0f; }

    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (event.isCanceled() || event.getAmount() <= 0f) return;
        if (health > 0f) setHealth(health + event.getAmount());
    }

    /**
     * Server side: posts LivingIncomingDamageEvent (may change or cancel), applies the hurt-cooldown rule
     * (within 10 ticks of a hit only the part above the last hit lands), lowers health, posts LivingDamageEvent.Post,
     * and dies at 0.
     */
    @Override public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        if (amount <= 0f) return false;
        float dealt;
        if (invulnerableTime > 10 && !source.type().bypassesInvulnerability()) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            dealt = amount;
            invulnerableTime = 20;
        }
        lastHurt = amount;
        float before = health;
        setHealth(health - dealt);
        hurtMarked = true;
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, before - health));
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Posts LivingDeathEvent (cancelling keeps the entity alive at its health), then the drops, then removal. */
    public void die(DamageSource source) {
        if (dead || isRemoved()) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (health <= 0f) health = Math.min(1f, getMaxHealth());
            return;
        }
        dead = true;
        dropAllDeathLoot(source);
        onDeathRemoval();
    }

    /** What stays in the level after death: hand items become ItemEntities, filtered by LivingDropsEvent. */
    protected void dropAllDeathLoot(DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            drops.add(new ItemEntity(level(), getX(), getY(), getZ(), stack.copy()));
            setItemSlot(slot, ItemStack.EMPTY);
        }
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, drops)).isCanceled()) drops.forEach(level()::addFreshEntity);
    }

    protected void onDeathRemoval() { remove(RemovalReason.KILLED); }

    // effects
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (level().isClientSide) return false;
        MobEffect key = effect.getEffect().value();
        MobEffectInstance old = activeEffects.get(key);
        if (old == null) {
            MobEffectInstance copy = new MobEffectInstance(effect.getEffect(), effect.getDuration(), effect.getAmplifier(),
                    effect.isAmbient(), effect.isVisible(), effect.showIcon());
            activeEffects.put(key, copy);
            key.addAttributeModifiers(this, copy.getAmplifier());
            return true;
        }
        if (!old.update(effect)) return false;
        key.addAttributeModifiers(this, old.getAmplifier());
        return true;
    }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    protected void tickEffects() {
        for (Iterator<MobEffectInstance> it = activeEffects.values().iterator(); it.hasNext(); ) {
            MobEffectInstance inst = it.next();
            if (!inst.tick(this)) {
                it.remove();
                inst.getEffect().value().removeAttributeModifiers(this);
            }
        }
    }

    // equipment and hands
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(slotOf(hand)); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(slotOf(hand), stack); }
    private static EquipmentSlot slotOf(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }

    /** Server side, each tick: posts LivingEquipmentChangeEvent for each slot whose stack changed. */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot), before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            if (!ItemStack.matches(now, before)) {
                lastEquipment.put(slot, now.copy());
                NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot));
            }
        }
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedItemHand = hand;
    }
    public boolean isUsingItem() { return usedItemHand != null && !useItem.isEmpty(); }
    public InteractionHand getUsedItemHand() { return usedItemHand == null ? InteractionHand.MAIN_HAND : usedItemHand; }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; usedItemHand = null; }

    public void swing(InteractionHand hand) { swing(hand, false); }
    public void swing(InteractionHand hand, boolean updateSelf) { swinging = true; }

    /** A straight line from eye to eye that meets no block (the floor). */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    @Override public boolean isPickable() { return isAlive(); }
    @Override public boolean isPushable() { return isAlive(); }

    /** Effects, hurt timers, equipment checks and simple motion: gravity, floor and drag. */
    @Override public void tick() {
        super.tick();
        if (!level().isClientSide) {
            tickEffects();
            detectEquipmentUpdates();
        }
        if (swinging) swinging = false;
        aiStep();
    }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    /** Sprinting speeds the entity up by 30% (a transient movement-speed modifier while it lasts). */
    @Override public void setSprinting(boolean sprinting) {
        super.setSprinting(sprinting);
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        speed.removeModifier(SPRINTING);
        if (sprinting) speed.addTransientModifier(new AttributeModifier(SPRINTING, 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
    private static final ResourceLocation SPRINTING = ResourceLocation.withDefaultNamespace("sprinting");

    /** Leaves the ground at the jump strength (0.42 blocks/tick), plus 0.1 per jump-boost level; not at all at no strength. */
    protected void jumpFromGround() {
        MobEffectInstance boost = activeEffects.get(MobEffects.JUMP.value());
        float power = (float) getAttributeValue(Attributes.JUMP_STRENGTH) + (boost == null ? 0f : 0.1f * (boost.getAmplifier() + 1));
        if (power <= 1.0E-5f) return;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, Math.max(power, v.y), v.z);
    }

    /**
     * Applies the entity's own motion: a jump from the ground and a walk along its facing when told (on the ground as fast
     * as its movement speed allows, 0.1 giving 4.3 blocks/s; slowly in the air), gravity unless noGravity, a move stopped
     * by the floor, then drag.
     */
    public void aiStep() {
        if (jumping && onGround()) jumpFromGround();
        if (zza != 0) {
            double a = zza * 0.98 * (onGround() ? getAttributeValue(Attributes.MOVEMENT_SPEED) : 0.02), yaw = Math.toRadians(getYRot());
            setDeltaMovement(getDeltaMovement().add(-Math.sin(yaw) * a, 0, Math.cos(yaw) * a));
        }
        Vec3 v = getDeltaMovement();
        if (v.lengthSqr() < 1e-12 && onGround()) return;
        move(MoverType.SELF, v);
        v = getDeltaMovement();
        double friction = onGround() ? 0.546 : 0.91;
        setDeltaMovement(v.x * friction, isNoGravity() ? v.y * 0.98 : (v.y - 0.08) * 0.98, v.z * friction);
        if (onGround() && getDeltaMovement().y < 0) setDeltaMovement(getDeltaMovement().x, 0, getDeltaMovement().z);
    }
}
