package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.client.LocalParticleVisibility;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One particle of an engine emission. Carries a live direction vector so it
 * can be re-aimed along its beam, or left drifting in world space under its
 * motion course.
 */
public class FlightParticle extends TextureSheetParticle {

    /** Motion course for the ball family. */
    public enum Course {
        NONE,
        /** Strong drag off the muzzle, then a steady rise. */
        FIREBALL,
        /** Drag with a slight upward drift. */
        GEYSER,
        /** Falls under gravity and stops once on the ground; CUBE tumbles
         *  while airborne. */
        BOMB,
        /** Slight buoyancy with horizontal drag. */
        SMOKE,
        /** Straight jet until it hits something, then deflects into a slow,
         *  rising cloud. */
        JET,
        /** Orbits and climbs a vortex column (see {@link #column} and
         *  {@link #band}). */
        COLUMN,
        /** Falls under a little gravity. */
        CHIP,
        /** Drifts under constant drag. */
        CLOUD,
        /** Drag plus a slight lift after the first few ticks. */
        TRAIL,
        /** Sways side to side while falling slowly. */
        LEAF,
        /** Spirals inward around an anchor while sinking from its lift
         *  height — see {@link #pool}. */
        POOL,
        /** Moves along a direction towards an anchor point — see
         *  {@link #shell}. */
        SHELL,
        /** Noise-driven flutter with alternating lift. */
        FLUTTER,
        /** Drag and gravity supplied per particle — see {@link #thrown}. */
        THROWN
    }

    /** How the lifecycle fades. */
    public enum Fade {
        NONE,
        /** Full until ~37% of life, then fades out linearly. */
        EARLY,
        /** Full for the first 40%, then fades out linearly. */
        LATE
    }

    /** How the ball masses render. */
    public enum Mode {
        /** Camera-facing billboards (default). */
        BILLBOARD,
        /** One double-sided plane perpendicular to the axis. */
        FLAT,
        /** Two perpendicular planes spanning the axis — reads from any view. */
        CROSS,
        /** A tumbling voxel cube in world space. */
        CUBE,
        /** Billboard that turns around its vertical axis only, so it faces
         *  the camera but never leans. */
        UPRIGHT,
        /** Two camera-facing planes turned ±30° about the view's vertical
         *  axis, each drawn double-sided. */
        BILLBOARD_CROSS
    }

    private final SpriteSet sprites;
    private final int frames;
    private final Course course;
    private final Fade fade;
    private final Mode mode;
    private final Vector3f axis;
    private final int frameLife;
    private final float size;
    /**
     * Drawn from 0..1 at construction.
     */
    private final float seed;        // per-particle noise phase
    private boolean hit;             // JET: has already found the surface
    private float a0;                // start angle (COLUMN/POOL), tumble angle (CUBE)
    private Flight.Vortex vortex;    // COLUMN: vortex to orbit
    private float growFrom;          // start size fraction for growth (0 = off)
    private float motionScale = 1f;  // multiplier on per-tick movement
    // Anchor: which point of the sprite sits at the emitted position
    // (u,v ∈ 0..1, sprite coords as authored). Default centre = billboard
    // behaviour.
    private float au = 0.5f;            // 0=left 1=right (before mirror flip)
    private float av = 0.5f;            // 0=bottom 1=top
    private boolean mirror;             // horizontal flip
    private final Vector3f tumbleAxis;  // CUBE: tumble axis
    private final float tumbleRate;     // CUBE: radians per tick
    private final int fixedFrame;       // CUBE or frameLife < 0: one random tile forever

    void motionScale(float scale) {
        this.motionScale = scale;
    }

    /** Pins the particle at a position with no velocity. */
    public void bind(Vec3 at) {
        setPos(at.x, at.y, at.z);
        this.xd = 0;
        this.yd = 0;
        this.zd = 0;
    }

