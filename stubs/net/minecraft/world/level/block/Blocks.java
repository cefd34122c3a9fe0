// Stand-in for Minecraft's Blocks: the vanilla blocks the mods (and the flat world) use, registered as minecraft:<name>.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission().replaceable()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER,
            Properties.of().mapColor(MapColor.WATER).noCollission().replaceable().strength(100.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().mapColor(MapColor.FIRE)
            .noCollission().replaceable().pushReaction(PushReaction.DESTROY)));
    /**
     * Soul fire is a FireBlock here, while Minecraft gives it its own soul-fire class, so casting
     * it to FireBlock works here but fails there.
     */
    public static final Block SOUL_FIRE = register("soul_fire", new FireBlock(Properties.ofFullCopy(FIRE)));
    /**
     * Cactus, both campfires, the berry bush and the wither rose are plain Blocks here, unlike
     * Minecraft's own classes for them, so they have no age or lit properties and do not hurt
     * entities that touch them.
     */
    public static final Block CACTUS = register("cactus", new Block(Properties.of().strength(0.4F).pushReaction(PushReaction.DESTROY)));
    public static final Block CAMPFIRE = register("campfire", new Block(Properties.of().strength(2.0F).noOcclusion()));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(Properties.ofFullCopy(CAMPFIRE)));
    public static final Block COPPER_BLOCK = register("copper_block", new Block(Properties.of().mapColor(MapColor.METAL).strength(3.0F, 6.0F)));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(Properties.of().mapColor(MapColor.METAL).strength(3.0F, 6.0F)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().mapColor(MapColor.METAL).strength(5.0F, 6.0F)));
    /**
     * Magma is a plain Block too, so standing on it does no damage here as it does in Minecraft.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().strength(0.5F)));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", new EndPortalFrameBlock(
            Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(Properties.of().noCollission()
            .pushReaction(PushReaction.DESTROY)));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(Properties.of().noCollission()
            .pushReaction(PushReaction.DESTROY)));

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", name), block);
    }
}
