// Stand-in for Iron's Spellbooks' MagicData (the add-on isn't available here): a living entity's mana pool and casting state.
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public class MagicData {
    /**
     * This stub keeps the data in a weak map keyed by the entity object, so a new entity object,
     * such as a respawned player, starts again with a full pool. Iron's Spellbooks attaches the
     * data to the entity itself.
     */
    private static final Map<LivingEntity, MagicData> DATA = Collections.synchronizedMap(new WeakHashMap<>());

    private float mana;
    private String castingSpellId = "";
    private int castingSpellLevel;
    /** Ticks left of the current cast; the mod zeroes it by reflection to release a cast early. */
    private int castDurationRemaining;
    private CastSource castSource = CastSource.NONE;
    /** The spell selected in the player's equipped spellbook ("" with none): what the cast key casts. */
    private String spellbookSpellId = "";

    private MagicData(float mana) {
        this.mana = mana;
    }

    /** The entity's data, created on first use with a full pool. */
    public static MagicData getPlayerMagicData(LivingEntity entity) {
        return DATA.computeIfAbsent(entity, e -> new MagicData(maxMana(e)));
    }

    /** The entity's max-mana attribute, or its default when the entity doesn't carry it. */
    public static float maxMana(LivingEntity entity) {
        AttributeInstance instance = entity.getAttribute(AttributeRegistry.MAX_MANA);
        return (float) (instance == null ? 100.0 : instance.getValue());
    }

    public float getMana() {
        return mana;
    }

    public void setMana(float mana) {
        this.mana = Math.max(0.0F, mana);
    }

    public void addMana(float amount) {
        setMana(mana + amount);
    }

    public boolean isCasting() {
        return !castingSpellId.isEmpty();
    }

    public String getCastingSpellId() {
        return castingSpellId;
    }

    public int getCastingSpellLevel() {
        return castingSpellLevel;
    }

    public int getCastDurationRemaining() {
        return castDurationRemaining;
    }

    public CastSource getCastSource() {
        return castSource;
    }

    public String getSpellbookSpellId() {
        return spellbookSpellId;
    }

    public void setSpellbookSpellId(String spellId) {
        spellbookSpellId = spellId;
    }

    public void initiateCast(AbstractSpell spell, int spellLevel, int castDuration, CastSource source) {
        castingSpellId = spell.getSpellId();
        castingSpellLevel = spellLevel;
        castDurationRemaining = castDuration;
        castSource = source;
    }

    /** One tick of casting. */
    public void handleCastDuration() {
        castDurationRemaining = Math.max(0, castDurationRemaining - 1);
    }

    public void resetCastingState() {
        castingSpellId = "";
        castingSpellLevel = 0;
        castDurationRemaining = 0;
        castSource = CastSource.NONE;
    }
}
