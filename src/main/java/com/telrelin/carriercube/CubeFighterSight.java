/*
 * Runs on the client for a player who is the first passenger of a non-carrier vehicle whose first
 * gun is named Cannon. Each tick it traces the cannon ray and stores the hit distance, and the GUI
 * layer projects a reticle there. In hover mode it also traces from the camera along the player's
 * view and sends that point with CubeAimPoint. trackedJet ties the stored range and the last sent
 * point to one vehicle.
 */
package com.telrelin.carriercube;

import com.atsuishio.superbwarfare.tools.VectorToolKt;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * Reticle drawn where the cannon's muzzle ray first hits a block or entity. In hover mode the point
 * under the pilot's view is also sent to the server.
 */
@EventBusSubscriber(modid = "dnvcarriercube", value = Dist.CLIENT)
public final class CubeFighterSight {
    private static final double RANGE = 512.0;
    private static CubeVehicle trackedJet;
    private static Vec3 lastSent;
    /**
     * The overlay reads boreRange only while the vehicle it draws for equals trackedJet.
     */
    private static double boreRange;

    /**
     * Both tick and the overlay call this to decide whether to run; any failed condition gives
     * null.
     */
    private static CubeVehicle gunner(Minecraft mc) {
        if (mc.player != null && mc.player.getVehicle() instanceof CubeVehicle jet
                && !jet.carrier() && jet.getFirstPassenger() == mc.player && "Cannon".equals(jet.getGunName(0))) {
            return jet;
        }
        return null;
    }

    private static Vec3 trace(CubeVehicle jet, Vec3 start, Vec3 direction) {
        Vec3 nearest = jet.level().clip(new ClipContext(
                start, start.add(direction.scale(RANGE)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, jet))
                .getLocation();
        // The entity search stops at the block hit, so an entity behind a wall is never chosen.
        double length = start.distanceTo(nearest);
        // Entities are searched in 32-block segments so the nearest hit along the ray is found first.
        for (double travelled = 0.0; travelled < length; travelled += 32.0) {
            Vec3 from = start.add(direction.scale(travelled));
            Vec3 to = start.add(direction.scale(Math.min(length, travelled + 32.0)));
            EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                    jet.level(), jet, from, to, new AABB(from, to).inflate(1.0),
                    entity -> entity.isPickable() && !entity.isSpectator() && entity.getRootVehicle() != jet, 0.0F);
            if (hit != null) {
                return hit.getLocation();
            }
        }
        return nearest;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        CubeVehicle jet = gunner(mc);
        // Changing or leaving the vehicle clears lastSent, so the next hover tick always sends.
        if (jet != trackedJet) {
            trackedJet = jet;
            lastSent = null;
        }
        // While a screen is open nothing is traced, and boreRange keeps its last value.
        if (jet == null || mc.screen != null) {
            return;
        }

        Vec3 muzzle = jet.getShootPos("Cannon", 1.0F);
        Vec3 boresight = jet.getShootVec("Cannon", 1.0F);
        boreRange = muzzle.distanceTo(trace(jet, muzzle, boresight));
        if (!jet.hoverMode()) {
            lastSent = null;
            return;
        }
        LocalPlayer player = mc.player;
        // In front-facing third person the camera faces the player, so the player's eye becomes
        // the ray start instead.
        Vec3 eye = mc.options.getCameraType() == CameraType.THIRD_PERSON_FRONT
                ? player.getEyePosition()
                : mc.gameRenderer.getMainCamera().getPosition();
        Vec3 target = trace(jet, eye, player.getViewVector(1.0F));
        // Sends when the point moves more than 0.01 blocks (squared 1e-4), and every tenth vehicle
        // tick even if steady.
        if (lastSent == null || target.distanceToSqr(lastSent) > 1.0e-4 || jet.tickCount % 10 == 0) {
            new CubeAimPoint(jet.getId(), target).send();
            lastSent = target;
        }
    }

    /**
     * Registering GUI layers is a mod-bus event, so this nested class subscribes to the mod bus.
     */
    @EventBusSubscriber(modid = "dnvcarriercube", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Overlay {
        @SubscribeEvent
        public static void register(RegisterGuiLayersEvent event) {
            event.registerAboveAll(
                    ResourceLocation.fromNamespaceAndPath("dnvcarriercube", "fighter_sight"),
                    (graphics, timer) -> {
                        float partial = timer.getGameTimeDeltaPartialTick(false);
                        int width = graphics.guiWidth();
                        int height = graphics.guiHeight();
                        Minecraft mc = Minecraft.getInstance();
                        var jet = gunner(mc);
                        if (jet == null || mc.options.hideGui) {
                            return;
                        }

                        int cx = width / 2;
                        int cy = height / 2;
                        // A dark 3x3 square behind one white pixel marks the screen centre.
                        graphics.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xB0202020);
                        graphics.fill(cx, cy, cx + 1, cy + 1, 0xFFFFFFFF);

                        Vec3 muzzle = jet.getShootPos("Cannon", partial);
                        Vec3 boresight = jet.getShootVec("Cannon", partial);
                        // If tick has not measured this vehicle, the reticle sits at the full
                        // 512-block range along the boresight.
                        Vec3 point = muzzle.add(boresight.scale(jet == trackedJet ? boreRange : RANGE));
                        Vec3 screen = VectorToolKt.worldToScreen(point);
                        // Points behind the camera or off screen get no reticle; the centre mark
                        // is already drawn.
                        if (screen.z <= 0.0 || screen.x < 0 || screen.x >= width || screen.y < 0 || screen.y >= height) {
                            return;
                        }

                        int x = (int) Math.round(screen.x);
                        int y = (int) Math.round(screen.y);
                        int glow = 0xFFFFC700;
                        // Four 4-pixel arms around (x, y), leaving a 3-pixel empty gap in the
                        // middle.
                        graphics.fill(x - 5, y, x - 1, y + 1, glow);
                        graphics.fill(x + 2, y, x + 6, y + 1, glow);
                        graphics.fill(x, y - 5, x + 1, y - 1, glow);
                        graphics.fill(x, y + 2, x + 1, y + 6, glow);
                    });
        }
    }
}
