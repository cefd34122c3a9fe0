// Stand-in for Minecraft's LivingEntity: health, hurt and death, attributes, effects, hands and simple travel.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public class LivingEntity extends Entity {
    private final AttributeSupplier attributes;
    private float health;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int deathTime;
    protected boolean dead;
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offhandItem = ItemStack.EMPTY;
    protected float lastHurt;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        this.attributes = supplier != null ? supplier : createLivingAttributes().build();
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        // Returns only the base value, whereas Minecraft's value also includes modifiers.
        return attributes.getBaseValue(attribute);
    }

    // ---- health ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        // NeoForge posts a heal event here that may change or cancel the amount; this stub adds
        // the amount directly.
        if (getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    /**
     * Posts the incoming-damage event (which may cancel it), takes the health
     * off and dies when it reaches zero.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) {
            return false;
        }
        if (CommonHooks.onEntityIncomingDamage(this, new DamageContainer(source, amount))) {
            return false;
        }
        float damage = getDamageAfterArmorAbsorb(source, amount);
        if (damage <= 0.0F) {
            return false;
        }
        // Within the first half of the invulnerable time only the part above the last hit counts.
        if (invulnerableTime > 10) {
            if (damage <= lastHurt) {
                return false;
            }
            float extra = damage - lastHurt;
            lastHurt = damage;
            damage = extra;
        } else {
            lastHurt = damage;
            invulnerableTime = 20;
        }
        hurtTime = 10;
        hurtMarked = true;
        setHealth(getHealth() - damage);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** What armour leaves of the damage; this stand-in's entities wear none, so all of it. */
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        return amount;
    }

    /** Posts the death event; unless it is cancelled the entity is marked dead. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        // Minecraft also drops loot and awards kill credit at this point; this stub only sets the
        // flag.
        dead = true;
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffect type = effect.getEffect().value();
        MobEffectInstance old = activeEffects.get(type);
        // Minecraft merges a repeated effect into the old instance; this stub replaces it whole,
        // or refuses it when the old amplifier is higher (old 1, new 0 gives false).
        if (old != null && old.getAmplifier() > effect.getAmplifier()) {
            return false;
        }
        activeEffects.put(type, effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    protected void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().tick(this)) {
                it.remove();
            }
        }
    }

    // ---- rotation ----

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    // ---- hands ----

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            mainHandItem = stack;
        } else {
            offhandItem = stack;
        }
    }

    public ItemStack getMainHandItem() {
        return mainHandItem;
    }

    public ItemStack getOffhandItem() {
        return offhandItem;
    }

    /** True when a collider clip from eye to eye reaches the other entity's eye without hitting a block. */
    public boolean hasLineOfSight(Entity entity) {
        if (entity.level() != level()) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = entity.getEyePosition();
        if (to.distanceTo(from) > 128.0D) {
            return false;
        }
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    /**
     * Fixed false here, and isSleeping below likewise; Minecraft reads the fall-flying flag and
     * the sleeping position.
     */
    public boolean isFallFlying() {
        return false;
    }

    public boolean isSleeping() {
        return false;
    }

    // ---- ticking and movement ----

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    @Override
    public void baseTick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.baseTick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (!level().isClientSide) {
            tickEffects();
        }
        if (isDeadOrDying()) {
            tickDeath();
        }
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
    }

    protected boolean isEffectiveAi() {
        return !level().isClientSide;
    }

    public void aiStep() {
        if (isEffectiveAi() && !isPassenger() && !isDeadOrDying()) {
            travel(Vec3.ZERO);
        }
    }

    /** Plain physics: gravity unless noGravity, a move by the motion, then air drag. */
    public void travel(Vec3 input) {
        // The input is ignored here, unlike Minecraft, which moves by it and takes ground friction
        // from the block's slipperiness (0.6 × 0.91 gives 0.546).
        Vec3 motion = getDeltaMovement();
        if (!isNoGravity()) {
            motion = motion.add(0.0D, -0.08D, 0.0D);
        }
        setDeltaMovement(motion);
        move(MoverType.SELF, motion);
        Vec3 after = getDeltaMovement();
        double friction = onGround() ? 0.546D : 0.91D;
        setDeltaMovement(after.x * friction, after.y * 0.98D, after.z * friction);
    }

    protected void doPush(Entity entity) {
        entity.push(this);
    }

    // ---- save and load ----

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health", 99)) {
            setHealth(tag.getFloat("Health"));
        }
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
