// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity;

import net.minecraftforge.common.ForgeConfigSpec;

import varmite.verity.types.AiProvider;

public class VerityConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.EnumValue<AiProvider> AI_PROVIDER;
    public static final ForgeConfigSpec.ConfigValue<String> API_KEY;
    public static final ForgeConfigSpec.ConfigValue<String> AI_MODEL;
    public static final ForgeConfigSpec.ConfigValue<String> AI_ENDPOINT;
    public static final ForgeConfigSpec.BooleanValue AI_THINK;
    public static final ForgeConfigSpec.BooleanValue REQUIRE_VERITY;
    public static final ForgeConfigSpec.ConfigValue<String> VERITY_CUSTOM_NAME;
    public static final ForgeConfigSpec.ConfigValue<Integer> VERITY_HUE;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("ai");
        AI_PROVIDER = builder.defineEnum("provider", AiProvider.GEMINI);
        API_KEY = builder.define("apiKey", "");
        AI_MODEL = builder.define("model", "gemini-2.5-flash");
        AI_ENDPOINT = builder.define("endpoint", "");
        AI_THINK = builder.define("think", false);
        builder.pop();
        builder.push("verity");
        REQUIRE_VERITY = builder.define("requireVerityInChat", false);
        VERITY_CUSTOM_NAME = builder.define("customName", "Verity");
        VERITY_HUE = builder.define("hue", 0);
        builder.pop();
        SPEC = builder.build();
    }
}
