/*
 * Loads the DSX1 animation resource once and shares the parsed timeline across threads, parsing
 * again only after clear() resets it.
 */
package com.telrelin.doggiesnewvehicle.client.weapons;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

final class Dsx1PoseCache {
    private static final ResourceLocation RESOURCE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle", "animations/dsx1.animation.json");
    private static volatile Dsx1PoseTimeline timeline;

    private Dsx1PoseCache() {
    }

    static Dsx1PoseTimeline get() {
        // The volatile read lets the common path skip locking, and the second null check under the
        // lock stops concurrent first callers from parsing twice.
        Dsx1PoseTimeline result = timeline;
        if (result != null) {
            return result;
        }
        synchronized (Dsx1PoseCache.class) {
            if (timeline == null) {
                try (InputStream input = Minecraft.getInstance().getResourceManager().open(RESOURCE)) {
                    timeline = Dsx1PoseTimeline.read(input);
                } catch (IOException | RuntimeException e) {
                    LogUtils.getLogger().error("Cannot load DSX1 poses {}; retry on resource reload",
                            RESOURCE, e);
                    // A failed load is cached as EMPTY, so later calls get a neutral pose without
                    // retrying until clear().
                    timeline = Dsx1PoseTimeline.EMPTY;
                }
            }
            return timeline;
        }
    }

    static synchronized void clear() {
        timeline = null;
    }
}
