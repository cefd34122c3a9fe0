// Stand-in for NeoForge's IMenuTypeExtension: makes menu types whose client copy is built from extra data.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

public interface IMenuTypeExtension<T> {
    /** A menu type built by the factory; made without extra data, the factory gets a null buffer. */
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<>(factory);
    }

    /** The client copy of a menu, built from the bytes the server wrote when it opened the menu. */
    T create(int windowId, Inventory inventory, RegistryFriendlyByteBuf extraData);
}
