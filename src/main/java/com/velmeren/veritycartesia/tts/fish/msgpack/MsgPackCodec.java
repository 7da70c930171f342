/*
 * Encodes the four client events (start, text, flush, stop) as MessagePack maps and decodes server
 * events into FishEvents.DecodedEvent. Encoders write directly to a ByteArrayOutputStream,
 * choosing the smallest header form for each map, string and int. Decoding moves a private Reader
 * cursor through the bytes once: readValue dispatches on the leading byte and recurses for arrays
 * and maps, and decodeEvent then picks out three keys by type. Truncated, malformed or oversized
 * input ends in IOException.
 */
package com.velmeren.veritycartesia.tts.fish.msgpack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Minimal MessagePack encoder/decoder for Fish Audio WebSocket events.
 * Decode supports: nil, bool, int, float, str, bin, array, map; ext values are skipped.
 */
public final class MsgPackCodec {

	private MsgPackCodec() {
	}

	/**
	 * Builds {"event":"start","request":{...five keys...}}, where the outer map's second value is
	 * the nested map; null strings are written as "" by writeString.
	 */
	public static byte[] encodeStartEvent(String referenceId, String latency, int sampleRate, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(128);
		writeMapHeader(out, 2);
		writeString(out, "event");
		writeString(out, "start");
		writeString(out, "request");
		writeMapHeader(out, 5);
		writeString(out, "text");
		writeString(out, "");
		writeString(out, "format");
		writeString(out, format);
		writeString(out, "sample_rate");
		writeInt(out, sampleRate);
		writeString(out, "reference_id");
		writeString(out, referenceId);
		writeString(out, "latency");
		writeString(out, latency);
		return out.toByteArray();
	}

