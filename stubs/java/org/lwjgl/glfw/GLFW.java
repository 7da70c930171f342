// Stand-in for LWJGL: a plain placeholder written from how this project calls it, not the original.
package org.lwjgl.glfw;

/**
 * Only two of GLFW's constants.
 */
public class GLFW {
    public static final int GLFW_KEY_G = 71;
    public static final int GLFW_KEY_H = 72;
}
