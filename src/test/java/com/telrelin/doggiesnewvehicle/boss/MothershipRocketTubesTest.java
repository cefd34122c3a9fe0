package com.telrelin.doggiesnewvehicle.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.telrelin.doggiesnewvehicle.boss.mesh.MothershipRig;

import example.Host;

import org.junit.jupiter.api.Test;

/** The HE-rocket stations alternate between tubes 0 and 1, so the rig gives each of them two muzzles. */
class MothershipRocketTubesTest {
    @Test
    void eachRocketStationHasAMuzzlePerTube() {
        Host.start(true);
        MothershipRig rig = MothershipRig.get();
        int stations = 0;
        for (MothershipArmament.Station station : MothershipArmament.Station.values()) {
            if (station.kind != MothershipArmament.Kind.HE_ROCKET) continue;
            MothershipRig.Angles rest = rig.rest(station.ordinal());
            assertNotEquals(rig.muzzle(station.ordinal(), 0, rest), rig.muzzle(station.ordinal(), 1, rest), station.name());
            stations++;
        }
        assertEquals(2, stations);
    }
}
