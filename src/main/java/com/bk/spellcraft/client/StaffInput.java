package com.bk.spellcraft.client;

import com.bk.spellcraft.memory.HandSockets;
import com.bk.spellcraft.network.ModifierPacket;
import com.bk.spellcraft.network.SocketCastPacket;
import com.bk.spellcraft.spell.CastingMode;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.staff.StaffSockets;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

import org.lwjgl.glfw.GLFW;

import yesman.epicfight.client.input.EpicFightKeyMappings;

/**
 * Turns LMB / RMB (and the cycle-modifier) into held socket-cast signals. The physical attack/use
 * state is polled every client tick and on every mouse/key event, and press / release edges start
 * and stop the socket cast. A claimed button is cancelled so the click casts instead of attacking.
 */
@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
public final class StaffInput {

    /**
     * Last seen pressed state of attack and use. A press or release edge is any change from these
     * values.
     */
    private static boolean lmbWas;
    private static boolean rmbWas;
    /**
     * Socket latched by the current hold, or 0 when the press claimed nothing. The release stops
     * this socket even if the modifier changed in the meantime.
     */
    private static int lmbSocket;
    private static int rmbSocket;
    /**
     * Last modifier state sent to the server, so a packet goes out only when it changes.
     */
    private static boolean modWas;

    private StaffInput() {}

    /** True while the cycle-modifier is held, either through its key mapping or physically. */
    public static boolean modifierDown() {
        Minecraft mc = Minecraft.getInstance();
        // Either source counts as held: the mapping's own state or the raw GLFW state of its bound
        // key.
        return SpellKeys.CYCLE_MODIFIER.isDown()
                || physicalDown(mc, SpellKeys.CYCLE_MODIFIER);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Tick polling catches edges that no input event delivered. Since poll records the state
        // it saw, an edge already handled by an event is not sent a second time.
        poll(mc, physicalDown(mc, mc.options.keyAttack), physicalDown(mc, mc.options.keyUse));
    }

    /**
     * Drives the held socket cast from the pressed state of the socket elected the moment the
     * button went down (LMB → 1, or 3 with the modifier; RMB → 2, or 4 with the modifier), so each
     * release is matched to the socket its press started.
     */
    private static void poll(Minecraft mc, boolean lmb, boolean rmb) {
        // Without a player nothing is sent, and the edge state is left as it was.
        if (mc.player == null) return;
        ItemStack main = StaffSockets.castingStack(mc.player);
        // Casting needs casting mode on and no screen open, so opening a screen ends any held
        // cast.
        boolean staff = CastingMode.enabled(mc.player) && mc.screen == null;

        // Cycle-modifier down/up, edge-detected locally and sent to the server on change.
        boolean mod = staff && modifierDown();
        if (mod != modWas) {
            modWas = mod;
            ModifierPacket.send(mod);
        }

        // Not casting: drop any socket latched while casting, so a hold begun inside the casting
        // window can't resume on a stale release.
        if (!staff) {
            releaseAll();
            // This overwrites the false left by releaseAll with the live state, so a button still
            // held when casting resumes is not taken as a fresh press.
            lmbWas = lmb;
            rmbWas = rmb;
            return;
        }
        boolean shift = modifierDown();

        // LMB → front socket 1 or, with the modifier, socket 3. On claim, latch the socket that
        // started the cast so its release stops the same socket.
        if (lmb && !lmbWas) {
            int s = shift ? 3 : 1;
            // An unclaimed press latches nothing, so its release sends no packet and the vanilla
            // attack goes ahead.
            if (claims(mc, main, s)) { lmbSocket = s; SocketCastPacket.send(s, true); }
        } else if (!lmb && lmbWas && lmbSocket > 0) {
            SocketCastPacket.send(lmbSocket, false);
            lmbSocket = 0;
        }

        // RMB → back socket 2 or, with the modifier, socket 4. With Epic Fight's innate skill on RMB,
        // a main-hand weapon carrying a socketed melee spell keeps the button.
        if (rmb && !rmbWas) {
            int s = shift ? 4 : 2;
            // Only the unmodified RMB yields here; with the modifier, socket 4 still claims.
            if (!shift && heavyOnRmb() && main == mc.player.getMainHandItem()
                    && StaffSockets.hasSockets(main) && StaffSockets.meleeSpell(main) != null) {
                s = 0;   // leave the button alone: no socket is claimed
            }
            // With s at 0 no claim is tried, and rmbSocket stays 0 so the release is silent.
            if (s > 0 && StaffSockets.canUseRightClick(mc.player)
                    && claims(mc, main, s)) { rmbSocket = s; SocketCastPacket.send(s, true); }
        } else if (!rmb && rmbWas && rmbSocket > 0) {
            SocketCastPacket.send(rmbSocket, false);
            rmbSocket = 0;
        }

        lmbWas = lmb;
        rmbWas = rmb;
    }

    /**
     * True iff the button should start this socket's cast: the main hand accepts the socket and the
     * socket holds a spell that will fire. Without a socketed casting stack, melee hand spells never
     * claim; on a socketed stack, a melee spell never claims socket 1.
     */
    private static boolean claims(Minecraft mc, ItemStack main, int socket) {
        // The socket must be accepted by the item actually in the main hand, which need not be the
        // casting stack.
        if (!HandSockets.acceptsSocket(mc.player.getMainHandItem(), socket)) return false;
        if (!StaffSockets.hasSockets(main)) {
            Spell hand = HandSockets.spell(mc.player, socket);
            return hand != null && hand.kind() != Spell.Kind.MELEE;
        }
        Spell s = StaffSockets.spell(main, socket);
        // A melee spell claims any socket except 1, so a plain LMB stays a melee attack.
        return s != null && (s.kind() != Spell.Kind.MELEE || socket != 1);
    }

