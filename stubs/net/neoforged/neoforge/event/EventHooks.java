// Stand-in for NeoForge's EventHooks: fires the game-bus events for explosions, mob griefing and item tooltips.
package net.neoforged.neoforge.event;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class EventHooks {
    /** Posts ExplosionEvent.Start; true when a listener cancelled the explosion. */
    public static boolean onExplosionStart(Level level, Explosion explosion) {
        return NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, explosion)).isCanceled();
    }

    /** Posts ExplosionEvent.Detonate over the explosion's block list and the given entity list. */
    public static void onExplosionDetonate(Level level, Explosion explosion, List<Entity> list, double diameter) {
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, list));
    }

    /** Whether the entity may change terrain: the mobGriefing game rule. */
    public static boolean canEntityGrief(Level level, Entity entity) {
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    /** Posts ItemTooltipEvent over the tooltip's lines, which listeners may add to. */
    public static void onItemTooltip(ItemStack stack, Player player, List<Component> lines) {
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, player, lines));
    }
}
