// Stand-in for Superb Warfare's BlueprintItem: a crafting blueprint of the given rarity.
package com.atsuishio.superbwarfare.item.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public class BlueprintItem extends Item {
    public BlueprintItem(Rarity rarity) {
        super(new Item.Properties().rarity(rarity));
    }
}
