/*
 * Draws engine jets, warp-charge rings and the warp-exit effect for cube vehicles, and drives
 * their looping sounds, all on the client. Rendering is a per-frame queue: enqueue adds vehicles
 * that need effects, draw empties the queue at the sky stage, then renders what was queued and
 * flushes it at the particle stage. Sound works per tick: a shared loop manager handles idle and
 * thrust loops. A map keyed by carrier starts, keeps or stops each warp tone, and join, leave and
 * unload events add and remove its entries.
 */
package com.telrelin.carriercube;

import com.telrelin.doggiesnewvehicle.client.DnvVehicleLoopSoundManager;
import com.telrelin.doggiesnewvehicle.client.fx.DnvJetRenderType;
import com.telrelin.doggiesnewvehicle.fx.DnvJetMesh;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Client-side engine jets, warp rings and propulsion sounds, driven by live thrust. */
@EventBusSubscriber(modid = "dnvcarriercube", value = Dist.CLIENT)
public final class CubePropulsion {
    /**
     * Vehicles queued for effects this frame; being a set, a vehicle queued twice is drawn once,
     * and the draw order follows the queue order.
     */
    private static final Set<CubeVehicle> visible = new LinkedHashSet<>();
    /**
     * Created on the first draw that has work, with a 128 KiB byte buffer, and reused for every
     * later frame.
     */
    private static MultiBufferSource.BufferSource buffers;

    /** Idle and thrust loops for carriers. */
    private static DnvVehicleLoopSoundManager<CubeVehicle> loops;

    /** Loaded client carriers mapped to their warp-charge tone; null while no tone is playing. */
    private static final Map<CubeVehicle, WarpTone> warpTones = new LinkedHashMap<>();

    /** Looping warp-charge tone bound to a carrier. */
    private static final class WarpTone extends EntityBoundSoundInstance {
        /**
         * Plays WARP_LOCK in the HOSTILE category at volume and pitch 1, follows the ship, and
         * uses the entity id as the sound seed.
         */
        WarpTone(CubeVehicle ship) {
            super(CubePrototype.WARP_LOCK.get(), SoundSource.HOSTILE, 1F, 1F, ship, ship.getId());
            looping = true;
        }
    }

    /** Starts tracking carriers as they join a client level. */
    @SubscribeEvent
    public static void watchCarrier(EntityJoinLevelEvent event) {
        // Only carriers are tracked; putIfAbsent keeps a tone that is already playing if the join
        // event fires again for the same entity.
        if (event.getLevel().isClientSide()
                && event.getEntity() instanceof CubeVehicle ship && ship.carrier()) {
            warpTones.putIfAbsent(ship, null);
        }
    }

