/*
 * Hooks the return of Entity.saveWithoutId so DnvM1RemoteCrew receives the entity together with
 * the finished save tag each time that method completes, and can add its own data to it.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.telrelin.doggiesnewvehicle.compat.DnvM1RemoteCrew;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Entity.class, remap = false)
public abstract class M1RemoteBodySaveMixin {

    /**
     * Lets DnvM1RemoteCrew add its data to the tag written by saveWithoutId.
     */
    @Inject(
            method = {
                    "saveWithoutId(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;",
                    "saveWithoutId(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;"
            },
            at = @At("RETURN"),
            remap = false
    )
    private void dnv$saveRemoteBody(
            CompoundTag tag,
            CallbackInfoReturnable<CompoundTag> callback
    ) {
        // The return value is passed rather than the tag argument because it is the tag callers
        // receive. The cast reaches the entity this mixin is applied to.
        DnvM1RemoteCrew.preserveBodySave((Entity) (Object) this, callback.getReturnValue());
    }
}
