// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.client;

/** Holds the hue the Verity preview texture is tinted with; the tinted texture itself is not rebuilt here. */
public class VerityPreviewTexture {
    private static volatile int hue;

    public static void applyHue(int value) {
        hue = value;
    }
}
