// Stand-in for Superb Warfare's TowerAI: turret AI helpers; TeamResolver decides whether a target is hostile to a turret.
package com.atsuishio.superbwarfare.entity.vehicle.ai;

import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;

public final class TowerAI {
    private TowerAI() {
    }

    public static final class TeamResolver {
        private TeamResolver() {
        }

        public static boolean isHostile(Entity turret, Entity target) {
            if (target == null || target == turret) return false;
            Entity owner = turret instanceof AutoAimableEntity aimable ? aimable.getOwner() : null;
            if (owner != null) {
                if (target == owner || owner.isAlliedTo(target)) return false;
                if (owner.getTeam() != null && target.getTeam() != null) return !owner.isAlliedTo(target);
            }
            if (turret.isAlliedTo(target)) return false;
            return target instanceof Enemy;
        }
    }
}
