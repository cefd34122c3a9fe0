// Stand-in for Minecraft's MenuType: a registered kind of menu with the factory that builds its client copy; the generic chest menus.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> implements IMenuTypeExtension<T> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = register("generic_9x1", ChestMenu::oneRow);
    public static final MenuType<ChestMenu> GENERIC_9x2 = register("generic_9x2", ChestMenu::twoRows);
    public static final MenuType<ChestMenu> GENERIC_9x3 = register("generic_9x3", ChestMenu::threeRows);
    public static final MenuType<ChestMenu> GENERIC_9x4 = register("generic_9x4", ChestMenu::fourRows);
    public static final MenuType<ChestMenu> GENERIC_9x5 = register("generic_9x5", ChestMenu::fiveRows);
    public static final MenuType<ChestMenu> GENERIC_9x6 = register("generic_9x6", ChestMenu::sixRows);

    private final IContainerFactory<T> factory;

    /**
     * Unlike Minecraft, whose MenuType constructor also takes the set of feature flags that enable
     * the menu, this stub needs only the supplier.
     */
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

    private static <T extends AbstractContainerMenu> MenuType<T> register(String name, MenuSupplier<T> constructor) {
        return Registry.register(BuiltInRegistries.MENU, ResourceLocation.fromNamespaceAndPath("minecraft", name), new MenuType<>(constructor));
    }
}