    /** Places the particle at {@code current} along the beam, with the
     *  previous position at {@code previous} so rendering interpolates along
     *  it, and points its axis down the beam. */
    void alignOnBeam(Vec3 origin, Vec3 direction, double previous, double current) {
        bind(origin.add(direction.scale(current)));
        // render lerps from xo to x, so within a frame the particle slides from previous to
        // current along the beam.
        this.xo = origin.x + direction.x * previous;
        this.yo = origin.y + direction.y * previous;
        this.zo = origin.z + direction.z * previous;
        reaim(direction);
    }

    /** Points the axis along {@code dir}; a near-zero direction is ignored. */
    public void reaim(Vec3 dir) {
        // Directions shorter than 1e-4 keep the old axis.
        if (dir.lengthSqr() > 1.0E-8) {
            axis.set((float) dir.x, (float) dir.y, (float) dir.z);
        }
    }

    /**
     * 0 leaves growth off; it only affects UPRIGHT, FLAT and CROSS.
     */
    public FlightParticle grow(float from) {
        this.growFrom = from;
        return this;
    }

    /** Sprite-anchor placement: which point of the (authored) sprite sits at
     *  the emitted position, in sprite coords 0..1, plus horizontal mirror. */
    public FlightParticle anchor(float u, float v, boolean mirror) {
        this.au = u;
        this.av = v;
        this.mirror = mirror;
        return this;
    }

    FlightParticle(ClientLevel level, SpriteSet sprites, int frames,
                   Vec3 pos, Vec3 vel, float size, int life, Course course, Fade fade,
                   Mode mode, Vec3 axis, int frameLife, int delay) {
        super(level, pos.x, pos.y, pos.z, 0, 0, 0);
        this.sprites = sprites;
        // Clamp so a non-positive frame count can't break the sprite lookup.
        this.frames = Math.max(1, frames);
        this.xd = vel.x;
        this.yd = vel.y;
        this.zd = vel.z;
        this.size = size;
        // Half-extent used by billboards; the full width equals size.
        this.quadSize = size * 0.5f;
        this.lifetime = life;
        // Negative age renders nothing and counts up to 0.
        this.age = -delay;
        this.course = course;
        this.fade = fade;
        this.mode = mode;
        // Always a private copy, so reaim can change it in place.
        this.axis = axis == null ? new Vector3f(0, 1, 0) : new Vector3f((float)axis.x, (float)axis.y, (float)axis.z);
        this.frameLife = frameLife; // < 0 = fixed random tile, 0 = timeline over lifetime, > 0 = timeline over frameLife
        this.gravity = 0f;          // no vanilla gravity
        this.friction = 1f;
        // Only these courses collide in move. JET's impact test and BOMB's onGround both depend on
        // it; every other course passes through blocks.
        this.hasPhysics = course == Course.JET || course == Course.BOMB || course == Course.FIREBALL;
        this.seed = level.random.nextFloat();
        // Delayed particles start transparent.
        this.alpha = delay > 0 ? 0f : 1f;
        this.rCol = 1f;
        this.gCol = 1f;
        this.bCol = 1f;
        this.tumbleAxis = new Vector3f(level.random.nextFloat() - 0.5f, level.random.nextFloat() - 0.5f,
            level.random.nextFloat() - 0.5f).normalize();
        // Random in -0.25..0.25 radians per tick, either sense.
        this.tumbleRate = (level.random.nextFloat() - 0.5f) * 0.5f;
        // Must come after the clamp above: nextInt needs a positive bound, and it uses
        // this.frames, not the raw argument.
        this.fixedFrame = level.random.nextInt(this.frames);
        this.alpha = delay > 0 ? 0f : 1f;
        pickFrame();
    }

    // THROWN course drag and gravity; the defaults leave motion unchanged.
    private float thrownDrag = 1f;
    private float thrownGravity = 0f;

    void thrown(float drag, float gravity) {
        this.thrownDrag = drag;
        this.thrownGravity = gravity;
    }

    // COLUMN band: orbit at a fixed fraction of the vortex spread while
    // climbing at a set rate.
    private boolean band;
    private float bandR;      // orbit radius as a FRACTION of vortex.spread()
    private float bandH0;     // starting height above the floor (blocks)
    private float bandSpin;   // radians per tick
    private float bandRise;   // blocks per tick of vertical progress