    /**
     * Cancels the vanilla attack/use (and its swing) in casting mode during gameplay whenever a
     * socket will claim the input, using the same socket election as {@link #poll}.
     */
    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // Same gate as the staff flag in poll; outside it the vanilla action is never touched.
        if (mc.player == null || mc.screen != null || !CastingMode.enabled(mc.player)) return;

        ItemStack main = StaffSockets.castingStack(mc.player);
        boolean shift = modifierDown();
        int socket;
        if (event.isAttack()) {
            socket = shift ? 3 : 1;
        } else if (event.isUseItem()) {
            socket = shift ? 4 : 2;
            if (!shift && heavyOnRmb() && main == mc.player.getMainHandItem()
                    && StaffSockets.hasSockets(main) && StaffSockets.meleeSpell(main) != null) {
                return;   // the main-hand weapon's socketed melee spell keeps the button
            }
            if (!StaffSockets.canUseRightClick(mc.player)) return;
        } else {
            // Other interaction kinds, such as pick-block, pass through.
            return;
        }
        // Only a claimed input is cancelled. This election must stay in step with poll, or a click
        // could be cancelled without casting, or cast and attack at once.
        if (claims(mc, main, socket)) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /** Polls on the mouse event's own frame instead of waiting for the next tick; a claimed press
     *  is handed to {@link IronCastInput}. */
    @SubscribeEvent
    public static void onSocketMouse(InputEvent.MouseButton.Post event) {
        // Repeat actions are ignored; only press and release edges drive poll.
        if (event.getAction() != InputConstants.PRESS && event.getAction() != InputConstants.RELEASE) return;
        Minecraft mc = Minecraft.getInstance();
        boolean lmb = mc.options.keyAttack.matchesMouse(event.getButton());
        boolean rmb = mc.options.keyUse.matchesMouse(event.getButton());
        if (!lmb && !rmb) return;
        boolean down = event.getAction() == InputConstants.PRESS;
        // The button that did not change keeps its last state, so it produces no edge.
        poll(mc, lmb ? down : lmbWas, rmb ? down : rmbWas);
        // Only a press that just latched a socket is handed over.
        if (down && ((lmb && lmbSocket > 0) || (rmb && rmbSocket > 0))) {
            IronCastInput.claimMouse(event.getButton());
        }
    }

    /** Keyboard twin of {@link #onSocketMouse} for key-bound attack/use mappings. */
    @SubscribeEvent
    public static void onSocketKey(InputEvent.Key event) {
        if (event.getAction() != InputConstants.PRESS && event.getAction() != InputConstants.RELEASE) return;
        Minecraft mc = Minecraft.getInstance();
        boolean lmb = mc.options.keyAttack.matches(event.getKey(), event.getScanCode());
        boolean rmb = mc.options.keyUse.matches(event.getKey(), event.getScanCode());
        if (!lmb && !rmb) return;
        boolean down = event.getAction() == InputConstants.PRESS;
        poll(mc, lmb ? down : lmbWas, rmb ? down : rmbWas);
        if (down && ((lmb && lmbSocket > 0) || (rmb && rmbSocket > 0))) {
            IronCastInput.claimKey(event.getKey(), event.getScanCode());
        }
    }

    /** Drop every held cast and clear the button state. */
    private static void releaseAll() {
        // Each latched socket gets its stop packet before being cleared.
        if (lmbSocket > 0) { SocketCastPacket.send(lmbSocket, false); lmbSocket = 0; }
        if (rmbSocket > 0) { SocketCastPacket.send(rmbSocket, false); rmbSocket = 0; }
        lmbWas = false;
        rmbWas = false;
    }

    /**
     * True when Epic Fight's weapon innate skill key is bound to the right mouse button.
     */
    private static boolean heavyOnRmb() {
        try {
            InputConstants.Key k = EpicFightKeyMappings.WEAPON_INNATE_SKILL.getKey();
            return k.getType() == InputConstants.Type.MOUSE && k.getValue() == GLFW.GLFW_MOUSE_BUTTON_RIGHT;
        } catch (RuntimeException | LinkageError e) {
            return false;   // mapping unresolvable → treat the heavy as not on RMB
        }
    }

    /**
     * Physical button/key state read straight from GLFW, bypassing {@code KeyMapping.isDown()}.
     * Handles mouse- and keyboard-bound mappings.
     */
    private static boolean physicalDown(Minecraft mc, KeyMapping key) {
        InputConstants.Key k = key.getKey();
        long window = mc.getWindow().getWindow();
        if (k.getType() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(window, k.getValue()) == GLFW.GLFW_PRESS;
        }
        // An unbound mapping reports GLFW_KEY_UNKNOWN, which glfwGetKey does not accept, so it
        // counts as up.
        return k.getValue() != GLFW.GLFW_KEY_UNKNOWN && GLFW.glfwGetKey(window, k.getValue()) == GLFW.GLFW_PRESS;
    }

    /** A logout mid-hold must not resume on a stale release. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Reset without sending packets. Starting from all-false also means the first poll after
        // joining sends a modifier packet only if the modifier is held.
        lmbWas = rmbWas = modWas = false;
        lmbSocket = rmbSocket = 0;
    }
}
