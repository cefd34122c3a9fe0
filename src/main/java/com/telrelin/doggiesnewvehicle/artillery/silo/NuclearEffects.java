/*
 * Registers a single mob effect under the mod namespace; RADIATION resolves only after EFFECTS has
 * been registered on the mod event bus.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NuclearEffects {
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(BuiltInRegistries.MOB_EFFECT, "doggiesnewvehicle");
    public static final DeferredHolder<MobEffect, MobEffect> RADIATION = EFFECTS.register("nuclear_radiation", NuclearRadiationEffect::new);
    private NuclearEffects() {
    }
}