    void band(float a0, Flight.Vortex vortex, float bandR, float bandH0, float bandSpin, float bandRise) {
        // Sets a0 and vortex first; band only adds the fixed-fraction orbit on top.
        column(a0, vortex);
        this.band = true;
        this.bandR = bandR;
        this.bandH0 = bandH0;
        this.bandSpin = bandSpin;
        this.bandRise = bandRise;
    }

    // POOL/SHELL anchors. r0 = spawn distance from the anchor point,
    // consumed by the course.
    private Vec3 anchor;
    private Vec3 shellDir;
    private float r0;
    private float lift; // POOL: spawn height above the anchor

    void pool(Vec3 at, float angle, float r0, float lift) {
        this.anchor = at;
        // a0 is shared with COLUMN's start angle and CUBE's tumble angle.
        this.a0 = angle; // spawn angle on the disc
        this.r0 = r0;
        this.lift = lift;
    }

    void shell(Vec3 at, Vec3 dir, float speed) {
        this.anchor = at;
        this.shellDir = dir;
        this.r0 = speed;
    }

    /**
     * Arm COLUMN's orbit around the given vortex, starting at {@code angle}.
     */
    void column(float angle, Flight.Vortex vortex) {
        this.a0 = angle;
        this.vortex = vortex;
    }

    private void pickFrame() {
        pickFrame(age);
    }

