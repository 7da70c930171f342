// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.environment.items;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import varmite.verity.VerityMod;

/** The Verity's faces: a variant id names one entity texture. */
public class VerityVariants {
    public static final String DEFAULT = "happy";
    /** The faces the model may pick; the talking faces are set by the game while a line plays. */
    public static final List<String> EXPRESSIONS = List.of(
            "happy", "happy_sleep", "neutral", "serious_1", "serious_2", "serious_3",
            "evil", "smiling_evil", "crazy", "hurt");

    public static String fromStack(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        String variant = tag == null ? "" : tag.m_128461_("VerityVariant");
        return variant.isBlank() ? DEFAULT : variant;
    }

    public static ResourceLocation entityTexture(String variant) {
        return new ResourceLocation(VerityMod.MOD_ID, "textures/entity/verity/" + variant + ".png");
    }
}
