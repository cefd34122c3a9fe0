// Stand-in for Superb Warfare's EntityFindUtil: finds an entity in a level by UUID string or numeric id.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import java.util.UUID;

public final class EntityFindUtil {
    private EntityFindUtil() {
    }

    public static Entity findEntity(Level level, String id) {
        if (level == null || id == null || id.isEmpty() || id.equals("none")) return null;
        try {
            UUID uuid = UUID.fromString(id);
            return level instanceof ServerLevel server ? server.getEntity(uuid) : null;
        } catch (IllegalArgumentException notUuid) {
            try {
                return level.getEntity(Integer.parseInt(id));
            } catch (NumberFormatException notNumber) {
                return null;
            }
        }
    }
}
