// Stand-in for NeoForge's IGeometryBakingContext: what a model being baked knows (materials, root transform).
package net.neoforged.neoforge.client.model.geometry;

import com.mojang.math.Transformation;

import net.minecraft.client.resources.model.Material;

public interface IGeometryBakingContext {
    Material getMaterial(String name);

    Transformation getRootTransform();
}
