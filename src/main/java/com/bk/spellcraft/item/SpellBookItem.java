/*
 * Turns a spell into a book that stacks to one and teaches that spell on right-click. The spell id
 * is stored in the stack's custom data under SPELL_TAG. spellOf reads it back, falling back to the
 * item's default id, and use, getName, getRarity and appendHoverText all go through spellOf, so a
 * null spell consistently means a blank book. The of() method writes the tag first and only then
 * asks getRarity for the rarity component, because getRarity reads the tag it just wrote. Learning
 * is delegated to SpellControl.learn, and a false result from it is reported as the spell being
 * already known.
 */
package com.bk.spellcraft.item;

import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.SpellControl;
import com.bk.spellcraft.spell.Spells;
import com.bk.spellcraft.vfx.Sfx;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * A spell book.
 *
 * <p>Right-click teaches its spell to the reader. The spell is recoverable from the item
 * (`SpellBookItem.spellOf`), read from the stack's own tag or, failing that, the book's default
 * spell.</p>
 */
public class SpellBookItem extends Item {
    /**
     * Key in the stack's custom-data tag that holds the spell id; of() writes it and spellOf()
     * reads it.
     */
    public static final String SPELL_TAG = "Spell";

    /**
     * Id that spellOf uses when the stack carries no SPELL_TAG; the constructor also derives the
     * item-level rarity from it.
     */
    private final String defaultSpell;

    public SpellBookItem(Properties properties) {
        this(properties, "");
    }

    public SpellBookItem(Properties properties, String defaultSpell) {
        // This rarity comes only from the default spell; stacks built by of() get their own rarity
        // component from getRarity.
        super(properties.stacksTo(1).rarity(rarityOf(Spells.byId(defaultSpell))));
        this.defaultSpell = defaultSpell;
    }

    /**
     * Maps tiers to rarities: NOVICE is common, APPRENTICE and ADEPT are uncommon, EXPERT is rare
     * and MASTER is epic; a null spell is common. getRarity repeats this mapping per stack, so the
     * two must change together.
     */
    private static net.minecraft.world.item.Rarity rarityOf(Spell spell) {
        if (spell == null)
            return net.minecraft.world.item.Rarity.COMMON;
        return switch (spell.tier()) {
            case NOVICE -> net.minecraft.world.item.Rarity.COMMON;
            case APPRENTICE, ADEPT -> net.minecraft.world.item.Rarity.UNCOMMON;
            case EXPERT -> net.minecraft.world.item.Rarity.RARE;
            case MASTER -> net.minecraft.world.item.Rarity.EPIC;
        };
    }

    /**
     * Builds a book for the given spell; the spell must be non-null, and bookItem must be a
     * SpellBookItem or the cast below throws ClassCastException.
     */
    public static ItemStack of(Spell spell, Item bookItem) {
        ItemStack stack = new ItemStack(bookItem);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(SPELL_TAG, spell.id()));
        // Runs after the tag update because getRarity resolves the spell from this same stack.
        stack.set(DataComponents.RARITY, ((SpellBookItem)bookItem).getRarity(stack));
        return stack;
    }

    /** The spell this stack teaches, from its own tag - so any book with it works. */
    public static Spell spellOf(ItemStack stack) {
        // Items that are not books carry no spell.
        if (!(stack.getItem() instanceof SpellBookItem book))
            return null;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The stack's own tag wins over the item's default, so any book item can carry any spell.
        String id = tag != null && tag.contains(SPELL_TAG) ? tag.getString(SPELL_TAG) : book.defaultSpell;
        // Every caller in this class handles a null result as a blank book.
        return Spells.byId(id);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client reports success without touching the stack; learning and consuming the book
        // happen only on the server.
        if (level.isClientSide)
            return InteractionResultHolder.sidedSuccess(stack, true);
        if (!(player instanceof ServerPlayer serverPlayer))
            return InteractionResultHolder.pass(stack);
        Spell spell = spellOf(stack);
        if (spell == null) {
            player.displayClientMessage(Component.literal("This book's pages are blank."), true);
            return InteractionResultHolder.fail(stack);
        }
        // A false result from learn is reported as the spell being already known, and the book is
        // kept.
        if (!SpellControl.learn(serverPlayer, spell)) {
            player.displayClientMessage(Component.literal(spell.displayName() + " is already inscribed in your memory."),
                    true);
            return InteractionResultHolder.fail(stack);
        }
        Sfx.play(level, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0f, 0.9f);
        Sfx.play(level, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.2f);
        // Creative (instabuild) players keep the book; for everyone else the slot empties, since
        // books stack to one.
        if (!player.getAbilities().instabuild)
            stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public Component getName(ItemStack stack) {
        Spell spell = spellOf(stack);
        // For example, a tier label "Expert" and a name "Fireball" give "Expert Spell Book:
        // Fireball"; a blank book keeps its registered name.
        return spell == null
                ? super.getName(stack)
                : Component.literal(spell.tier().label() + " Spell Book: " + spell.displayName());
    }

    /**
     * Per-stack version of rarityOf: it reads the stack's own spell, so a tagged book shows its
     * own tier's rarity.
     */
    public net.minecraft.world.item.Rarity getRarity(ItemStack stack) {
        Spell spell = spellOf(stack);
        if (spell == null)
            return net.minecraft.world.item.Rarity.COMMON;
        return switch (spell.tier()) {
            case NOVICE -> net.minecraft.world.item.Rarity.COMMON;
            case APPRENTICE, ADEPT -> net.minecraft.world.item.Rarity.UNCOMMON;
            case EXPERT -> net.minecraft.world.item.Rarity.RARE;
            case MASTER -> net.minecraft.world.item.Rarity.EPIC;
        };
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext level, List<Component> tooltip, TooltipFlag flag) {
        Spell spell = spellOf(stack);
        if (spell == null) {
            tooltip.add(Component.literal("Blank.").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        // The first line names the school and tier, tinted with the school's color.
        tooltip.add(Component.literal(spell.school().label() + " · " + spell.tier().label())
                .withStyle(style -> style.withColor(spell.school().color())));
        tooltip.add(Component.literal("Right-click to commit to memory.").withStyle(ChatFormatting.GRAY));
        // The cast truncates, so a cost of 7.9 shows as 7; this is the base cost, before SpellMana
        // halves it for socketed staffs.
        tooltip.add(Component.literal("Mana: " + (int)spell.manaCost()).withStyle(ChatFormatting.BLUE));
        if (spell.catalyst() == Spell.Catalyst.STAFF)
            tooltip.add(Component.literal("Cast with a staff.").withStyle(ChatFormatting.DARK_AQUA));
        else if (spell.catalyst() == Spell.Catalyst.SEAL)
            tooltip.add(Component.literal("Cast with a sacred seal.").withStyle(ChatFormatting.GOLD));
        // Only multi-stage charges are mentioned; a missing charge or a single stage adds no line.
        if (spell.charge() != null && spell.charge().stages() > 1)
            tooltip.add(Component.literal(spell.charge().stages() + " charge versions - hold your casting button.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
    }
}
