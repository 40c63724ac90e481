// Stand-in for Minecraft's client (the game isn't available here): a singleton holding the client
// state the mod reads. Rendering is inert; screens, sounds and particles are kept so a run can show them.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    /** Host switch: the game is paused (also paused while a pausing screen is open). */
    public boolean paused;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers();

    private Minecraft() {}

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Closes the open screen (if any) and opens the new one at the GUI-scaled window size. */
    public void setScreen(Screen next) {
        // Null just closes the screen; the game opens the title screen instead when no level is
        // loaded, or the death screen when the player is dead.
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /**
     * A pausing screen always pauses here; the game pauses only in an unpublished singleplayer
     * world.
     */
    public boolean isPaused() { return paused || (screen != null && screen.isPauseScreen()); }

    /** Host hook, once per client tick: ticks the open screen, the particles, the animated textures and the playing sounds. */
    public void tick() {
        if (screen != null) screen.tick();
        if (!isPaused()) particleEngine.tick();
        if (!isPaused()) modelManager.getAtlas(TextureAtlas.LOCATION_BLOCKS).cycleAnimationFrames();
        soundManager.tick();
    }

    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public ModelManager getModelManager() { return modelManager; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
}
