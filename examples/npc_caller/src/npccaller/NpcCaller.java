/*
 * Registers a /npc command whose one word argument either names a spell or is "cancel". Each run
 * takes the first non-player living entity found within 16 blocks of the caller's bounding box.
 * For a spell id it reports NpcCasting's support, cost and forecast, then starts the cast at the
 * player and pays from the static mana pool. In every case it ends by reporting whether the mob is
 * busy and how much mana is left.
 */
package npccaller;

import com.bk.spellcraft.spell.NpcCasting;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.util.Arrays;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * An example of another mod that uses the NPC casting calls: its command "/npc <spell>" makes the nearest mob cast the
 * spell at the player through NpcCasting (with 100 mana, paid from a pool of its own), "/npc cancel" stops it.
 */
@Mod("npc_caller")
public final class NpcCaller {
    /**
     * Shared by every run and every mob; the payment callback subtracts each cost before testing,
     * e.g. 100 and a cost of 30 leaves 70 and approves.
     */
    private static double mana = 100;

    public NpcCaller() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> e.getDispatcher().register(Commands.literal("npc")
                .then(Commands.argument("spell", StringArgumentType.word()).executes(c -> {
                    String id = StringArgumentType.getString(c, "spell");
                    ServerPlayer player = c.getSource().getPlayerOrException();
                    // orElseThrow throws when no such entity is in range, so the command stops
                    // before sending any reply.
                    LivingEntity mob = c.getSource().getLevel().getEntitiesOfClass(LivingEntity.class,
                            player.getBoundingBox().inflate(16), x -> !(x instanceof Player)).stream().findFirst().orElseThrow();
                    if (id.equals("cancel")) NpcCasting.cancel(mob);
                    else say(c.getSource(), id + ": supported " + NpcCasting.supported(id) + ", cost " + NpcCasting.cost(mob, id, 1)
                            + ", forecast " + Arrays.toString(NpcCasting.forecast(mob, player, id, false)) + ", begin "
                            + NpcCasting.begin(mob, player, id, false, mana, cost -> (mana -= cost) >= 0));
                    say(c.getSource(), "busy " + NpcCasting.busy(mob) + ", mana " + mana);
                    return 1;
                }))));
    }

    private static void say(CommandSourceStack source, String line) { source.sendSuccess(() -> Component.literal(line), false); }
}
