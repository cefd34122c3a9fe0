// Stand-in for Minecraft's MenuType: a registered kind of menu with the factory that builds its client copy.
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> implements IMenuTypeExtension<T> {
    private final IContainerFactory<T> factory;

    public MenuType(MenuSupplier<T> constructor) {
        this((containerId, inventory, data) -> constructor.create(containerId, inventory));
    }

    public MenuType(IContainerFactory<T> factory) {
        this.factory = factory;
    }

    public T create(int containerId, Inventory inventory) {
        return factory.create(containerId, inventory, null);
    }

    @Override
    public T create(int windowId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        return factory.create(windowId, inventory, extraData);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
