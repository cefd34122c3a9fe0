/*
 * Keeps client-side nuclear missile entities in insertion order, capped at 64, as they join a
 * client level. It uses them for smoke particles each client tick and for dynamic light sources.
 * `tick` first prunes removed missiles and missiles in another level, then shares a budget of 24
 * smoke particles among armed missiles within 256 blocks of the player. Turns rotate round-robin
 * through a shared `cursor`, so crowded scenes spread the smoke across ticks. `reset` runs
 * whenever there is no level or player, clearing the map and the cursor.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearMissileEntity;
import com.telrelin.doggiesnewvehicle.client.mesh.NuclearVisualData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "doggiesnewvehicle", value = Dist.CLIENT)
public final class NuclearClientEffects {
    private static final int MAX_TRACKED = 64;
    private static final int OUTPUT_BUDGET = 24;
    private static final double EFFECT_RANGE_SQR = 256.0 * 256.0;
    private static final Map<Integer, NuclearMissileEntity> ACTIVE = new LinkedHashMap<>();

    private static int cursor;

    private NuclearClientEffects() {}

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide || !(event.getEntity() instanceof NuclearMissileEntity missile)) return;
        // Removing first means a re-joining id replaces its old entry and moves to the end of the
        // order. A new missile that arrives when 64 are tracked is not added.
        ACTIVE.remove(missile.getId());
        if (ACTIVE.size() < MAX_TRACKED) ACTIVE.put(missile.getId(), missile);
    }

    public static void reset() {
        ACTIVE.clear();
        cursor = 0;
    }

    public static void reload() {
        // Only the round-robin start is reset; tracked missiles are kept.
        cursor = 0;
    }

    /**
     * Adds one light of level 15 per armed missile in this level. The light sits at the rotated
     * first nozzle, or at the entity position for dog eggs, using the same rotation as the smoke
     * so lights and smoke line up. Nothing is added when the visual data has no motion or no
     * nozzles.
     */
    static void appendLights(List<DnvDynamicLightField.Source> out, Level level) {
        var visual = NuclearVisualData.get();
        if (visual.motion() == null || visual.nozzles().isEmpty()) return;

        for (var missile : ACTIVE.values()) {
            if (missile.isRemoved() || missile.level() != level || !missile.armed()) continue;
            Quaternionf rotation = new Quaternionf()
                    .rotateY((float) Math.toRadians(-missile.getYRot()))
                    .rotateX((float) Math.toRadians(missile.getXRot() + 90F));
            Vector3f nozzle = missile.dogEgg() ? new Vector3f() : new Vector3f(visual.nozzles().get(0));
            nozzle.rotate(rotation);
            var position = missile.position();
            out.add(new DnvDynamicLightField.Source(
                    position.x + nozzle.x,
                    position.y + nozzle.y,
                    position.z + nozzle.z,
                    15));
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }
        if (minecraft.isPaused()) return;
        ACTIVE.values().removeIf(missile -> missile.isRemoved() || missile.level() != minecraft.level);

        // Round-robin over tracked missiles so the particle budget is shared fairly across ticks.
        var missiles = ACTIVE.values().toArray(NuclearMissileEntity[]::new);
        int remaining = OUTPUT_BUDGET;
        // `floorMod` keeps the start in range after the list shrinks; for example, a cursor of 5
        // with 3 missiles starts at index 2.
        int start = missiles.length == 0 ? 0 : Math.floorMod(cursor, missiles.length);
        for (int offset = 0; offset < missiles.length && remaining > 0; offset++) {
            int index = (start + offset) % missiles.length;
            var missile = missiles[index];
            // Skipped missiles do not move the cursor, so only missiles that actually emitted
            // smoke count as having had their turn.
            if (!missile.armed() || missile.distanceToSqr(minecraft.player) > EFFECT_RANGE_SQR) continue;
            remaining -= smoke(missile, remaining);
            // The next tick starts after the last missile that emitted; a cursor equal to the
            // length wraps to 0 through `floorMod`.
            cursor = index + 1;
        }
    }

    /**
     * Returns how many particles were spawned, never more than `maximum`, so the caller can
     * subtract it from the shared budget.
     */
    private static int smoke(NuclearMissileEntity missile, int maximum) {
        var visual = NuclearVisualData.get();
        if (visual.motion() == null) return 0;
        Quaternionf rotation = new Quaternionf()
                .rotateY((float) Math.toRadians(-missile.getYRot()))
                .rotateX((float) Math.toRadians(missile.getXRot() + 90F));
        var origin = missile.position();
        var velocity = missile.getDeltaMovement();
        // The puff count is the speed rounded up, clamped to 2..12. For example, speed 3.2 gives 4
        // puffs placed back along the velocity at progress 0, 0.25, 0.5 and 0.75.
        int trail = Math.max(2, Math.min(12, (int) Math.ceil(velocity.length())));
        int used = 0;

        Vector3f nozzle = missile.dogEgg() ? new Vector3f() : new Vector3f(visual.nozzles().get(0));
        nozzle.rotate(rotation);
        for (int i = 0; i < trail && used < maximum; i++, used++) {
            double progress = (double) i / trail;
            missile.level().addParticle(ParticleTypes.LARGE_SMOKE,
                    origin.x - velocity.x * progress + nozzle.x,
                    origin.y - velocity.y * progress + nozzle.y,
                    origin.z - velocity.z * progress + nozzle.z,
                    0D, 0.025D, 0D);
        }

        // Dog eggs start at the end of the list and so emit no extra puffs; other missiles add one
        // puff at each nozzle after the first while the budget lasts.
        int index = missile.dogEgg() ? visual.nozzles().size() : 1;
        while (index < visual.nozzles().size() && used < maximum) {
            nozzle.set(visual.nozzles().get(index)).rotate(rotation);
            missile.level().addParticle(ParticleTypes.LARGE_SMOKE,
                    origin.x + nozzle.x, origin.y + nozzle.y, origin.z + nozzle.z,
                    0D, 0.025D, 0D);
            used++;
            index++;
        }
        return used;
    }
}
