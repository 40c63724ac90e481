// Stand-in for Iron's Spellbooks' mod entry (the add-on isn't available here): what it registers at start.
package io.redspace.ironsspellbooks;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;
import io.redspace.ironsspellbooks.entity.spells.lightning_lance.LightningLanceProjectile;
import io.redspace.ironsspellbooks.gui.overlays.CastBarOverlay;
import io.redspace.ironsspellbooks.network.SyncManaPacket;
import io.redspace.ironsspellbooks.network.casting.CancelCastPacket;
import io.redspace.ironsspellbooks.network.casting.CastRequestPacket;
import io.redspace.ironsspellbooks.network.casting.OnCastFinishedPacket;
import io.redspace.ironsspellbooks.network.casting.OnCastStartedPacket;
import io.redspace.ironsspellbooks.player.ClientMagicData;
import io.redspace.ironsspellbooks.player.KeyMappings;
import io.redspace.ironsspellbooks.render.ChargeSpellLayer;
import io.redspace.ironsspellbooks.util.ParticleHelper;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(IronsSpellbooks.MODID)
public final class IronsSpellbooks {
    public static final String MODID = "irons_spellbooks";
    private static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, MODID);
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, MODID);
    public static final DeferredHolder<EntityType<?>, EntityType<LightningLanceProjectile>> LIGHTNING_LANCE = ENTITIES.register("lightning_lance",
            () -> EntityType.Builder.<LightningLanceProjectile>of(LightningLanceProjectile::new, MobCategory.MISC).sized(1.25f, 1.25f).build("lightning_lance"));

    static {
        PARTICLES.register("fire", () -> ParticleHelper.FIRE);
        PARTICLES.register("embers", () -> ParticleHelper.EMBERS);
        PARTICLES.register("snowflake", () -> ParticleHelper.SNOWFLAKE);
        PARTICLES.register("electricity", () -> ParticleHelper.ELECTRICITY);
        PARTICLES.register("wisp", () -> ParticleHelper.WISP);
        PARTICLES.register("unstable_ender", () -> ParticleHelper.UNSTABLE_ENDER);
        PARTICLES.register("blood", () -> ParticleHelper.BLOOD);
        PARTICLES.register("acid", () -> ParticleHelper.ACID);
    }

    /** Mod bus: max-mana attribute (on players), particle types, the lance entity, payloads, the cast key, the cast bar.
     *  Game bus: the magic tick, and on the client the cast key's presses and the charge layer of players drawn. */
    public IronsSpellbooks(IEventBus modBus) {
        AttributeRegistry.register(modBus);
        PARTICLES.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(IronsSpellbooks::registerPayloads);
        modBus.addListener(IronsSpellbooks::registerKeys);
        modBus.addListener(IronsSpellbooks::registerLayers);
        NeoForge.EVENT_BUS.addListener(IronsSpellbooks::serverTick);
        NeoForge.EVENT_BUS.addListener(IronsSpellbooks::clientTick);
        NeoForge.EVENT_BUS.addListener(ChargeSpellLayer::render);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar("1")
                .playToClient(SyncManaPacket.TYPE, SyncManaPacket.STREAM_CODEC, SyncManaPacket::handle)
                .playToClient(OnCastStartedPacket.TYPE, OnCastStartedPacket.STREAM_CODEC, OnCastStartedPacket::handle)
                .playToClient(OnCastFinishedPacket.TYPE, OnCastFinishedPacket.STREAM_CODEC, OnCastFinishedPacket::handle)
                .playToServer(CancelCastPacket.TYPE, CancelCastPacket.STREAM_CODEC, CancelCastPacket::handle)
                .playToServer(CastRequestPacket.TYPE, CastRequestPacket.STREAM_CODEC, CastRequestPacket::handle);
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        // This stub registers only the cast key. Iron's Spellbooks also registers keys for the
        // spell wheel and for quick casts.
        event.register(KeyMappings.SPELLBOOK_CAST_ACTIVE_KEYMAP);
    }

    private static void registerLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath(MODID, "cast_bar"), new CastBarOverlay());
    }

    private static boolean castKeyDown;

    /** A press of the cast key that nothing else took asks the server to cast the spellbook's spell; letting the key go
     *  ends a continuous cast. */
    private static void clientTick(ClientTickEvent.Post event) {
        boolean pressed = false;
        while (KeyMappings.SPELLBOOK_CAST_ACTIVE_KEYMAP.consumeClick()) pressed = true;
        if (pressed) PacketDistributor.sendToServer(new CastRequestPacket());
        boolean down = KeyMappings.SPELLBOOK_CAST_ACTIVE_KEYMAP.isDown();
        if (castKeyDown && !down && ClientMagicData.getCastType() == CastType.CONTINUOUS)
            PacketDistributor.sendToServer(new CancelCastPacket(true));
        castKeyDown = down;
    }

    private static void serverTick(ServerTickEvent.Post event) {
        MagicManager.SERVER.tick(event.getServer());
    }
}
