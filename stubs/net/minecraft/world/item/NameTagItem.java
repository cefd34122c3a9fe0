// Stand-in for Minecraft's NameTagItem: the name tag item kind (checked with instanceof).
package net.minecraft.world.item;

public class NameTagItem extends Item {
    public NameTagItem(Properties properties) {
        super(properties);
    }
}
