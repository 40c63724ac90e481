// Stand-in for NeoForge's RegisterParticleProvidersEvent (the game isn't available here): builds each provider
// from a sprite set read from the particle's description (assets/<ns>/particles/<id>.json) and registers it with
// the client's particle engine.
package net.neoforged.neoforge.client.event;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
    /** The game's ParticleEngine.SpriteParticleRegistration: a provider made from its sprite set. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private final ParticleEngine engine;

    public RegisterParticleProvidersEvent(ParticleEngine engine) { this.engine = engine; }

    /** One sprite per texture the description lists (textures themselves aren't loaded); as the game, a missing list fails. */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        String path = "/assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json";
        int frames;
        try (InputStream in = RegisterParticleProvidersEvent.class.getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing texture list for particle " + id);
            frames = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("textures").size();
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable texture list for particle " + id, e);
        }
        // The sprites are fixed once, at registration; in the game the sprite set is filled and
        // refilled on each resource reload.
        TextureAtlasSprite[] sprites = new TextureAtlasSprite[frames];
        for (int i = 0; i < frames; i++) sprites[i] = new TextureAtlasSprite();
        // A lifetime of 0 counts as 1 here, while the game's sprite set divides by the lifetime
        // itself.
        engine.register(type, registration.create((age, lifetime) -> sprites[age * (frames - 1) / Math.max(1, lifetime)]));
    }
}
