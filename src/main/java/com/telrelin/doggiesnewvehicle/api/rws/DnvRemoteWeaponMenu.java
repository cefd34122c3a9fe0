/*
 * Gates remote weapon UI requests from one player's open menu to a backend that does the work. A
 * request is accepted only if the menu is open, still valid, and the player's current menu, and
 * the request carries this menu's container id and identity. Sequence numbers must rise by exactly
 * one, starting at 1. An exact repeat of the last request gets the cached response back without
 * running the backend again. The menu built by TYPE has a null backend, so it refuses every
 * request and close message. removed notifies the backend at most once and then marks the menu
 * closed.
 */
package com.telrelin.doggiesnewvehicle.api.rws;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

public final class DnvRemoteWeaponMenu extends AbstractContainerMenu {
	public static final MenuType<DnvRemoteWeaponMenu> TYPE =
			IMenuTypeExtension.create((id, inventory, buffer) -> new DnvRemoteWeaponMenu(id, buffer.readUUID(), null));

	public final UUID identity;
	private final Backend backend;
	private DnvRemoteWeaponUi.Request lastRequest;
	private DnvRemoteWeaponUi.Response lastResponse;
	private boolean closed;

	public DnvRemoteWeaponMenu(int id, UUID identity, Backend backend) {
		super(TYPE, id);
		this.identity = identity;
		this.backend = backend;
	}

	public DnvRemoteWeaponUi.Response handle(Player player, DnvRemoteWeaponUi.Request request) {
		if (closed || backend == null || player.containerMenu != this || !stillValid(player)
				|| request.menuId() != containerId || !request.menu().equals(identity)) {
			return null;
		}
		// Replaying the cached response lets a resent request succeed without the backend's
		// execute running twice.
		if (request.equals(lastRequest)) {
			return lastResponse;
		}
		// If the last sequence was 4, only 5 is accepted, and the first request must be 1; a gap
		// or a rewind returns null.
		int expected = lastRequest == null ? 1 : lastRequest.sequence() + 1;
		if (request.sequence() != expected) {
			return null;
		}
		DnvRemoteWeaponUi.Response response = new DnvRemoteWeaponUi.Response(
				containerId, identity, request.sequence(), backend.execute(request));
		lastRequest = request;
		lastResponse = response;
		return response;
	}

	@Override
	public boolean stillValid(Player player) {
		// With a null backend, only the closed flag decides validity.
		return !closed && (backend == null || backend.valid(player));
	}

	public boolean close(Player player, DnvRemoteWeaponUi.Close request) {
		if (closed || backend == null || player.containerMenu != this
				|| request.menuId() != containerId || !request.menu().equals(identity)) {
			return false;
		}
		// This does not set closed itself; the flag is set in removed.
		player.closeContainer();
		return true;
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		// The closed check keeps backend.closed from being called more than once, however often
		// removed runs.
		if (!closed && backend != null) {
			backend.closed(player);
		}
		closed = true;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slot) {
		// Returning EMPTY means shift-click moves nothing.
		return ItemStack.EMPTY;
	}

	@Override
	public void clicked(int slot, int button, ClickType click, Player player) {
	}

	public interface Backend {
		boolean valid(Player player);

		DnvRemoteWeaponUi.View execute(DnvRemoteWeaponUi.Request request);

		void closed(Player player);
	}
}
