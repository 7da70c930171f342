// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.types;

public enum AiProvider {
    GEMINI
}
