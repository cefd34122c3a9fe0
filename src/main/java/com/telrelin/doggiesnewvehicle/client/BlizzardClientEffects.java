/*
 * Drives client-side sounds, exhaust particles and dynamic lights for Blizzard tanks near the
 * local player. Join and leave events feed LOADED and, through track, ACTIVE, a map from entity id
 * to an Effect that holds that tank's sound handles and edge-detection state. ACTIVE is capped at
 * 32 and gives up its farthest tank for a nearer one. Each client tick rescans LOADED, updates
 * sounds for every active effect within 64 blocks, then shares out one particle budget. A change
 * of client level clears everything through reset, while reload stops sounds but keeps tracking.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.armored.BlizzardRig;
import com.telrelin.doggiesnewvehicle.armored.DnvBlizzardEntity;
import com.telrelin.doggiesnewvehicle.artillery.DnvArtillerySounds;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/** Hover exhaust particles, hover sounds and the cold-beam charging tone. */
@EventBusSubscriber(modid = "doggiesnewvehicle", value = Dist.CLIENT)
public final class BlizzardClientEffects {
    /**
     * Insertion-ordered map from entity id; tick removes through its iterator, and the particle
     * pass copies its values into an array.
     */
    private static final Map<Integer, Effect> ACTIVE = new LinkedHashMap<>();
    /**
     * Counts unpaused ticks; combined with the entity id to stagger particle bursts.
     */
    private static int clock;
    /**
     * Index just past the last effect that emitted particles, so the next tick starts with a
     * different tank.
     */
    private static int particleCursor;
    private static final ClientEntityCycle<DnvBlizzardEntity> LOADED = new ClientEntityCycle<>();
    /**
     * Level the current state belongs to; a mismatch with the entity's or client's level triggers
     * reset.
     */
    private static ClientLevel discoveryWorld;

    private BlizzardClientEffects() {}

    private static final class ChargeSound extends AbstractTickableSoundInstance {
        private final DnvBlizzardEntity tank;
        private ChargeSound(DnvBlizzardEntity source) {
            // Plays once; position runs in the constructor so the sound starts at the muzzle
            // before its first tick.
            super(DnvArtillerySounds.BLIZZARD_CHARGE.get(), SoundSource.BLOCKS, RandomSource.create());
            tank = source; looping = false; volume = 0.9f; pitch = 1.0f;
            attenuation = SoundInstance.Attenuation.LINEAR; position();
        }
        @Override public void tick() {
            Minecraft mc = Minecraft.getInstance();
            // Stops as soon as charging ends, the tank dies or is wrecked, the level changes, or
            // the player is more than 64 blocks away (4096 is 64 squared); otherwise it follows
            // the ColdBeam muzzle.
            if (tank.isRemoved() || !tank.isAlive() || tank.isWreck() || mc.level != tank.level()
                    || mc.player == null || !tank.mode2() || tank.coldPhase() != 1
                    || tank.distanceToSqr(mc.player) > 4096.0)
                stop();
            else position();
        }
        private void position() {
            Vec3 muzzle = tank.getShootPos("ColdBeam", 1.0f);
            x = muzzle.x; y = muzzle.y; z = muzzle.z;
        }
    }

    private static final class HoverSound extends AbstractTickableSoundInstance {
        private final DnvBlizzardEntity tank;
        private final boolean jet;

