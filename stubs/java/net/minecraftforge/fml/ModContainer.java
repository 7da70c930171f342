// Stand-in for Minecraft Forge 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraftforge.fml;

/** One loaded mod. */
public abstract class ModContainer {
}
