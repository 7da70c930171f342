// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class BlockState {
    private final boolean fullBlock;

    public BlockState(boolean fullBlock) {
        this.fullBlock = fullBlock;
    }

    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return fullBlock;
    }
}
