// Stand-in for Minecraft's Player (the game isn't available here): name, inventory and hands, game mode and abilities,
// permission level, and the chat and action-bar lines shown to the player (recorded for the launcher to print).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;
    /** Chat and action-bar lines this player was shown, oldest first; the launcher prints and clears them. */
    public final List<String> chatLines = new ArrayList<>(), actionBarLines = new ArrayList<>();

    protected Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        this.uuid = uuid;
        this.name = name;
    }

    @Override public Component getName() { return Component.literal(name); }
    public String getScoreboardName() { return name; }
    public boolean isLocalPlayer() { return false; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }

    // game mode and permissions
    public GameType gameMode() { return gameMode; }
    /** Sets the game mode and the abilities that go with it. */
    public boolean setGameMode(GameType mode) {
        // Only instabuild and invulnerable follow the mode here, while Minecraft's game types also
        // set mayfly, flying and mayBuild, so a spectator or creative player here never gains
        // flight.
        if (mode == gameMode) return false;
        gameMode = mode;
        abilities.instabuild = mode == GameType.CREATIVE;
        abilities.invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        return true;
    }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    public int getPermissionLevel() { return permissionLevel; }
    /** Host hook: the operator level (the launcher's player is 2 or more). */
    public void setPermissionLevel(int level) { permissionLevel = level; }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    // messages
    /** Shows a message in chat, or above the hotbar when actionBar is true (recorded on chatLines / actionBarLines). */
    public void displayClientMessage(Component message, boolean actionBar) {
        (actionBar ? actionBarLines : chatLines).add(message.getString());
    }
    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    // hands through the inventory
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
            default -> ItemStack.EMPTY;
        };
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
            default -> {}
        }
    }

    @Override protected double baseAttributeValue(Attribute attribute) {
        if (attribute == Attributes.MOVEMENT_SPEED.value()) return 0.1;
        if (attribute == Attributes.ATTACK_DAMAGE.value()) return 1.0;
        return super.baseAttributeValue(attribute);
    }

    @Override public boolean isInvulnerableTo(DamageSource source) {
        // Only the invulnerable ability and bypassesInvulnerability are checked here, unlike
        // Minecraft, where the drowning, fall, fire and freeze damage game rules can also make a
        // player immune.
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.type().bypassesInvulnerability();
    }

    /** Posts PlayerTickEvent.Pre, ticks the living entity and the inventory's items, then PlayerTickEvent.Post. */
    @Override public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        inventory.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /** A dead player drops its whole inventory (filtered by LivingDropsEvent) and stays in the level until it respawns. */
    @Override protected void dropAllDeathLoot(DamageSource source) {
        // Every non-empty slot is dropped here with no keepInventory game rule check and no
        // removal of vanishing-cursed items, both of which Minecraft applies.
        List<ItemEntity> drops = new ArrayList<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) drops.add(new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack));
        }
        inventory.clearContent();
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, drops)).isCanceled()) drops.forEach(level()::addFreshEntity);
    }
    @Override protected void onDeathRemoval() {}
}
