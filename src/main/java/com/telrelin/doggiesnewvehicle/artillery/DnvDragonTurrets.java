/*
 * For each dragon turret profile except M1, registers an entity type and a blueprint item, and for
 * each turret model registers eight sound events. All of this runs in the static block when the
 * class loads and adds to the shared entity, item and sound registers. The class must therefore be
 * loaded, through initialize, before those registers fire. The two maps keep the holders keyed by
 * the profile's entity name, in profile iteration order, for later lookup such as renderer
 * registration.
 */
package com.telrelin.doggiesnewvehicle.artillery;

import com.atsuishio.superbwarfare.item.material.BlueprintItem;
import com.telrelin.doggiesnewvehicle.entity.DnvDragonTurretEntity;
import com.telrelin.doggiesnewvehicle.entity.DnvDragonTurretProfile;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class DnvDragonTurrets {

    /**
     * Insertion-ordered, so iteration follows DnvDragonTurretProfile.ALL.values(); a later profile
     * with the same entity name would replace the earlier map entry.
     */
    public static final Map<String, DeferredHolder<EntityType<?>, EntityType<DnvDragonTurretEntity>>> TYPES = new LinkedHashMap<>();
    public static final Map<String, DeferredHolder<Item, Item>> BLUEPRINTS = new LinkedHashMap<>();

    static {
        for (DnvDragonTurretProfile p : DnvDragonTurretProfile.ALL.values()) {
            if (p == DnvDragonTurretProfile.M1) {
                continue;
            }
            // Tracking range 12 is in chunks, and update interval 1 sends position updates every
            // tick; the size is read from the profile when the supplier runs at registration time.
            TYPES.put(p.entity, DnvArtilleryEntities.TYPES.register(p.entity, () ->
                    EntityType.Builder.of(DnvDragonTurretEntity::new, MobCategory.MISC)
                            .sized(p.width(), p.height())
                            .clientTrackingRange(12)
                            .updateInterval(1)
                            .fireImmune()
                            .build("doggievehicle:" + p.entity)));
            BLUEPRINTS.put(p.entity, DnvArtilleryItems.ITEMS.register(p.entity + "_blueprint",
                    () -> new BlueprintItem(Rarity.EPIC)));
        }
        for (String model : DnvDragonTurretProfile.MODELS) {
            // For a model "x" this yields eight ids such as dragon_x_fire_1p and dragon_x_select;
            // the returned holders are discarded, so these sounds can only be reached by id
            // through the registry.
            for (String role : new String[]{
                    "fire_1p", "fire_3p", "fire_far", "fire_veryfar", "yaw", "pitch", "reload", "select"}) {
                String key = "dragon_" + model + "_" + role;
                DnvArtillerySounds.SOUND_EVENTS.register(key,
                        () -> SoundEvent.createVariableRangeEvent(
                                ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", key)));
            }
        }
    }

    public static void initialize() {
        // Calling this loads the class, which runs the static registrations above.
    }

    private DnvDragonTurrets() {
    }
}
