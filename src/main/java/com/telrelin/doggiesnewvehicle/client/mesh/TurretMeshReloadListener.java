/*
 * Reloads all three turret meshes during a resource reload: prepare parses each one from the new
 * resource manager, and apply installs them into their static caches. Because load catches its own
 * failures, a broken file leaves only that mesh empty.
 */
package com.telrelin.doggiesnewvehicle.client.mesh;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class TurretMeshReloadListener extends SimplePreparableReloadListener<TurretMeshReloadListener.MeshBundle> {
    @Override
    protected MeshBundle prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        return new MeshBundle(
                EndfieldTurretMesh.load(resourceManager),
                StormTurretMesh.load(resourceManager),
                JingzheTurretMesh.load(resourceManager));
    }

    /**
     * Only swaps references; all the parsing already happened in prepare.
     */
    @Override
    protected void apply(MeshBundle meshes, ResourceManager resourceManager, ProfilerFiller profiler) {
        EndfieldTurretMesh.install(meshes.endfield());
        StormTurretMesh.install(meshes.storm());
        JingzheTurretMesh.install(meshes.jingzhe());
    }

    record MeshBundle(
            EndfieldTurretMesh endfield,
            StormTurretMesh storm,
            JingzheTurretMesh jingzhe) {
    }
}
