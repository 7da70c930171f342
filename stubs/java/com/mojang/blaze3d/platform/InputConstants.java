// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }
}
