// Stand-in for Epic Fight's PlayerPatch (Epic Fight isn't available here): battle mode, stamina, skill
// containers per slot, the player's event listeners and the model yaw override.
package yesman.epicfight.world.capabilities.entitypatch.player;

import java.util.EnumMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import yesman.epicfight.api.event.EpicFightEventHooks;
import yesman.epicfight.api.event.types.player.SkillCastEvent;
import yesman.epicfight.registry.entries.EpicFightSkills;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.entity.eventlistener.PlayerEventListener;

public class PlayerPatch<T extends Player> extends LivingEntityPatch<T> {
    public enum PlayerMode { MINING, EPICFIGHT }

    protected PlayerMode playerMode = PlayerMode.MINING;
    /**
     * In this stub, max stamina is fixed at 15 and stamina never regenerates on tick. Epic Fight
     * reads the maximum from the player's max-stamina attribute and refills stamina over time on
     * the server.
     */
    protected float stamina = 15.0F, maxStamina = 15.0F;
    protected int tickSinceLastAction;
    private final Map<SkillSlots, SkillContainer> skills = new EnumMap<>(SkillSlots.class);
    private final PlayerEventListener eventListener = new PlayerEventListener();
    private float modelYRot;
    private boolean useModelYRot;

    public PlayerPatch(T original) {
        super(original);
        for (SkillSlots slot : SkillSlots.values()) skills.put(slot, new SkillContainer(this, slot, null));
        skills.get(SkillSlots.COMBO_ATTACKS).setSkill(EpicFightSkills.BASIC_ATTACK.get());
        skills.get(SkillSlots.GUARD).setSkill(EpicFightSkills.GUARD.get());
        skills.get(SkillSlots.DODGE).setSkill(EpicFightSkills.ROLL.get());
    }

    public PlayerMode getPlayerMode() { return playerMode; }
    public boolean isEpicFightMode() { return playerMode == PlayerMode.EPICFIGHT; }

    /** Sets the mode here and, when synchronize is set, on every other patch of the same player (same UUID). */
    public void setPlayerMode(PlayerMode mode, boolean synchronize) {
        playerMode = mode;
        if (synchronize) EpicFightCapabilities.patchesOf(original.getUUID()).forEach(p -> {
            if (p instanceof PlayerPatch<?> pp) pp.playerMode = mode;
        });
    }

    public void toEpicFightMode(boolean synchronize) { setPlayerMode(PlayerMode.EPICFIGHT, synchronize); }
    public void toMiningMode(boolean synchronize) { setPlayerMode(PlayerMode.MINING, synchronize); }
    /** The battle-mode key: switches the mode on both sides. */
    public void toggleMode() { setPlayerMode(isEpicFightMode() ? PlayerMode.MINING : PlayerMode.EPICFIGHT, true); }

    public float getStamina() { return stamina; }
    public void setStamina(float value) { stamina = Math.max(0, Math.min(maxStamina, value)); }
    public float getMaxStamina() { return maxStamina; }

    public SkillContainer getSkill(SkillSlots slot) { return skills.get(slot); }
    public PlayerEventListener getEventListener() { return eventListener; }

    public void resetActionTick() { tickSinceLastAction = 0; }
    public int getTickSinceLastAction() { return tickSinceLastAction; }

    /**
     * This stub ignores sendPacket, so the yaw override stays on this patch alone. In Epic Fight,
     * the flag has the new model yaw sent to the other side.
     */
    public void setModelYRot(float yRot, boolean sendPacket) { modelYRot = yRot; useModelYRot = true; }
    public void disableModelYRot(boolean sendPacket) { useModelYRot = false; }
    @Override public float getYRot() { return useModelYRot ? modelYRot : super.getYRot(); }

    /**
     * Host: casts the skill in the slot as Epic Fight does when its key is used (call it on the server-side patch):
     * the weapon-innate slot first takes the held weapon's innate skill; a SkillCastEvent (executable when the
     * skill's state check passes) goes to the global CAST_SKILL listeners, then to this player's; if it stays
     * executable and uncanceled the skill runs. Returns null in mining mode, where Epic Fight's skills are off.
     */
    @Nullable
    public SkillCastEvent castSkill(SkillSlots slot) {
        if (!isEpicFightMode()) return null;
        SkillContainer container = skills.get(slot);
        if (slot == SkillSlots.WEAPON_INNATE) {
            ItemStack held = original.getMainHandItem();
            container.setSkill(EpicFightCapabilities.getItemStackCapability(held).getInnateSkill(this, held));
        }
        Skill skill = container.getSkill();
        SkillCastEvent event = new SkillCastEvent(this, container, skill != null && skill.isExecutableState(this));
        EpicFightEventHooks.Player.CAST_SKILL.post(event);
        eventListener.triggerEvent(EpicFightEventHooks.Player.CAST_SKILL, event);
        if (event.isExecutable() && !event.isCanceled()) skill.execute(container);
        return event;
    }

    @Override
    public void tick() {
        super.tick();
        tickSinceLastAction++;
    }
}