    /**
     * Drops any cube vehicle, carrier or not, and stops its tone so the sound does not outlive the
     * entity.
     */
    @SubscribeEvent
    public static void forgetCarrier(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()
                && event.getEntity() instanceof CubeVehicle ship) {
            WarpTone sound = warpTones.remove(ship);
            if (sound != null) Minecraft.getInstance().getSoundManager().stop(sound);
        }
    }

    /**
     * Queues a vehicle only while it has visible output: thrust above 0.01, a warp charge, or an
     * arrival age under 40, the same span warpRings uses for the exit effect.
     */
    static void enqueue(CubeVehicle vehicle) {
        if (vehicle.thrust() > 0.01 || vehicle.chargingWarp()
                || vehicle.arrivalAge(0F) < 40D) visible.add(vehicle);
    }

    @SubscribeEvent
    public static void soundTick(ClientTickEvent.Post event) {
        // Built once, on the first client tick; the predicate limits loops to live, unremoved,
        // non-wreck carriers, and thrust is the value read for each vehicle.
        if (loops == null) loops = new DnvVehicleLoopSoundManager<>(
                CubeVehicle.class, 13, CubePrototype.IDLE.get(), CubePrototype.PROPULSION.get(),
                null,
                vehicle -> vehicle.carrier() && vehicle.isAlive()
                        && !vehicle.isRemoved() && !vehicle.isWreck(),
                CubeVehicle::thrust, 160D, 176D, true);
        loops.tick();

        Minecraft mc = Minecraft.getInstance();
        SoundManager sounds = mc.getSoundManager();
        // Every tracked carrier is revisited each tick, and its entry becomes the tone now playing
        // or null; audibility needs the same level, a live ship, an active charge and a squared
        // distance below 36864, which is 192 blocks.
        warpTones.replaceAll((ship, sound) -> {
            boolean audible = mc.player != null && ship.level() == mc.level
                    && ship.isAlive() && ship.chargingWarp()
                    && ship.distanceToSqr(mc.player) < 192D * 192D;
            if (!audible) {
                if (sound != null) sounds.stop(sound);
                return null;
            }
            // A tone the sound manager no longer reports as active is replaced by a new instance,
            // so a charge that outlasts the sound keeps its tone.
            if (sound != null && sounds.isActive(sound)) return sound;
            WarpTone tone = new WarpTone(ship);
            sounds.play(tone);
            return tone;
        });
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only entries whose carrier is on the unloading level are removed and silenced; carriers
        // on other client levels keep their tones.
        if (event.getLevel().isClientSide()) {
            visible.clear();
            warpTones.entrySet().removeIf(entry -> {
                if (entry.getKey().level() != event.getLevel()) return false;
                if (entry.getValue() != null) Minecraft.getInstance().getSoundManager()
                        .stop(entry.getValue());
                return true;
            });
        }
    }

    @SubscribeEvent
    public static void draw(RenderLevelStageEvent event) {
        // Clearing at the sky stage throws away anything queued before this frame's entity pass,
        // so only vehicles queued in the current frame reach the particle stage.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) visible.clear();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || visible.isEmpty()) return;
        if (buffers == null) buffers = MultiBufferSource.immediate(new ByteBufferBuilder(128 * 1024));
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        try {
            for (CubeVehicle vehicle : visible) {
                // The queue may hold vehicles removed since they were queued, or vehicles from a
                // previous level.
                if (vehicle.isRemoved() || vehicle.level() != Minecraft.getInstance().level) continue;
                double distance = vehicle.distanceToSqr(camera);
                // 256 squared is 65536; a vehicle at 300 blocks is skipped entirely.
                if (distance >= 256D * 256D) continue;
                PoseStack pose = event.getPoseStack();
                Vec3 origin = vehicle.getPosition(partial).subtract(camera);
                pose.pushPose();
                pose.translate(origin.x, origin.y, origin.z);
                // Same body rotation as CubeRenderer.
                CubeRenderer.applyBodyRotation(vehicle, partial, pose);
                // Within 96 blocks the exhaust mesh gets detail 2; beyond that it gets 1.
                int detail = distance < 96D * 96D ? 2 : 1;
                double tick = vehicle.tickCount + partial;
                if (vehicle.carrier()) {
                    // Port coordinates are in model units, and this scale shrinks them with the
                    // body; a port at x 9.01 lands at about 7.66.
                    pose.scale(0.85F, 0.85F, 0.85F);
                    warpRings(vehicle, pose, partial);
                    // Each port is drawn at x and at minus x, and adding side times x to tick
                    // gives every nozzle its own animation phase.
                    for (int side : new int[] { -1, 1 }) {
                        for (Port port : SHIP_PORTS) {
                            jet(pose, side * port.x, port.y, port.z, port.radius,
                                    port.down ? 90 : 0, vehicle.thrust(), tick + side * port.x,
                                    detail);
                        }
                    }
                } else {
                    // A non-carrier has one nozzle at a fixed offset that pitches with
                    // nozzleAngle; the jet then sits 1.23 units behind that pivot.
                    pose.translate(0.103D, 1.933D, -4.04D);
                    pose.mulPose(Axis.XP.rotationDegrees(-vehicle.nozzleAngle(partial)));
                    jet(pose, 0D, 0D, -1.23D, 0.4D, 0, vehicle.thrust(), tick, detail);
                }
                pose.popPose();
            }
            // A single flush after all vehicles sends everything queued in the shared buffers.
            buffers.endBatch();
        } finally {
            // The queue is cleared even if drawing throws, so a failed frame does not carry
            // vehicles into the next.
            visible.clear();
        }
    }

    private static void warpRings(CubeVehicle ship, PoseStack pose, float partial) {
        // Rings spawn every 27 units of a 400-unit charge and each lives 86 units, so at most four
        // are alive; at q 0.5 elapsed is 200 and latest is 7, ring 7 has u 0.128 at z about 52.1
        // with intensity 0.66, and ring 4 has u 1.07 and is skipped.
        double q = ship.chargeFraction(partial);
        if (ship.chargingWarp()) {
            double elapsed = 400D * q;
            int latest = (int) (elapsed / 27D);
            for (int n = Math.max(0, latest - 3); n <= latest; n++) {
                double u = (elapsed - 27D * n) / 86D;
                if (u <= 1D) ring(pose, 70D - 140D * u, 24D, 18D,
                        (0.32D + 0.68D * q) * Math.min(1D, Math.min(u, 1D - u) * 12D));
            }
        }

        // The exit effect shows for an age from 0 up to, but not including, 40, whether or not the
        // ship is charging.
        double age = ship.arrivalAge(partial);
        if (age >= 0D && age < 40D) {
            var out = buffers.getBuffer(DnvJetRenderType.TYPE);
            var mat = pose.last();
            // CubeWarpExit supplies the geometry and colours; the lambda writes each point with
            // full brightness, no overlay and a fixed normal in the current pose.
            CubeWarpExit.draw((x, y, z, r, g, b, a) -> out
                            .addVertex(mat.pose(), (float) x, (float) y, (float) z)
                            .setColor(r, g, b, a).setUv(0.5F, 0.5F)
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(LightTexture.FULL_BRIGHT).setNormal(mat, 0F, 0F, 1F),
                    age);
        }
    }

    /**
     * Draws an elliptical band at depth z, centred 12 units up, as two passes: a wide faint band
     * (half-width 0.9, alpha 0.18 of intensity) and a narrow bright one (0.22, alpha 0.91); 64
     * quads of pi/32 each close the loop.
     */
    private static void ring(PoseStack pose, double z, double rx, double ry, double intensity) {
        var out = buffers.getBuffer(DnvJetRenderType.TYPE);
        var mat = pose.last();
        for (double band : new double[] { 0.9D, 0.22D }) {
            float alpha = (float) (intensity * (band > 0.5D ? 0.18D : 0.91D));
            for (int i = 0; i < 64; i++) {
                for (int corner = 0; corner < 4; corner++) {
                    double a = (i + (corner >= 2 ? 1 : 0)) * Math.PI / 32D;
                    // Corners 0 and 3 take the inner edge and corners 1 and 2 the outer, while
                    // corners 2 and 3 move to the next angle, so each quad spans one segment.
                    double w = corner == 0 || corner == 3 ? -band : band;
                    out.addVertex(mat.pose(), (float) ((rx + w) * Math.cos(a)),
                            (float) (12D + (ry + w) * Math.sin(a)), (float) z)
                            .setColor(0.5F, 0.88F, 1F, alpha).setUv(0.5F, 0.5F)
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(LightTexture.FULL_BRIGHT).setNormal(mat, 0F, 0F, 1F);
                }
            }
        }
    }

    /** Carrier nozzles on one side; each is mirrored across X when drawn. */
    private record Port(double x, double y, double z, double radius, boolean down) {}
    /**
     * Ports with down set get a 90-degree turn in jet, and the rest a 180-degree one.
     */
    private static final Port[] SHIP_PORTS = {
            new Port(9.01D, 5.09D, -40.97D, 0.94D, true),
            new Port(9.01D, 5.09D, -48.13D, 0.94D, true),
            new Port(9.01D, 5.10D, -8.65D, 0.79D, true),
            new Port(9.01D, 5.10D, -12.52D, 0.74D, true),
            new Port(2.345D, 15.85D, -59.88D, 0.925D, false),
            new Port(2.345D, 12.00D, -59.88D, 0.925D, false),
            new Port(6.07D, 15.85D, -59.88D, 0.92D, false),
            new Port(6.07D, 12.00D, -59.88D, 0.92D, false),
            new Port(11.375D, 11.11D, -59.12D, 0.815D, false),
            new Port(11.08D, 16.21D, -59.09D, 0.555D, false),
            new Port(1.295D, 7.405D, -59.60D, 0.475D, false),
            new Port(3.425D, 7.405D, -59.60D, 0.475D, false),
            new Port(5.555D, 7.405D, -59.60D, 0.475D, false),
            new Port(7.545D, 7.405D, -59.59D, 0.435D, false),
            new Port(17.57D, 16.41D, -16.88D, 0.530D, false)
    };

    private static void jet(PoseStack pose, double x, double y, double z, double radius, int down,
                            double thrust, double tick, int detail) {
        pose.pushPose();
        pose.translate(x, y, z);
        // Rotation about X: 90 degrees for downward ports and 180 for all others, including the
        // non-carrier nozzle.
        pose.mulPose(Axis.XP.rotationDegrees(down == 90 ? 90F : 180F));
        var vertex = buffers.getBuffer(DnvJetRenderType.TYPE);
        var matrix = pose.last();
        var sink = (DnvJetMesh.Sink) (vx, vy, vz, r, g, b, a) -> vertex
                .addVertex(matrix.pose(), (float) vx, (float) vy, (float) vz)
                .setColor(r, g, b, a).setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                .setNormal(matrix, 0F, 0F, 1F);
        // Glow runs from 0.25 at zero thrust to 0.95 at thrust 1.
        float glow = (float) (0.25D + thrust * 0.70D);
        // Eight pi/4 slices make a disc of 0.83 times the radius, lifted 0.012 along z so it sits
        // just in front of the nozzle surface.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4D, b = (i + 1) * Math.PI / 4D;
            sink.vertex(0D, 0D, 0.012D, 0.65F, 0.88F, 1F, glow);
            sink.vertex(radius * 0.83D * Math.cos(a), radius * 0.83D * Math.sin(a), 0.012D,
                    0.22F, 0.59F, 1F, glow);
            sink.vertex(radius * 0.83D * Math.cos(b), radius * 0.83D * Math.sin(b), 0.012D,
                    0.22F, 0.59F, 1F, glow);
            // Repeating the centre closes the quad as a triangle slice of the nozzle disc.
            sink.vertex(0D, 0D, 0.012D, 0.65F, 0.88F, 1F, glow);
        }
        // The plume is written through the same sink, so it shares the disc's transform and render
        // type.
        DnvJetMesh.exhaust(sink, thrust, radius, tick, detail);
        pose.popPose();
    }
}
