// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft;

public enum ChatFormatting {
    RED
}
