// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.entity.llm.builder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Fills a prompt template resource: each {KEY} is replaced by its value. */
public class PromptBuilder {
    public static String loadAndFillXml(Class<?> anchor, String resource, Map<String, String> values) {
        String template;
        try (InputStream stream = anchor.getResourceAsStream(resource)) {
            if (stream == null) throw new IllegalStateException("Missing prompt resource " + resource);
            template = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            template = template.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return template;
    }
}
