/*
 * Decides whether each mixin in its config should apply by reading the target class's bytecode
 * through the Mixin service and checking for the methods that mixin's injections rely on.
 * shouldApplyMixin chooses the check from the end of the mixin's class name and falls back to the
 * static getAnimation signature in METHOD. Any failure to load or read the class returns false, so
 * that mixin is skipped instead of stopping the load. The other IMixinConfigPlugin callbacks do
 * nothing or return null, so the plugin adds no mixins and names no refmap.
 */
package com.bk.spellcraft.mixin.irons;

import static org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static org.objectweb.asm.Opcodes.ACC_NATIVE;
import static org.objectweb.asm.Opcodes.ACC_STATIC;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/* Applies each mixin only when its target class has the expected method shapes. */
public final class IronAnimationMixinPlugin implements IMixinConfigPlugin {
    /**
     * Method name followed by the JVM descriptor. supports compares it against name plus desc of
     * each method, so both parts must match exactly.
     */
    public static final String METHOD = "getAnimation(Ljava/lang/String;Lcom/yukami/efiscompat/data/SpellAnimationProvider$AnimationType;Lnet/minecraft/world/entity/player/Player;)Lyesman/epicfight/api/animation/AnimationManager$AnimationAccessor;";

    @Override public boolean shouldApplyMixin(String target, String mixin) {
        try {
            ClassNode type = MixinService.getService().getBytecodeProvider().getClassNode(target);
            // Each suffix test returns at once, so only the first matching suffix decides. A name
            // that matches no suffix is checked with supports.
            if (mixin.endsWith("IronLanceLaunchTrailMixin"))
                return has(type, "trailParticles", "()V");
            // Both cast entry points, normal and quick, must exist as concrete methods.
            if (mixin.endsWith("IronCastRequestMixin"))
                return has(type, "serverSideInitiateCast", "(Lnet/minecraft/server/level/ServerPlayer;)Z")
                    && has(type, "serverSideInitiateQuickCast", "(Lnet/minecraft/server/level/ServerPlayer;I)Z");
            if (mixin.endsWith("IronCastAttemptMixin"))
                return has(type, "attemptInitiateCast", "(Lnet/minecraft/world/item/ItemStack;ILnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;Lio/redspace/ironsspellbooks/api/spells/CastSource;ZLjava/lang/String;)Z");
            if (mixin.endsWith("IronCancelInputMixin"))
                return has(type, "lambda$handle$0", "(Lnet/neoforged/neoforge/network/handling/IPayloadContext;Lio/redspace/ironsspellbooks/network/casting/CancelCastPacket;)V");
            if (mixin.endsWith("IronCastBarMixin"))
                return has(type, "render", "(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/DeltaTracker;)V");
            if (mixin.endsWith("IronArmamentsJumpMixin")) return has(type, "allowed", "(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;)Z");
            return mixin.endsWith("IronClientCastMixin") ? supportsClient(type) : mixin.endsWith("IronCastClockMixin") ? supportsClock(type) : mixin.endsWith("IronLanceLayerMixin") ? supportsLance(type) : supports(type);
        } catch (ClassNotFoundException | IOException | RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /**
     * Needs an exact name and descriptor match and rejects abstract or native methods, since an
     * injection needs a method body to insert into.
     */
    public static boolean has(ClassNode type, String name, String descriptor) {
        return type.methods.stream().anyMatch(m -> m.name.equals(name) && m.desc.equals(descriptor)
                && (m.access & (ACC_ABSTRACT | ACC_NATIVE)) == 0);
    }

    /**
     * Unlike has, this check and supportsLance ignore access flags: any method with the right name
     * and descriptor counts.
     */
    public static boolean supportsClient(ClassNode type) {
        return type.methods.stream().anyMatch(m -> m.name.equals("handleClientBoundOnCastStarted")
                && m.desc.equals("(Ljava/util/UUID;Ljava/lang/String;I)V"))
            && type.methods.stream().anyMatch(m -> m.name.equals("handleClientBoundOnCastFinished")
                && m.desc.equals("(Ljava/util/UUID;Ljava/lang/String;Z)V"));
    }

    public static boolean supportsLance(ClassNode type) {
        return type.methods.stream().anyMatch(m -> m.name.equals("handleRender")
                && m.desc.equals("(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;Ljava/lang/String;Z)V"));
    }

    /* The tick lambda must read isCasting twice and call castSpell three times. */
    public static boolean supportsClock(ClassNode type) {
        // The counts must be exact. For example, a lambda with three isCasting reads, or with only
        // two castSpell calls, fails, and so does a static, abstract or native lambda. castSpell
        // is matched by owner and name only, whatever its descriptor.
        return type.methods.stream().anyMatch(m -> {
            if (!m.name.equals("lambda$tick$0") || !m.desc.equals("(ZLnet/minecraft/world/entity/player/Player;)V")
                || (m.access & (ACC_ABSTRACT | ACC_NATIVE | ACC_STATIC)) != 0) return false;
            int reads = 0, casts = 0;
            for (AbstractInsnNode insn : m.instructions) if (insn instanceof MethodInsnNode call) {
                if (call.owner.equals("io/redspace/ironsspellbooks/api/magic/MagicData") && call.name.equals("isCasting") && call.desc.equals("()Z")) reads++;
                if (call.owner.equals("io/redspace/ironsspellbooks/api/spells/AbstractSpell") && call.name.equals("castSpell")) casts++;
            }
            return reads == 2 && casts == 3;
        });
    }

    /**
     * Requires the method to be static and concrete, which matches the static injection handler
     * written for this same signature.
     */
    public static boolean supports(ClassNode type) {
        return type.methods.stream().anyMatch(method -> (method.name + method.desc).equals(METHOD)
                && (method.access & ACC_STATIC) != 0 && (method.access & (ACC_ABSTRACT | ACC_NATIVE)) == 0);
    }

    @Override public void onLoad(String name) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> own, Set<String> others) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String name, ClassNode target, String mixin, IMixinInfo info) {}
    @Override public void postApply(String name, ClassNode target, String mixin, IMixinInfo info) {}
}
