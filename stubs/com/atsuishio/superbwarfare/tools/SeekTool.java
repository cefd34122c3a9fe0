// Stand-in for Superb Warfare's SeekTool: target filters and angle helpers for seeking weapons.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public final class SeekTool {
    private SeekTool() {
    }

    public static final Predicate<Entity> BASIC_FILTER = entity -> entity != null && entity.isAlive() && !entity.isSpectator();
    /**
     * Fixed value in this stub: every entity counts as outside smoke, so smoke never hides a
     * target, unlike the mod's version, which tests the target.
     */
    public static final Predicate<Entity> NOT_IN_SMOKE = entity -> true;
    /**
     * Fixed value in this stub: no entity is ever blacklisted, so baseFilter never drops a target
     * for this reason.
     */
    public static final Predicate<Entity> IN_BLACKLIST = entity -> false;
    public static final Predicate<Entity> IS_INVULNERABLE = entity -> entity.isSpectator()
            || entity instanceof Player player && (player.isCreative() || player.isSpectator());
    public static final BiPredicate<Entity, Entity> IS_FRIENDLY = (self, target) -> self != null && target != null
            && (self == target || self.isAlliedTo(target) || target.isAlliedTo(self)
            || self.getTeam() != null && self.getTeam() == target.getTeam());

    /** Angle in degrees between the look vector and the direction from the seeker position to the target's centre. */
    public static double calculateAngle(Vec3 seeker, Vec3 look, Entity target) {
        return VectorTool.calculateAngle(target.getBoundingBox().getCenter().subtract(seeker), look);
    }

    /** Angle in degrees between the seeker's look and the direction to the target's centre. */
    public static double calculateAngle(Entity target, Entity seeker) {
        return VectorTool.calculateAngle(target.getBoundingBox().getCenter().subtract(seeker.position()), seeker.getLookAngle());
    }

    /** A chain of target conditions for the entity doing the seeking. */
    public static class Builder {
        private final Entity entity;
        private final List<Predicate<Entity>> filters = new ArrayList<>();

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public Builder baseFilter() {
            filters.add(target -> target != entity && BASIC_FILTER.test(target) && !IN_BLACKLIST.test(target)
                   );
            return this;
        }

        public Builder notFriendly() {
            filters.add(target -> !IS_FRIENDLY.test(entity, target));
            return this;
        }

        public Builder heightRange(double below, double above) {
            filters.add(target -> target.getY() >= entity.getY() - below && target.getY() <= entity.getY() + above);
            return this;
        }

        public Builder withinAngle(Vec3 origin, Vec3 direction, double degrees) {
            filters.add(target -> VectorTool.calculateAngle(target.getBoundingBox().getCenter().subtract(origin), direction) <= degrees);
            return this;
        }

        public Builder custom(Predicate<Entity> filter) {
            filters.add(filter);
            return this;
        }

        public boolean test(Entity target) {
            for (Predicate<Entity> filter : filters) if (!filter.test(target)) return false;
            return true;
        }
    }
}
