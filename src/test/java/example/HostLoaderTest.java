/*
 * Checks through Host console lines that the mods' event subscribers, creative tab listeners, tag
 * data and network handlers are in effect. Each test starts its own Host. Helpers join the output
 * of several lines into one string and find entities by their full registry id string.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.init.ModTags;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** What the loader and the game do for the mods, seen through the mods' own code. */
class HostLoaderTest {
    /**
     * Outputs are appended in order with no separator, so one contains check covers every line.
     */
    private static String run(Host host, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(host.run(line));
        }
        return out.toString();
    }

    /**
     * EntityType.getKey gives the namespaced id, so callers pass strings such as "minecraft:wolf".
     */
    private static List<Entity> all(Host host, String type) {
        List<Entity> found = new ArrayList<>();
        host.level.getEntities().getAll().forEach(e -> {
            if (EntityType.getKey(e.getType()).toString().equals(type)) {
                found.add(e);
            }
        });
        return found;
    }

    /**
     * get(0) throws IndexOutOfBoundsException when no entity has that id.
     */
    private static Entity first(Host host, String type) {
        return all(host, type).get(0);
    }

    /**
     * After two carriers are spawned at z 0 and z 200, a third spawn at z 400 must be refused with
     * the mod's message. Once every carrier is killed and one tick passes, spawning must succeed
     * again, with output containing "riding".
     */
    @Test
    void packagePrivateFleetSubscriberCapsCarriersAndFreesDestroyedSlots() {
        Host host = Host.start(true);
        run(host, "carriercube spawn", "dismount", "tp 0 64 200", "carriercube spawn", "dismount", "tp 0 64 400");
        assertTrue(host.run("carriercube spawn").contains("本维度已有两艘母舰"));
        all(host, "dnvcarriercube:carrier").forEach(Entity::kill);
        host.tick(1);
        assertTrue(host.run("carriercube spawn").contains("riding"));
    }

    /**
     * The vehicle tab's listing must include the carrier, aircraft and Libertad entries.
     */
    @Test
    void contentsListenersPutTheCratesInTheVehicleTab() {
        String tab = Host.start(true).run("tab doggiesnewvehicle:doggies_vehicle");
        assertTrue(tab.contains("dnvcarriercube:carrier") && tab.contains("dnvcarriercube:aircraft") && tab.contains("libertad:libertad"), tab);
    }

    @Test
    void crowbarIsInTheCommonCrowbarTagFromData() {
        // Only the start matters here; the tag check below relies on data loaded during startup.
        Host.start(true);
        assertTrue(new ItemStack(ModItems.CROWBAR.get()).is(ModTags.Items.TOOLS_CROWBAR));
    }

    /**
     * In survival, using the dog milk carton on a wolf must turn the held item into wild_dog_milk.
     * 5 damage must leave a zombie at 15 of its 20 health.
     */
    @Test
    void wolfGivesDogMilkAndZombieTakesDamage() {
        Host host = Host.start(true);
        run(host, "gamemode survival", "summon minecraft:wolf 3 64 3", "give doggiesnewvehicle:dog_milk_carton");
        run(host, "useentity " + first(host, "minecraft:wolf").getId());
        assertEquals("doggiesnewvehicle:wild_dog_milk", BuiltInRegistries.ITEM.getKey(host.player.getMainHandItem().getItem()).toString());
        run(host, "summon minecraft:zombie 5 64 5");
        LivingEntity zombie = (LivingEntity) first(host, "minecraft:zombie");
        run(host, "damage " + zombie.getId() + " 5");
        assertEquals(15.0F, zombie.getHealth());
    }

    /**
     * One ridden tick must write DnvHoverCrewRecovery into the player's persistent data. A
     * dismount must then be answered with exit_unsafe and leave the player on the same platform,
     * checked by identity.
     */
    @Test
    void platformRefusesAnUnsafeDismountAndRemembersTheRideEachPlayerTick() {
        Host host = Host.start(true);
        run(host, "dnv hover_platform create");
        Entity platform = first(host, "doggievehicle:hover_route_platform");
        run(host, "ride " + platform.getId(), "tick 1");
        assertTrue(host.player.getPersistentData().contains("DnvHoverCrewRecovery"));
        assertTrue(host.run("dismount").contains("exit_unsafe"));
        assertTrue(host.player.getVehicle() == platform);
    }

    /**
     * Holding fire while riding the turret must show a superbwarfare:fire_key line in the output
     * and set fireInputDown on the turret. Releasing fire must clear it again.
     */
    @Test
    void fireKeyReachesItsHandlerOnTheServer() {
        Host host = Host.start(true);
        run(host, "summon doggievehicle:jingzhe_turret 3 64 3");
        VehicleEntity turret = (VehicleEntity) first(host, "doggievehicle:jingzhe_turret");
        run(host, "ride " + turret.getId());
        assertTrue(host.run("fire hold").contains("<< superbwarfare:fire_key"));
        assertTrue(turret.fireInputDown());
        run(host, "fire release");
        assertFalse(turret.fireInputDown());
    }
}
