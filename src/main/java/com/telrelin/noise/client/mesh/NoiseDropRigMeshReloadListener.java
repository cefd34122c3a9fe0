/*
 * Hooks mesh loading into resource reloads: prepare parses the mesh in the reload's preparation
 * stage, and apply publishes the result through install, so later get calls return the reloaded
 * mesh.
 */
package com.telrelin.noise.client.mesh;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class NoiseDropRigMeshReloadListener extends SimplePreparableReloadListener<NoiseDropRigMesh> {
    @Override
    protected NoiseDropRigMesh prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        return NoiseDropRigMesh.load(resourceManager);
    }

    @Override
    protected void apply(NoiseDropRigMesh mesh, ResourceManager resourceManager, ProfilerFiller profiler) {
        NoiseDropRigMesh.install(mesh);
    }
}
