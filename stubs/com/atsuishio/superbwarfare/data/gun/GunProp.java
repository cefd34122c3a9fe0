// Stand-in for Superb Warfare's GunProp: typed gun property keys with their JSON name and default.
package com.atsuishio.superbwarfare.data.gun;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class GunProp<T> {
    static final Map<String, GunProp<?>> BY_KEY = new LinkedHashMap<>();

    public static final GunProp<Double> VELOCITY = new GunProp<>("Velocity", 10.0, JsonElement::getAsDouble);
    public static final GunProp<Double> GRAVITY = new GunProp<>("Gravity", 0.05, JsonElement::getAsDouble);
    public static final GunProp<Double> SPREAD = new GunProp<>("Spread", 0.0, JsonElement::getAsDouble);
    public static final GunProp<Double> DAMAGE = new GunProp<>("Damage", 0.0, JsonElement::getAsDouble);
    public static final GunProp<Double> EXPLOSION_DAMAGE = new GunProp<>("ExplosionDamage", 0.0, JsonElement::getAsDouble);
    public static final GunProp<Double> EXPLOSION_RADIUS = new GunProp<>("ExplosionRadius", 0.0, JsonElement::getAsDouble);
    public static final GunProp<Integer> RPM = new GunProp<>("RPM", 600, JsonElement::getAsInt);
    public static final GunProp<Integer> MAGAZINE = new GunProp<>("Magazine", 1, JsonElement::getAsInt);
    public static final GunProp<Integer> PROJECTILE_AMOUNT = new GunProp<>("ProjectileAmount", 1, JsonElement::getAsInt);
    public static final GunProp<Integer> PROJECTILE_LIFE = new GunProp<>("ProjectileLife", 200, JsonElement::getAsInt);
    public static final GunProp<Integer> AMMO_COST_PER_SHOOT = new GunProp<>("AmmoCostPerShoot", 1, JsonElement::getAsInt);
    public static final GunProp<Integer> NORMAL_RELOAD_TIME = new GunProp<>("NormalReloadTime", 0, JsonElement::getAsInt);
    public static final GunProp<Integer> EMPTY_RELOAD_TIME = new GunProp<>("EmptyReloadTime", 0, JsonElement::getAsInt);
    public static final GunProp<Integer> BOLT_ACTION_TIME = new GunProp<>("BoltActionTime", 0, JsonElement::getAsInt);
    public static final GunProp<Integer> SHOOT_DELAY_TIME = new GunProp<>("ShootDelayTime", 0, JsonElement::getAsInt);
    public static final GunProp<Boolean> ADD_SHOOTER_DELTA_MOVEMENT = new GunProp<>("AddShooterDeltaMovement", false, JsonElement::getAsBoolean);
    public static final GunProp<String> SHELL_TYPE = new GunProp<>("ShellType", "", JsonElement::getAsString);
    public static final GunProp<ProjectileInfo> PROJECTILE = new GunProp<>("Projectile", new ProjectileInfo(""), GunProp::projectile);
    public static final GunProp<SeekWeaponInfo> SEEK_WEAPON_INFO = new GunProp<>("SeekWeaponInfo", new SeekWeaponInfo(0), GunProp::seek);
    public static final GunProp<ShootPos> SHOOT_POS = new GunProp<>("ShootPos", new ShootPos(new ArrayList<>(), false), GunProp::shootPos);
    public static final GunProp<SoundInfo> SOUND_INFO = new GunProp<>("SoundInfo", new SoundInfo(null, 0), GunProp::sound);
    public static final GunProp<List<AmmoConsumer>> AMMO_CONSUMER = new GunProp<>("AmmoConsumer", List.of(), GunProp::consumers);

    public final String key;
    public final T defaultValue;
    final Function<JsonElement, T> parser;

    private GunProp(String key, T defaultValue, Function<JsonElement, T> parser) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.parser = parser;
        BY_KEY.put(key, this);
    }

    @Override
    public String toString() {
        return key;
    }

    private static ProjectileInfo projectile(JsonElement json) {
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            return new ProjectileInfo(object.has("Type") ? object.get("Type").getAsString() : "");
        }
        return new ProjectileInfo(json.getAsString());
    }

    private static SeekWeaponInfo seek(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        return new SeekWeaponInfo(object.has("SeekRange") ? object.get("SeekRange").getAsDouble() : 0);
    }

    private static ShootPos shootPos(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        ArrayList<Vec3> positions = new ArrayList<>();
        if (object.has("Positions")) {
            for (JsonElement element : object.getAsJsonArray("Positions")) {
                JsonArray array = element.getAsJsonArray();
                positions.add(new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble()));
            }
        }
        return new ShootPos(positions, object.has("BoundUpWithAmmoAmount") && object.get("BoundUpWithAmmoAmount").getAsBoolean());
    }

    private static SoundInfo sound(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        SoundEvent fire = object.has("Fire1P")
                ? BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(object.get("Fire1P").getAsString())) : null;
        return new SoundInfo(fire, object.has("VehicleReloadSoundTime") ? object.get("VehicleReloadSoundTime").getAsInt() : 0);
    }

    private static List<AmmoConsumer> consumers(JsonElement json) {
        List<AmmoConsumer> list = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray()) {
            ResourceLocation id = ResourceLocation.parse(element.getAsString());
            list.add(new AmmoConsumer(new ItemStack(BuiltInRegistries.ITEM.get(id))));
        }
        return list;
    }
}
