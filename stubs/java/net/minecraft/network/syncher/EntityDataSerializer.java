// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.network.syncher;

// Marks the value type of a synced entity field; values stay in process, so nothing is encoded.
public interface EntityDataSerializer<T> {
}
