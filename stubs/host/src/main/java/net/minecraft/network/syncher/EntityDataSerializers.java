// Stand-in for Minecraft's EntityDataSerializers (the game isn't available here): the value types the mod syncs.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = of((b, v) -> b.writeByte(v), FriendlyByteBuf::readByte);
    public static final EntityDataSerializer<Integer> INT = of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    /**
     * This writes a fixed eight bytes, whereas the game sends this serializer as a VarLong, so the
     * byte counts differ.
     */
    public static final EntityDataSerializer<Long> LONG = of(FriendlyByteBuf::writeLong, FriendlyByteBuf::readLong);
    public static final EntityDataSerializer<Float> FLOAT = of(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
    public static final EntityDataSerializer<String> STRING = of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);
    public static final EntityDataSerializer<Boolean> BOOLEAN = of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);

    private EntityDataSerializers() {}

    private static <T> EntityDataSerializer<T> of(StreamEncoder<FriendlyByteBuf, T> encoder, StreamDecoder<FriendlyByteBuf, T> decoder) {
        return EntityDataSerializer.forValueType(StreamCodec.of(encoder, decoder));
    }
}
