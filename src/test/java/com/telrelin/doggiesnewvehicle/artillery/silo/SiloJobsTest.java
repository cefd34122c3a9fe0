/*
 * Drives the nuclear and dog-egg silos through a started Host by sending command lines and reading
 * back the text each one returns. The helpers build on each other in order: deploy places and
 * unfolds the silo, charge and ready then load and power it, target binds an indicator and aims
 * it, and fire shoots and returns the text of the next ten ticks. Each test reuses these helpers
 * and then checks message keys under the NUCLEAR prefix, entities found by a scan of the level, or
 * block states. One Host per test instance holds the level and the player that every command acts
 * on.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrelin.doggiesnewvehicle.artillery.DnvArtilleryItems;

import example.Host;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.ChestMenu;

import org.junit.jupiter.api.Test;

/** The nuclear and dog-egg silos from the deployer to the impact, their remotes, packing and the dog milk. */
class SiloJobsTest {
    /**
     * Prefix of the lines that carry the silo's message keys in command output, so a test can
     * write NUCLEAR + "fire_accepted".
     */
    private static final String NUCLEAR = "> message.doggiesnewvehicle.nuclear.";
    private final Host host = Host.start(true);

    /**
     * Returns the first entity of the type in the level's iteration order, or null when there is
     * none.
     */
    private <T extends Entity> T find(Class<T> type) {
        for (Entity entity : host.level.getEntities().getAll()) {
            if (type.isInstance(entity)) return type.cast(entity);
        }
        return null;
    }

    private Zombie zombie(int z) {
        // Summon puts a whole-number x or z at the block centre, so the zombie for z = 300 stands
        // at 300.5; the match below uses that to pick out this zombie from any others.
        host.run("summon minecraft:zombie 0 64 " + z);
        for (Entity entity : host.level.getEntities().getAll()) {
            if (entity instanceof Zombie zombie && zombie.getZ() == z + 0.5) return zombie;
        }
        return null;
    }

    /** The deployer's container at 0 63 0, unfolded by the crowbar from outside the shaft. */
    private NuclearSiloEntity deploy(String kind) {
        // The deployer is used on the block at 0 63 0, which puts the container on 0 64 0.
        host.run("give doggiesnewvehicle:" + kind + "_silo_deployer");
        host.run("useon 0 63 0");
        host.run("give superbwarfare:crowbar");
        // Moves the player out of the shaft before the crowbar is used; from inside it the unfold
        // is refused with unfold_entity_detail, as the first test shows.
        host.run("tp 14 64 0");
        host.run("useon 0 64 0");
        // Eighty ticks let the unfold finish and spawn the silo entity before find looks for it.
        host.run("tick 80");
        return find(NuclearSiloEntity.class);
    }

    /** Charges the shot cost at the silo's input cap of 4000 FE a tick. */
    private void charge(NuclearSiloEntity silo) {
        // Feeds 4000 FE a tick until shotFE is reached, rounding up to whole steps; for a cost of
        // 10000 the loop runs at fe = 0, 4000 and 8000 and delivers 12000.
        for (int fe = 0; fe < NuclearRules.DEFAULT.shotFE(); fe += 4000) {
            host.run("charge " + silo.getId() + " 4000");
            host.run("tick 1");
        }
    }

    /** Loaded, charged and readied at once, as the creative command does. */
    private NuclearSiloEntity ready(String kind) {
        NuclearSiloEntity silo = deploy(kind);
        // Loads the missile that matches the kind, so "dogegg" loads
        // doggiesnewvehicle:dogegg_missile.
        host.run("load " + silo.getId() + " doggiesnewvehicle:" + kind + "_missile 1");
        charge(silo);
        host.run("dnv nuclear ready");
        return silo;
    }

    /** Binds a held artillery indicator to the silo and uses it on the target block; returns what the player was told. */
    private String target(NuclearSiloEntity silo, int z) {
        // A fresh indicator is given on each call; using it on the silo binds it, and using it on
        // a block aims it.
        host.run("give superbwarfare:artillery_indicator");
        host.run("useentity " + silo.getId());
        return host.run("useon 0 63 " + z);
    }

    /**
     * The fire command's own output is discarded; the silo's reply is read from the ten ticks that
     * follow.
     */
    private String fire() {
        host.run("fire");
        return host.run("tick 10");
    }

    @Test
    void deployerPlacesTheContainerAndTheCrowbarUnfoldsItOnlyWithTheShaftClear() {
        host.run("give doggiesnewvehicle:nuclear_silo_deployer");
        host.run("useon 0 63 0");
        assertEquals("superbwarfare:container", BuiltInRegistries.BLOCK.getKey(host.level.getBlockState(new BlockPos(0, 64, 0)).getBlock()).toString());
        host.run("give superbwarfare:crowbar");
        // The player is still at the container, so the unfold is refused.
        assertTrue(host.run("useon 0 64 0").contains(NUCLEAR + "unfold_entity_detail"), "the player stands in the shaft");
        host.run("tp 14 64 0");
        assertTrue(host.run("useon 0 64 0").contains(NUCLEAR + "unfold_started"));
        // "+ #" in the tick output marks a spawned entity, here the unfolded silo.
        assertTrue(host.run("tick 80").contains("+ #") && find(NuclearSiloEntity.class) != null);
    }

