/*
 * Registers a JEI plugin that treats spell book stacks holding different spells as separate
 * entries. It also adds one book per registered spell to JEI's ingredient list, except for
 * "weapon_art".
 */
package com.bk.spellcraft.compat.jei;

import com.bk.spellcraft.item.SpellBookItem;
import com.bk.spellcraft.registry.SpellItems;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.Spells;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IExtraIngredientRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;

import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public final class SpellBookJeiPlugin implements IModPlugin {
  @Override
  public ResourceLocation getPluginUid() {
    // Fixed plugin id under this mod's namespace.
    return ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "spell_books");
  }

  /** Book stacks are told apart by the spell they hold. */
  @Override
  public void registerItemSubtypes(ISubtypeRegistration registration) {
    registration.registerSubtypeInterpreter(SpellItems.SPELL_BOOK.get(), (stack, context) -> {
      Spell spell = SpellBookItem.spellOf(stack);
      // Books without a spell all share the empty-string subtype, so JEI shows them as a single
      // entry.
      return spell == null ? "" : spell.id();
    });
  }

  @Override
  public void registerExtraIngredients(IExtraIngredientRegistration registration) {
    // SpellItems.book builds the stack for each spell; "weapon_art" gets no extra entry.
    registration.addExtraItemStacks(Spells.all().stream()
        .filter(spell -> !spell.id().equals("weapon_art"))
        .map(SpellItems::book).toList());
  }
}