        private HoverSound(DnvBlizzardEntity source, boolean jet) {
            // The jet variant plays the hover sound and the other the idle loop; both loop with no
            // delay.
            super(jet ? DnvArtillerySounds.BLIZZARD_HOVER.get() : DnvArtillerySounds.BLIZZARD_IDLE.get(),
                    SoundSource.BLOCKS, RandomSource.create());
            tank = source; this.jet = jet; looping = true; delay = 0; pitch = 1.0f;
            attenuation = SoundInstance.Attenuation.LINEAR; position();
        }
        @Override public void tick() {
            Minecraft mc = Minecraft.getInstance();
            // The jet stops when hovering ends; both stop when power is off, the level changes or
            // the player leaves 64 blocks.
            if (tank.isRemoved() || mc.level != tank.level() || mc.player == null
                    || !tank.presentationPowered() || (jet && !tank.hovering())
                    || tank.distanceToSqr(mc.player) > 4096.0)
                stop();
            else position();
        }
        private void position() {
            x = tank.getX(); y = tank.getY(); z = tank.getZ();
            // Jet volume grows with speed up to 1.15: speed 0.3 gives 0.6 + 0.33 = 0.93, and any
            // speed of 0.5 or more reaches the cap; the idle loop stays at 0.75.
            volume = jet ? (float) Math.min(1.15, 0.60 + tank.presentationVelocity().length() * 1.1) : 0.75f;
        }
    }

    private static final class Effect {
        private final DnvBlizzardEntity tank;

        /**
         * Ticks left before another gas puff may play.
         */
        private int gasCooldown;
        /**
         * Previous tick's powered-and-hovering state, used to detect the start of a hover.
         */
        private boolean powered;
        /**
         * Previous tick's thrust value, used to detect sudden rises in thrust.
         */
        private double thrust;
        private HoverSound idle;
        private HoverSound jet;
        private ChargeSound charge;
        /**
         * Previous tick's charge state; the charge sound starts only on a false-to-true change.
         */
        private boolean charging;

        private Effect(DnvBlizzardEntity source) {
            tank = source;
        }

        /**
         * Stops every sound this effect owns and clears the handles and charging, so the next
         * sounds call starts fresh ones.
         */
        private void stop() {
            stopHover();
            if (charge != null) Minecraft.getInstance().getSoundManager().stop(charge);
            charge = null;
            charging = false;
        }

        private void stopHover() {
            SoundManager manager = Minecraft.getInstance().getSoundManager();
            if (idle != null) manager.stop(idle);
            if (jet != null) manager.stop(jet);
            jet = null;
            idle = null;
        }

        private void sounds(Minecraft mc) {
            boolean now = tank.presentationPowered() && tank.hovering();
            double next = BlizzardVisualMotion.thrust(
                    tank.presentationVelocity().horizontalDistance(), tank.presentationVelocity().y, true);
            if (gasCooldown > 0) gasCooldown--;
            // A puff plays when hovering begins or thrust rises by more than 0.22 in one tick; the
            // cooldown counts down before this check, so the next puff can come 30 ticks later at
            // the earliest.
            if (now && gasCooldown == 0 && (!powered || next - thrust > 0.22)) {
                tank.level().playLocalSound(tank.getX(), tank.getY(), tank.getZ(),
                        SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.28f, 1.25f, false);
                gasCooldown = 30;
            }
            if (tank.presentationPowered()) {
                // A loop that stopped itself, for example out of range, is replaced by a new
                // instance on the next call while power lasts.
                if (idle == null || idle.isStopped()) { idle = new HoverSound(tank, false); mc.getSoundManager().play(idle); }
                if (now) {
                    if (jet == null || jet.isStopped()) { jet = new HoverSound(tank, true); mc.getSoundManager().play(jet); }
                } else if (jet != null) {
                    mc.getSoundManager().stop(jet);
                    jet = null;
                }
            } else stopHover();
            boolean chargeNow = tank.mode2() && tank.coldPhase() == 1
                    && tank.isAlive() && !tank.isWreck();
            // The start is edge-triggered, so a charge sound that stopped itself is not replayed
            // until charging ends and begins again.
            if (chargeNow && !charging) { charge = new ChargeSound(tank); mc.getSoundManager().play(charge); }
            if (!chargeNow && charge != null) { mc.getSoundManager().stop(charge); charge = null; }
            charging = chargeNow;
            powered = now;
            thrust = next;
        }

