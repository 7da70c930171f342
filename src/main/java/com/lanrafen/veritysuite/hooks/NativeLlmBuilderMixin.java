/*
 * Replaces the final GoogleGenAiChatModel.Builder.build() call inside LLMBuilder.build. With the
 * brain disabled, it builds the native model untouched. Otherwise it sets the thinking level, a
 * 20-second timeout and one retry on the builder, then reuses one cached model per combination of
 * API key hash, model name and thinking level. Only the latest model is held, so changing any of
 * those three values builds and replaces it. Each step is logged under the current diagnostics
 * request id, and any failure is logged and rethrown wrapped in IllegalStateException.
 */
package com.lanrafen.veritysuite.hooks;

import com.lanrafen.veritysuite.config.GeminiThinkingPreset;
import com.lanrafen.veritysuite.config.SuiteConfig;
import com.lanrafen.veritysuite.debug.SuiteDiagnostics;

import java.time.Duration;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

import varmite.verity.entity.llm.builder.LLMBuilder;

@Mixin(value = LLMBuilder.class, remap = false)
public final class NativeLlmBuilderMixin {
    /**
     * The cache key and the model built for it, kept as one volatile pair so the unlocked
     * fast-path read sees a key and model written together under the class lock.
     */
    private static volatile Map.Entry<String, Object> cached;

    private NativeLlmBuilderMixin() {
    }

    @Redirect(
            method = "build",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/langchain4j/model/google/genai/GoogleGenAiChatModel$Builder;build()Ldev/langchain4j/model/google/genai/GoogleGenAiChatModel;",
                    remap = false
            ),
            remap = false
    )
    @Coerce
    private Object suite$thinkingLevel(@Coerce Object builder) {
        String requestId = SuiteDiagnostics.currentRequestId();
        SuiteDiagnostics.info(
                requestId,
                "builder.enter",
                "builder=" + (builder == null ? "<null>" : builder.getClass().getName()) + ", "
                        + SuiteDiagnostics.configSummary()
        );
        try {
            if (!SuiteConfig.brainEnabled()) {
                // The native path still goes through reflection, because the builder is typed only
                // as Object here.
                Object nativeModel = builder.getClass().getMethod("build").invoke(builder);
                SuiteDiagnostics.info(requestId, "builder.native", "Brain disabled; native builder delegated");
                return nativeModel;
            }
            GeminiThinkingPreset level = SuiteConfig.brainThinkingPreset();
            // These setters run before the cache lookup, so on a cache hit this configured builder
            // is left unused and its model is never built.
            builder.getClass().getMethod("thinkingLevel", String.class).invoke(builder, level.apiValue());
            builder.getClass().getMethod("timeout", Duration.class).invoke(builder, Duration.ofSeconds(20));
            // getMethod is given Integer.class, so it finds only a method declared with a boxed
            // Integer parameter; one declared with int would not match and would end in the catch.
            builder.getClass().getMethod("maxRetries", Integer.class).invoke(builder, 1);
            String key = SuiteConfig.brainGeminiApiKey();
            // The key is made of three parts joined by bars, in the form
            // toHexString(k.hashCode())|model|level. A null key is hashed as the empty string, so
            // a null key and an empty key share one cache entry.
            String cacheKey = Integer.toHexString((key == null ? "" : key).hashCode()) + "|" + SuiteConfig.brainModel() + "|" + level.apiValue();
            // The volatile field is read once into a local, so the key check and the returned
            // model come from the same entry.
            Map.Entry<String, Object> current = cached;
            if (current != null && cacheKey.equals(current.getKey())) {
                SuiteDiagnostics.info(
                        requestId,
                        "builder.cache_hit",
                        "model=" + SuiteConfig.brainModel() + ", thinking=" + level.apiValue()
                );
                return current.getValue();
            }
            // Another thread may have built this same model while this one waited for the lock, so
            // the key is checked again before any build.
            synchronized (NativeLlmBuilderMixin.class) {
                current = cached;
                if (current != null && cacheKey.equals(current.getKey())) {
                    SuiteDiagnostics.info(
                            requestId,
                            "builder.cache_hit",
                            "model=" + SuiteConfig.brainModel() + ", thinking=" + level.apiValue() + ", afterLock=true"
                    );
                    return current.getValue();
                }
                Object model = builder.getClass().getMethod("build").invoke(builder);
                // Map.entry rejects a null value with NullPointerException, so a build that
                // returns null ends in the catch, and the cache keeps its previous entry.
                cached = Map.entry(cacheKey, model);
                SuiteDiagnostics.info(
                        requestId,
                        "builder.created",
                        "model=" + SuiteConfig.brainModel() + ", thinking=" + level.apiValue()
                                + ", timeoutSeconds=20, maxRetries=1"
                );
                return model;
            }
        } catch (Throwable failure) {
            SuiteDiagnostics.failure(
                    requestId,
                    "builder.failure",
                    failure,
                    "builder=" + (builder == null ? "<null>" : builder.getClass().getName())
                            + ", " + SuiteDiagnostics.configSummary()
            );
            throw new IllegalStateException("Native Gemini builder could not be finalized", failure);
        }
    }
}