    // Render passes the interpolated age so the frames advance smoothly
    // rather than once per tick.
    private void pickFrame(double at) {
        if (mode == Mode.CUBE || frameLife < 0) {
            // CUBE and negative frameLife pin one randomly chosen tile.
            setSprite(sprites.get(fixedFrame, frames - 1));
            return;
        }
        int span = frameLife > 0 ? frameLife : lifetime;
        // Example: frames 4, span 20, at 7.5 gives floor(30 / 20) = 1. The min keeps at >= span on
        // the last frame. A span of 0 gives an infinite or NaN quotient, which the int cast and
        // min still hold in 0..frames-1.
        int f = at < 0 ? 0 : Math.min(frames - 1, (int) Math.floor(at * frames / span));
        setSprite(sprites.get(f, frames - 1));
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        // Post-increment: the test sees the old age, so with delay 2 the first two ticks only
        // count up (-2 to -1 to 0) and the third runs the course with age already 1. xo/yo/zo are
        // still refreshed above, so a waiting particle never streaks.
        if (age++ < 0) return; // delayed: not yet on stage

        if (age >= lifetime) {
            remove();
            return;
        }
        pickFrame();

        float u = (float) age / this.lifetime;
        float f;
        switch (fade) {
            case NONE:
                f = 1f;
                break;
            case EARLY:
                // Stays at 1 while 1.6(1 - u) >= 1, up to u = 0.375. For example, u = 0.7 gives
                // 0.48.
                f = Math.min(1f, 1.6f * (1f - u));
                break;
            case LATE:
                // Example: u = 0.7 gives 1 - 0.3 / 0.6 = 0.5.
                f = u < 0.4f ? 1f : Math.max(0f, 1f - (u - 0.4f) / 0.6f);
                break;
            default:
                throw new MatchException(null, null);
        }
        this.alpha = f;

        switch (course) {
            case FIREBALL: {
                // Light drag right off the muzzle, then heavy drag and a
                // seed-varied rise.
                double drag = age < 3 ? 0.94 : age < 5 ? 0.75 : 0.35;
                this.xd *= drag;
                this.yd *= drag;
                this.zd *= drag;
                if (age >= 5) {
                    // seed in 0..1 makes the rise 0.0275 to 0.05 per tick.
                    this.yd += 0.05 * (0.55 + 0.45 * seed);
                }
                break;
            }
            case GEYSER:
                this.xd *= 0.9;
                this.yd *= 0.9;
                this.zd *= 0.9;
                // The vertical speed settles where 0.9·yd + 0.004 = yd, at 0.04 blocks per tick.
                this.yd += 0.004;
                break;
            case BOMB:
                this.yd -= 0.014;
                this.xd *= 0.98;
                this.zd *= 0.98;
                // onGround comes from the previous tick's move, so gravity is applied first and
                // then cancelled here.
                if (this.onGround) {
                    // Settled: pin in place.
                    this.xd = 0;
                    this.yd = 0;
                    this.zd = 0;
                }
                // CUBE: tumble only while airborne.
                if (mode == Mode.CUBE && !onGround) a0 += tumbleRate;
                break;
            case SMOKE:
                // No vertical drag, so the rise keeps building: +0.05 blocks per tick after 20
                // ticks.
                this.yd += 0.0025;
                this.xd *= 0.96;
                this.zd *= 0.96;
                break;
            case JET:
                // After impact: drag plus a slow rise.
                if (hit) {
                    this.xd *= 0.85;
                    this.yd *= 0.85;
                    this.zd *= 0.85;
                    // The rise settles at 0.012 / 0.15 = 0.08 blocks per tick.
                    this.yd += 0.012;
                }
                break;
            case COLUMN: {
                // Position is set directly around the vortex each tick.
                if (vortex != null && band) {
                    // BAND: fixed-fraction orbit climbing at bandRise, capped
                    // at the vortex height.
                    float R = vortex.spread();
                    // Example: bandH0 0.5, bandRise 0.1, age 10 gives h = 1.5, never above
                    // vortex.height. The radius is bandR times the live spread, so it follows the
                    // vortex as it changes.
                    float h = Math.min(vortex.height, bandH0 + bandRise * age);
                    float a = a0 + age * bandSpin;
                    setPos(vortex.x + Math.cos(a) * R * bandR, vortex.floor + 0.1 + h,
                        vortex.z + Math.sin(a) * R * bandR);
                    quadSize = size * 0.5f * (0.95f + 0.25f * u);
                    return;
                }
                if (vortex != null && vortex.storm) {
                    // STORM: the orbit widens and climbs over the lifetime.
                    float R = vortex.spread();
                    // u^0.7 widens fast early. For example, u = 0.5 gives about 0.62, so r ≈ 0.67
                    // R, and h goes from 0.08 to 0.58 of vortex.height.
                    float r = R * (0.15f + 0.85f * (float) Math.pow(u, 0.7));
                    float h = vortex.height * (0.08f + 0.5f * u);
                    float a = a0 + age * 0.33f;
                    setPos(vortex.x + Math.cos(a) * r, vortex.floor + 0.1 + h,
                        vortex.z + Math.sin(a) * r);
                    quadSize = size * 0.5f * (0.9f + 0.5f * u);
                    return;
                }
                if (vortex != null) {
                    // Height reaches 85% of vortex.height at u = 0.6, then the last 15% by u = 1.
                    // The radius grows with height, from 30% of vortex.radius at the floor to the
                    // full radius at the top.
                    float h = vortex.height * (u < 0.6f ? 0.85f * u / 0.6f : 0.85f + 0.15f * (u - 0.6f) / 0.4f);
                    float r = vortex.radius * (0.3f + 0.7f * h / vortex.height);
                    float a = a0 + age * 0.29f;
                    setPos(vortex.x + Math.cos(a) * r, vortex.floor + 0.1 + h,
                        vortex.z + Math.sin(a) * r);
                    // Shrink early, then swell towards the top.
                    quadSize = size * 0.5f * (u < 0.3f ? 1.25f - 0.4f * (u / 0.3f)
                        : 0.85f + 0.45f * ((u - 0.3f) / 0.7f));
                    return;
                }
                break;
            }
            case THROWN:
                this.xd *= (double) thrownDrag;
                this.yd *= (double) thrownDrag;
                this.zd *= (double) thrownDrag;
                this.yd -= (double) thrownGravity;
                break;
            case FLUTTER:
                // Seed-phased side sway plus lift that switches between up
                // and down.
                this.xd = this.xd * 0.9 + Math.sin(age * 0.7 + seed * 9.0f) * 0.006;
                this.zd = this.zd * 0.9 + Math.cos(age * 0.6 + seed * 7.0f) * 0.006;
                // The lift settles towards 0.04 up or 0.02 down, depending on the sign window.
                this.yd = this.yd * 0.85 + (Math.sin(age * 1.1 + seed * 5.0f) > 0.2 ? 0.006 : -0.003);
                break;
            case POOL:
                // Spiral inward around the anchor while sinking from the lift
                // height.
                if (anchor != null) {
                    // The radius falls as 1 - u². At u = 0.5 it is still 0.75 r0, so the inward
                    // pull speeds up late, while the angle sweeps 3.6 radians over the whole life.
                    float rr = r0 * (1f - u * u);
                    float a = a0 + u * 3.6f;
                    setPos(anchor.x + Math.cos(a) * rr, anchor.y + 0.08 + lift * (1f - u),
                        anchor.z + Math.sin(a) * rr);
                    return;
                }
                break;
            case SHELL:
                // Distance from the anchor shrinks linearly to zero.
                if (anchor != null && shellDir != null) {
                    // Here r0 holds the value passed as speed. The offset is shellDir scaled by r0
                    // * (1 - u), so it reaches the anchor as u nears 1; the length of shellDir
                    // also scales the offset.
                    float rr = r0 * (1f - u);
                    setPos(anchor.x + shellDir.x * rr, anchor.y + shellDir.y * rr, anchor.z + shellDir.z * rr);
                    return;
                }
                break;
            case LEAF:
                // Position-phased sway, fall capped at 0.02 blocks per tick.
                this.xd = this.xd * 0.95 + Math.sin(age * 0.4 + this.z) * 0.004;
                this.zd = this.zd * 0.95 + Math.cos(age * 0.35 + this.x) * 0.004;
                this.yd = Math.max(-0.02, this.yd - 0.001);
                break;
            case CHIP:
                this.yd -= 0.006;
                break;
            case CLOUD:
                this.xd *= 0.97;
                this.yd *= 0.97;
                this.zd *= 0.97;
                break;
            case TRAIL:
                if (age >= 4) {
                    this.xd *= 0.72;
                    this.yd *= 0.72;
                    this.zd *= 0.72;
                    // The rise settles at 0.003 / 0.28, about 0.011 blocks per tick.
                    this.yd += 0.003;
                }
                break;
            default:
                break;
        }

        if (course == Course.JET && !hit) {
            // Straight emission along the beam until it hits something.
            double bx = this.xd * motionScale;
            double by = this.yd * motionScale;
            double bz = this.zd * motionScale;
            move(bx, by, bz);
            // move clips the requested step against blocks, so any axis that moved more than 1e-4
            // short of bx/by/bz means contact. This only works because hasPhysics is on for JET.
            boolean blocked = Math.abs(this.x - this.xo - bx) > 1.0E-4
                || Math.abs(this.y - this.yo - by) > 1.0E-4
                || Math.abs(this.z - this.zo - bz) > 1.0E-4;
            if (blocked) {
                hit = true;
                // Deflect into a small random cone around the incoming
                // direction at 35% of the unscaled speed.
                double spd = Math.sqrt(bx * bx + by * by + bz * bz) / motionScale;
                Vec3 along = new Vec3(this.xd, this.yd, this.zd);
                // If the velocity left after move is almost zero, a random mostly horizontal
                // direction with a small upward bias is used instead.
                if (along.lengthSqr() < 1.0E-6) {
                    along = new Vec3(random.nextGaussian(), 0.2, random.nextGaussian());
                }
                // Adds up to ±0.45 sideways jitter and +0.05 up to the unit direction, then
                // renormalizes, so the spread stays a cone around the incoming path.
                Vec3 side = along.normalize()
                    .add((random.nextDouble() - 0.5) * 0.9, 0.05, (random.nextDouble() - 0.5) * 0.9)
                    .normalize().scale(spd * 0.35);
                this.xd = side.x;
                this.yd = side.y;
                this.zd = side.z;
            }
        } else {
            // motionScale scales only the step taken, not xd/yd/zd, so drag and gravity above
            // always act on the unscaled velocity.
            move(this.xd * motionScale, this.yd * motionScale, this.zd * motionScale);
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        // Not drawn by the vanilla particle pass.
        return ParticleRenderType.NO_RENDER;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Fully lit regardless of world lighting.
        return 0xF000F0;
    }

    @Override
    public float getQuadSize(float partialTick) {
        // Ignores partialTick; COLUMN changes quadSize during tick, which reaches BILLBOARD,
        // BILLBOARD_CROSS and the visibility probe, but not the FLAT, CROSS, UPRIGHT or CUBE
        // sizes.
        return this.quadSize;
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        if (age < 0) return; // delayed: render only starts at age 0
        pickFrame(age + partialTick); // same interpolated age that the position uses
        // The visibility probe uses the drawn centre: UPRIGHT sprites are
        // shifted so their anchor point lands on the particle position.
        double px = Mth.lerp((double) partialTick, this.xo, this.x);
        double py = Mth.lerp((double) partialTick, this.yo, this.y);
        double pz = Mth.lerp((double) partialTick, this.zo, this.z);
        if (mode == Mode.UPRIGHT) {
            // max(1, lifetime) keeps a zero lifetime from dividing by zero.
            float u = (age + partialTick) / Math.max(1f, lifetime);
            float sz = growFrom > 0f ? size * (growFrom + (1f - growFrom) * Math.min(1f, u)) : size;
            Vector3f left = camera.getLeftVector();
            double horizontal = Math.sqrt(left.x() * left.x() + left.z() * left.z());
            // Example: au = 0 (left edge) gives shift = 0.5·sz, moving the probe centre half a
            // sprite to the camera's right. This matches the offset upright() applies.
            double shift = (0.5f - (mirror ? 1f - au : au)) * sz;
            if (horizontal > 1.0E-6) {
                px -= left.x() / horizontal * shift;
                pz -= left.z() / horizontal * shift;
            }
            py += (av - 0.5f) * sz;
        }
        // vertex reads this.alpha, so the visibility factor is applied only for this draw. The
        // finally restores the tick's fade so it never compounds across frames.
        float savedAlpha = alpha;
        alpha *= LocalParticleVisibility.factor(camera, partialTick, px, py, pz, getQuadSize(partialTick));
        try {
            renderVisible(buffer, camera, partialTick);
        } finally {
            alpha = savedAlpha;
        }
    }

    private void renderVisible(VertexConsumer buffer, Camera camera, float partialTick) {
        if (mode == Mode.BILLBOARD) {
            super.render(buffer, camera, partialTick);
            return;
        }
        if (mode == Mode.BILLBOARD_CROSS) {
            // Copied so the rotations below don't change the camera's own quaternion.
            Quaternionf rotation = new Quaternionf(camera.rotation());
            if (this.roll != 0f) rotation.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));
            // Start at -30°, then step 60° for the second plane.
            rotation.rotateY(-0.5235988f);
            Vec3 cam = camera.getPosition();
            float x = (float) (Mth.lerp((double) partialTick, this.xo, this.x) - cam.x());
            float y = (float) (Mth.lerp((double) partialTick, this.yo, this.y) - cam.y());
            float z = (float) (Mth.lerp((double) partialTick, this.zo, this.z) - cam.z());
            for (int pair = 0; pair < 2; pair++) {
                Vector3f A = new Vector3f(1f, 0f, 0f).rotate(rotation);
                Vector3f B = new Vector3f(0f, 1f, 0f).rotate(rotation);
                quad(buffer, x, y, z, A, B, getQuadSize(partialTick), getLightColor(partialTick));
                // Swapping A and B reverses the winding, so each plane is visible from both sides.
                quad(buffer, x, y, z, B, A, getQuadSize(partialTick), getLightColor(partialTick));
                rotation.rotateY(1.0471976f);
            }
            return;
        }
        if (mode == Mode.CUBE) {
            cube(buffer, camera, partialTick);
            return;
        }
        if (mode == Mode.UPRIGHT) {
            upright(buffer, camera, partialTick);
            return;
        }
        Vec3 cam = camera.getPosition();
        float x = (float) (Mth.lerp((double) partialTick, this.xo, this.x) - cam.x());
        float y = (float) (Mth.lerp((double) partialTick, this.yo, this.y) - cam.y());
        float z = (float) (Mth.lerp((double) partialTick, this.zo, this.z) - cam.z());

