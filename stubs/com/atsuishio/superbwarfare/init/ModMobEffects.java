// Stand-in for Superb Warfare's ModMobEffects: its status effects.
package com.atsuishio.superbwarfare.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMobEffects {
    public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(Registries.MOB_EFFECT, "superbwarfare");

    public static final DeferredHolder<MobEffect, MobEffect> SHOCK =
            REGISTRY.register("shock", () -> new Effect(MobEffectCategory.HARMFUL, 0xFFFF00));
    public static final DeferredHolder<MobEffect, MobEffect> STRIKE_PROTECTION =
            REGISTRY.register("strike_protection", () -> new Effect(MobEffectCategory.BENEFICIAL, 0x00AAFF));

    private ModMobEffects() {
    }

    private static final class Effect extends MobEffect {
        Effect(MobEffectCategory category, int color) {
            super(category, color);
        }
    }
}
