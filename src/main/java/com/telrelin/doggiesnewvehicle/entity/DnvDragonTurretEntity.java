/*
 * Configures an artillery turret from the profile looked up by the entity type's registry path.
 * The profile's seat count decides whether a crew is mounted. Mounting affects servo energy,
 * indicator binding, armour reduction and whether HE main shells deal percent damage. The remote
 * manual definition's ids are built from the profile's entity name.
 */
package com.telrelin.doggiesnewvehicle.entity;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.telrelin.doggiesnewvehicle.artillery.ArtilleryPercentDamage;
import com.telrelin.doggiesnewvehicle.core.DnvTurretDefinition;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Dragon artillery turret configured from the profile matching its entity type. */
public final class DnvDragonTurretEntity extends DnvM1YunlongEntity {
    private final DnvDragonTurretProfile profile;
    private final DnvTurretDefinition definition;

    public DnvDragonTurretEntity(EntityType<? extends DnvDragonTurretEntity> type, Level level) {
        super(type, level);
        this.profile = DnvDragonTurretProfile.forEntity(EntityType.getKey(type).getPath());
        // Only crewless profiles set the servo energy cost from the profile.
        if (profile.seats == 0) servoEnergy.configureCost(profile.servo);
        // The definition maps vehicle to the Main weapon and passes seats == 0 as its flag.
        this.definition = new DnvTurretDefinition("doggievehicle:" + profile.entity,
                "doggiesnewvehicle:" + profile.entity + "_manual",
                Map.of("vehicle", Set.of("Main")), profile.seats == 0, Optional.empty());
        setCustomName(Component.translatable("entity.doggievehicle." + profile.entity));
    }

    @Override
    public DnvDragonTurretProfile profile() {
        // Falls back to M1 while the field is still null, as it is during the superclass
        // constructor before the assignment above.
        return profile == null ? DnvDragonTurretProfile.M1 : profile;
    }

    @Override
    protected boolean mountedCrew() {
        return profile().seats > 0;
    }

    @Override
    public DnvTurretDefinition remoteManualDefinition() {
        return definition;
    }

    @Override
    public boolean canBindIndicator(Player player) {
        // Crewed turrets always refuse; crewless ones defer to the superclass.
        return !mountedCrew() && super.canBindIndicator(player);
    }

    @Override
    public float ordinaryArmorReduction() {
        // Crewed turrets get 0.1, crewless ones 0.2.
        return mountedCrew() ? .1F : .2F;
    }

    @Override
    public float directPercent(String weapon) {
        // Only the Main weapon deals percent damage. A crewed turret firing HE shells gets 0, and
        // every other case uses the fraction for the profile's entity name.
        if (!"Main".equals(weapon)) return 0;
        GunData gun = getGunData(weapon);
        if (mountedCrew() && gun != null && "HE".equals(gun.get(GunProp.SHELL_TYPE))) return 0;
        return ArtilleryPercentDamage.fraction(profile().entity);
    }
}