        // Orthonormal frame: E1 = beam, E2/E3 = two perpendiculars.
        Vector3f e1 = new Vector3f(axis).normalize();
        // A beam within about 18° of vertical switches the reference to Z so the cross product
        // never collapses to zero.
        Vector3f ref = Math.abs(e1.y) > 0.95f ? new Vector3f(0, 0, 1) : new Vector3f(0, 1, 0);
        Vector3f e3 = new Vector3f(e1).cross(ref).normalize();
        Vector3f e2 = new Vector3f(e3).cross(e1).normalize();

        float u = (age + partialTick) / Math.max(1f, lifetime);
        // Without growFrom: grow from 55% to full size over the first third
        // of life. With growFrom: grow linearly from that fraction over the
        // whole life.
        float emerge = growFrom > 0f
            ? growFrom + (1f - growFrom) * Math.min(1f, u)
            : u < 0.33f ? 0.55f + 0.45f * (u / 0.33f) : 1f;
        float half = size * 0.5f * emerge;
        int light = getLightColor(partialTick);

        if (mode == Mode.FLAT) {
            quad(buffer, x, y, z, e2, e3, half, light);
            quad(buffer, x, y, z, e3, e2, half, light);
        } else {
            quad(buffer, x, y, z, e1, e2, half, light);
            quad(buffer, x, y, z, e2, e1, half, light);
            quad(buffer, x, y, z, e1, e3, half, light);
            quad(buffer, x, y, z, e3, e1, half, light);
        }
    }

    private void upright(VertexConsumer buffer, Camera camera, float partialTick) {
        Vec3 cam = camera.getPosition();
        float x = (float) (Mth.lerp((double) partialTick, this.xo, this.x) - cam.x());
        float y = (float) (Mth.lerp((double) partialTick, this.yo, this.y) - cam.y());
        float z = (float) (Mth.lerp((double) partialTick, this.zo, this.z) - cam.z());
        Vector3f A = camera.getLeftVector();
        // Negating the left vector gives camera-right. Dropping y keeps the quad vertical. Looking
        // straight up or down leaves almost nothing, hence the X fallback.
        A = new Vector3f(-A.x(), 0f, -A.z()); // horizontal: yaw only
        if (A.lengthSquared() < 1.0E-6f) A.set(1f, 0f, 0f);
        A.normalize();
        Vector3f B = new Vector3f(0f, 1f, 0f);
        float u = (age + partialTick) / Math.max(1f, lifetime);
        // Growth keeps the anchor point fixed, so the sprite expands away
        // from it.
        float sz = growFrom > 0f ? size * (growFrom + (1f - growFrom) * Math.min(1f, u)) : size;
        float half = sz * 0.5f;
        // The anchor u is flipped with the sprite so the same authored point stays on the
        // position.
        float uu = mirror ? 1f - au : au;
        float ox = (0.5f - uu) * sz;
        float oy = (av - 0.5f) * sz;
        x += A.x * ox + B.x * oy;
        y += A.y * ox + B.y * oy;
        z += A.z * ox + B.z * oy;
        int light = getLightColor(partialTick);
        float u0 = getU0();
        float u1 = getU1();
        float v0 = getV0(); // top
        float v1 = getV1();
        if (mirror) {       // horizontal flip only
            float t = u0;
            u0 = u1;
            u1 = t;
        }
        vertex(buffer, x - A.x * half - B.x * half, y - A.y * half - B.y * half,
            z - A.z * half - B.z * half, u0, v1, light);
        vertex(buffer, x - A.x * half + B.x * half, y - A.y * half + B.y * half,
            z - A.z * half + B.z * half, u0, v0, light);
        vertex(buffer, x + A.x * half + B.x * half, y + A.y * half + B.y * half,
            z + A.z * half + B.z * half, u1, v0, light);
        vertex(buffer, x + A.x * half - B.x * half, y + A.y * half - B.y * half,
            z + A.z * half - B.z * half, u1, v1, light);
    }

    /** Tumbling voxel cube in world space: box corners rotated by the live
     *  tumble angle, faces shaded by how far they point up. */
    private void cube(VertexConsumer buffer, Camera camera, float partialTick) {
        Vec3 cam = camera.getPosition();
        float x = (float) (Mth.lerp((double) partialTick, this.xo, this.x) - cam.x());
        float y = (float) (Mth.lerp((double) partialTick, this.yo, this.y) - cam.y());
        float z = (float) (Mth.lerp((double) partialTick, this.zo, this.z) - cam.z());
        // a0 only advances in BOMB while airborne, so a CUBE on any other course keeps its spawn
        // angle.
        Quaternionf rot = new Quaternionf().setAngleAxis(a0, tumbleAxis.x, tumbleAxis.y, tumbleAxis.z);
        float h = size * 0.5f;
        int light = getLightColor(partialTick);
        // Face quads: outward normal + 4 corner offsets.
        float[][] faces = {
            {0, 1, 0, -1, 1, -1, 1, 1, -1, 1, 1, 1, -1, 1, 1},
            {0, -1, 0, -1, -1, 1, 1, -1, 1, 1, -1, -1, -1, -1, -1},
            {0, 0, 1, -1, -1, 1, -1, 1, 1, 1, 1, 1, 1, -1, 1},
            {0, 0, -1, 1, -1, -1, 1, 1, -1, -1, 1, -1, -1, -1, -1},
            {1, 0, 0, 1, -1, 1, 1, 1, 1, 1, 1, -1, 1, -1, -1},
            {-1, 0, 0, -1, -1, -1, -1, 1, -1, -1, 1, 1, -1, -1, 1},
        };
        float u0 = getU0(), u1 = getU1(), v0 = getV0(), v1 = getV1();
        // The colour is scaled per face, so the originals are kept and restored after the loop.
        float keepR = this.rCol, keepG = this.gCol, keepB = this.bCol;
        for (float[] f : faces) {
            // Each row holds the outward normal, then four corners of three values each, in the
            // order used by uv below.
            Vector3f n = new Vector3f(f[0], f[1], f[2]).rotate(rot);
            // Top brighter than sides, bottom darkest — reads as solid volume.
            float shade = 0.72f + 0.28f * n.y;
            this.rCol = keepR * shade;
            this.gCol = keepG * shade;
            this.bCol = keepB * shade;
            float[][] uv = {{u0, v1}, {u0, v0}, {u1, v0}, {u1, v1}};
            for (int c = 0; c < 4; c++) {
                Vector3f p = new Vector3f(f[3 + c * 3] * h, f[4 + c * 3] * h, f[5 + c * 3] * h).rotate(rot);
                vertex(buffer, x + p.x, y + p.y, z + p.z, uv[c][0], uv[c][1], light);
            }
        }
        this.rCol = keepR;
        this.gCol = keepG;
        this.bCol = keepB;
    }

    private void quad(VertexConsumer buffer, float x, float y, float z, Vector3f A, Vector3f B, float half, int light) {
        float u0 = getU0();
        float u1 = getU1();
        float v0 = getV0();
        float v1 = getV1();
        // Corners go -A-B, -A+B, +A+B, +A-B, with v1 on the -B side and v0 on the +B side.
        vertex(buffer, x - A.x * half - B.x * half, y - A.y * half - B.y * half, z - A.z * half - B.z * half, u0, v1, light);
        vertex(buffer, x - A.x * half + B.x * half, y - A.y * half + B.y * half, z - A.z * half + B.z * half, u0, v0, light);
        vertex(buffer, x + A.x * half + B.x * half, y + A.y * half + B.y * half, z + A.z * half + B.z * half, u1, v0, light);
        vertex(buffer, x + A.x * half - B.x * half, y + A.y * half - B.y * half, z + A.z * half - B.z * half, u1, v1, light);
    }

    private void vertex(VertexConsumer buffer, float x, float y, float z, float u, float v, int light) {
        buffer.addVertex(x, y, z)
            .setUv(u, v)
            .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
            .setLight(light);
    }
}
