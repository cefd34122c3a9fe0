// Stand-in for NeoForge's IGlobalLootModifier: a data-driven change applied to generated loot.
package net.neoforged.neoforge.common.loot;

import com.mojang.serialization.MapCodec;

public interface IGlobalLootModifier {
    MapCodec<? extends IGlobalLootModifier> codec();
}
