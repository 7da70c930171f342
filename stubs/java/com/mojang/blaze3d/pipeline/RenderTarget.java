// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int f_83915_;
    public int f_83916_;

    public RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    // No GPU here: binding for read and unbinding do nothing.
    public void m_83956_() {
    }

    public void m_83963_() {
    }
}
