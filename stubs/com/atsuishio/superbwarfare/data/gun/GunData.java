// Stand-in for Superb Warfare's GunData: a gun's properties and live state (ammo, reload, fire index) and its shot.
package com.atsuishio.superbwarfare.data.gun;

import com.atsuishio.superbwarfare.data.gun.subdata.Reload;
import com.atsuishio.superbwarfare.data.gun.value.AttachmentType;
import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile;
import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.VectorTool;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import com.atsuishio.superbwarfare.item.gun.GunItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GunData {
    public final Item item;
    public final IntValue ammo = new IntValue(0);
    public final IntValue virtualAmmo = new IntValue(0);
    public final IntValue selectedAmmoType = new IntValue(0);
    public final IntValue fireIndex = new IntValue(0);
    public final IntValue shootAnimationTimer = new IntValue(0);
    public final BoolValue overHeat = new BoolValue();
    public final Reload reload = new Reload();
    public final Bolt bolt = new Bolt();
    public final Attachment attachment = new Attachment();
    public final NbtVersion nbtVersion = new NbtVersion();
    public int cachedBackupAmmo = -1;

    private final Map<GunProp<?>, Object> values = new HashMap<>();
    private final List<Map<GunProp<?>, Object>> ammoOverrides = new ArrayList<>();

    public GunData(Item item) {
        this.item = item;
    }

    /** Builds gun data from a weapon JSON object: GunProp keys, plus an optional "AmmoType" list of {Item, Override}. */
    public GunData(Item item, JsonObject json) {
        this(item);
        readProps(json, values);
        if (json.has("AmmoType") && json.get("AmmoType").isJsonArray()) {
            List<AmmoConsumer> consumers = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray("AmmoType")) {
                JsonObject entry = element.getAsJsonObject();
                Map<GunProp<?>, Object> override = new HashMap<>();
                if (entry.has("Override")) readProps(entry.getAsJsonObject("Override"), override);
                ammoOverrides.add(override);
                ItemStack stack = entry.has("Item")
                        ? new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("Item").getAsString())))
                        : ItemStack.EMPTY;
                consumers.add(new AmmoConsumer(stack));
            }
            if (!values.containsKey(GunProp.AMMO_CONSUMER)) values.put(GunProp.AMMO_CONSUMER, consumers);
        }
    }

    private static void readProps(JsonObject json, Map<GunProp<?>, Object> into) {
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            GunProp<?> prop = GunProp.BY_KEY.get(entry.getKey());
            if (prop != null) into.put(prop, prop.parser.apply(entry.getValue()));
        }
    }

    public static GunData from(ItemStack stack) {
        GunData data = stack.getItem() instanceof GunItem gun ? new GunData(gun, gun.gunData()) : new GunData(stack.getItem());
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound("GunData");
        data.ammo.set(tag.getInt("Ammo"));
        data.virtualAmmo.set(tag.getInt("VirtualAmmo"));
        data.selectedAmmoType.set(tag.getInt("SelectedAmmoType"));
        data.fireIndex.set(tag.getInt("FireIndex"));
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GunProp<T> prop) {
        int selected = selectedAmmoType.get();
        if (selected >= 0 && selected < ammoOverrides.size() && ammoOverrides.get(selected).containsKey(prop)) {
            return (T) ammoOverrides.get(selected).get(prop);
        }
        Object value = values.get(prop);
        return value != null ? (T) value : prop.defaultValue;
    }

    public <T> void set(GunProp<T> prop, T value) {
        values.put(prop, value);
    }

    public Computed compute() {
        return new Computed();
    }

    public boolean reloading() {
        return reload.time() > 0;
    }

    public boolean canShoot(Entity ammoSupplier) {
        int cost = Math.max(1, get(GunProp.AMMO_COST_PER_SHOOT));
        return !overHeat.get() && !reloading() && ammo.get() >= cost;
    }

    public boolean hasBackupAmmo(Entity supplier) {
        return virtualAmmo.get() > 0 || countBackupAmmo(supplier) > 0;
    }

    private int countBackupAmmo(Entity supplier) {
        List<AmmoConsumer> consumers = get(GunProp.AMMO_CONSUMER);
        if (consumers.isEmpty()) return Integer.MAX_VALUE;
        int index = Math.max(0, Math.min(consumers.size() - 1, selectedAmmoType.get()));
        cachedBackupAmmo = consumers.get(index).count(this, supplier);
        return cachedBackupAmmo;
    }

    public boolean shouldStartReloading(Entity supplier) {
        return !reloading() && ammo.get() <= 0 && get(GunProp.MAGAZINE) > 0 && hasBackupAmmo(supplier);
    }

    public void startReload() {
        if (reloading()) return;
        boolean empty = ammo.get() <= 0;
        int time = Math.max(0, get(empty ? GunProp.EMPTY_RELOAD_TIME : GunProp.NORMAL_RELOAD_TIME));
        reload.start(empty, time);
    }

    /** Counts a running reload down by one tick; when it ends the magazine is filled from the supplier. */
    public void tick(Entity supplier) {
        if (shootAnimationTimer.get() > 0) shootAnimationTimer.set(shootAnimationTimer.get() - 1);
        if (bolt.actionTimer.get() > 0) bolt.actionTimer.set(bolt.actionTimer.get() - 1);
        if (reload.pending()) {
            if (reload.time() > 0) reload.count();
            if (reload.time() <= 0) {
                reload.stop();
                if (supplier instanceof VehicleEntity vehicle) reloadAmmo(vehicle, false);
            }
        }
    }

    public void reloadAmmo(VehicleEntity vehicle, boolean extraOne) {
        int magazine = get(GunProp.MAGAZINE) + (extraOne ? 1 : 0);
        int needed = Math.max(0, magazine - ammo.get());
        int fromVirtual = Math.min(needed, virtualAmmo.get());
        virtualAmmo.set(virtualAmmo.get() - fromVirtual);
        needed -= fromVirtual;
        int loaded = fromVirtual;
        if (needed > 0) {
            List<AmmoConsumer> consumers = get(GunProp.AMMO_CONSUMER);
            if (consumers.isEmpty()) {
                loaded += needed;
            } else {
                int index = Math.max(0, Math.min(consumers.size() - 1, selectedAmmoType.get()));
                loaded += consumers.get(index).take(vehicle, needed);
            }
        }
        ammo.set(ammo.get() + loaded);
        cachedBackupAmmo = -1;
    }

    public void changeAmmoConsumer(int index, Entity supplier) {
        if (index == selectedAmmoType.get()) return;
        selectedAmmoType.set(Math.max(0, index));
        ammo.reset();
        reload.stop();
        cachedBackupAmmo = -1;
        nbtVersion.invalidateStructural();
    }

    public void resetStatus() {
        reload.stop();
        overHeat.set(false);
        bolt.actionTimer.reset();
        shootAnimationTimer.reset();
    }

    /** Fires the projectiles described by the gun's properties and spends ammo. */
    public void shoot(ShootParameters parameters) {
        if (parameters == null || parameters.level == null || parameters.level.isClientSide) return;
        int amount = Math.max(1, get(GunProp.PROJECTILE_AMOUNT));
        for (int i = 0; i < amount; i++) {
            if (item instanceof GunItem gun) gun.shootBullet(parameters);
        }
        ammo.set(Math.max(0, ammo.get() - Math.max(0, get(GunProp.AMMO_COST_PER_SHOOT))));
        fireIndex.set(fireIndex.get() + 1);
        shootAnimationTimer.set(14);
        bolt.actionTimer.set(get(GunProp.BOLT_ACTION_TIME));
        cachedBackupAmmo = -1;
    }

    /** The projectile of one bullet: the gun's projectile type at the muzzle, aimed, owned and armed from the gun's data. */
    public Entity createProjectile(ShootParameters parameters) {
        String id = get(GunProp.PROJECTILE).getItemId();
        if (id == null || id.isEmpty()) return null;
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)) return null;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(key);
        Entity entity = type.create(parameters.level);
        if (entity == null) return null;
        Vec3 direction = parameters.shootDirection.lengthSqr() < 1.0E-12 ? new Vec3(0, 0, 1) : parameters.shootDirection.normalize();
        double spread = parameters.spread;
        if (spread > 0) direction = VectorTool.INSTANCE.randomSpreadVec(parameters.level.getRandom(), direction, spread).normalize();
        Vec3 motion = direction.scale(get(GunProp.VELOCITY));
        if (get(GunProp.ADD_SHOOTER_DELTA_MOVEMENT) && parameters.ammoSupplier != null) {
            motion = motion.add(parameters.ammoSupplier.getDeltaMovement());
        }
        entity.setPos(parameters.shootPosition.x, parameters.shootPosition.y, parameters.shootPosition.z);
        entity.setDeltaMovement(motion);
        double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        entity.setYRot((float) (Math.atan2(-direction.x, direction.z) * 180.0 / Math.PI));
        entity.setXRot((float) (-Math.atan2(direction.y, horizontal) * 180.0 / Math.PI));
        if (entity instanceof Projectile projectile) {
            projectile.setOwner(parameters.shooter != null ? parameters.shooter : parameters.ammoSupplier);
        }
        float damage = get(GunProp.DAMAGE).floatValue();
        float explosionDamage = get(GunProp.EXPLOSION_DAMAGE).floatValue();
        float explosionRadius = get(GunProp.EXPLOSION_RADIUS).floatValue();
        if (entity instanceof ProjectileEntity bullet) {
            bullet.setDamage(damage);
            bullet.setExplosionDamage(explosionDamage);
            bullet.setExplosionRadius(explosionRadius);
            bullet.setCustomGravity(get(GunProp.GRAVITY).floatValue());
            bullet.setLife(get(GunProp.PROJECTILE_LIFE));
        } else if (entity instanceof FastThrowableProjectile shell) {
            shell.setDamage(damage);
            shell.setExplosionDamage(explosionDamage);
            shell.setExplosionRadius(explosionRadius);
            if (!(shell instanceof MissileProjectile)) shell.setCustomGravity(get(GunProp.GRAVITY).floatValue());
            shell.setLife(get(GunProp.PROJECTILE_LIFE));
            if (shell instanceof MissileProjectile missile && parameters.targetEntityUUID != null) {
                missile.setTargetUUID(parameters.targetEntityUUID.toString());
            }
        }
        return entity;
    }

    public class Computed {
        public int getMagazine() {
            return get(GunProp.MAGAZINE);
        }

        public ShootPos getShootPos() {
            return get(GunProp.SHOOT_POS);
        }
    }

    public static class IntValue {
        private final int defaultValue;
        private int value;

        public IntValue(int defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public int get() {
            return value;
        }

        public void set(int value) {
            this.value = value;
        }

        public void reset() {
            this.value = defaultValue;
        }
    }

    public static class BoolValue {
        private boolean value;

        public boolean get() {
            return value;
        }

        public void set(boolean value) {
            this.value = value;
        }
    }

    public static class Bolt {
        public final IntValue actionTimer = new IntValue(0);
    }

    public static class Attachment {
        private final Map<AttachmentType, Integer> values = new EnumMap<>(AttachmentType.class);

        public int get(AttachmentType type) {
            return values.getOrDefault(type, 0);
        }

        public void set(AttachmentType type, int value) {
            values.put(type, value);
        }
    }

    public static class NbtVersion {
        private int structural;

        public void invalidateStructural() {
            structural++;
        }

        public int structural() {
            return structural;
        }
    }
}
