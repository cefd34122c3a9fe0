// Stand-in for Minecraft's AbstractContainerMenu: an open menu's id, type and slots, with shift-click moving of stacks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public boolean stillValid(Player player) {
        // Always true here; in Minecraft this method is abstract and every menu supplies its own
        // check.
        return true;
    }

    public ItemStack quickMoveStack(Player player, int index) {
        // Gives EMPTY here; Minecraft's quickMoveStack is abstract.
        return ItemStack.EMPTY;
    }

    /** Called when the player closes the menu. */
    public void removed(Player player) {
    }

    /** Only shift-clicks (QUICK_MOVE) move stacks here; other clicks do nothing. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clickType != ClickType.QUICK_MOVE || slotId < 0 || slotId >= slots.size()) {
            return;
        }
        // Minecraft's also requires the slot to allow pickup by the player before moving anything.
        ItemStack moved = quickMoveStack(player, slotId);
        while (!moved.isEmpty() && slots.get(slotId).getItem().is(moved.getItem())) {
            moved = quickMoveStack(player, slotId);
        }
    }

    /** Moves the stack into slots [start, end): first onto matching stacks, then into the first empty slot that takes it. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int max = slot.getMaxStackSize(target);
                    int total = target.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        target.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (target.getCount() < max) {
                        stack.shrink(max - target.getCount());
                        target.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        if (!stack.isEmpty()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                if (!slot.getItem().isEmpty() || !slot.mayPlace(stack)) {
                    continue;
                }
                int max = slot.getMaxStackSize(stack);
                slot.set(stack.split(Math.min(stack.getCount(), max)));
                moved = true;
                break;
            }
        }
        return moved;
    }
}
