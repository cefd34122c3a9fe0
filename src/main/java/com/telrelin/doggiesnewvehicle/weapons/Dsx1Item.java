/*
 * A sniper gun built on AwmItem whose attachments are locked: init forces scope 3, only scope 3
 * and magazine and barrel 0 count as valid, and editing, bipod and custom barrel or magazine all
 * report false. For each shot, a projectile implementing Trail is told to start a trail from the
 * origin and send it through Dsx1TrailNetwork::send. The renderer comes from a static supplier
 * that installRenderer must set before getRenderer is first called.
 */
package com.telrelin.doggiesnewvehicle.weapons;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.value.AttachmentType;
import com.atsuishio.superbwarfare.item.gun.sniper.AwmItem;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeShotVisual;
import com.telrelin.doggiesnewvehicle.network.Dsx1TrailNetwork;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class Dsx1Item extends AwmItem implements DnvNativeShotVisual {

    /**
     * Volatile so a supplier installed on one thread is seen by whichever thread later reads it.
     */
    private static volatile Supplier<? extends GeoItemRenderer<? extends Item>> renderer;

    @Override
    public void prepareShotVisual(Entity projectile, Vec3 origin) {
        if (projectile instanceof Trail trail) {
            trail.dnv$startDsx1Trail(origin, Dsx1TrailNetwork::send);
        }
    }

    public static void installRenderer(Supplier<? extends GeoItemRenderer<? extends Item>> factory) {
        renderer = Objects.requireNonNull(factory, "factory");
    }

    public Supplier<? extends GeoItemRenderer<? extends Item>> getRenderer() {
        // Throws NullPointerException with this message if installRenderer has not run.
        return Objects.requireNonNull(renderer, "DSX1 client renderer must be installed before item registration");
    }

    @Override
    public void init(GunData data) {
        // The early return keeps a second init from rerunning the parent setup; setting the scope
        // after super.init keeps that setup from replacing it.
        if (isInitialized(data)) return;
        super.init(data);
        data.attachment.set(AttachmentType.SCOPE, 3);
    }

    public int[] getValidScopes() {
        return new int[]{3};
    }

    public int[] getValidMagazines() {
        return new int[]{0};
    }

    public int[] getValidBarrels() {
        return new int[]{0};
    }

    public boolean canEditAttachments(GunData data) {
        return false;
    }

    public boolean hasBipod(GunData data) {
        return false;
    }

    public boolean hasCustomBarrel(GunData data) {
        return false;
    }

    public boolean hasCustomMagazine(GunData data) {
        return false;
    }

    public int getCustomMagazine(GunData data) {
        return 0;
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The predicate always returns STOP, so this controller never plays an animation.
        registrar.add(new AnimationController(this, "dsx1_native_pose", 0, state -> PlayState.STOP));
    }
}
