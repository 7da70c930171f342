// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.entity.veritybox;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The gift box a Verity drops when its karma is full. */
public class BoxEntity extends Entity {
    public BoxEntity(EntityType<? extends BoxEntity> type, Level level) {
        super(type, level);
    }
}
