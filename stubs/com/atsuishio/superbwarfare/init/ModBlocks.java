// Stand-in for Superb Warfare's ModBlocks: the vehicle crate block.
package com.atsuishio.superbwarfare.init;

import com.atsuishio.superbwarfare.block.ContainerBlock;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(Registries.BLOCK, "superbwarfare");

    public static final DeferredHolder<Block, ContainerBlock> CONTAINER = REGISTRY.register("container", ContainerBlock::new);

    private ModBlocks() {
    }
}
