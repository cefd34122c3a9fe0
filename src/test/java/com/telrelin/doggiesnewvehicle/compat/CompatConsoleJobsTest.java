package com.telrelin.doggiesnewvehicle.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrelin.doggiesnewvehicle.client.DnvVehicleCrewCoreScreen;
import com.telrelin.doggiesnewvehicle.entity.DnvCombatProxyEntity;

import example.Host;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

/** The compat jobs, run as console lines. */
class CompatConsoleJobsTest {
    private final Host host = Host.start(true);

    private Entity last(String type) {
        Entity found = null;
        for (Entity entity : host.level.getEntities().getAll()) {
            if (type.equals(entity.getEncodeId())) found = entity;
        }
        return found;
    }

    @Test
    void crewCoreInAVehicleAnswersCombatCommands() {
        host.run("summon superbwarfare:plain_vehicle 12 64 0");
        Entity tank = last("superbwarfare:plain_vehicle");
        host.run("give doggiesnewvehicle:vehicle_crew_core");
        host.run("sneak on");
        assertTrue(host.run("useentity " + tank.getId()).contains("vehicle_crew_core.bound"));
        host.run("sneak off");
        assertTrue(host.run("use").contains("<< doggiesnewvehicle:vehicle_crew_config/0"));
        assertTrue(host.client.minecraft.screen instanceof DnvVehicleCrewCoreScreen);
        host.run("load " + tank.getId() + " doggiesnewvehicle:vehicle_crew_core");
        host.run("summon minecraft:zombie 20 64 6");
        host.run("player Bob");
        Entity bob = host.player;
        host.run("player Dev");
        String combat = "dnv combat " + tank.getUUID() + " ";
        assertTrue(host.run("dnv combat").contains("combat.vehicle [entity.superbwarfare.plain_vehicle"));
        assertTrue(host.run(combat + "status").contains("combat.status"));
        assertTrue(host.run(combat + "targets").contains("combat.targets [1]"));
        assertTrue(host.run(combat + "designate " + last("minecraft:zombie").getUUID()).contains("designate_accepted"));
        assertTrue(host.run(combat + "cancel").contains("cancel_accepted"));
        assertTrue(host.run(combat + "designate " + bob.getUUID()).contains("rejected [PVP_FORBIDDEN]"));
    }

    @Test
    void platformAiGunHitsAZombieNextToIt() {
        host.run("dnv hover_platform create");
        host.run("summon minecraft:zombie 6 64 6");
        LivingEntity zombie = (LivingEntity) last("minecraft:zombie");
        host.run("tick 60");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test
    void boundStationUnlinkIsPreviewedThenConfirmed() {
        host.run("give doggiesnewvehicle:m1_yunlong_deployer");
        host.run("useon 0 63 20");
        host.run("tp 0 64 14");
        host.run("give doggiesnewvehicle:remote_weapon_station");
        host.run("useentity " + last("doggievehicle:m1_yunlong").getId());
        host.run("tp 0 64 0");
        host.run("useon 3 63 0");
        String preview = host.run("dnv rws 3 64 0 prepare unlink");
        assertTrue(preview.contains("rws.preview [message.doggiesnewvehicle.rws.action.UNLINK"), preview);
        String confirm = preview.substring(preview.indexOf("/dnv rws confirm ") + 1, preview.lastIndexOf(']'));
        String done = host.run(confirm);
        assertTrue(done.contains("rws.accepted"), confirm + done);
    }

    @Test
    void zombieHurtByATurretTurnsOnOneCombatProxy() {
        host.run("summon doggievehicle:storm_turret 0 64 10");
        Entity turret = last("doggievehicle:storm_turret");
        host.run("summon minecraft:zombie 0 64 20");
        Mob zombie = (Mob) last("minecraft:zombie");
        String hit = "damage " + zombie.getId() + " 2 minecraft:explosion by " + turret.getId();
        host.run(hit);
        host.run("tick 20");
        assertTrue(host.run(hit).contains("Applied 2.0"));
        assertTrue(host.run("tick 1").contains("doggievehicle:combat_proxy"));
        assertEquals(1, host.level.getEntitiesOfClass(DnvCombatProxyEntity.class, zombie.getBoundingBox().inflate(64)).size());
        assertSame(last("doggievehicle:combat_proxy"), zombie.getTarget());
    }
}
