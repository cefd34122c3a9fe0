// Stand-in for NeoForge's RegisterColorHandlersEvent: mod-bus event adding item tint functions (kept in the client's ItemColors).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public class RegisterColorHandlersEvent extends Event {
    public RegisterColorHandlersEvent() {
    }

    public static class Item extends RegisterColorHandlersEvent {
        public Item() {
        }

        public void register(ItemColor itemColor, ItemLike... items) {
            Minecraft.getInstance().getItemColors().register(itemColor, items);
        }
    }
}
