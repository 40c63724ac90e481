package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.network.SpellNetwork;
import com.bk.spellcraft.vfx.effect.ExplosionSize;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One server-to-client envelope for the whole particle-flight system. Each spell
 * casts one of these instead of a bespoke packet per VFX — the {@link Kind} picks
 * the renderer, {@link #f} carries its parameters, and the shared
 * {@link FlightSpec} carries the looks. {@link #send} range-culls to players near
 * the event.
 */
public final class FlightPacket implements CustomPacketPayload {

	public static final Type<FlightPacket> TYPE =
			new Type<FlightPacket>(ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "flight_packet"));
	public static final StreamCodec<RegistryFriendlyByteBuf, FlightPacket> STREAM_CODEC =
			StreamCodec.of((buf, msg) -> encode(msg, (RegistryFriendlyByteBuf) buf),
					buf -> decode(buf));

	/**
	 * The wire format sends each constant's ordinal, so new kinds go at the end; reordering or
	 * inserting constants changes what clients decode from packets already in use.
	 */
	public static enum Kind {
		LANDING, LANDING_SMALL, LAUNCH, HAND, PILLAR, EMBERS, JET, JET_AIM, VORTEX, SURGE, CHIPS, JET_END, FIELD, TIDE, DISSOLVE, BEAM, BEAM_END, SLASH
	}

	@Override
	public Type<FlightPacket> type() {
		return TYPE;
	}

	public final Kind kind;
	public final FlightSpec spec;
	public final Vec3 at;
	public final Vec3 dir;
	public final int id;
	public final float[] f;
	private static final Vec3 Flight_UP = new Vec3(0.0, 1.0, 0.0);

	/**
	 * f is kept as passed, so the varargs or caller-built array becomes the packet's payload.
	 */
	public FlightPacket(Kind kind, FlightSpec spec, Vec3 at, Vec3 dir, int id, float... f) {
		this.kind = kind;
		this.spec = spec;
		this.at = at;
		this.dir = dir;
		this.id = id;
		this.f = f;
	}

	/**
	 * Broadcast a flight VFX to nearby clients (culled to 128 blocks of the
	 * event). The single chokepoint every cast goes through.
	 */
	public static void send(ServerLevel level, FlightPacket msg) {
		// The 128-block radius is measured from msg.at. For jets and beams that is the source
		// point, not the target.
		SpellNetwork.sendNear(level, msg.at, 128.0, msg);
	}

	// ---- casters: one line per flight event ---------------------------------

	public static void landing(ServerLevel level, FlightSpec spec, Vec3 at, Vec3 dir, boolean small) {
		// One-shot events send id 0. Only JET, JET_AIM, BEAM, BEAM_END and JET_END carry a caller
		// id, which ties follow-up packets to the stream started with it.
		send(level, new FlightPacket(small ? Kind.LANDING_SMALL : Kind.LANDING, spec, at, dir, 0));
	}

	/**
	 * A landing sized by an explosion level, which rides in {@code f[0]}. Reuses
	 * the landing channel.
	 */
	public static void explosion(ServerLevel level, FlightSpec spec, Vec3 at, Vec3 dir,
			ExplosionSize size) {
		// All three landing casters share LANDING. The plain one sends no floats, this one sends
		// one, and landingWithRings sends two with f[0] = 0.
		send(level, new FlightPacket(Kind.LANDING, spec, at, dir, 0, size.level()));
	}

	/**
	 * A landing with impact rings. Reuses the landing channel with {@code f[0]} = 0
	 * and the ring scale in {@code f[1]}; the scale must be finite and positive.
	 */
	public static void landingWithRings(ServerLevel level, FlightSpec spec, Vec3 at, Vec3 dir,
			float ringScale) {
		// Bad scales are rejected here, before anything is broadcast.
		if (!Float.isFinite(ringScale) || ringScale <= 0) throw new IllegalArgumentException("Invalid ring scale");
		send(level, new FlightPacket(Kind.LANDING, spec, at, dir, 0, 0f, ringScale));
	}

	public static void launch(ServerLevel level, FlightSpec spec, Vec3 at, Vec3 dir) {
		send(level, new FlightPacket(Kind.LAUNCH, spec, at, dir, 0));
	}

	public static void hand(ServerLevel level, FlightSpec spec, Vec3 at, Vec3 dir) {
		send(level, new FlightPacket(Kind.HAND, spec, at, dir, 0));
	}

	/** Hand effect with a {@code mode} carried in {@code f[0]}. */
	public static void hand(ServerLevel level, FlightSpec spec, Vec3 at, Vec3 dir, int mode) {
		// The int mode travels as a float and stays exact for values up to 2^24.
		send(level, new FlightPacket(Kind.HAND, spec, at, dir, 0, mode));
	}

	public static void pillar(ServerLevel level, Vec3 groundAt, float height) {
		pillar(level, FlightSpec.fire(FlightSpec.Tier.MID, 1f, 0.2f, 0, 0, 0, 0), groundAt, height);
	}

	public static void pillar(ServerLevel level, FlightSpec spec, Vec3 groundAt, float height) {
		send(level, new FlightPacket(Kind.PILLAR, spec, groundAt, Flight_UP, 0, height));
	}

	/** An ember cloud at {@code at}: {@code n} embers of size {@code s}. */
	public static void embers(ServerLevel level, Vec3 at, int n, float s) {
		send(level, new FlightPacket(Kind.EMBERS, FlightSpec.fire(FlightSpec.Tier.MID, 1f, 0.2f, 0, 0, 0, 0),
				at, Flight_UP, 0, n, s));
	}

	public static void jet(ServerLevel level, int id, FlightSpec spec, Vec3 from, Vec3 to,
			int len, float cone, float speed, int density, float size, int scorch) {
		// len, density and scorch are ints packed into the float array alongside the float
		// parameters.
		send(level, new FlightPacket(Kind.JET, spec, from, to, id, len, cone, speed, density, size, scorch));
	}

	/** Re-aim an existing continuous stream identified by {@code id}. */
	public static void jetAim(ServerLevel level, int id, Vec3 from, Vec3 to) {
		// encode calls spec.write, so a spec is required even where only the id and positions
		// matter. This default fire spec fills that slot.
		send(level, new FlightPacket(Kind.JET_AIM, FlightSpec.fire(FlightSpec.Tier.MID, 1f, 0.2f, 0, 0, 0, 0), from, to, id));
	}

	/** {@code f[0]}: beam width. */
	public static void beam(ServerLevel level, int id, FlightSpec spec, Vec3 from, Vec3 to, float width) {
		send(level, new FlightPacket(Kind.BEAM, spec, from, to, id, width));
	}

	public static void beamEnd(ServerLevel level, int id, Vec3 near) {
		send(level, new FlightPacket(Kind.BEAM_END, FlightSpec.glint(FlightSpec.Tier.MID, 1f, 0.2f, 0, 0, 0, 0), near, Flight_UP, id));
	}

	public static void jetEnd(ServerLevel level, int id, Vec3 near) {
		send(level, new FlightPacket(Kind.JET_END, FlightSpec.fire(FlightSpec.Tier.MID, 1f, 0.2f, 0, 0, 0, 0), near, Flight_UP, id));
	}

	public static void vortex(ServerLevel level, FlightSpec spec, Vec3 at, Vec3 dir,
			int len, float height, float radius, float speed, int density, float turn) {
		// The trailing 0f in f[6] marks a plain vortex; storm sends 1f in the same slot.
		send(level, new FlightPacket(Kind.VORTEX, spec, at, dir, 0,
				len, height, radius, speed, density, turn, 0f));
	}

	/**
	 * A storm front travelling along {@code dir}. Same VORTEX packet with
	 * {@code f[6]}=1.
	 */
	public static void storm(ServerLevel level, FlightSpec spec, Vec3 at, Vec3 dir,
			int len, float height, float radius, float speed, int density, float turn) {
		send(level, new FlightPacket(Kind.VORTEX, spec, at, dir, 0,
				len, height, radius, speed, density, turn, 1f));
	}

	public static void surge(ServerLevel level, FlightSpec spec, Vec3 site,
			int rise, int hold, int sink) {
		surge(level, spec, site, rise, hold, sink, 1f);
	}

	/** {@code scale} rides in {@code f[3]} (1 = normal). */
	public static void surge(ServerLevel level, FlightSpec spec, Vec3 site,
			int rise, int hold, int sink, float scale) {
		send(level, new FlightPacket(Kind.SURGE, spec, site, Flight_UP, 0,
				rise, hold, sink, scale));
	}

	public static void surge(ServerLevel level, FlightSpec spec, Vec3 site,
			int rise, int hold, int sink, float scale, boolean landingCrackPresent) {
		// This adds f[4] as the landing-crack flag, giving five floats against the four of the
		// shorter overloads.
		send(level, new FlightPacket(Kind.SURGE, spec, site, Flight_UP, 0,
				rise, hold, sink, scale, landingCrackPresent ? 1f : 0f));
	}

	/**
	 * Surge followed by a landing: besides the usual surge floats it carries the
	 * landing flag, the landing height relative to {@code site} and the incoming
	 * direction, in a ten-float payload on the generic SURGE kind.
	 */
	public static void surgeAfterLanding(ServerLevel level, FlightSpec spec, Vec3 site,
			Vec3 landingAt, Vec3 incoming, int rise, int hold, int sink,
			float scale, boolean hasLanding) {
		// f[5] is the landing height relative to site; for example, landingAt.y = 70 and site.y =
		// 64 give 6. f[6..8] hold the incoming direction.
		send(level, new FlightPacket(Kind.SURGE, spec, site, Flight_UP, 0,
				rise, hold, sink, scale, hasLanding ? 1f : 0f,
				(float) (landingAt.y - site.y), (float) incoming.x,
				(float) incoming.y, (float) incoming.z));
	}

	/**
	 * A directional surge: same SURGE packet, with {@code forward} sent as the
	 * direction instead of straight up.
	 */
	public static void surge(ServerLevel level, FlightSpec spec, Vec3 site, Vec3 forward,
			int rise, int hold, int sink, float scale) {
		// This sends the same four floats as the scaled surge and differs only in the direction
		// sent.
		send(level, new FlightPacket(Kind.SURGE, spec, site, forward, 0,
				rise, hold, sink, scale));
	}

	/** Chip shower; {@code f} = [halfWidth, perShard, ranks...]. */
	public static void chips(ServerLevel level, Vec3 at, Vec3 forward, float halfWidth,
			float[] ranks, int perShard) {
		// Three ranks give f.length = 5, with the ranks starting at f[2].
		float[] f = new float[2 + ranks.length];
		f[0] = halfWidth;
		f[1] = perShard;
		System.arraycopy(ranks, 0, f, 2, ranks.length);
		send(level, new FlightPacket(Kind.CHIPS, FlightSpec.fire(FlightSpec.Tier.MID, 1f, 0.2f, 0, 0, 0, 0),
				at, forward, 0, f));
	}

	/**
	 * A field effect. {@code f} = [type, len, radius, scale, p1, p2, shatter].
	 */
	public static void field(ServerLevel level, FlightSpec spec, Vec3 at, int type, int len,
			float radius, float scale, float p1, float p2, boolean shatter) {
		send(level, new FlightPacket(Kind.FIELD, spec, at, new Vec3(0, 1, 0), 0,
				type, len, radius, scale, p1, p2, shatter ? 1f : 0f));
	}

	/** A wave along {@code dir}; {@code f} = [len, width, speed]. */
	public static void tide(ServerLevel level, FlightSpec spec, Vec3 at, Vec3 dir,
			int len, float width, float speed) {
		send(level, new FlightPacket(Kind.TIDE, spec, at, dir, 0, len, width, speed));
	}

	/**
	 * A slash impact around {@code pivot} facing {@code fwd}.
	 * {@code f} = [sweep, reach, ticks, rate, scale, single].
	 */
	public static void slash(ServerLevel level, FlightSpec spec, Vec3 pivot, Vec3 fwd,
			float sweep, float reach, int ticks, int rate, float scale, boolean single) {
		send(level, new FlightPacket(Kind.SLASH, spec, pivot, fwd, 0, sweep, reach, ticks, rate, scale,
				single ? 1f : 0f));
	}

	public static void dissolve(ServerLevel level, FlightSpec spec, Vec3 at, Vec3 dir) {
		send(level, new FlightPacket(Kind.DISSOLVE, spec, at, dir, 0));
	}

	// ---- wire codec ---------------------------------------------------------

	public static void encode(FlightPacket msg, FriendlyByteBuf buf) {
		// One byte holds the ordinal, so the enum must stay below 128 constants for the signed
		// read in decode to see it unchanged.
		buf.writeByte(msg.kind.ordinal());
		msg.spec.write(buf);
		buf.writeDouble(msg.at.x);
		buf.writeDouble(msg.at.y);
		buf.writeDouble(msg.at.z);
		// Positions keep double precision, but the direction is narrowed to floats, so the client
		// sees it rounded.
		buf.writeFloat((float) msg.dir.x);
		buf.writeFloat((float) msg.dir.y);
		buf.writeFloat((float) msg.dir.z);
		buf.writeVarInt(msg.id);
		// The float count goes in one byte and comes back through readByte, so payloads stay
		// short. Every shown caster sends at most ten floats except chips, whose length is 2 +
		// ranks.length.
		buf.writeByte(msg.f.length);
		for (float v : msg.f) buf.writeFloat(v);
	}

	public static FlightPacket decode(FriendlyByteBuf buf) {
		// An ordinal above the last constant is clamped to the final kind instead of throwing.
		Kind kind = Kind.values()[Math.min(Kind.values().length - 1, buf.readByte())];
		FlightSpec spec = FlightSpec.read(buf);
		Vec3 at = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
		Vec3 dir = new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat());
		int id = buf.readVarInt();
		int n = buf.readByte();
		float[] f = new float[n];
		for (int i = 0; i < n; i++) f[i] = buf.readFloat();
		return new FlightPacket(kind, spec, at, dir, id, f);
	}

	public static void handle(FlightPacket msg, IPayloadContext context) {
		// The work is queued rather than run inline, so play runs on the client's main thread
		// instead of the network thread.
		context.enqueueWork(() -> FlightClient.play(msg));
	}
}
