/*
 * Registers an operator-only `/spellcraft aftermath <kind>` branch with one literal for each
 * SlashAftermath.Kind constant, each spawning that effect at the executing player.
 */
package com.bk.spellcraft.command;

import com.bk.spellcraft.vfx.effect.SlashAftermath;
import com.bk.spellcraft.vfx.effect.SlashAftermathFx;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Spawns a slash-aftermath effect of the chosen kind at the commanding player's position. */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class SlashAftermathCommand {
    private SlashAftermathCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        var effects = Commands.literal("aftermath");
        // Each enum constant becomes its own literal, lower-cased with Locale.ROOT so the command
        // names don't depend on the server's locale.
        for (SlashAftermath.Kind kind : SlashAftermath.Kind.values()) {
            effects.then(Commands.literal(kind.name().toLowerCase(Locale.ROOT)).executes(context -> {
                // Throws a CommandSyntaxException when the source is not a player, for example the
                // console.
                ServerPlayer player = context.getSource().getPlayerOrException();
                // The effect sits one block above the player's feet and faces the player's yaw;
                // the last two arguments are passed as they stand.
                SlashAftermathFx.spawn(player.serverLevel(), player.position().add(0.0, 1.0, 0.0),
                        kind, player.getYRot(), 0.0F, 1.0F);
                // Reports one success to Brigadier.
                return 1;
            }));
        }
        event.getDispatcher().register(Commands.literal("spellcraft")
                .requires(source -> source.hasPermission(2))
                .then(effects));
    }
}
