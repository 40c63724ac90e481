// Stand-in for Minecraft's CommandSourceStack (the game isn't available here): who runs a command, with what
// permission; its replies go to the player's chat and are recorded (successLines / failureLines) for the launcher.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class CommandSourceStack {
    private final MinecraftServer server;
    @Nullable private final Entity entity;
    private final int permissionLevel;
    public final List<String> successLines = new ArrayList<>(), failureLines = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, @Nullable Entity entity, int permissionLevel) {
        this.server = server; this.entity = entity; this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return entity != null && entity.level() instanceof ServerLevel l ? l : server.overworld(); }
    @Nullable public Entity getEntity() { return entity; }
    @Nullable public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /** Tells the source the command worked (the player sees it in chat). */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // The broadcastToAdmins flag is ignored here, whereas in the game a true value also relays
        // the message to server operators.
        Component c = message.get();
        successLines.add(c.getString());
        if (entity instanceof Player p) p.sendSystemMessage(c);
    }
    /** Tells the source the command failed (the player sees it in chat, in red in the game). */
    public void sendFailure(Component message) {
        failureLines.add(message.getString());
        if (entity instanceof Player p) p.sendSystemMessage(message);
    }
}
