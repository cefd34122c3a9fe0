// Stand-in for NeoForge's FMLEnvironment: the running physical side (a host may set it; defaults to a dedicated server).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
}