    @Test
    void theOwnersEmptyHandOpensTheSiloMenuOverItsAmmunitionAndAnotherPlayersIsRefused() {
        NuclearSiloEntity silo = deploy("nuclear");
        host.run("load " + silo.getId() + " doggiesnewvehicle:nuclear_missile 1");
        // Slot 5 is expected to be empty, because only an empty hand opens the menu.
        host.run("slot 5");
        host.run("useentity " + silo.getId());
        assertTrue(host.run("screen").contains("ContainerScreen"));
        Container items = ((ChestMenu) host.player.containerMenu).getContainer();
        // The silo's menu is a chest menu over nine ammunition slots, and the missile loaded above
        // must fill one of them.
        assertEquals(9, items.getContainerSize());
        assertFalse(items.isEmpty());
        host.run("esc");
        // Switches to a second player, who is not the owner and so is refused with FAIL and gets
        // no menu.
        host.run("player Other");
        host.run("slot 5");
        assertTrue(host.run("useentity " + silo.getId()).contains("FAIL"));
        assertNull(host.player.containerMenu);
    }

    @Test
    void deploymentRemoteBindsNearRefusesFromAfarAndClearsWhenSneaking() {
        host.run("give doggiesnewvehicle:nuclear_silo_deployer");
        host.run("useon 0 63 0");
        host.run("give doggiesnewvehicle:nuclear_deployment_remote");
        // The remote is used on the unplaced container, not on a silo entity, and binds to that
        // block.
        assertTrue(host.run("useon 0 64 0").contains(NUCLEAR + "remote_bound"));
        assertTrue(host.run("tooltip").contains("  Nuclear remote bound: minecraft:overworld 0 64 0\n"));
        // Sixty blocks away the bound remote refuses with remote_range; sneaking then clears the
        // binding.
        host.run("tp 60 64 0");
        assertTrue(host.run("use").contains(NUCLEAR + "remote_range"));
        host.run("sneak on");
        assertTrue(host.run("use").contains(NUCLEAR + "remote_cleared"));
    }

    @Test
    void aLoadedChargedSiloIsReadyAfterItsReloadAndRefusesWrongAmmunitionOrNoEnergy() {
        NuclearSiloEntity silo = deploy("nuclear");
        // The wrong missile is loaded, and 1720 ticks are waited so that a refusal cannot come
        // from a reload still running.
        host.run("load " + silo.getId() + " doggiesnewvehicle:dogegg_missile 1");
        host.run("tick 1720");
        target(silo, 300);
        assertTrue(fire().contains(NUCLEAR + "indicator_ammo"), "a dog-egg missile is no nuclear ammunition");
        host.run("load " + silo.getId() + " doggiesnewvehicle:nuclear_missile 1");
        host.run("tick " + NuclearRules.DEFAULT.reloadTicks());
        // Now the right missile is loaded and its reload is over, but no energy has been fed, so
        // the energy status is reported.
        assertTrue(fire().contains(NUCLEAR + "indicator_energy_status"));
        charge(silo);
        // Once charged, the silo is already ready on its own, and the creative command reports
        // creative_already_ready.
        assertTrue(host.run("dnv nuclear ready").contains(NUCLEAR + "creative_already_ready"));
    }

    @Test
    void creativeReadyCommandReadiesOnceAndIsRefusedInSurvival() {
        NuclearSiloEntity silo = deploy("nuclear");
        host.run("load " + silo.getId() + " doggiesnewvehicle:nuclear_missile 1");
        assertTrue(host.run("dnv nuclear ready").contains(NUCLEAR + "creative_ready"));
        assertTrue(host.run("dnv nuclear ready").contains(NUCLEAR + "creative_already_ready"));
        host.run("gamemode survival");
        // In survival the command fails, and the host prefixes such output with "! ".
        assertTrue(host.run("dnv nuclear ready").startsWith("! "));
    }

    @Test
    void indicatorFireFliesTheMissileAndItsImpactKillsIrradiatesDigsAndBurns() {
        NuclearSiloEntity silo = ready("nuclear");
        // A target 6000 blocks off is out of range; the later target at 300 is accepted.
        assertTrue(target(silo, 6000).contains(NUCLEAR + "indicator_range"));
        // The near zombie stands on the target; the far one is 80 blocks away, and the test
        // expects it to survive but carry radiation.
        Zombie near = zombie(300), far = zombie(380);
        target(silo, 300);
        assertTrue(fire().contains(NUCLEAR + "fire_accepted"));
        host.run("tick 300");
        // After 300 ticks the missile is still flying and above y 200.
        assertTrue(find(NuclearMissileEntity.class).getY() > 200, "climbing");
        host.run("tick 60");
        assertNull(find(NuclearMissileEntity.class), "landed");
        assertFalse(near.isAlive());
        assertTrue(far.isAlive() && far.hasEffect(NuclearEffects.RADIATION));
        assertTrue(host.level.getBlockState(new BlockPos(0, 63, 300)).isAir(), "the crater");
        boolean fire = false;
        // Scans a box from x -40 to 40, z 260 to 340 and y 30 to 69 around the impact at 0 63 300,
        // and stops at the first residual fire block.
        for (int x = -40; x <= 40 && !fire; x++) {
            for (int z = 260; z <= 340 && !fire; z++) {
                for (int y = 30; y < 70 && !fire; y++) {
                    fire = host.level.getBlockState(new BlockPos(x, y, z)).is(NuclearResidualFire.FIRE.get());
                }
            }
        }
        assertTrue(fire, "residual fire");
    }

