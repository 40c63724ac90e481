// Stand-in for Minecraft's Particle (the game isn't available here): real position, velocity, age,
// lifetime, colour and a default tick that moves (stopping on the floor at y = 0), ages and expires.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

public abstract class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo, x, y, z, xd, yd, zd;
    private AABB bb;
    protected boolean onGround, hasPhysics = true, removed;
    protected float bbWidth = 0.2F, bbHeight = 0.2F;
    protected final RandomSource random = RandomSource.create();
    protected int age, lifetime;
    protected float gravity, friction = 0.98F;
    protected float rCol = 1F, gCol = 1F, bCol = 1F, alpha = 1F;
    protected float roll, oRoll;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        // A fixed 20 ticks; the game's particle picks a random lifetime here.
        lifetime = 20;
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        // Taken as given; the game's constructor adds random spread and a small upward push to the
        // velocity.
        this.xd = xd; this.yd = yd; this.zd = zd;
    }

    public void tick() {
        xo = x; yo = y; zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction; yd *= friction; zd *= friction;
        if (onGround) { xd *= 0.7; zd *= 0.7; }
    }

    /** Moves by the step; with physics on, a step down through y = 0 stops there and lands. */
    public void move(double dx, double dy, double dz) {
        double wanted = dy;
        if (hasPhysics && y >= 0 && y + dy < 0) dy = -y;
        setPos(x + dx, y + dy, z + dz);
        onGround = hasPhysics && dy != wanted && wanted < 0;
    }

    public void setPos(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        float w = bbWidth / 2F;
        bb = new AABB(x - w, y, z - w, x + w, y + bbHeight, z + w);
    }

    public AABB getBoundingBox() { return bb; }
    public AABB getRenderBoundingBox(float partialTick) { return bb; }

    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }

    public void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }

    protected int getLightColor(float partialTick) { return LightTexture.FULL_BRIGHT; }

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();
}
