// Stand-in for Minecraft Forge 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/**
 * Settable, and CLIENT by default, here; Forge's is final.
 */
public class FMLEnvironment {
    /** The physical side this process runs as; a launcher sets it before any mod loads. */
    public static Dist dist = Dist.CLIENT;
}