    @Test
    void aLaserHitsTheMissileInFlightAtItsFullAmount() {
        NuclearSiloEntity silo = ready("nuclear");
        target(silo, 300);
        fire();
        host.run("tick 300");
        NuclearMissileEntity missile = find(NuclearMissileEntity.class);
        // The laser damage type must go through in full: 5 applied and exactly 5 taken from
        // MAX_HEALTH.
        assertTrue(host.run("damage " + missile.getId() + " 5 superbwarfare:laser").contains("Applied 5.0 damage"));
        assertEquals(NuclearMissileEntity.MAX_HEALTH - 5, missile.getHealth());
    }

    @Test
    void dogEggVacuumPullsHostilesWithin32ToTheCentreAndKillsThem() {
        NuclearSiloEntity silo = ready("dogegg");
        // The inside zombie is 20 blocks from the centre, within the 32 of the test's name; the
        // outside one is 40 blocks away, beyond it.
        Zombie inside = zombie(320), outside = zombie(340);
        target(silo, 300);
        fire();
        // Steps one tick at a time, up to 600, until the vacuum entity appears, so the pull is
        // measured from its first tick.
        for (int i = 0; i < 600 && find(VacuumEffectEntity.class) == null; i++) host.run("tick 1");
        // The distance is taken at the zombie's own height, so only horizontal travel counts;
        // under a quarter of the squared start means it more than halved.
        double start = inside.distanceToSqr(0.5, inside.getY(), 300.5);
        host.run("tick 100");
        assertTrue(inside.distanceToSqr(0.5, inside.getY(), 300.5) < start / 4, "pulled in");
        host.run("tick 80");
        assertFalse(inside.isAlive());
        assertTrue(outside.isAlive());
        host.run("tick 60");
        // The vacuum entity is gone by 240 ticks after it appeared.
        assertNull(find(VacuumEffectEntity.class));
    }

    @Test
    void crowbarPacksAnIdleSiloIntoACrateAndRefusesABusyOne() {
        NuclearSiloEntity silo = ready("nuclear");
        target(silo, 300);
        fire();
        host.run("give superbwarfare:crowbar");
        // While its missile flies the silo is busy, so the crowbar is refused and the silo stays.
        assertTrue(host.run("useentity " + silo.getId()).contains("FAIL"));
        assertTrue(silo.isAlive());

        // Two thousand ticks let the flight and the impact end, after which the silo is idle and
        // can be packed.
        host.run("tick 2000");
        assertTrue(host.run("useentity " + silo.getId()).contains(NUCLEAR + "packed_reset"));
        assertFalse(silo.isAlive());
        // Packing removes the silo entity and drops a container item, the same block that the
        // deployer first placed.
        assertEquals("superbwarfare:container", find(ItemEntity.class).getItem().getItem().toString());
    }

    @Test
    void dogMilkCartonOnAWolfBecomesWildDogMilk() {
        host.run("summon minecraft:wolf 3 64 3");
        // Survival mode, so that the carton in hand is swapped for wild dog milk the way a used
        // item would be.
        host.run("gamemode survival");
        host.run("give doggiesnewvehicle:dog_milk_carton");
        host.run("useentity " + find(net.minecraft.world.entity.animal.Wolf.class).getId());
        assertTrue(host.player.getMainHandItem().is(DnvArtilleryItems.WILD_DOG_MILK.get()));
    }

    @Test
    void preparationRemoteReadiesACreativeSiloWithAmmunitionWithinItsCap() {
        NuclearSiloEntity silo = deploy("nuclear");
        host.run("give doggiesnewvehicle:nuclear_preparation_remote");
        // Without ammunition the remote refuses with creative_start_denied.
        assertTrue(host.run("useentity " + silo.getId()).contains(NUCLEAR + "creative_start_denied"), "no ammunition");
        host.run("load " + silo.getId() + " doggiesnewvehicle:nuclear_missile 1");
        assertTrue(host.run("useentity " + silo.getId()).contains(NUCLEAR + "creative_started"));
        // Waits out the preparation, after which the silo counts as ready and the creative command
        // has nothing to do.
        host.run("tick 1720");
        assertTrue(host.run("dnv nuclear ready").contains(NUCLEAR + "creative_already_ready"));
    }
}
