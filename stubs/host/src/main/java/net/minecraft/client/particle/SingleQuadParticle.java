// Stand-in for Minecraft's SingleQuadParticle (the game isn't available here): quad size and UV
// getters; drawing the quad is inert.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    /**
     * Draws nothing, unlike Minecraft, which writes the camera-facing quad's four vertices into
     * the buffer.
     */
    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {}

    public float getQuadSize(float partialTick) { return quadSize; }

    protected abstract float getU0();
    protected abstract float getU1();
    protected abstract float getV0();
    protected abstract float getV1();
}
