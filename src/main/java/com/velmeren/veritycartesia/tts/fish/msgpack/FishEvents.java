package com.velmeren.veritycartesia.tts.fish.msgpack;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Fish Audio WebSocket event constants, decoded event type and text chunking.
 */
public final class FishEvents {
	public static final String EVENT_AUDIO = "audio";
	public static final String EVENT_FINISH = "finish";
	public static final String FINISH_REASON_ERROR = "error";

	private FishEvents() {
	}

	/**
	 * Fields are null when the server map lacks them or holds another type; audio is raw PCM
	 * bytes.
	 */
	public record DecodedEvent(String event, byte[] audio, String reason) {
	}

	/**
	 * Split text into sentence-sized chunks at whitespace following '.', '!' or '?'.
	 * Falls back to the whole trimmed text when no chunk remains; null or blank text gives an empty list.
	 */
	public static List<String> splitIntoSentenceChunks(String text) {
		List<String> chunks = new ArrayList<>();
		if (text == null || text.isBlank()) {
			return chunks;
		}
		String trimmed = text.trim();
		// The split keeps the punctuation with the sentence before it: "Hi. Ok!" gives "Hi." and
		// "Ok!".
		for (String part : SENTENCE_SPLIT.split(trimmed)) {
			String p = part.trim();
			if (!p.isEmpty()) {
				chunks.add(p);
			}
		}
		// Kept as a fallback; with non-blank trimmed text the split always yields at least one
		// non-empty part.
		if (chunks.isEmpty()) {
			chunks.add(trimmed);
		}
		return chunks;
	}

	private static final Pattern SENTENCE_SPLIT = Pattern.compile("(?<=[.!?])\\s+");

}
