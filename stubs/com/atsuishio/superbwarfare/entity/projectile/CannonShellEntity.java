// Stand-in for Superb Warfare's CannonShellEntity: a large cannon shell of a given type (AP keeps going through more hits).
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CannonShellEntity extends FastThrowableProjectile {
    public enum Type {
        AP, HE, CM, GRAPE_SHOT
    }

    private Type shellType = Type.AP;

    public CannonShellEntity(EntityType<? extends CannonShellEntity> type, Level level) {
        super(type, level);
    }

    public void setType(Type type) {
        this.shellType = type;
        this.durability = type == Type.AP ? 3 : 1;
    }
}
