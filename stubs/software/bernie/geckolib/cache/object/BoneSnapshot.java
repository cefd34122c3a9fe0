// Stand-in for GeckoLib's BoneSnapshot: a bone's offset, rotation and scale at one moment.
package software.bernie.geckolib.cache.object;

/**
 * Copies a bone's values once at construction; GeckoLib's snapshot can also be updated afterwards.
 */
public class BoneSnapshot {
    private final float offsetX;
    private final float offsetY;
    private final float offsetZ;
    private final float rotX;
    private final float rotY;
    private final float rotZ;
    private final float scaleX;
    private final float scaleY;
    private final float scaleZ;

    public BoneSnapshot(GeoBone bone) {
        this.offsetX = bone.getPosX();
        this.offsetY = bone.getPosY();
        this.offsetZ = bone.getPosZ();
        this.rotX = bone.getRotX();
        this.rotY = bone.getRotY();
        this.rotZ = bone.getRotZ();
        this.scaleX = bone.getScaleX();
        this.scaleY = bone.getScaleY();
        this.scaleZ = bone.getScaleZ();
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getOffsetZ() {
        return offsetZ;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleZ() {
        return scaleZ;
    }
}
