/*
 * Turns cast, alternate-cast and quick-cast key states into press and release packets, one per
 * edge. Input events queue state changes into Edges objects; the client tick replays each queue
 * through pollEdges, which sends a press only while casting is allowed and a release for every
 * press it sent. All state is static and bound to one player/level pair by claimInputOwner; a new
 * pair, an open screen or a logout resets it and drains pending clicks. The tick also sends
 * casting-mode toggles and opens the spell menu, and scrolling with the modifier held cycles the
 * selected spell.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.network.CastPacket;
import com.bk.spellcraft.network.CastingModePacket;
import com.bk.spellcraft.network.CyclePacket;
import com.bk.spellcraft.network.QuickCastPacket;
import com.bk.spellcraft.spell.CastingMode;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import org.lwjgl.glfw.GLFW;

/**
 * クライアントのキャスト入力。
 *  - 押下/離上の **エッジ** だけを {@link CastPacket} / {@link QuickCastPacket} で送る。
 *  - 送信済みの押下には、入力が受け付けられなくなった時も離上を送る。
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "bks_spellcraft")
public final class SpellInput {

    /** 入力イベントで観測した押下/離上の変化を次の tick まで溜めるキュー。 */
    private static final class Edges {
        /**
         * States in arrival order, count of them queued; the 64-entry limit is handled in state.
         */
        final boolean[] values = new boolean[64];
        int count;
        /**
         * Last state queued or seeded, so repeated reports of the same state add nothing.
         */
        boolean observed;
        /**
         * Set when an input event touched this key since the last poll, even if no change was
         * queued; pollEdges reads it to tell an unobserved click apart.
         */
        boolean event;

        void reset(boolean pressed) {
            count = 0;
            observed = pressed;
            event = false;
        }

        void state(boolean pressed) {
            if (pressed == observed) return;
            observed = pressed;
            if (count < values.length) values[count++] = pressed;
            else values[values.length - 1] = pressed; // 満杯: 最新の状態だけを保つ
        }

        void capture(boolean pressed) {
            event = true;
            state(pressed);
        }

        /**
         * Drops the queue and adopts the current state; if a press was sent, one release is
         * queued. Example: press sent, screen opens: values [false], count 1, so the next poll
         * sends the release.
         */
        void blocked(boolean pressed, boolean wasSent) {
            reset(pressed);
            event = true; // 送信禁止中の click を次の有効 tick へ漏らさない
            if (wasSent) { values[0] = false; count = 1; }
        }
    }

    /**
     * One queue per entry of SpellKeys.QUICK, same index.
     */
    private static final Edges[] quickEdges = createQuickEdges();
    private static final Edges castEdges = new Edges();

    /**
     * castWasDown is the state the last poll ended on; castSent stays true while a press packet
     * has no matching release yet.
     */
    private static boolean castWasDown;
    private static boolean castSent;
    /**
     * Per quick key, same meaning as the cast pair, sized from SpellKeys.QUICK.
     */
    private static final boolean[] quickWasDown = new boolean[SpellKeys.QUICK.length];
    private static final boolean[] quickSent = new boolean[SpellKeys.QUICK.length];

    private static Edges[] createQuickEdges() {
        Edges[] out = new Edges[SpellKeys.QUICK.length];
        for (int i = 0; i < out.length; i++) out[i] = new Edges();
        return out;
    }

    private static Player inputPlayer;
    private static ClientLevel inputLevel;
    /**
     * claimInputOwner drains the click counted for the press that triggered it, so these flags
     * carry a menu or mode press through to the next tick.
     */
    private static boolean firstMenuClick;
    private static boolean firstModeClick;

    /**
     * Either cast binding held counts as cast down.
     */
    private static boolean castDown() {
        return SpellKeys.CAST.isDown() || SpellKeys.CAST_ALT.isDown();
    }

    /** プレイヤー/レベルが変わったら入力状態をリセットする。変わった時は true。 */
    private static boolean claimInputOwner(Minecraft mc) {
        // Identity check on both; the first call with no player and no level leaves ownership
        // unchanged.
        if (inputPlayer == mc.player && inputLevel == mc.level) return false;
        inputPlayer = mc.player;
        inputLevel = mc.level;
        firstMenuClick = false;
        firstModeClick = false;
        castSent = false;
        // Seeded from the live key state so a key already held is not read as a new press.
        castWasDown = castDown();
        castEdges.reset(castWasDown);
        for (int i = 0; i < quickEdges.length; i++) {
            quickSent[i] = false;
            quickWasDown[i] = SpellKeys.QUICK[i].isDown();
            quickEdges[i].reset(quickWasDown[i]);
        }
        drainClicks();
        return true;
    }

    /** 入力を受け付けない間は、キーの現在状態と送信済み押下の離上だけを残す。 */
    private static void blockedInput(Minecraft mc) {
        // Claims first, so a player or level change while blocked still resets before blocked
        // queues the release.
        claimInputOwner(mc);
        castEdges.blocked(castDown(), castSent);
        for (int i = 0; i < quickEdges.length; i++) {
            quickEdges[i].blocked(SpellKeys.QUICK[i].isDown(), quickSent[i]);
        }
    }

    @SubscribeEvent
    public static void onCastMouse(InputEvent.MouseButton.Post event) {
        // Repeats are ignored; only press and release matter.
        if (event.getAction() != GLFW.GLFW_PRESS && event.getAction() != GLFW.GLFW_RELEASE) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null) {
            blockedInput(mc);
            return;
        }

        boolean fresh = claimInputOwner(mc);
        boolean suppress = false;
        // Only the press that caused an ownership change can set the first-click flags.
        if (fresh && event.getAction() == GLFW.GLFW_PRESS) {
            firstMenuClick = SpellKeys.MENU.isDown() && SpellKeys.MENU.matchesMouse(event.getButton());
            firstModeClick = SpellKeys.CASTING_MODE.isDown()
                    && SpellKeys.CASTING_MODE.matchesMouse(event.getButton());
        }
        if (SpellKeys.CAST.matchesMouse(event.getButton())
                || SpellKeys.CAST_ALT.matchesMouse(event.getButton())) {
            // A fresh press rewinds the seeded state to not-down, so the press that triggered the
            // reset still produces an edge.
            captureCast(fresh && event.getAction() == GLFW.GLFW_PRESS);
            // Claims the button only on a press that may cast and whose matching binding is really
            // held; the claim goes to IronCastInput.claimMouse.
            suppress = event.getAction() == GLFW.GLFW_PRESS
                    && mayCast(mc, ClientSpellState.selectedId())
                    && ((SpellKeys.CAST.matchesMouse(event.getButton()) && SpellKeys.CAST.isDown())
                            || (SpellKeys.CAST_ALT.matchesMouse(event.getButton()) && SpellKeys.CAST_ALT.isDown()));
        }
        for (int i = 0; i < quickEdges.length; i++) {
            if (SpellKeys.QUICK[i].matchesMouse(event.getButton())) {
                captureQuick(i, fresh && event.getAction() == GLFW.GLFW_PRESS);
                // Fewer quick entries than keys yields null, and mayCast then depends only on the
                // casting mode.
                String spellId = i < ClientSpellState.quick().size() ? ClientSpellState.quick().get(i) : null;
                suppress |= event.getAction() == GLFW.GLFW_PRESS && SpellKeys.QUICK[i].isDown() && mayCast(mc, spellId);
            }
        }
        if (suppress) IronCastInput.claimMouse(event.getButton());
    }

    /**
     * Same flow as the mouse handler, matching bindings by key code and scan code and claiming
     * through IronCastInput.claimKey.
     */
    @SubscribeEvent
    public static void onCastKey(InputEvent.Key event) {
        if (event.getAction() != GLFW.GLFW_PRESS && event.getAction() != GLFW.GLFW_RELEASE) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null) {
            blockedInput(mc);
            return;
        }

        boolean fresh = claimInputOwner(mc);
        boolean suppress = false;
        if (fresh && event.getAction() == GLFW.GLFW_PRESS) {
            firstMenuClick = SpellKeys.MENU.isDown() && SpellKeys.MENU.matches(event.getKey(), event.getScanCode());
            firstModeClick = SpellKeys.CASTING_MODE.isDown()
                    && SpellKeys.CASTING_MODE.matches(event.getKey(), event.getScanCode());
        }
        if (SpellKeys.CAST.matches(event.getKey(), event.getScanCode())
                || SpellKeys.CAST_ALT.matches(event.getKey(), event.getScanCode())) {
            captureCast(fresh && event.getAction() == GLFW.GLFW_PRESS);
            suppress = event.getAction() == GLFW.GLFW_PRESS
                    && mayCast(mc, ClientSpellState.selectedId())
                    && ((SpellKeys.CAST.matches(event.getKey(), event.getScanCode()) && SpellKeys.CAST.isDown())
                            || (SpellKeys.CAST_ALT.matches(event.getKey(), event.getScanCode()) && SpellKeys.CAST_ALT.isDown()));
        }
        for (int i = 0; i < quickEdges.length; i++) {
            if (SpellKeys.QUICK[i].matches(event.getKey(), event.getScanCode())) {
                captureQuick(i, fresh && event.getAction() == GLFW.GLFW_PRESS);
                String spellId = i < ClientSpellState.quick().size() ? ClientSpellState.quick().get(i) : null;
                suppress |= event.getAction() == GLFW.GLFW_PRESS && SpellKeys.QUICK[i].isDown() && mayCast(mc, spellId);
            }
        }
        if (suppress) IronCastInput.claimKey(event.getKey(), event.getScanCode());
    }

    /**
     * freshPress rewinds both the last-seen state and the queue so the current press queues as a
     * change.
     */
    private static void captureCast(boolean freshPress) {
        if (freshPress) {
            castWasDown = false;
            castEdges.reset(false);
        }
        castEdges.capture(castDown());
    }

    private static void captureQuick(int index, boolean freshPress) {
        if (freshPress) {
            quickWasDown[index] = false;
            quickEdges[index].reset(false);
        }
        quickEdges[index].capture(SpellKeys.QUICK[index].isDown());
    }

    /**
     * index -1 means the cast key, otherwise a quick key. Each queued state is replayed: a rising
     * edge sends a press if allowed; a release or a disallowed state sends a release only for a
     * sent press. Example: queue [true, false], previous false, allowed: press then release; not
     * allowed: nothing is sent.
     */
    private static void pollEdges(Edges touches, int index, boolean down, boolean hasClick, boolean allowedNow) {
        boolean previous = index < 0 ? castWasDown : quickWasDown[index];
        boolean isSent = index < 0 ? castSent : quickSent[index];
        boolean event = touches.event;
        // The live state is queued last, so a change no event reported is still replayed.
        touches.state(down);
        for (int i = 0; i < touches.count; i++) {
            boolean pressed = touches.values[i];
            if (pressed && !previous && allowedNow) {
                sendEdge(index, true);
                isSent = true;
            } else if (isSent && (!pressed || !allowedNow)) {
                sendEdge(index, false);
                isSent = false;
            }
            previous = pressed;
        }
        // A press still open when casting became disallowed is released even without a key change.
        if (isSent && !allowedNow) { sendEdge(index, false); isSent = false; }
        // エッジを観測できなかったクリックは押下+離上として送る。
        if (touches.count == 0 && !event && hasClick && !down && !previous && allowedNow) {
            sendEdge(index, true);
            sendEdge(index, false);
        }
        touches.count = 0;
        touches.event = false;
        // Write back the ending state so the next poll compares against it.
        if (index < 0) { castWasDown = previous; castSent = isSent; }
        else { quickWasDown[index] = previous; quickSent[index] = isSent; }
    }

    private static void sendEdge(int index, boolean activate) {
        if (index < 0) CastPacket.send(activate);
        else QuickCastPacket.send(index, activate);
    }

    private SpellInput() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Key conflicts are resolved and ownership claimed before anything reads key state this
        // tick.
        Minecraft mc = Minecraft.getInstance();
        DefaultKeyConflicts.resolve(mc);
        claimInputOwner(mc);

        // メニュー表示中: 全キーの押下状態とクリックを捨てる (ゲームに触らせない)。
        if (mc.player == null || mc.level == null || mc.screen != null) {
            releaseAndDrain(mc);
            return;
        }

        // A mode press replayed from an ownership change, like any later mode click, is not sent
        // while reservedSkillMenuChord reports true.
        if (firstModeClick && !DefaultKeyConflicts.reservedSkillMenuChord()) {
            CastingModePacket.send();
        }
        firstModeClick = false;
        while (SpellKeys.CASTING_MODE.consumeClick()) {
            if (!DefaultKeyConflicts.reservedSkillMenuChord()) CastingModePacket.send();
        }

        // Each menu click sets a new SpellMenuScreen; the check below then ends the tick.
        if (firstMenuClick) mc.setScreen(new SpellMenuScreen());
        firstMenuClick = false;
        while (SpellKeys.MENU.consumeClick()) {
            mc.setScreen(new SpellMenuScreen());
        }
        // メニューを開いたらこの tick の入力は終わり。
        if (mc.screen != null) {
            // Releases sent presses and drains the clicks of this tick.
            releaseAndDrain(mc);
            return;
        }

        // Clicks are drained every tick so none carry over; both cast bindings feed one click
        // flag.
        boolean castClick = consumeClicks(SpellKeys.CAST);
        castClick |= consumeClicks(SpellKeys.CAST_ALT);
        consumeClicks(SpellKeys.CYCLE_MODIFIER);   // 修飾キー: 単独クリックでも消費するだけ
        // The cast key is allowed by the selected spell; each quick key by its own quick slot's
        // spell.
        pollEdges(castEdges, -1, castDown(), castClick, mayCast(mc, ClientSpellState.selectedId()));
        for (int i = 0; i < SpellKeys.QUICK.length; i++) {
            boolean quickClick = consumeClicks(SpellKeys.QUICK[i]);
            String spellId = i < ClientSpellState.quick().size() ? ClientSpellState.quick().get(i) : null;
            pollEdges(quickEdges[i], i, SpellKeys.QUICK[i].isDown(), quickClick, mayCast(mc, spellId));
        }
    }

    /**
     * Drains every pending click and reports whether there was at least one.
     */
    private static boolean consumeClicks(KeyMapping key) {
        boolean clicked = false;
        while (key.consumeClick()) clicked = true;
        return clicked;
    }

    /** 入力を捨てる: 送信済みのキーは離上を送り、クリックを消費する。 */
    private static void releaseAndDrain(Minecraft mc) {
        // A release is sent only when a press is open and a player exists; the state is then
        // re-seeded from the live key.
        if (castSent && mc.player != null) CastPacket.send(false);
        castSent = false;
        castWasDown = castDown();
        castEdges.reset(castWasDown);
        releaseQuickKeys();
        drainClicks();
    }

    private static boolean mayCast(Minecraft mc, String selectedSpellId) {
        // weapon_art may be cast with casting mode off.
        return "weapon_art".equals(selectedSpellId) || CastingMode.enabled(mc.player);
    }

    /** 送信済みのクイックキャストに離上を送り、状態を現在のキーに合わせる。 */
    private static void releaseQuickKeys() {
        for (int i = 0; i < quickWasDown.length; i++) {
            // Releases only presses that were sent; every queue is re-seeded from its live key.
            if (quickSent[i] && Minecraft.getInstance().player != null) QuickCastPacket.send(i, false);
            quickSent[i] = false;
            quickWasDown[i] = SpellKeys.QUICK[i].isDown();
            quickEdges[i].reset(quickWasDown[i]);
        }
    }

    private static void drainClicks() {
        // Drops replayed first clicks too, so nothing from before a reset reaches the tick.
        firstMenuClick = false;
        firstModeClick = false;
        while (SpellKeys.CASTING_MODE.consumeClick()) { }
        while (SpellKeys.CAST.consumeClick()) { }
        while (SpellKeys.CAST_ALT.consumeClick()) { }
        while (SpellKeys.CYCLE_MODIFIER.consumeClick()) { }
        while (SpellKeys.MENU.consumeClick()) { }
        for (KeyMapping k : SpellKeys.QUICK) while (k.consumeClick()) { }
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Scroll is taken only in game, in casting mode, with the modifier held.
        if (mc.player == null || mc.screen != null) return;
        if (!CastingMode.enabled(mc.player)) return;
        if (!modifierDown(mc)) return;
        // Cancelled before the count check, so the scroll is consumed even with one or no spell to
        // cycle.
        event.setCanceled(true);
        if (ClientSpellState.scrollCount() <= 1) return;
        double dy = event.getScrollDeltaY();
        if (dy == 0) return;
        // Scroll up steps -1, scroll down +1.
        CyclePacket.send(dy > 0 ? -1 : 1);
    }

    private static boolean modifierDown(Minecraft mc) {
        // Modifier state is read from StaffInput.
        return StaffInput.modifierDown();
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears all key state without sending releases, and forgets the owner so the next player
        // or level starts fresh.
        ClientSpellState.clear();
        // キー状態を捨てる: 再ログイン後に幽霊の「押されている」で射出させないため。
        castWasDown = false;
        castSent = false;
        Arrays.fill(quickWasDown, false);
        Arrays.fill(quickSent, false);
        inputPlayer = null;
        inputLevel = null;
        castEdges.reset(false);
        firstMenuClick = false;
        firstModeClick = false;
        for (Edges touches : quickEdges) touches.reset(false);
    }
}
