// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.entity.verity.rendering;

/** The spawn pop: over 50 ticks the Verity drops in, squashes and settles back to its normal shape. */
public class VerityAnimation {
    private static final float DURATION = 50.0F;

    public static float getScaleY(float tick) {
        float t = progress(tick);
        return 1.0F + 0.25F * wobble(t);
    }

    public static float getScaleXZ(float tick) {
        float t = progress(tick);
        return 1.0F - 0.15F * wobble(t);
    }

    public static float getYOffset(float tick) {
        float rest = 1.0F - progress(tick);
        return 0.5F * rest * rest;
    }

    private static float progress(float tick) {
        return Math.max(0.0F, Math.min(1.0F, tick / DURATION));
    }

    private static float wobble(float t) {
        return (float) Math.sin(t * Math.PI * 3.0) * (1.0F - t);
    }
}
