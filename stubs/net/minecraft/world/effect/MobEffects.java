// Stand-in for Minecraft's MobEffects: vanilla effects the mods name, registered in the built-in registry.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MobEffects {
    /**
     * Slowness here carries no movement-speed attribute modifier, unlike Minecraft's slowness.
     */
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN =
            register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x5A6C81));

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", name);
        Registry.register(BuiltInRegistries.MOB_EFFECT, id, effect);
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(ResourceKey.create(Registries.MOB_EFFECT, id));
    }
}
