/*
 * Calls the mothership's laser target checks directly on entities the test summons. It registers
 * the spore:scent entity type when the registry lacks it, so that scents can be summoned. It then
 * puts stationTargetAvailable and doomsdayDamage to a ship, a flak vehicle, two scents and the
 * creative player, to show who may aim and fire the laser and who may be hit.
 */
package com.telrelin.doggiesnewvehicle.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Harbinger.Spore.Sentities.Utility.ScentEntity;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import example.Host;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import org.junit.jupiter.api.Test;

/** The mothership's laser target policy through its station check and doomsday hits. */
class MothershipLaserTargetTest {
    private static final ResourceLocation SCENT = ResourceLocation.parse("spore:scent");
    /**
     * Set in the test rather than at construction, so it exists before the scent type is
     * registered.
     */
    private Host host;

    private Entity summon(String id, String at) {
        // Returns the last entity in the level's iteration order, which is taken to be the one
        // just summoned.
        host.run("summon " + id + " " + at);
        Entity last = null;
        for (Entity entity : host.level.getEntities().getAll()) last = entity;
        return last;
    }

    @Test
    void laserStationMayTargetVehiclesAndSporeScentsButNotCreativePlayers() {
        host = Host.start(true);
        // Registers the scent type only when it is absent, since registering the same key twice
        // would fail.
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(SCENT)) {
            Registry.register(BuiltInRegistries.ENTITY_TYPE, SCENT,
                    EntityType.Builder.<ScentEntity>of(ScentEntity::new, MobCategory.MISC).build(SCENT.toString()));
        }
        Entity ship = summon("doggievehicle:ses_executor_of_truth", "0 100 60");
        Entity flak = summon("doggievehicle:dragon_flak88", "0 64 30");
        Entity scent = summon("spore:scent", "5 64 30");
        Entity spared = summon("spore:scent", "-5 64 30");
        // A single Hit is shared by every doomsday call below; only the shooter, the target and
        // the last flag change between them.
        MothershipDoomsday.Hit hit = new MothershipDoomsday.Hit(1, 100, 50, 4.0, false);

        // The ship may aim at a scent, but a flak vehicle as shooter may neither aim at it nor
        // fire on it.
        assertTrue(MothershipWeapons.stationTargetAvailable(ship, scent));
        assertFalse(MothershipWeapons.stationTargetAvailable(flak, scent), "only a boss may aim the laser");
        assertFalse(MothershipWeapons.doomsdayDamage(flak, scent, hit, false), "nor fire it");

        assertTrue(MothershipWeapons.stationTargetAvailable(ship, flak));
        assertTrue(MothershipWeapons.doomsdayDamage(ship, flak, hit, false));
        // The doomsday hit on the flak vehicle returns true and lowers its health.
        assertTrue(((VehicleEntity) flak).getHealth() < ((VehicleEntity) flak).getMaxHealth());
        // A blast screens with the combat exclusion, under which a scent is never a target.
        assertFalse(MothershipWeapons.doomsdayDamage(ship, spared, hit, true));
        assertFalse(spared.isRemoved());
        // Once discarded, the scent is no longer offered as a station target.
        spared.discard();
        assertFalse(MothershipWeapons.stationTargetAvailable(ship, spared));

        // The creative player can be neither aimed at nor damaged.
        assertFalse(MothershipWeapons.stationTargetAvailable(ship, host.player));
        assertFalse(MothershipWeapons.doomsdayDamage(ship, host.player, hit, false));
    }
}
