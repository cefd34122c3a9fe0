// Stand-in for Minecraft's Attributes: the vanilla attributes the mods and living entities use.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = register("attribute.name.generic.max_health", 20.0D);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("attribute.name.generic.movement_speed", 0.7D);

    private static Holder<Attribute> register(String descriptionId, double defaultValue) {
        Attribute attribute = new Attribute(descriptionId, defaultValue);
        return () -> attribute;
    }
}
