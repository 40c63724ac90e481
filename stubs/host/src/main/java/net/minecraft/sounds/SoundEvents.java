// Stand-in for Minecraft's SoundEvents (the game isn't available here): only the sounds the mod names.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    /**
     * Creates the event without registering it; the game registers every sound in its sound-event
     * registry.
     */
    private static SoundEvent of(String path) { return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path)); }
    /**
     * A direct holder, where the game's fields of this type are registry references.
     */
    private static Holder<SoundEvent> holder(String path) { return Holder.direct(of(path)); }

    public static final SoundEvent AMETHYST_BLOCK_CHIME = of("block.amethyst_block.chime");
    public static final SoundEvent AMETHYST_BLOCK_HIT = of("block.amethyst_block.hit");
    public static final SoundEvent BLAZE_SHOOT = of("entity.blaze.shoot");
    public static final SoundEvent BOOK_PAGE_TURN = of("item.book.page_turn");
    public static final SoundEvent BUBBLE_COLUMN_UPWARDS_INSIDE = of("block.bubble_column.upwards_inside");
    public static final Holder<SoundEvent> CROSSBOW_LOADING_MIDDLE = holder("item.crossbow.loading_middle");
    public static final SoundEvent DEEPSLATE_BREAK = of("block.deepslate.break");
    public static final SoundEvent DEEPSLATE_PLACE = of("block.deepslate.place");
    public static final SoundEvent ELYTRA_FLYING = of("item.elytra.flying");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = holder("entity.generic.explode");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = of("entity.lightning_bolt.thunder");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = of("entity.player.attack.sweep");
    public static final SoundEvent PLAYER_HURT_FREEZE = of("entity.player.hurt_freeze");
    public static final SoundEvent POWDER_SNOW_BREAK = of("block.powder_snow.break");
    public static final SoundEvent SLIME_BLOCK_BREAK = of("block.slime_block.break");
    public static final SoundEvent SNOW_BREAK = of("block.snow.break");
    public static final Holder<SoundEvent> SOUL_ESCAPE = holder("particle.soul_escape");
}
