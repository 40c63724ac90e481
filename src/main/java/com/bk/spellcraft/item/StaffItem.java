/*
 * Describes a staff or sacred seal item with four spell sockets and an optional school
 * restriction. The socket contents live in stack data read through StaffSockets. This class holds
 * only the per-item seal flag and the allowed schools, answers allows() for a spell, and renders
 * both into the tooltip. A null school set means no restriction.
 */
package com.bk.spellcraft.item;

import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.SpellLore;
import com.bk.spellcraft.staff.StaffSockets;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/**
 * A staff or a sacred seal.
 *
 * <p>It has four spell sockets and may be limited to a set of schools; a {@code null} set allows
 * any school.</p>
 */
public class StaffItem extends Item {
    /**
     * Chooses between "Sacred seal" and "Staff" in the tooltip; callers read it through isSeal.
     */
    private final boolean seal;
    private final @Nullable Set<SpellLore.School> allowedSchools;

    public StaffItem(Properties properties, boolean seal, @Nullable Set<SpellLore.School> allowedSchools) {
        super(properties.stacksTo(1));
        this.seal = seal;
        // The copy keeps later changes to the caller's set out of this item; EnumSet.copyOf throws
        // IllegalArgumentException for an empty set that is not itself an EnumSet.
        this.allowedSchools = allowedSchools == null ? null : EnumSet.copyOf(allowedSchools);
    }

    public boolean isSeal() {
        return seal;
    }

    /**
     * Returns the stored copy itself, not a fresh one.
     */
    public @Nullable Set<SpellLore.School> allowedSchools() {
        return allowedSchools;
    }

    public boolean allows(Spell spell) {
        // A null spell is never allowed, even by an unrestricted staff.
        return spell != null && (allowedSchools == null || allowedSchools.contains(spell.school()));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext level, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, level, tooltip, flag);
        // School labels are sorted and joined, so schools labelled "Frost" and "Arcane" show " -
        // Arcane, Frost"; an empty set leaves just " - ".
        tooltip.add(Component.literal(seal ? "Sacred seal" : "Staff").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(allowedSchools == null
                        ? " - any school"
                        : " - " + allowedSchools.stream().map(SpellLore.School::label).sorted()
                                .reduce((a, b) -> a + ", " + b).orElse(""))
                        .withStyle(ChatFormatting.DARK_GRAY)));
        // Binding hints indexed by socket - 1, so socket 1 is LMB and socket 4 is C+RMB.
        String[] keys = {"LMB", "RMB", "C+LMB", "C+RMB"};
        for (int socket = 1; socket <= 4; socket++) {
            Spell spell = StaffSockets.spell(stack, socket);
            String id = StaffSockets.spellId(stack, socket);
            boolean locked = StaffSockets.isLocked(stack, socket);
            Component name;
            // Three cases: a resolved spell (gold if locked, aqua otherwise), an id with no known
            // spell shown raw in red, and an empty socket.
            if (spell != null)
                name = Component.literal(spell.displayName()).withStyle(locked ? ChatFormatting.GOLD : ChatFormatting.AQUA);
            else if (!id.isEmpty())
                name = Component.literal(id).withStyle(ChatFormatting.RED); // socketed id with no known spell
            else
                name = Component.literal("empty").withStyle(ChatFormatting.DARK_GRAY);
            tooltip.add(Component.literal(" " + socket + " " + keys[socket - 1] + ": ").withStyle(ChatFormatting.GRAY)
                    .append(name)
                    .append(locked
                            ? Component.literal(" (locked)").withStyle(ChatFormatting.DARK_GRAY)
                            : Component.empty()));
        }
        // Matches SpellMana.staffFactor, which halves the cost when the casting stack has sockets.
        tooltip.add(Component.literal("Spells cast through it cost half the mana.")
                .withStyle(ChatFormatting.DARK_AQUA));
    }
}