        /**
         * Emits up to budget particles from lift_exhaust anchors: a cloud below each nozzle, then,
         * if a block lies within 1.15 blocks below, dust of that block. Returns how many were
         * emitted so the caller can subtract them from its budget.
         */
        private int particles(int budget) {
            int emitted = 0;
            double bob = 0.0;
            for (Map.Entry<String, BlizzardRig.Anchor> entry
                    : BlizzardRig.INSTANCE.anchors.entrySet()) {
                if (!entry.getValue().role().equals("lift_exhaust") || emitted >= budget) continue;
                Vec3 start = tank.anchorPoint(entry.getKey(), 1.0f).add(0.0, bob, 0.0);
                // Exhaust haze just below each lift nozzle.
                tank.level().addParticle(ParticleTypes.CLOUD, start.x, start.y - 0.12, start.z,
                        tank.presentationVelocity().x * 0.05, -0.025, tank.presentationVelocity().z * 0.05);
                emitted++;

                // Dust from the block the exhaust hits, if the ground is close enough.
                Vec3 end = start.add(0.0, -1.15, 0.0);
                // Skipped when the budget is spent or the ray's end lies in an unloaded chunk.
                if (emitted >= budget || !tank.level().hasChunkAt(BlockPos.containing(end))) continue;
                BlockHitResult hit = tank.level().clip(new ClipContext(
                        start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, tank));
                if (hit.getType() == HitResult.Type.MISS) continue;
                BlockState state = tank.level().getBlockState(hit.getBlockPos());
                if (state.isAir()) continue;

                Vec3 point = hit.getLocation();
                // Dust drifts outward, its horizontal speed 0.035 times the hit point's offset
                // from the tank's position.
                tank.level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        point.x, point.y + 0.05, point.z,
                        (point.x - tank.getX()) * 0.035, 0.045, (point.z - tank.getZ()) * 0.035);
                emitted++;
            }
            return emitted;
        }
    }

    // Tracks at most 32 effects; when full, the farthest one gives way to a nearer tank.
    static void track(DnvBlizzardEntity tank) {
        // A different entity under the same id means the id was reused; its old effect is stopped
        // and dropped.
        Effect existing = ACTIVE.get(tank.getId());
        if (existing != null && existing.tank != tank) {
            existing.stop();
            ACTIVE.remove(tank.getId());
            existing = null;
        }
        // When full, the farthest effect is evicted only if it is farther than this tank; if it is
        // nearer, or there is no player, nothing is evicted and this tank stays untracked.
        if (existing == null && ACTIVE.size() >= 32) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) {
                Effect farthest = ACTIVE.values().stream()
                        .max(Comparator.comparingDouble(value -> value.tank.distanceToSqr(player))).orElse(null);
                if (farthest != null && farthest.tank.distanceToSqr(player) > tank.distanceToSqr(player)) {
                    farthest.stop();
                    ACTIVE.remove(farthest.tank.getId());
                }
            }
        }
        if (existing == null && ACTIVE.size() < 32) {
            existing = new Effect(tank);
            ACTIVE.put(tank.getId(), existing);
        }
    }

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        // Acts on client-side Blizzard entities only; the first one seen in a new level resets all
        // state from the old level.
        if (!event.getLevel().isClientSide() || !(event.getEntity() instanceof DnvBlizzardEntity tank)) return;
        if (discoveryWorld != tank.level()) { reset(); discoveryWorld = (ClientLevel) tank.level(); }
        LOADED.put(tank.getId(), tank);
        track(tank);
    }

    @SubscribeEvent
    public static void unloaded(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide() || !(event.getEntity() instanceof DnvBlizzardEntity tank)) return;
        // Removal is tied to the same instance, so a newer entity reusing the id keeps its effect.
        LOADED.remove(tank.getId(), tank);
        Effect effect = ACTIVE.get(tank.getId());
        if (effect != null && effect.tank == tank) { effect.stop(); ACTIVE.remove(tank.getId()); }
    }


    /** Clears event trackers and every still-playing audio source. */
    public static void reset() { reload(); ACTIVE.clear(); LOADED.clear(); discoveryWorld = null; }

    /** Stops the sounds of every tracked effect and restarts the particle rotation. */
    public static void reload() {
        // Effects stay in ACTIVE; their sounds start again on the next sounds call because the
        // handles and charging were cleared.
        ACTIVE.values().forEach(Effect::stop);
        particleCursor = 0;
    }

    /** Adds one light per powered tank at the average of its axial exhaust anchors. */
    static void appendLights(List<DnvDynamicLightField.Source> sources, Level world) {
        for (Effect effect : ACTIVE.values()) {
            DnvBlizzardEntity tank = effect.tank;
            // Uses powered() rather than presentationPowered(); removed tanks and tanks in another
            // level add no light.
            if (tank.isRemoved() || tank.level() != world || !tank.powered()) continue;
            Vec3 point = Vec3.ZERO; int count = 0;
            for (Map.Entry<String, BlizzardRig.Anchor> entry
                    : BlizzardRig.INSTANCE.anchors.entrySet()) {
                if (entry.getValue().role().equals("axial_exhaust")) {
                    point = point.add(tank.anchorPoint(entry.getKey(), 1.0f)); count++;
                }
            }
            // A light of value 12 goes at the mean of the axial exhaust anchors; a tank with none
            // adds nothing.
            if (count > 0) {
                point = point.scale(1.0 / count);
                sources.add(new DnvDynamicLightField.Source(point.x, point.y, point.z, 12));
            }
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // No level clears everything, no player only stops sounds, and a paused game skips all
        // updates and keeps the clock still.
        if (mc.level == null) { reset(); return; }
        if (discoveryWorld != mc.level) { reset(); discoveryWorld = mc.level; }
        if (mc.player == null) { reload(); return; }
        if (mc.isPaused()) return;
        // LOADED.visit is given 32; removed or foreign-level tanks are dropped and those within 64
        // blocks are tracked. The ridden tank is passed to track each tick as well.
        LOADED.visit(32, tank -> {
            if (tank.isRemoved() || tank.level() != mc.level) LOADED.remove(tank.getId(), tank);
            else if (tank.distanceToSqr(mc.player) <= 4096.0) track(tank);
        });
        if (mc.player.getVehicle() instanceof DnvBlizzardEntity riding) track(riding);
        clock++;
        for (Iterator<Effect> iterator = ACTIVE.values().iterator(); iterator.hasNext();) {
            Effect effect = iterator.next();
            DnvBlizzardEntity tank = effect.tank;
            // Effects of removed or foreign-level tanks are dropped; tanks beyond 64 blocks keep
            // their effect, but their sounds are stopped and not updated.
            if (tank.isRemoved() || tank.level() != mc.level) { effect.stop(); iterator.remove(); continue; }
            if (tank.distanceToSqr(mc.player) > 4096.0) { effect.stop(); continue; }
            effect.sounds(mc);
        }
        int budget = 12;
        Effect[] effects = ACTIVE.values().toArray(Effect[]::new);
        // Rotate the starting effect so the particle budget is shared between tanks.
        int start = effects.length == 0 ? 0 : Math.floorMod(particleCursor, effects.length);
        for (int offset = 0; offset < effects.length && budget > 0; offset++) {
            int index = (start + offset) % effects.length;
            Effect effect = effects[index];
            // Only powered, hovering tanks closer than 24 blocks (576 is 24 squared) emit.
            if (!effect.tank.presentationPowered() || !effect.tank.hovering()
                    || effect.tank.distanceToSqr(mc.player) >= 576.0) continue;
            // Each tank bursts on one tick in ten, staggered by id: id 7 emits when clock is 3,
            // 13, 23 and so on.
            if (Math.floorMod(clock + effect.tank.getId(), 10) != 0) continue;
            budget -= effect.particles(budget);
            // The cursor moves past the last tank that actually emitted, not past skipped ones.
            particleCursor = index + 1;
        }
    }
}
