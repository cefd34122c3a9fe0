// Stand-in for Superb Warfare's DamageModifier: per-vehicle damage scaling rules (none by default).
package com.atsuishio.superbwarfare.entity.vehicle.damage;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class DamageModifier {
    private final List<Predicate<DamageSource>> conditions = new ArrayList<>();
    private final List<Float> multipliers = new ArrayList<>();

    public DamageModifier multiply(Predicate<DamageSource> condition, float multiplier) {
        conditions.add(condition);
        multipliers.add(multiplier);
        return this;
    }

    public float compute(Entity entity, DamageSource source, float damage) {
        float result = damage;
        for (int i = 0; i < conditions.size(); i++) {
            if (conditions.get(i).test(source)) result *= multipliers.get(i);
        }
        return result;
    }
}
