/*
 * Serializes the remote weapon UI close, request and response messages to FriendlyByteBuf and
 * reads them back. Each decode reads fields in exactly the order its encode writes them, so the
 * two must change together. Strings carry a maximum length that the decode side repeats. The
 * session key is shared by requests and responses as a UUID followed by two longs.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponUi;

import net.minecraft.network.FriendlyByteBuf;

public final class DnvRemoteWeaponUiCodec {
	private DnvRemoteWeaponUiCodec() {
	}

	public static void encodeClose(DnvRemoteWeaponUi.Close value, FriendlyByteBuf out) {
		out.writeVarInt(value.menuId());
		out.writeUUID(value.menu());
	}

	public static DnvRemoteWeaponUi.Close decodeClose(FriendlyByteBuf in) {
		// Java evaluates constructor arguments left to right, so the reads follow the written
		// order.
		return new DnvRemoteWeaponUi.Close(in.readVarInt(), in.readUUID());
	}

	public static void encodeRequest(DnvRemoteWeaponUi.Request value, FriendlyByteBuf out) {
		out.writeVarInt(value.menuId());
		out.writeUUID(value.menu());
		out.writeVarInt(value.sequence());
		out.writeEnum(value.action());
		out.writeLong(value.revision());
		out.writeUUID(value.operation());
		encodeKey(value.session(), out);
		// The aim delta is always written, whatever the action.
		out.writeFloat(value.aim().yaw());
		out.writeFloat(value.aim().elevation());
	}

	public static DnvRemoteWeaponUi.Request decodeRequest(FriendlyByteBuf in) {
		return new DnvRemoteWeaponUi.Request(in.readVarInt(), in.readUUID(), in.readVarInt(),
				in.readEnum(DnvRemoteWeaponUi.Action.class), in.readLong(), in.readUUID(), decodeKey(in),
				new DnvRemoteWeaponUi.AimDelta(in.readFloat(), in.readFloat()));
	}

	public static void encodeResponse(DnvRemoteWeaponUi.Response value, FriendlyByteBuf out) {
		out.writeVarInt(value.menuId());
		out.writeUUID(value.menu());
		out.writeVarInt(value.sequence());
		DnvRemoteWeaponUi.View v = value.view();
		out.writeUUID(v.station());
		out.writeLong(v.position());
		out.writeLong(v.revision());
		// Every string except the mechanism phase uses a 256-character limit, matched on decode.
		out.writeUtf(v.status(), 256);
		out.writeUtf(v.currentTarget(), 256);
		out.writeEnum(v.stage());
		out.writeUUID(v.operation());
		out.writeUtf(v.draftAction(), 256);
		out.writeUtf(v.oldTarget(), 256);
		out.writeUtf(v.newTarget(), 256);
		out.writeVarInt(v.remainingTicks());
		out.writeUtf(v.issue(), 256);
		out.writeBoolean(v.accepted());
		out.writeBoolean(v.replayed());
		encodeKey(v.control().key(), out);
		out.writeVarInt(v.control().remainingTicks());
		out.writeUtf(v.control().reason(), 256);
		DnvRemoteWeaponUi.CameraTarget camera = v.control().camera();
		out.writeUUID(camera.id());
		// The entity id is a fixed four-byte int, unlike the VarInt counters around it.
		out.writeInt(camera.entityId());
		out.writeUtf(camera.dimension(), 256);
		out.writeUtf(camera.type(), 256);
		// The phase alone uses a 32-character limit, matched on decode.
		out.writeUtf(v.mechanism().phase(), 32);
		out.writeVarInt(v.mechanism().remainingTicks());
	}

	public static DnvRemoteWeaponUi.Response decodeResponse(FriendlyByteBuf in) {
		return new DnvRemoteWeaponUi.Response(in.readVarInt(), in.readUUID(), in.readVarInt(),
				new DnvRemoteWeaponUi.View(in.readUUID(), in.readLong(), in.readLong(), in.readUtf(256),
						in.readUtf(256), in.readEnum(DnvRemoteWeaponUi.Stage.class), in.readUUID(),
						in.readUtf(256), in.readUtf(256), in.readUtf(256), in.readVarInt(), in.readUtf(256),
						in.readBoolean(), in.readBoolean(),
						new DnvRemoteWeaponUi.Control(decodeKey(in), in.readVarInt(), in.readUtf(256),
								new DnvRemoteWeaponUi.CameraTarget(in.readUUID(), in.readInt(), in.readUtf(256),
										in.readUtf(256))),
						new DnvRemoteWeaponUi.Mechanism(in.readUtf(32), in.readVarInt())));
	}

	/**
	 * Layout is id, then sequence, then revision, read back in the same order by `decodeKey`.
	 */
	private static void encodeKey(DnvRemoteWeaponUi.SessionKey key, FriendlyByteBuf out) {
		out.writeUUID(key.id());
		out.writeLong(key.sequence());
		out.writeLong(key.revision());
	}

	private static DnvRemoteWeaponUi.SessionKey decodeKey(FriendlyByteBuf in) {
		return new DnvRemoteWeaponUi.SessionKey(in.readUUID(), in.readLong(), in.readLong());
	}
}
