package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.client.LightningSpearDraw;
import com.bk.spellcraft.spell.LightningSpearProjection;
import com.bk.spellcraft.vfx.client.VfxDraw;
import com.bk.spellcraft.vfx.client.VfxRenderTypes;
import com.bk.spellcraft.vfx.entity.SurgeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws flight bodies and their effects: the box-built figures (marble and
 * others), the star, halos, trail ribbons, and the fading trail ghosts left
 * behind by finished flights. Bodies are tiled into grid cells, each one flat
 * quad coloured from the {@link School} stop ramp.
 */
@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public final class MarbleDraw {

	private MarbleDraw() {
	}

	/** Fixed, normalized light direction used for face shading. */
	static final float[] LIGHT = light(0.3f, 1f, 0.4f);

	private static float[] light(float x, float y, float z) {
		float m = (float) Math.sqrt(x * x + y * y + z * z);
		return new float[] { x / m, y / m, z / m };
	}

	private static ResourceLocation tex(School s, String what) {
		return ResourceLocation.fromNamespaceAndPath("bks_spellcraft",
				"textures/vfx/flight/" + s.key() + "_" + what + ".png");
	}

	/** Sine hash of three coordinates into [0, 1). */
	static float hh(float x, float y, float z) {
		// Only the fractional part is kept. floor also maps negative products into [0, 1).
		double v = Math.sin(x * 12.9898 + y * 78.233 + z * 37.719) * 43758.5453;
		return (float) (v - Math.floor(v));
	}

	/** Draws one flight: a blade, a lightning spear, or halo and body with satellites and afterimages. */
	public static void render(SurgeEntity e, float pt, PoseStack pose, MultiBufferSource buffers) {
		float life = e.expiryAlpha(pt);
		// A fully expired flight draws nothing, not even its trail.
		if (life <= 0f)
			return;
		FlightSpec sp = e.flightSpec();
		School school = sp.school();
		float lw = e.bodySize(pt);
		float time = e.ageWith(pt);
		float frame = time / 2f;
		// Advances every 2 ticks and cycles 0–3, selecting one of four texture frames.
		int f4 = ((int) (time / 2f)) % 4;
		Vec3 mv = e.getDeltaMovement();
		// The crystal cluster stays upright; other figures face their motion.
		Vec3 axis = sp.figure() == FlightSpec.Figure.CRYSTAL_CLUSTER ? new Vec3(0, 1, 0)
				: mv.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : mv.normalize();
		Vec3 bodyCam = new Vec3(
				Mth.lerp(pt, e.xo, e.getX()),
				Mth.lerp(pt, e.yo, e.getY()),
				Mth.lerp(pt, e.zo, e.getZ()));
		List<Vec3> hist = e.flightHist();
		// Blade spells draw their own body and trail.
		if (sp.isBlade()) {
			BladeDraw.render(sp, bodyCam, axis, hist, mv.length(), lw, frame, f4, pose, buffers, life);
			return;
		}
		// 1. The trail ribbon behind the body.
		if (hist.size() >= 1 && sp.ribbon() > 0) {
			List<Vec3> pts = new ArrayList<>(hist.size() + 1);
			pts.add(bodyCam);
			pts.addAll(hist);
			ribbon(pose, buffers, school, pts, bodyCam, sp.rw(), f4, life);
		}
		// The lightning spear draws its own bolt instead of a body.
		if (sp.figure() == FlightSpec.Figure.LIGHTNING_SPEAR) {
			LightningSpearDraw.render(pose, buffers,
					LightningSpearProjection.flightFrame(axis, e.spearLeft(), Math.max(0f, time - 1f)),
					e.level().getGameTime() + pt, false, life);
			return;
		}
		// 2. The halo billboard behind the body.
		halo(pose, buffers, school, Vec3.ZERO, 1.1f * lw, f4, life);
		// 3. The body, rolled by age, tilt and sway.
		float roll = time * e.flightRoll() + sp.tilt() + e.swayPhase() * (float) Math.PI;
		// Below full life the body switches to the glass type, the same one the afterimages use
		// with alpha under 1.
		figure(pose, buffers.getBuffer(life >= 1f ? VfxRenderTypes.solid() : VfxRenderTypes.solidGlass()),
				school, sp.figure(), lw, e.flightSx(), roll, axis, frame, 0f, life);
		// 4. Satellites orbiting the body.
		int sats = e.satelliteCount();
		if (sats > 0) {
			// An orbital frame perpendicular to travel.
			Vec3 zRef = Math.abs(axis.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
			Vec3 oz = axis.cross(zRef).normalize();
			Vec3 oy = oz.cross(axis).normalize();
			float sLw = e.satelliteSize();
			double rr = e.satelliteRadius();
			for (int j = 0; j < sats; j++) {
				// Satellites are spaced evenly. Three satellites sit 2π/3 apart, all at the same
				// radius.
				double off = time * e.satelliteSpin() + j * Math.PI * 2 / sats;
				Vec3 p = oy.scale(Math.sin(off) * rr).add(oz.scale(Math.cos(off) * rr));
				// Each satellite trails a thinner ribbon retracing its orbit along the history.
				if (hist.size() >= 1 && sp.ribbon() > 0) {
					List<Vec3> pts = new ArrayList<>(hist.size() + 1);
					pts.add(bodyCam.add(p));
					for (int i = 0; i < hist.size(); i++) {
						// Treats history entry i as i + 1 ticks older than the body, so each
						// retraced point uses the orbit phase the satellite had then.
						double off2 = (time - 1f - i) * e.satelliteSpin() + j * Math.PI * 2 / sats;
						pts.add(hist.get(i).add(oy.scale(Math.sin(off2) * rr)).add(oz.scale(Math.cos(off2) * rr)));
					}
					ribbon(pose, buffers, school, pts, bodyCam, sp.rw() * 0.45f, (f4 + j) % 4, life);
				}
				pose.pushPose();
				pose.translate(p.x, p.y, p.z);
				halo(pose, buffers, school, Vec3.ZERO, 1.1f * sLw, (f4 + j) % 4, 0.9f * life);
				figure(pose, buffers.getBuffer(
						life >= 1f ? VfxRenderTypes.solid() : VfxRenderTypes.solidGlass()),
						school, FlightSpec.Figure.MARBLE, sLw, 1f, 0f, axis, frame + j * 2, 0f, life);
				pose.popPose();
			}
		}
		// 5. Dark schools leave shrinking, fading afterimages along the history.
		if (school.art == School.Art.DARK && hist.size() > 3)
			for (int i = 2; i < Math.min(hist.size(), 9); i += 2) {
				Vec3 at = hist.get(i).subtract(bodyCam);
				pose.pushPose();
				pose.translate(at.x, at.y, at.z);
				figure(pose, buffers.getBuffer(VfxRenderTypes.solidGlass()),
						school, sp.figure(), lw * (1f - i * 0.07f), e.flightSx(), roll, axis, frame, -2.5f - 0.3f * i,
						0.6f * (1f - i / 10f) * life);
				pose.popPose();
			}
	}

	private static float[][][] boxesOf(FlightSpec.Figure fig) {
		return FlightBodyGeometry.boxes(fig);
	}

	/**
	 * Per figure, the faces of each box, built once. Each face row holds the
	 * normal, the origin corner, the first and second edge directions, and the
	 * extents along those two edges.
	 */
	private static final EnumMap<FlightSpec.Figure, float[][][]> FACE_TABLES = faceTables();

	private static EnumMap<FlightSpec.Figure, float[][][]> faceTables() {
		EnumMap<FlightSpec.Figure, float[][][]> tables = new EnumMap<>(FlightSpec.Figure.class);
		for (FlightSpec.Figure fig : FlightSpec.Figure.values()) {
			float[][][] boxes = boxesOf(fig);
			float[][][] faces = new float[boxes.length][][];
			for (int i = 0; i < boxes.length; i++) {
				float[][] b = boxes[i];
				faces[i] = boxFaces(b[0][0], b[0][1], b[0][2], b[1][0], b[1][1], b[1][2]);
			}
			tables.put(fig, faces);
		}
		return tables;
	}

	private static float[][] boxFaces(float x0, float y0, float z0, float x1, float y1, float z1) {
		return new float[][] {
				{ 0f, 1f, 0f, x0, y1, z0, 1f, 0f, 0f, 0f, 0f, 1f, x1 - x0, z1 - z0 }, // +Y
				{ 0f, -1f, 0f, x0, y0, z0, 1f, 0f, 0f, 0f, 0f, 1f, x1 - x0, z1 - z0 }, // −Y
				{ 0f, 0f, 1f, x0, y0, z1, 1f, 0f, 0f, 0f, 1f, 0f, x1 - x0, y1 - y0 }, // +Z
				{ 0f, 0f, -1f, x0, y0, z0, 1f, 0f, 0f, 0f, 1f, 0f, x1 - x0, y1 - y0 }, // −Z
				{ 1f, 0f, 0f, x1, y0, z0, 0f, 1f, 0f, 0f, 0f, 1f, y1 - y0, z1 - z0 }, // +X
				{ -1f, 0f, 0f, x0, y0, z0, 0f, 1f, 0f, 0f, 0f, 1f, y1 - y0, z1 - z0 } }; // −X
	}

	/** A trail ghost: the points of a finished flight, fading out over {@code fadeTicks}. */
	private static final class Ghost {
		final School school;
		final List<Vec3> pts;
		final float width;
		final int fadeTicks;
		final Vec3 across; // null = ribbon ghost; else drawn as a blade wake
		int age;

		Ghost(School school, List<Vec3> pts, float width, int fadeTicks, Vec3 across) {
			this.school = school;
			this.pts = pts;
			this.width = width;
			this.fadeTicks = fadeTicks;
			this.across = across;
		}
	}

	private static final List<Ghost> GHOSTS = new ArrayList<>();

	/** Keeps the trail of a finished ribbon flight as a fading ghost. Blade flights leave none. */
	public static void ghost(FlightSpec sp, List<Vec3> hist, Vec3 burstAt) {
		if (hist.isEmpty() || sp.ribbon() <= 0 || sp.isBlade())
			return;
		List<Vec3> pts = new ArrayList<>(hist.size() + 1);
		// The burst point leads the ghost, where the body was when the flight ended.
		pts.add(burstAt);
		pts.addAll(hist);
		Vec3 across = null;
		if (sp.isBlade() && hist.size() >= 2)
			across = BladeDraw.frame(hist.get(0).subtract(hist.get(1)), sp.tilt())[2];
		// Lasts 16 ticks per unit of afterOf, never fewer than 4. afterOf = 0.5 gives 8 ticks.
		GHOSTS.add(new Ghost(sp.school(), pts, sp.rw(), Math.max(4, Math.round(16f * sp.afterOf())), across));
	}

	/** Draws the flight beams and the trail ghosts after particles. */
	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
			return;
		Minecraft mc = Minecraft.getInstance();
		// With no level loaded, ghosts left from the last world are dropped so they do not
		// reappear in the next one.
		if (mc.level == null) {
			GHOSTS.clear();
			return;
		}
		List<Flight.Beam> beams = FlightFx.beams();
		if (GHOSTS.isEmpty() && beams.isEmpty())
			return;
		PoseStack pose = event.getPoseStack();
		Vec3 cam = event.getCamera().getPosition();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		int f4 = (int) (mc.level.getGameTime() / 2) % 4;
		for (Flight.Beam b : beams)
			BeamDraw.render(b, event.getPartialTick().getGameTimeDeltaPartialTick(false), pose, buffers, cam,
					mc.level.getGameTime());
		for (Ghost b : GHOSTS) {
			float k = b.age + event.getPartialTick().getGameTimeDeltaPartialTick(false);
			// Fades linearly across fadeTicks, measured with the partial tick for smooth motion
			// between ticks.
			float alpha = 1f - Math.min(1f, k / b.fadeTicks);
			if (b.across != null)
				BladeDraw.wake(pose, buffers, b.school, b.pts, cam, b.across, b.width, f4, alpha);
			else
				ribbon(pose, buffers, b.school, b.pts, cam, b.width, f4, alpha);
		}
		buffers.endBatch(); // flush what was drawn into the shared buffer source
	}

	/** Drops every trail ghost. */
	public static void clearGhosts() {
		GHOSTS.clear();
	}

	/** Ages every trail ghost and removes the faded ones. */
	public static void tickGhosts() {
		Iterator<Ghost> it = GHOSTS.iterator();
		while (it.hasNext()) {
			Ghost b = it.next();
			// Pre-increment: a ghost with fadeTicks = 8 is removed on its eighth tick.
			if (++b.age >= b.fadeTicks)
				it.remove();
		}
	}

	// ── micro: the low-res matter ───────────────────────────────────────

	/** The marble figure: no stretch, no roll, full alpha. */
	public static void marble(PoseStack pose, VertexConsumer buf, School s,
			float lw, Vec3 axis, float body) {
		figure(pose, buf, s, FlightSpec.Figure.MARBLE, lw, 1f, 0f, axis, body, 0f, 1f);
	}

	/**
	 * Draws a figure's boxes, oriented along {@code axis} and rolled, with every
	 * face tiled into grid cells; each cell is one flat quad whose colour comes
	 * from the school's stop ramp after lighting, edge darkening, noise and the
	 * bright front band near the tip.
	 */
	public static void figure(PoseStack pose, VertexConsumer buf, School s,
			FlightSpec.Figure fig, float lw, float sx, float roll, Vec3 axis, float body, float lift,
			float alpha) {
		float[][][] boxes = FlightBodyGeometry.boxes(fig);
		float k = lw / 16f; // world units per model unit
		float bOut = 8f; // model-space centre offset
		// Cell sizes in model units, so a cell is about 1/16 block in the world.
		int gU = Math.max(1, Math.round(0.0625f / (k * sx)));
		// Example: lw = 0.5 gives k = 1/32, so gV = round(0.0625 / 0.03125) = 2 model units per
		// cell. With sx = 2 as well, gU rounds 1.0 to 1, so the stretched axis keeps about the
		// same world size per cell.
		int gV = Math.max(1, Math.round(0.0625f / k));
		if (fig.isCrystal()) { gU = 1; gV = 1; } // crystals use one cell per model unit
		Vec3 ex = fig == FlightSpec.Figure.CRYSTAL_CLUSTER ? new Vec3(0, 1, 0) : axis;
		// Using Z as the reference when travel is nearly vertical keeps the cross product from
		// collapsing to zero.
		Vec3 zRef = Math.abs(ex.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
		Vec3 oz0 = ex.cross(zRef).normalize();
		Vec3 oy0 = oz0.cross(ex);
		// Roll about the travel axis; these schools also keep turning with the frame.
		boolean tumbles = s == School.FIRE || s == School.BASALT || s == School.GRAVITY;
		// body is in frames of two ticks, so tumbling schools turn an extra 0.175 rad per tick.
		double rr = roll + (tumbles ? body * 0.35 : 0.0);
		Vec3 ey = oy0.scale(Math.cos(rr)).add(oz0.scale(Math.sin(rr)));
		Vec3 ez = oz0.scale(Math.cos(rr)).add(oy0.scale(-Math.sin(rr)));
		// Width of the bright front band, pulsing over 8 frames.
		float frontX = 0.12f + 0.36f * (0.5f - 0.5f * (float) Math.cos(Math.PI * 2 * body / 8f));
		// Extent of the whole figure along travel.
		float xMax = -1e9f, xMin = 1e9f;
		for (float[][] b : boxes) {
			xMax = Math.max(xMax, b[1][0]);
			xMin = Math.min(xMin, b[0][0]);
		}
		Matrix4f pm = pose.last().pose();
		int seed = 0;
		int bi = 0;
		float[][][] tab = FACE_TABLES.get(fig);
		for (float[][] b : boxes) {
			float px0 = b[0][0], py0 = b[0][1], pz0 = b[0][2];
			float px1 = b[1][0], py1 = b[1][1], pz1 = b[1][2];
			// The face table was built from FlightBodyGeometry.boxes once at class load and is
			// walked in step with the boxes fetched here, so both must return the same boxes in
			// the same order for each figure.
			for (float[] f : tab[bi++]) {
				double wnx = ex.x * f[0] + ey.x * f[1] + ez.x * f[2];
				double wny = ex.y * f[0] + ey.y * f[1] + ez.y * f[2];
				double wnz = ex.z * f[0] + ey.z * f[1] + ez.z * f[2];
				// LIGHT is about (0.27, 0.89, 0.36), so illum ranges from 1.4 on a face turned
				// away from it to 5.8 on a face turned toward it.
				float illum = 3.6f + 2.2f * (float) (wnx * LIGHT[0] + wny * LIGHT[1] + wnz * LIGHT[2]);
				float U = f[12], V = f[13];
				// Faces whose first edge runs along X use the stretched cell size.
				boolean upA = f[6] != 0;
				int nU = Math.max(1, Math.round(U / (upA ? gU : gV)));
				int nV = Math.max(1, Math.round(V / gV));
				for (int bu = 0; bu < nU; bu++)
					for (int bv = 0; bv < nV; bv++) {
						float value = illum;
						// Darken toward the edges of faces with enough cells.
						{
							float uu = (bu + 0.5f) / nU - 0.5f;
							float vv = (bv + 0.5f) / nV - 0.5f;
							// Outer cells lose up to about 0.55 across V and 0.15 across U. With
							// nV = 3 the outer rows sit at vv = ±1/3 and lose 2.2 / 9, about 0.24.
							// Faces with too few cells stay flat.
							value -= 2.2f * (vv * vv) * (nV >= 3 ? 1f : 0f) + 0.6f * (uu * uu) * (nU >= 4 ? 1f : 0f);
						}
						// Per-cell noise.
						value += (hh((float) bu, (float) bv, px0 + py0 * 3f + pz0 * 7f + f[0] * 11f + f[1] * 13f + f[2] * 17f) - 0.5f) * 0.9f;
						// Distance from the tip, relative to the figure's length.
						float wx = upA ? px0 + (bu + 0.5f) * U / nU : f[3];
						// 0 at the tip and 1 at the tail. The floor of 1 keeps a figure shorter
						// than one model unit from dividing by zero or by a tiny span.
						float threatS = (xMax - wx) / Math.max(1f, xMax - xMin);
						if (threatS < frontX)
							value = 8f; // the front band takes the brightest stop
						else
							value += 3.2f * Math.max(0f, 1f - (threatS - frontX) / 0.42f);
						int color = s.stop(value + lift);
						float ax = f[6] * U / nU, ay = f[7] * U / nU, az = f[8] * U / nU;
						float bx = f[9] * V / nV, by = f[10] * V / nV, bz = f[11] * V / nV;
						float sx0 = f[3] + f[6] * bu * U / nU + f[9] * bv * V / nV;
						float sy0 = f[4] + f[7] * bu * U / nU + f[10] * bv * V / nV;
						float sz0 = f[5] + f[8] * bu * U / nU + f[11] * bv * V / nV;
						// One quad per cell.
						gridVertex(buf, pm, ex, ey, ez, sx0, sy0, sz0, bOut, k, sx, color, alpha);
						gridVertex(buf, pm, ex, ey, ez, sx0 + bx, sy0 + by, sz0 + bz, bOut, k, sx, color, alpha);
						gridVertex(buf, pm, ex, ey, ez, sx0 + ax + bx, sy0 + ay + by, sz0 + az + bz, bOut, k, sx, color, alpha);
						gridVertex(buf, pm, ex, ey, ez, sx0 + ax, sy0 + ay, sz0 + az, bOut, k, sx, color, alpha);
					}
				seed += 7;
			}
		}
	}

	/** Model-space grid point → body-local world offset, X stretched by {@code sx}. */
	private static void gridVertex(VertexConsumer buf, Matrix4f pm, Vec3 ex, Vec3 ey, Vec3 ez,
			float gx, float gy, float gz, float bOut, float k, float sx, int color, float alpha) {
		// Subtracting bOut centres the 16-unit model box on the body. Multiplying by k makes 16
		// model units equal lw.
		solidVertex(buf, pm, ex, ey, ez, (gx - bOut) * k * sx, (gy - bOut) * k, (gz - bOut) * k, color, alpha);
	}

	/** One full-bright vertex at a body-local position in the frame (ex, ey, ez). */
	static void solidVertex(VertexConsumer buf, Matrix4f pm, Vec3 ex, Vec3 ey, Vec3 ez,
			float lx, float ly, float lz, int color, float alpha) {
		float dx = (float) (ex.x * lx + ey.x * ly + ez.x * lz);
		float dy = (float) (ex.y * lx + ey.y * ly + ez.y * lz);
		float dz = (float) (ex.z * lx + ey.z * ly + ez.z * lz);
		buf.addVertex(pm, dx, dy, dz)
				.setColor((color >> 16 & 0xFF) / 255f, (color >> 8 & 0xFF) / 255f, (color & 0xFF) / 255f, alpha)
				.setUv(0.5f, 0.5f)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(15728880)
				.setNormal(0f, 1f, 0f);
	}

	/** Three crossed glow quads, one in each plane of the travel frame. */
	public static void starGlow(PoseStack pose, MultiBufferSource buffers, School s, float size,
			Vec3 travelS, int frameIx) {
		VertexConsumer buf = buffers.getBuffer(VfxRenderTypes.glow(tex(s, "halo")));
		Matrix4f pm = pose.last().pose();
		// A standing travel vector falls back to +X so normalize never sees zero.
		Vec3 ex = travelS.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : travelS.normalize();
		Vec3 zRef = Math.abs(ex.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
		Vec3 oz = ex.cross(zRef).normalize();
		Vec3 oy = oz.cross(ex);
		float hs = size * 0.5f;
		float v0 = frameIx / 4f;
		float v1 = (frameIx + 1) / 4f;
		Vec3[][] planes = { { ex, oy }, { ex, oz }, { oy, oz } };
		for (Vec3[] p : planes) {
			Vec3 pa = p[0].scale(hs), pb = p[1].scale(hs);
			Vec3 c0 = pa.scale(-1).add(pb.scale(-1));
			Vec3 c1 = pa.scale(-1).add(pb);
			Vec3 c2 = pa.add(pb);
			Vec3 c3 = pa.add(pb.scale(-1));
			VfxDraw.vertex(buf, pm, (float) c0.x, (float) c0.y, (float) c0.z, 0, v1, 0xFFFFFF, 0.9f);
			VfxDraw.vertex(buf, pm, (float) c1.x, (float) c1.y, (float) c1.z, 0, v0, 0xFFFFFF, 0.9f);
			VfxDraw.vertex(buf, pm, (float) c2.x, (float) c2.y, (float) c2.z, 1, v0, 0xFFFFFF, 0.9f);
			VfxDraw.vertex(buf, pm, (float) c3.x, (float) c3.y, (float) c3.z, 1, v1, 0xFFFFFF, 0.9f);
		}
	}

	/**
	 * The star body: a core cube with six arms of two stacked boxes each; the
	 * forward arm is longer and all arms breathe over 8 frames.
	 */
	public static void star(PoseStack pose, VertexConsumer buf, School schoolS, float lw,
			Vec3 travelS, float gt) {
		Vec3 ex = travelS.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : travelS.normalize();
		Vec3 zRef = Math.abs(ex.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
		Vec3 oz = ex.cross(zRef).normalize();
		Vec3 oy = oz.cross(ex);
		Matrix4f pm = pose.last().pose();
		// 0 at gt = 0, 1 at gt = 4, and back to 0 at gt = 8.
		float breath = 0.5f - 0.5f * (float) Math.cos(2 * Math.PI * gt / 8f);
		// At lw = 1 and breath 0: core half-size 0.20, side reach 0.58, forward reach 0.58 · 1.45
		// = 0.841.
		float core = lw * 0.20f, arm = lw * (0.58f + 0.14f * breath), tip = lw * 0.085f;
		box(buf, pm, ex, oy, oz, -core, core, -core, core, -core, core, schoolS, 8f);
		float[][] dirs = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
		for (int i = 0; i < dirs.length; i++) {
			float[] d = dirs[i];
			float reach = arm * (i == 0 ? 1.45f : 1f); // the forward arm reaches further
			for (int s = 0; s < 2; s++) { // two stacked boxes per arm
				// Each arm splits from the core face to its reach at the midpoint. For a side arm
				// at lw = 1 that gives boxes at 0.20–0.39 and 0.39–0.58.
				float t0 = core + (reach - core) * s / 2;
				float t1 = core + (reach - core) * (s + 1) / 2;
				float w = tip * (s == 0 ? 1f : 0.5f); // the outer box is thinner
				// Min and max keep each box's bounds ordered for arms pointing in the negative
				// directions.
				float x0 = d[0] != 0 ? Math.min(d[0] * t0, d[0] * t1) : -w;
				float x1 = d[0] != 0 ? Math.max(d[0] * t0, d[0] * t1) : w;
				float y0 = d[1] != 0 ? Math.min(d[1] * t0, d[1] * t1) : -w;
				float y1 = d[1] != 0 ? Math.max(d[1] * t0, d[1] * t1) : w;
				float z0 = d[2] != 0 ? Math.min(d[2] * t0, d[2] * t1) : -w;
				float z1 = d[2] != 0 ? Math.max(d[2] * t0, d[2] * t1) : w;
				// The inner box takes stop 7.2 and the outer box 6.2, so arms darken toward their
				// tips.
				box(buf, pm, ex, oy, oz, x0, x1, y0, y1, z0, z1, schoolS, 7.2f - s * 1.0f);
			}
		}
	}

	/** One box with flat top, side and bottom stops taken from the school ramp. */
	private static void box(VertexConsumer buf, Matrix4f pm, Vec3 ex, Vec3 oy, Vec3 oz,
			float rx0, float rx1, float ry0, float ry1, float rz0, float rz1, School schoolS, float topStop) {
		// The ramp is only read within 0–8: tops are clamped at 8 and bottoms at 0. The core (8)
		// gets top 8 and bottom 7.1.
		int top = schoolS.stop(Math.min(8, topStop + 0.5f)), side = schoolS.stop(topStop);
		int bot = schoolS.stop(Math.max(0, topStop - 0.9f));
		quad(buf, pm, ex, oy, oz, rx0, ry1, rz0, rx0, ry1, rz1, rx1, ry1, rz1, rx1, ry1, rz0, top); // +Y
		quad(buf, pm, ex, oy, oz, rx0, ry0, rz0, rx1, ry0, rz0, rx1, ry0, rz1, rx0, ry0, rz1, bot); // −Y
		quad(buf, pm, ex, oy, oz, rx0, ry0, rz1, rx1, ry0, rz1, rx1, ry1, rz1, rx0, ry1, rz1, side); // +Z
		quad(buf, pm, ex, oy, oz, rx1, ry0, rz0, rx0, ry0, rz0, rx0, ry1, rz0, rx1, ry1, rz0, side); // −Z
		quad(buf, pm, ex, oy, oz, rx1, ry0, rz1, rx1, ry0, rz0, rx1, ry1, rz0, rx1, ry1, rz1, side); // +X
		quad(buf, pm, ex, oy, oz, rx0, ry0, rz0, rx0, ry0, rz1, rx0, ry1, rz1, rx0, ry1, rz0, side); // −X
	}

	private static void quad(VertexConsumer buf, Matrix4f pm, Vec3 ex, Vec3 oy, Vec3 oz,
			float x0, float y0, float z0, float x1, float y1, float z1,
			float x2, float y2, float z2, float x3, float y3, float z3, int color) {
		solidVertex(buf, pm, ex, oy, oz, x0, y0, z0, color, 1f);
		solidVertex(buf, pm, ex, oy, oz, x1, y1, z1, color, 1f);
		solidVertex(buf, pm, ex, oy, oz, x2, y2, z2, color, 1f);
		solidVertex(buf, pm, ex, oy, oz, x3, y3, z3, color, 1f);
	}

	// ── macro: halo and ribbon ──────────────────────────────────────────

	/** A camera-facing halo billboard in the school's halo texture. */
	public static void halo(PoseStack pose, MultiBufferSource buffers, School s, Vec3 center,
			float size, int frameIx, float alpha) {
		VertexConsumer buf = buffers.getBuffer(VfxRenderTypes.glow(tex(s, "halo")));
		Matrix4f pm = pose.last().pose();
		Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
		Vector3f L = cam.getLeftVector();
		Vector3f U = cam.getUpVector();
		float hs = size * 0.5f;
		float v0 = frameIx / 4f;
		float v1 = (frameIx + 1) / 4f; // one of four texture rows
		float cx = (float) center.x, cy = (float) center.y, cz = (float) center.z;
		VfxDraw.vertex(buf, pm, cx + (L.x - U.x) * hs, cy + (L.y - U.y) * hs, cz + (L.z - U.z) * hs, 1, v1, 0xFFFFFF, alpha);
		VfxDraw.vertex(buf, pm, cx + (L.x + U.x) * hs, cy + (L.y + U.y) * hs, cz + (L.z + U.z) * hs, 1, v0, 0xFFFFFF, alpha);
		VfxDraw.vertex(buf, pm, cx + (-L.x + U.x) * hs, cy + (-L.y + U.y) * hs, cz + (-L.z + U.z) * hs, 0, v0, 0xFFFFFF,
				alpha);
		VfxDraw.vertex(buf, pm, cx + (-L.x - U.x) * hs, cy + (-L.y - U.y) * hs, cz + (-L.z - U.z) * hs, 0, v1, 0xFFFFFF,
				alpha);
	}

	/** A camera-facing ribbon through {@code pts}, drawn relative to {@code origin}. */
	public static void ribbon(PoseStack pose, MultiBufferSource buffers, School s, List<Vec3> pts,
			Vec3 origin, float width, int frameIx, float alpha) {
		if (pts.size() < 2)
			return;
		VertexConsumer buf = buffers.getBuffer(VfxRenderTypes.glow(tex(s, "ribbon")));
		Matrix4f pm = pose.last().pose();
		Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		// Four 16-pixel columns across a 64-pixel width, of which the ribbon samples the first 9.
		// Frame 2 maps u to 0.5 through 0.640625.
		float uL = frameIx * 16 / 64f, uR = (frameIx * 16 + 9) / 64f; // this frame's column of the texture
		float half = width * 0.5f;
		int n = pts.size() - 1;
		// Side vector per point: perpendicular to the tangent and the view ray, with
		// the camera's left vector as the fallback when they nearly line up.
		Vector3f L = Minecraft.getInstance().gameRenderer.getMainCamera().getLeftVector();
		Vec3 camLeft = new Vec3(L.x(), L.y(), L.z());
		Vec3[] laterals = new Vec3[pts.size()];
		Vec3 prevL = null;
		for (int i = 0; i <= n; i++) {
			Vec3 tan = Vec3.ZERO;
			// The tangent sums both neighbouring segments, so interior points get a smoothed
			// direction and the end points use their single segment.
			if (i > 0)
				tan = tan.add(pts.get(i).subtract(pts.get(i - 1)));
			if (i < n)
				tan = tan.add(pts.get(i + 1).subtract(pts.get(i)));
			Vec3 lat;
			if (tan.lengthSqr() < 1e-10)
				lat = prevL != null ? prevL : camLeft;
			else {
				tan = tan.normalize();
				Vec3 view = pts.get(i).subtract(cam);
				Vec3 c = tan.cross(view);
				// |tan × view| below 0.15·|view| means the trail points within about 8.6° of the
				// view ray, where the cross product is too short to give a stable side.
				if (c.length() < 0.15 * view.length()) {
					// Nearly edge-on: camera-left with the tangent removed, or the previous
					// side / camera-left when even that vanishes.
					Vec3 h = camLeft.subtract(tan.scale(camLeft.dot(tan)));
					// If camera-left is itself along the tangent, the previous side or camera-left
					// is reused unchanged.
					lat = h.lengthSqr() < 1e-8 ? (prevL != null ? prevL : camLeft) : h.normalize();
				} else
					lat = c.normalize();
				// Keep the side's sign continuous so the strip does not twist.
				if (prevL != null && lat.dot(prevL) < 0)
					lat = lat.scale(-1);
			}
			laterals[i] = lat;
			prevL = lat;
		}
		for (int i = 0; i < n; i++) {
			Vec3 a = pts.get(i), b = pts.get(i + 1);
			// Sides are still computed for these points, so neighbouring segments keep their
			// widths.
			if (b.subtract(a).lengthSqr() < 1e-8)
				continue; // skip degenerate segments
			Vec3 sa = laterals[i].scale(half), sb = laterals[i + 1].scale(half);
			// V runs from 0 at the first point to 1 at the last, whatever the point count.
			float va = (float) i / n, vb = (float) (i + 1) / n;
			Vec3 a0 = a.subtract(sa).subtract(origin), a1 = a.add(sa).subtract(origin);
			Vec3 b0 = b.subtract(sb).subtract(origin), b1 = b.add(sb).subtract(origin);
			VfxDraw.vertex(buf, pm, (float) a0.x, (float) a0.y, (float) a0.z, uL, va, 0xFFFFFF, alpha);
			VfxDraw.vertex(buf, pm, (float) b0.x, (float) b0.y, (float) b0.z, uL, vb, 0xFFFFFF, alpha);
			VfxDraw.vertex(buf, pm, (float) b1.x, (float) b1.y, (float) b1.z, uR, vb, 0xFFFFFF, alpha);
			VfxDraw.vertex(buf, pm, (float) a1.x, (float) a1.y, (float) a1.z, uR, va, 0xFFFFFF, alpha);
		}
	}

}
