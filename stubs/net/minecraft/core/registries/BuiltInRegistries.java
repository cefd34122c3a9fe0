// Stand-in for Minecraft's BuiltInRegistries: the live registries, each held in REGISTRY under its key's location.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.Fluid;

public class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY =
            new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "root")));

    public static final Registry<Block> BLOCK = add(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = add(Registries.ITEM, "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE, "pig");
    public static final Registry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT, null);
    public static final Registry<MenuType<?>> MENU = add(Registries.MENU, null);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<MobEffect> MOB_EFFECT = add(Registries.MOB_EFFECT, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(Registries.PARTICLE_TYPE, null);
    public static final Registry<Fluid> FLUID = add(Registries.FLUID, "empty");
    // Data-driven in the game; kept here so RegistryAccess finds them.
    public static final Registry<DamageType> DAMAGE_TYPE = add(Registries.DAMAGE_TYPE, null);
    public static final Registry<Structure> STRUCTURE = add(Registries.STRUCTURE, null);

    static {
        // The vanilla structure types (a data-pack registry in the game) that the carrier radar names.
        for (String name : ("ancient_city bastion_remnant buried_treasure desert_pyramid end_city fortress igloo "
                + "jungle_pyramid mansion mineshaft mineshaft_mesa monument nether_fossil ocean_ruin_cold "
                + "ocean_ruin_warm pillager_outpost shipwreck shipwreck_beached stronghold swamp_hut trail_ruins "
                + "ruined_portal ruined_portal_desert ruined_portal_jungle ruined_portal_mountain "
                + "ruined_portal_nether ruined_portal_ocean ruined_portal_swamp village_desert village_plains "
                + "village_savanna village_snowy village_taiga")
                .split(" ")) {
            // Each entry is a bare Structure with nothing configured, unlike the game, whose
            // structures are loaded from data with their settings.
            Registry.register(STRUCTURE, ResourceLocation.fromNamespaceAndPath("minecraft", name), new Structure());
        }
    }

    static {
        // Loads the classes holding vanilla constants so that they are registered before any lookup.
        for (String name : new String[] {"net.minecraft.sounds.SoundEvents", "net.minecraft.core.particles.ParticleTypes",
                "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.level.material.Fluids", "net.minecraft.world.damagesource.DamageTypes",
                "net.neoforged.neoforge.registries.NeoForgeRegistries"}) {
            try {
                // Minecraft registers its vanilla entries during its own bootstrap; here a listed
                // class that is absent or fails to load is skipped, so its constants never reach
                // the registries.
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                // Not provided by the host: nothing to register.
            }
        }
    }

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key, String defaultPath) {
        // Every registry here is the same plain Registry class, while Minecraft uses defaulted
        // registries for the ones that name a default entry.
        Registry<T> registry = new Registry<>(key, defaultPath == null ? null : ResourceLocation.fromNamespaceAndPath("minecraft", defaultPath));
        Registry.register(REGISTRY, key.location(), registry);
        return registry;
    }
}
