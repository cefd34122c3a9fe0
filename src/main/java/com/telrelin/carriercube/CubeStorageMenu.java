/*
 * Builds the carrier's storage container: three one-item bay slots, followed by the player's 27
 * inventory slots and 9 hotbar slots. The menu type is registered under "hangar". The client
 * factory builds the menu with a null ship, so the client side only mirrors the stacks. The server
 * opens the menu through open(), after checking that the player sits in the ship's first seat. On
 * the server, the bay slots read and write the ship's hangar boxes directly. stillValid re-checks
 * the seat, and quickMoveStack shuttles stacks between the bays and the player slots.
 */
package com.telrelin.carriercube;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The ship storage menu: three single-item bay slots above the player inventory. */
final class CubeStorageMenu extends AbstractContainerMenu {

    static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(BuiltInRegistries.MENU, "dnvcarriercube");
    /**
     * The client-side factory never receives a ship, which is why every ship use below is guarded
     * by ship == null.
     */
    static final DeferredHolder<MenuType<?>, MenuType<CubeStorageMenu>> TYPE =
            MENUS.register("hangar", () -> IMenuTypeExtension.create(
                    (id, inv, buf) -> new CubeStorageMenu(id, inv, null)));

    /**
     * Null on the client, and set to the open ship on the server.
     */
    private final CubeVehicle ship;

    /** Opens a carrier's storage for the player in its first seat. */
    static boolean open(CubeVehicle ship, ServerPlayer player) {
        // Only a living, non-spectator player in seat 0 of a carrier can open the menu, and
        // stillValid enforces the same conditions while it stays open.
        if (!ship.carrier() || player.isSpectator() || !player.isAlive()
                || player.getVehicle() != ship || ship.getSeatIndex(player) != 0) return false;
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new CubeStorageMenu(id, inv, ship),
                Component.translatable("screen.dnvcarriercube.storage")), buf -> {});
        return true;
    }

    CubeStorageMenu(int id, Inventory inv, CubeVehicle ship) {
        super(TYPE.get(), id);
        this.ship = ship;
        // On the server the slots read and write the ship's hangar boxes directly;
        // the client side (ship == null) uses a plain container for the stack sync.
        var box = ship == null ? new SimpleContainer(3)
                : new SimpleContainer(3) {
            @Override public ItemStack getItem(int i) {
                // Bay i is the i-th Bay enum constant, so the slot order follows the enum's
                // declaration order.
                return ship.hangar().box(CubeHangar.Bay.values()[i]);
            }
            @Override public void setItem(int i, ItemStack s) {
                ship.hangar().setBox(CubeHangar.Bay.values()[i], s);
            }
            // Only empties the box when setBox reports success. If the hangar refuses, nothing is
            // handed out.
            @Override public ItemStack removeItem(int i, int count) {
                if (count < 1) return ItemStack.EMPTY;
                ItemStack out = getItem(i);
                return ship.hangar().setBox(CubeHangar.Bay.values()[i], ItemStack.EMPTY)
                        ? out : ItemStack.EMPTY;
            }
            // Delegates to removeItem with count 1, so a forced removal follows the same hangar
            // rules.
            @Override public ItemStack removeItemNoUpdate(int i) { return removeItem(i, 1); }
        };
        for (int i = 0; i < 3; i++) {
            CubeHangar.Bay bay = CubeHangar.Bay.values()[i];
            // The three bays sit side by side at x 62, 80 and 98, y 25, as menu slots 0 to 2.
            addSlot(new Slot(box, i, 62 + i * 18, 25) {
                // A bay holds one item regardless of the item's own stack limit.
                @Override public int getMaxStackSize() { return 1; }
                @Override public boolean mayPlace(ItemStack stack) {
                    // only allowed items, and never into a reserved bay
                    return CubeHangar.allowed(stack)
                            && (ship == null || !ship.hangar().reserved(bay));
                }
                // a reserved bay cannot be emptied
                @Override public boolean mayPickup(Player player) {
                    // On the client the bay is always reported as pickable; only the server side
                    // knows which bays are reserved.
                    return ship == null || !ship.hangar().reserved(bay);
                }
            });
        }
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + 9 * (row + 1), 8 + col * 18, 64 + row * 18));
        // The hotbar, inventory indices 0 to 8, becomes menu slots 30 to 38, at y 122.
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, 8 + col * 18, 122));
    }

    @Override
    public boolean stillValid(Player player) {
        // client side has no ship: stay open until the server closes the container
        return ship == null || (player.isAlive() && !player.isSpectator() && ship.isAlive()
                && player.getVehicle() == ship && ship.getSeatIndex(player) == 0);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Validate the session and the slot index before moving anything.
        if (!stillValid(player) || index < 0 || index >= slots.size())
            return ItemStack.EMPTY;
        Slot source = slots.get(index);
        if (!source.hasItem() || !source.mayPickup(player))
            return ItemStack.EMPTY;
        ItemStack stack = source.getItem();
        ItemStack original = stack.copy();
        // Bay stacks go to the player slots, filling from the end so the hotbar is tried first.
        // Player stacks only move into the bays if the hangar allows the item.
        boolean moved = index < 3
                ? moveItemStackTo(stack, 3, slots.size(), true)
                : CubeHangar.allowed(stack) && moveItemStackTo(stack, 0, 3, false);
        if (!moved) return ItemStack.EMPTY;
        // When the stack was fully moved, the slot is set empty. Otherwise it is only marked
        // changed, because the stack was reduced in place.
        if (stack.isEmpty()) source.set(ItemStack.EMPTY); else source.setChanged();
        source.onTake(player, stack);
        // Returns the pre-move copy to signal success. An empty return tells the caller to stop
        // repeating the shift-click.
        return original;
    }
}
