/*
 * Drives the DSX1 first-person viewmodel bones every render frame in place of GeckoLib's animation
 * processing. When the gun is held and shown in first person, it resets the listed bones to rest
 * and samples the pose timeline for the current bolt or reload action. It applies that frame with
 * aim-dependent scaling on the viewpoint bones, hands the model to the shared gun effects, then
 * snapshots the final bones. While the game is paused the snapshot is replayed, so the viewmodel
 * stays frozen instead of being rebuilt from timers.
 */
package com.telrelin.doggiesnewvehicle.client.weapons;

import com.atsuishio.superbwarfare.client.model.item.CustomGunModel;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.atsuishio.superbwarfare.item.gun.sniper.AwmItem;
import com.telrelin.doggiesnewvehicle.weapons.Dsx1Item;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;

public final class Dsx1Model extends CustomGunModel<AwmItem> {
    private final Dsx1PoseTimeline.Frame frame = new Dsx1PoseTimeline.Frame();
    /**
     * These bones are reset each frame and captured for the pause snapshot; frozen[i] belongs to
     * FROZEN_BONES[i].
     */
    private static final String[] FROZEN_BONES = {"root", "bone", "fire", "0", "camera", "bolt", "rot", "magazine", "Lefthand", "Righthand"};
    private float[][] frozen;
    private long frozenId;
    /**
     * The level and perspective the snapshot was taken in, compared by reference, so a new level
     * or another perspective stops the replay.
     */
    private Object frozenLevel, frozenPerspective;
    private double displayAds, frozenAds;

    public double displayAds() { return displayAds; }

    @Override
    public void handleAnimations(AwmItem animatable, long id, AnimationState<AwmItem> state, float partialTick) {
        // Skips the default animation handling, so only the custom rig below moves the bones.
        setCustomAnimations(animatable, id, state);
    }

    @Override
    public void setCustomAnimations(AwmItem animatable, long id, AnimationState<AwmItem> state) {
        var model = getAnimationProcessor();
        var player = Minecraft.getInstance().player;
        // Requires a living local player in a loaded level, holding this item in the main hand as
        // a Dsx1Item stack rendered in first person, with the GeckoLib id of both the stack and
        // the main-hand stack equal to id.
        var active = player != null && Minecraft.getInstance().level != null && player.isAlive() && state.getData(DataTickets.ITEMSTACK) instanceof ItemStack item && item.getItem() instanceof Dsx1Item && state.getData(DataTickets.ITEM_RENDER_PERSPECTIVE) instanceof ItemDisplayContext perspective && perspective.firstPerson() && player.getMainHandItem().getItem() == animatable && GeoItem.getId(item) == id && GeoItem.getId(player.getMainHandItem()) == id;
        if (active && Minecraft.getInstance().isPaused() && frozen != null && frozenId == id && frozenLevel == Minecraft.getInstance().level && frozenPerspective == state.getData(DataTickets.ITEM_RENDER_PERSPECTIVE)) {
            for (int i=0;i<FROZEN_BONES.length;i++) Dsx1BonePose.restore(model.getBone(FROZEN_BONES[i]), frozen[i]);
            displayAds = frozenAds;
            return;
        }
        // Rebuild the full dynamic rig from the authored rest pose on every frame.
        for (var name : FROZEN_BONES) Dsx1BonePose.reset(model.getBone(name));
        if (!active) {
            // The snapshot survives while the gun is merely not rendered; it is dropped when the
            // level changes, the player is gone or dead, or the main hand no longer holds a DSX1.
            if (frozenLevel != Minecraft.getInstance().level || player == null || !player.isAlive() || !(player.getMainHandItem().getItem() instanceof Dsx1Item)) {
                frozen = null;
                frozenLevel = null;
            }
            displayAds = 0D;
            return;
        }

        var gun = GunData.from(state.getData(DataTickets.ITEMSTACK));
        int shootTimer = gun.bolt.actionTimer.get();
        // The reload timer counts only while a normal or empty reload is running.
        int reloadTimer = (gun.reload.normal() || gun.reload.empty()) ? gun.reload.time() : 0;
        var action = Dsx1PoseTimeline.action(true, shootTimer, reloadTimer, gun.reload.empty());
        int timer = action == Dsx1PoseTimeline.Action.BOLT ? shootTimer : reloadTimer;
        // The timer and its full length follow the chosen action; IDLE gets a max of 0.
        int max = action == Dsx1PoseTimeline.Action.BOLT ? gun.get(GunProp.BOLT_ACTION_TIME)
                : action == Dsx1PoseTimeline.Action.RELOAD_NORMAL ? gun.get(GunProp.NORMAL_RELOAD_TIME)
                : action == Dsx1PoseTimeline.Action.RELOAD_EMPTY ? gun.get(GunProp.EMPTY_RELOAD_TIME) : 0;
        double progress = Dsx1PoseTimeline.progress(timer, max, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        Dsx1PoseCache.get().sample(action, progress, frame);
        double ads = Dsx1ViewPose.ads(ClientEventHandler.zoomPos, action != Dsx1PoseTimeline.Action.IDLE, progress);
        for (int raw=0; raw<Dsx1PoseTimeline.BONES.length; raw++) {
            var name = Dsx1PoseTimeline.BONES[raw];
            boolean viewpoint = name.equals("0") || name.equals("camera");
            // Bones 0 and camera carry the view, so their offsets are scaled by the aim amount;
            // every other bone takes the frame at full strength.
            Dsx1BonePose.apply(model.getBone(name), frame, raw, viewpoint ? Dsx1ViewPose.actionTranslation(ads) : 1F, viewpoint ? Dsx1ViewPose.actionRotation(ads) : 1F);
        }
        var root = model.getBone("0"); var camera = model.getBone("camera");
        displayAds = ads;
        root.setScaleZ(Dsx1ViewPose.depthScale(ads));
        ClientEventHandler.gunRootMove(model, 0F,0F,0F,false);
        ClientEventHandler.handleShootAnimation(model.getBone("fire"), 0.5F, 2F, 3F, 2.5F, 0.3F, 0.5F, 0.4F, 0.45F);
        // Bone rotations are in radians and are converted to degrees for the shake handler.
        ClientEventHandler.handleReloadShake(Math.toDegrees(camera.getRotX()), Math.toDegrees(camera.getRotY()), Math.toDegrees(camera.getRotZ()));
        if (frozen == null) frozen = new float[FROZEN_BONES.length][];
        // Captured after all effects so the paused replay shows the final pose; the arrays are
        // allocated once and then reused.
        for (int i=0;i<FROZEN_BONES.length;i++) frozen[i] = Dsx1BonePose.capture(model.getBone(FROZEN_BONES[i]), frozen[i]);
        frozenId = id;
        frozenLevel = Minecraft.getInstance().level;
        frozenPerspective = state.getData(DataTickets.ITEM_RENDER_PERSPECTIVE);
        frozenAds = displayAds;
    }
}
