// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** Names the kind of draw (by the factory that made it) and its texture. */
public class RenderType {
    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType m_110470_(ResourceLocation texture) {
        return new RenderType("m_110470_", texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType("m_110458_", texture);
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
