/*
 * Registers the mod's items and its creative tab through deferred registers that register()
 * attaches to the mod event bus: a generic spell book, a fixed list of staves, two PhantomGripItem
 * entries and, once registerBooks() runs, one book per spell. Per-spell books are kept in BOOKS by
 * spell id, and bookItem(), book() and allBookItems() read from that map, so they only see
 * per-spell books after registerBooks() has filled it. The tab lists the per-spell books in
 * Spells.all() order, skipping weapon_art, followed by every staff.
 */
package com.bk.spellcraft.registry;

import com.bk.spellcraft.item.PhantomGripItem;
import com.bk.spellcraft.item.SpellBookItem;
import com.bk.spellcraft.item.StaffItem;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.Spells;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SpellItems {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM, "bks_spellcraft");
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "bks_spellcraft");

    /** Generic fallback — per-spell items are the registered books below. */
    public static final DeferredHolder<Item, Item> SPELL_BOOK = ITEMS.register("spell_book", () -> new SpellBookItem(new Item.Properties()));

    // Staff items, one registration per id.
    public static final List<DeferredHolder<Item, Item>> BKS_STAFFS = new ArrayList<>();
    static {
        // Each id becomes its own item registration with identical StaffItem settings; BKS_STAFFS
        // keeps the holders in this array's order, which is also the order the staves appear in
        // the tab.
        for (String id : new String[]{
                "academy_glintstone_staff", "albinauric_staff", "astrologers_staff", "azurs_glintstone_staff",
                "carian_glintblade_staff", "carian_glintstone_staff", "carian_regal_scepter", "crystal_staff",
                "demi_human_queens_staff", "diggers_staff", "gelmir_glintstone_staff", "lusats_glintstone_staff",
                "maternal_staff", "meteorite_staff", "prince_of_deaths_staff", "rotten_crystal_staff",
                "staff_of_loss", "staff_of_the_great_beyond", "staff_of_the_guilty"}) {
            BKS_STAFFS.add(ITEMS.register(id, () -> new StaffItem(new Item.Properties(), false, null)));
        }
    }

    /**
     * Both entries use the same item class and differ only in registry name.
     */
    public static final DeferredHolder<Item, Item> CONJURED_BLADE =
            ITEMS.register("conjured_blade", () -> new PhantomGripItem(new Item.Properties()));
    public static final DeferredHolder<Item, Item> PHANTOM_GRIP =
            ITEMS.register("phantom_grip", () -> new PhantomGripItem(new Item.Properties()));

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("main",
            () -> CreativeModeTab.builder().title(Component.literal("BK's SpellCraft"))
                    .icon(() -> {
                        // The icon uses the first spell even if it is weapon_art; book() then
                        // gives the generic book for it, since registerBooks() stores none for
                        // that id. An empty spell list also falls back to the generic book.
                        Spell first = Spells.all().stream().findFirst().orElse(null);
                        return first == null ? SPELL_BOOK.get().getDefaultInstance() : book(first);
                    })
                    .displayItems((parameters, output) -> {
                        for (Spell spell : Spells.all())
                            if (!"weapon_art".equals(spell.id()))
                                output.accept(book(spell));
                        for (var staff : BKS_STAFFS) output.accept(staff.get());
                    })
                    .build());

    /**
     * Spell id to book holder, filled only by registerBooks(); insertion order follows
     * Spells.all(), and allBookItems() keeps that order.
     */
    private static final Map<String, DeferredHolder<Item, Item>> BOOKS = new LinkedHashMap<>();

    /** Register one spell book item per spell. */
    public static void registerBooks() {
        // Extra books for ids that are not in the spell list.
        for (String element : List.of("night_shard", "night_comet")) {
            // These holders are not kept in BOOKS, so bookItem() and allBookItems() do not return
            // them.
            ITEMS.register(element + "_spell_book", () -> new SpellBookItem(new Item.Properties(), element));
        }
        for (Spell spell : Spells.all()) {
            // weapon_art gets no per-spell book.
            if ("weapon_art".equals(spell.id())) continue;
            // A repeated spell id stops registration with an exception instead of registering a
            // second item under the same name.
            if (BOOKS.containsKey(spell.id()))
                throw new IllegalStateException("Duplicate spell book " + spell.id());
            BOOKS.put(spell.id(), ITEMS.register(spell.id() + "_spell_book",
                    () -> new SpellBookItem(new Item.Properties(), spell.id())));
        }
    }

    /** The item for this spell's book; spells without a registered book fall back to the generic one. */
    public static Item bookItem(Spell spell) {
        DeferredHolder<Item, Item> entry = BOOKS.get(spell.id());
        return entry == null ? SPELL_BOOK.get() : entry.get();
    }

    /** A stack of the given spell's book. */
    public static ItemStack book(Spell spell) {
        return SpellBookItem.of(spell, bookItem(spell));
    }

    /** Every per-spell book item plus the generic one. */
    public static Item[] allBookItems() {
        // The generic book comes first, then the per-spell books in registration order; each get()
        // needs the items to be registered by the time this is called.
        ArrayList<Item> items = new ArrayList<>();
        items.add(SPELL_BOOK.get());
        BOOKS.values().forEach(entry -> items.add(entry.get()));
        return items.toArray(Item[]::new);
    }

    private SpellItems() {
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        TABS.register(modBus);
    }
}
