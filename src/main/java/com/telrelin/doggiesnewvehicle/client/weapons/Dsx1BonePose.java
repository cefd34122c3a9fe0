/*
 * Static helpers that pose GeckoLib bones for the DSX1 viewmodel. reset returns a bone to its
 * initial snapshot, and apply rebuilds it from that rest pose plus one timeline frame. capture and
 * restore copy position, rotation and scale to and from a nine-float array so a pose can be
 * replayed later.
 */
package com.telrelin.doggiesnewvehicle.client.weapons;

import software.bernie.geckolib.cache.object.GeoBone;

final class Dsx1BonePose {
    private Dsx1BonePose() {}
    static void reset(GeoBone bone) {
        if (bone == null || bone.getInitialSnapshot() == null) return;
        var snapshot = bone.getInitialSnapshot();
        bone.updatePosition(snapshot.getOffsetX(), snapshot.getOffsetY(), snapshot.getOffsetZ());
        bone.updateRotation(snapshot.getRotX(), snapshot.getRotY(), snapshot.getRotZ());
        bone.updateScale(snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ());
    }
    static void apply(GeoBone bone, Dsx1PoseTimeline.Frame frame, int raw) { apply(bone, frame, raw, 1F, 1F); }
    static void apply(GeoBone bone, Dsx1PoseTimeline.Frame frame, int raw, float translation, float rotation) {
        // Starting from the rest pose keeps repeated calls in one frame from stacking offsets.
        reset(bone);
        if (bone == null) return;
        bone.setPosX(bone.getPosX() + translation*frame.value(raw, 0)); bone.setPosY(bone.getPosY() + translation*frame.value(raw, 1)); bone.setPosZ(bone.getPosZ() + translation*frame.value(raw, 2));
        // Frame values 3 to 5 are degrees. After conversion to radians and scaling by rotation, X
        // and Y are subtracted and Z is added.
        bone.setRotX(bone.getRotX() - rotation*(float)Math.toRadians(frame.value(raw, 3))); bone.setRotY(bone.getRotY() - rotation*(float)Math.toRadians(frame.value(raw, 4))); bone.setRotZ(bone.getRotZ() + rotation*(float)Math.toRadians(frame.value(raw, 5)));
    }
    static float[] capture(GeoBone bone, float[] output) {
        if (bone == null) return null;
        // A given array is reused, so callers can keep one per bone; a null bone returns null,
        // which restore later ignores.
        if (output == null) output = new float[9];
        output[0] = bone.getPosX(); output[1] = bone.getPosY(); output[2] = bone.getPosZ(); output[3] = bone.getRotX(); output[4] = bone.getRotY(); output[5] = bone.getRotZ(); output[6] = bone.getScaleX(); output[7] = bone.getScaleY(); output[8] = bone.getScaleZ();
        return output;
    }
    static void restore(GeoBone bone, float[] input) { if (bone == null || input == null) return; bone.updatePosition(input[0], input[1], input[2]); bone.updateRotation(input[3], input[4], input[5]); bone.updateScale(input[6], input[7], input[8]); }
}