	/**
	 * A null text is encoded as an empty string rather than nil.
	 */
	public static byte[] encodeTextEvent(String text) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(64);
		writeMapHeader(out, 2);
		writeString(out, "event");
		writeString(out, "text");
		writeString(out, "text");
		writeString(out, text);
		return out.toByteArray();
	}

	public static byte[] encodeFlushEvent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(16);
		writeMapHeader(out, 1);
		writeString(out, "event");
		writeString(out, "flush");
		return out.toByteArray();
	}

	public static byte[] encodeStopEvent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(16);
		writeMapHeader(out, 1);
		writeString(out, "event");
		writeString(out, "stop");
		return out.toByteArray();
	}

	/**
	 * Decode a Fish Audio server event, returning event name, optional audio bytes and finish reason.
	 */
	public static FishEvents.DecodedEvent decodeEvent(byte[] data) throws IOException {
		// A null payload is reported as IOException, the same as other bad input, instead of a
		// NullPointerException.
		if (data == null) {
			throw new IOException("MessagePack payload is null");
		}
		Reader reader = new Reader(data);
		Object root = readValue(reader);
		if (!(root instanceof Map<?, ?> map)) {
			throw new IOException("Fish event is not a map");
		}
		String event = null;
		byte[] audio = null;
		String reason = null;
		// Missing keys or keys of the wrong type stay null; for example, audio sent as a str
		// rather than bin is not taken, because only byte[] is accepted.
		Object ev = map.get("event");
		if (ev instanceof String s) {
			event = s;
		}
		Object au = map.get("audio");
		if (au instanceof byte[] b) {
			audio = b;
		}
		Object rs = map.get("reason");
		if (rs instanceof String s) {
			reason = s;
		}
		return new FishEvents.DecodedEvent(event, audio, reason);
	}

	private static void writeMapHeader(ByteArrayOutputStream out, int size) throws IOException {
		if (size < 0) {
			throw new IOException("Negative map size");
		}
		// A fixmap packs the size into the code byte, so size 5 gives 0x85 and size 2 gives 0x82.
		if (size < 16) {
			out.write(0x80 | size);
		} else if (size <= 0xFFFF) {
			out.write(0xde);
			writeU16(out, size);
		} else {
			out.write(0xdf);
			writeU32(out, size);
		}
	}

	private static void writeString(ByteArrayOutputStream out, String value) throws IOException {
		byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
		int len = bytes.length;
		// The length is the UTF-8 byte count, not the char count: "event" is 5 bytes, giving 0xa5,
		// while 32 to 255 bytes use the 0xd9 form.
		if (len < 32) {
			out.write(0xa0 | len);
		} else if (len <= 0xff) {
			out.write(0xd9);
			out.write(len);
		} else if (len <= 0xffff) {
			out.write(0xda);
			writeU16(out, len);
		} else {
			out.write(0xdb);
			writeU32(out, len);
		}
		out.write(bytes);
	}

	private static void writeInt(ByteArrayOutputStream out, int value) throws IOException {
		// Branches go from smallest to largest encoding; 44100 (0xAC44) fails the 0xff test and
		// becomes 0xcd, 0xAC, 0x44.
		if (value >= 0 && value <= 0x7f) {
			out.write(value);
		} else if (value < 0 && value >= -32) {
			out.write(value & 0xff);
		} else if (value >= 0 && value <= 0xff) {
			out.write(0xcc);
			out.write(value);
		} else if (value >= 0 && value <= 0xffff) {
			out.write(0xcd);
			writeU16(out, value);
		} else if (value > 0xffff) {
			out.write(0xce);
			writeU32(out, value);
		} else if (value >= Byte.MIN_VALUE) {
			out.write(0xd0);
			out.write(value & 0xff);
		} else if (value >= Short.MIN_VALUE) {
			out.write(0xd1);
			writeU16(out, value & 0xffff);
		} else {
			out.write(0xd2);
			writeU32(out, value);
		}
	}

	/**
	 * Big-endian, as MessagePack requires; only the low 16 bits are written.
	 */
	private static void writeU16(ByteArrayOutputStream out, int value) {
		out.write((value >>> 8) & 0xff);
		out.write(value & 0xff);
	}

	/**
	 * The int argument widens with sign extension, but only the low 32 bits are written, so
	 * negative ints keep their two's-complement bytes.
	 */
	private static void writeU32(ByteArrayOutputStream out, long value) {
		out.write((int) ((value >>> 24) & 0xff));
		out.write((int) ((value >>> 16) & 0xff));
		out.write((int) ((value >>> 8) & 0xff));
		out.write((int) (value & 0xff));
	}

	private static Object readValue(Reader reader) throws IOException {
		int b = reader.readU8();
		// Every integer form decodes to a Long regardless of its encoded width.
		if (b <= 0x7f) {
			return (long) b;
		}
		if (b >= 0xe0) {
			// The byte cast sign-extends, so 0xff becomes -1 and 0xe0 becomes -32.
			return (long) (byte) b;
		}
		if (b >= 0xa0 && b <= 0xbf) {
			// A fixstr stores its byte length in the low 5 bits, from 0 to 31.
			return reader.readString(b & 0x1f);
		}
		if (b >= 0x90 && b <= 0x9f) {
			return readArray(reader, b & 0x0f);
		}
		if (b >= 0x80 && b <= 0x8f) {
			return readMap(reader, b & 0x0f);
		}
		return switch (b) {
			case 0xc0 -> null;
			case 0xc1 -> throw new IOException("Reserved MessagePack code");
			case 0xc2 -> Boolean.FALSE;
			case 0xc3 -> Boolean.TRUE;
			// The bin forms decode to byte[], the only type decodeEvent accepts as audio.
			case 0xc4 -> reader.readBytes(reader.readU8());
			case 0xc5 -> reader.readBytes(reader.readU16());
			case 0xc6 -> reader.readBytes(reader.readLength32());
			// Ext values are consumed as their length plus one type byte and decode to null; the
			// fixext cases below skip the type byte plus 1, 2, 4, 8 or 16 data bytes.
			case 0xc7 -> reader.skip(reader.readU8() + 1);
			case 0xc8 -> reader.skip(reader.readU16() + 1);
			case 0xc9 -> reader.skip(reader.readLength32() + 1);
			case 0xca -> Float.intBitsToFloat((int) reader.readU32());
			case 0xcb -> Double.longBitsToDouble(reader.readLong64());
			case 0xcc -> (long) reader.readU8();
			case 0xcd -> (long) reader.readU16();
			case 0xce -> reader.readU32();
			case 0xcf -> reader.readLong64();
			case 0xd0 -> (long) (byte) reader.readU8();
			case 0xd1 -> (long) (short) reader.readU16();
			// The casts reinterpret the unsigned reads as signed, so 0xd2 followed by ff ff ff ff
			// gives -1.
			case 0xd2 -> (long) (int) reader.readU32();
			case 0xd3 -> reader.readLong64();
			case 0xd4 -> reader.skip(2);
			case 0xd5 -> reader.skip(3);
			case 0xd6 -> reader.skip(5);
			case 0xd7 -> reader.skip(9);
			case 0xd8 -> reader.skip(17);
			case 0xd9 -> reader.readString(reader.readU8());
			case 0xda -> reader.readString(reader.readU16());
			case 0xdb -> reader.readString(reader.readLength32());
			case 0xdc -> readArray(reader, reader.readU16());
			case 0xdd -> readArray(reader, reader.readLength32());
			case 0xde -> readMap(reader, reader.readU16());
			case 0xdf -> readMap(reader, reader.readLength32());
			default -> throw new IOException("Unsupported MessagePack code: 0x" + Integer.toHexString(b));
		};
	}

	/**
	 * The size is checked before allocating, so a forged count cannot force a huge array.
	 */
	private static Object[] readArray(Reader reader, int size) throws IOException {
		checkSize(size);
		Object[] values = new Object[size];
		for (int i = 0; i < size; i++) {
			values[i] = readValue(reader);
		}
		return values;
	}

	private static Map<String, Object> readMap(Reader reader, int size) throws IOException {
		checkSize(size);
		Map<String, Object> map = new HashMap<>(size);
		for (int i = 0; i < size; i++) {
			Object key = readValue(reader);
			Object value = readValue(reader);
			// Non-string keys are stringified (integer 1 becomes "1", nil becomes "null"), and a
			// repeated key keeps its last value.
			String name = key instanceof String s ? s : String.valueOf(key);
			map.put(name, value);
		}
		return map;
	}

	private static void checkSize(int size) throws IOException {
		// Caps element counts at 16 Mi; the per-element reads still fail on truncation long before
		// that for a short payload.
		if (size < 0 || size > 16 * 1024 * 1024) {
			throw new IOException("MessagePack collection is too large: " + size);
		}
	}

	/**
	 * A cursor over one payload in which every read is bounds-checked, so running past the end
	 * raises IOException rather than an index error.
	 */
	private static final class Reader {
		private final byte[] data;
		private int offset;

		private Reader(byte[] data) {
			this.data = data;
		}

		private int readU8() throws IOException {
			if (offset >= data.length) {
				throw new IOException("Truncated MessagePack payload");
			}
			return data[offset++] & 0xff;
		}

		private int readU16() throws IOException {
			// Java evaluates operands left to right, so the first byte read becomes the high byte.
			return (readU8() << 8) | readU8();
		}

		private long readU32() throws IOException {
			return ((long) readU8() << 24)
				| ((long) readU8() << 16)
				| ((long) readU8() << 8)
				| readU8();
		}

		private long readLong64() throws IOException {
			// readU32 never returns a negative value, so the shifted high word and the low word
			// combine without sign bits spilling over.
			return (readU32() << 32) | readU32();
		}

		private int readLength32() throws IOException {
			long len = readU32();
			// Lengths above Integer.MAX_VALUE are rejected, because arrays and the length checks
			// use int.
			if (len > Integer.MAX_VALUE) {
				throw new IOException("MessagePack length overflow");
			}
			return (int) len;
		}

		private String readString(int size) throws IOException {
			byte[] bytes = readBytes(size);
			return new String(bytes, StandardCharsets.UTF_8);
		}

		private byte[] readBytes(int size) throws IOException {
			// Comparing against the remaining bytes, rather than offset + size, avoids int
			// overflow on large sizes.
			if (size < 0 || size > data.length - offset) {
				throw new IOException("Truncated MessagePack value");
			}
			byte[] out = new byte[size];
			System.arraycopy(data, offset, out, 0, size);
			offset += size;
			return out;
		}

		private Object skip(int size) throws IOException {
			// Reusing readBytes gives skip the same bounds check; the copied bytes are discarded.
			readBytes(size);
			return null;
		}
	}
}
