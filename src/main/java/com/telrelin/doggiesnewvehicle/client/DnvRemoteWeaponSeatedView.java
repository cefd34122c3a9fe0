/*
 * Links the seated-view state to the running client. Each Viewport query reads the current player,
 * level, camera entity or camera perspective option, and the setters write that option or the
 * player's rotation. The screen creates one per menu identity and forwards update and close to the
 * state.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponSeatView;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

final class DnvRemoteWeaponSeatedView implements DnvRemoteWeaponSeatedViewState.Viewport<Entity, CameraType> {
    private final Minecraft minecraft;
    private final DnvRemoteWeaponSeatedViewState<Entity, CameraType> state;

    DnvRemoteWeaponSeatedView(Minecraft minecraft, UUID menu) {
        this.minecraft = minecraft;
        this.state = new DnvRemoteWeaponSeatedViewState<>(this, menu);
    }

    void update(boolean remoteCamera) {
        state.update(remoteCamera);
    }

    void close() {
        state.close();
    }

    @Override
    public Entity body() {
        return minecraft.player;
    }

    @Override
    public Object world() {
        return minecraft.level;
    }

    @Override
    public Entity camera() {
        return minecraft.getCameraEntity();
    }

    @Override
    public CameraType perspective() {
        return minecraft.options.getCameraType();
    }

    @Override
    public CameraType firstPerson() {
        return CameraType.FIRST_PERSON;
    }

    @Override
    public void perspective(CameraType value) {
        minecraft.options.setCameraType(value);
    }

    /**
     * True only while the player rides a seat that reports the same menu identity.
     */
    @Override
    public boolean seatedAt(UUID menu) {
        return minecraft.player != null
                && minecraft.player.getVehicle() instanceof DnvRemoteWeaponSeatView seat
                && seat.matchesMenu(menu);
    }

    /**
     * Sets both current and previous rotations for yaw, pitch, head and body, so frame
     * interpolation does not swing in from the old angle. The vehicle cast is unchecked; the state
     * calls this only after seatedAt has passed.
     */
    @Override
    public void faceStation() {
        LocalPlayer player = minecraft.player;
        DnvRemoteWeaponSeatView seat = (DnvRemoteWeaponSeatView) player.getVehicle();
        player.setYRot(seat.facingYaw());
        player.setXRot(seat.facingPitch());
        player.yRotO = seat.facingYaw();
        player.xRotO = seat.facingPitch();
        player.setYHeadRot(seat.facingYaw());
        player.setYBodyRot(seat.facingYaw());
        player.yHeadRotO = seat.facingYaw();
        player.yBodyRotO = seat.facingYaw();
    }
}
