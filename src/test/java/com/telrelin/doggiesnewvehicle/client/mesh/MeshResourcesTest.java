/*
 * Loads each vehicle, boss and weapon mesh from the "assets" resource manager through the loader
 * its renderer uses, and checks that the parts those renderers draw have geometry. Turret meshes
 * go through one helper that adds up main and emissive entries for each part. Boss meshes, the
 * drop rig, and the DSX-1 mesh and animation use their own loaders and are checked one part or
 * value at a time.
 */
package com.telrelin.doggiesnewvehicle.client.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrelin.doggiesnewvehicle.armored.ApocalypseRig;
import com.telrelin.doggiesnewvehicle.armored.Project612Rig;
import com.telrelin.doggiesnewvehicle.client.weapons.Dsx1Mesh;
import com.telrelin.doggiesnewvehicle.client.weapons.Dsx1Optics;
import com.telrelin.doggiesnewvehicle.client.weapons.Dsx1PoseTimeline;
import com.telrelin.doggiesnewvehicle.entity.DnvDragonTurretProfile;
import com.telrelin.noise.client.mesh.NoiseDropRigMesh;
import com.telrelin.noise.client.mesh.NoiseDropRigMeshReloadListener;

import example.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

import org.junit.jupiter.api.Test;

/** The placeholder meshes load through the mods' own loaders, with geometry in every part their renderers draw. */
class MeshResourcesTest {
    /**
     * One manager per test instance, reading from the "assets" root and shared by every load in
     * that test.
     */
    private final ReloadableResourceManager assets = new ReloadableResourceManager("assets");

    /**
     * Loads the mesh and fails, naming the part, for any listed part with no main and no emissive
     * entries; a part with only emissive geometry passes.
     */
    private void assertDrawn(DnvTurretMesh mesh, List<String> parts) {
        DnvTurretMesh.MeshData data = mesh.load(assets);
        for (String part : parts) {
            assertTrue(data.part(part).main().length + data.part(part).emissive().length > 0, part);
        }
    }

    @Test
    void turretMeshesHoldEveryPartTheirRenderersDraw() {
        // The host is started before any loading, even though its handle isn't kept.
        Host.start(true);
        assertDrawn(DnvTurretMesh.BLIZZARD, List.of("Body", "Turret", "Barrel", "HatchLeft", "HatchRight"));
        assertDrawn(DnvTurretMesh.BLIZZARD_MISSILE, List.of("Missile"));
        assertDrawn(DnvTurretMesh.DOGEGG, List.of("dog", "shell"));
        assertDrawn(DnvTurretMesh.M1, List.of("base_static", "yaw_assembly", "hydraulic_body", "pitch_assembly", "recoil_barrel"));
        // The apocalypse list comes from the rig itself: every rig part key, then each wheel's
        // part, plus track_link, so a part added to the rig must also exist in the mesh.
        List<String> apocalypse = new ArrayList<>(ApocalypseRig.INSTANCE.parts.keySet());
        ApocalypseRig.INSTANCE.wheels.forEach(wheel -> apocalypse.add(wheel.part()));
        apocalypse.add("track_link");
        assertDrawn(DnvTurretMesh.APOCALYPSE, apocalypse);
        List<String> project612 = new ArrayList<>(List.of("Body", "Main", "Track"));
        Project612Rig.INSTANCE.wheels.forEach(wheel -> project612.add(wheel.part()));
        assertDrawn(DnvTurretMesh.PROJECT612, project612);
        // Each dragon profile's groups are checked against that profile's own mesh; the m1_yunlong
        // profile is skipped.
        for (DnvDragonTurretProfile profile : DnvDragonTurretProfile.ALL.values()) {
            if (!profile.entity.equals("m1_yunlong")) assertDrawn(DnvTurretMesh.DRAGON.get(profile.entity), profile.groups);
        }
        NuclearVisualData nuclear = NuclearVisualData.load(assets);
        // The silo list must not be empty, or the next check would pass with nothing to check; the
        // missile list has no such guard.
        assertFalse(nuclear.silo().isEmpty());
        assertDrawn(DnvTurretMesh.NUCLEAR_SILO, nuclear.silo().stream().map(NuclearVisualData.Part::name).toList());
        assertDrawn(DnvTurretMesh.NUCLEAR_MISSILE, nuclear.missile().stream().map(NuclearVisualData.Part::name).toList());
        assertTrue(EndfieldTurretMesh.load(assets).part("barrel_recoil").main().length > 0);
        assertTrue(StormTurretMesh.load(assets).part("pitch_assembly").main().length > 0);
        JingzheTurretMesh jingzhe = JingzheTurretMesh.load(assets);
        assertTrue(jingzhe.part("scroll_4").main().length > 0);
        assertTrue(jingzhe.part("scroll_4_light_3").emissive().length > 0);
    }

    @Test
    void bossMeshesLoadWithTheirRequiredParts() {
        Host.start(true);
        for (DnvVehicleMesh mesh : List.of(DnvVehicleMesh.NOISE, DnvVehicleMesh.SILENT_HEAVEN)) {
            // Runs only the prepare step of each boss mesh's reload listener, with null as its
            // second argument, and checks one track shoe part.
            DnvVehicleMesh.MeshData data = mesh.reloadListener().prepare(assets, null);
            assertTrue(data.part("track_shoe_r_57/track").stream().length > 0);
        }
        // Completed futures and Runnable::run as both executors make the reload run on this
        // thread, so join returns once the mesh is loaded and NoiseDropRigMesh.get() can read it.
        new NoiseDropRigMeshReloadListener().reload(CompletableFuture::completedFuture, assets, null, null,
                Runnable::run, Runnable::run).join();
        assertTrue(NoiseDropRigMesh.get().part("drop_rig_thruster_rr/body").stream().length > 0);
    }

    @Test
    void dsx1MeshGivesTheScopeLensAndTheAnimationMovesTheBolt() throws Exception {
        Host.start(true);
        Dsx1Mesh mesh = Dsx1Mesh.read(assets.open(ResourceLocation.parse("doggiesnewvehicle:models/item/dsx1.dsm")));
        assertNotNull(Dsx1Optics.from(mesh.part("dsx_glass")));
        assertNotNull(mesh.part("dsx_lamps"));
        Dsx1PoseTimeline timeline = Dsx1PoseTimeline.read(
                assets.open(ResourceLocation.parse("doggiesnewvehicle:animations/dsx1.animation.json")));
        Dsx1PoseTimeline.Frame frame = new Dsx1PoseTimeline.Frame();
        // Samples the bolt action halfway through into a reusable frame; a moved bolt shows up as
        // 1.5 at index (2, 2).
        timeline.sample(Dsx1PoseTimeline.Action.BOLT, 0.5, frame);
        assertEquals(1.5F, frame.value(2, 2), 1e-6);
    }
}
