// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.entity;

import varmite.verity.entity.verity.VerityEntity;

/** The host keeps one Verity per world in these globals; the suite's hooks redirect reads and writes of them. */
public class VerityState {
    public static boolean hasSpawned;
    public static VerityEntity verityEntity;
    public static int clientKarma = 10;
}
