/*
 * On the server, each living entity's motion is checked before its tick. Motion that is
 * non-finite, or longer than 64 blocks per tick, is zeroed and logged. Client-side entities and
 * non-living entities pass through untouched.
 */
package com.telrelin.doggiesnewvehicle.server;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerSafetyEvents {

    private static final Logger LOGGER = LoggerFactory.getLogger("doggiesnewvehicle");
    private static final double MAX_SAFE_LIVING_SPEED = 64.0D;
    /**
     * The squared limit, 4096, lets the check skip a square root.
     */
    private static final double MAX_SAFE_LIVING_SPEED_SQR = MAX_SAFE_LIVING_SPEED * MAX_SAFE_LIVING_SPEED;

    private ServerSafetyEvents() {
    }

    public static void onEntityTickPre(final EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) {
            return;
        }

        Vec3 motion = living.getDeltaMovement();
        boolean finite = Double.isFinite(motion.x) && Double.isFinite(motion.y) && Double.isFinite(motion.z);
        // For example, motion (40, 40, 40) has lengthSqr 4800, which exceeds 4096, so it is reset.
        if (finite && motion.lengthSqr() <= MAX_SAFE_LIVING_SPEED_SQR) {
            return;
        }

        living.setDeltaMovement(Vec3.ZERO);
        // Flags the entity so the server sends the zeroed motion to clients.
        living.hurtMarked = true;
        LOGGER.warn("Reset unsafe living-entity motion before tick: type={}, uuid={}, pos=({}, {}, {}), motion=({}, {}, {})",
                living.getType(),
                living.getUUID(),
                living.getX(),
                living.getY(),
                living.getZ(),
                motion.x,
                motion.y,
                motion.z);
    }
}
