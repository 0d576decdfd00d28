/*
 * Encodes and decodes Base64 in blocks. The public encode and decode both push all the bytes
 * through a Base64OutputStream in the chosen mode and collect its output; the stream relies on
 * encode3to4, decodeBlock and the decode table. Each three input bytes become four characters, and
 * each four characters become up to three bytes.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The library's own Base64 block coder (standard alphabet, '=' padding). Options: bit 1 encodes,
 * bit 8 breaks encoded lines at 76 characters; Base64OutputStream streams through these blocks.
 */
public final class Base64 {

	public static final int DECODE = 0;
	public static final int ENCODE = 1;
	public static final int DO_BREAK_LINES = 8;

	/** Marks white space in the decode table; it is skipped. */
	static final byte WHITE_SPACE = -5;
	/** Marks the padding sign '='. */
	static final byte EQUALS_SIGN = -1;
	/** Marks a character that is no part of Base64. */
	static final byte INVALID = -9;

	private static final byte[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Indexed by character code 0..127; filled once in the static block before any use.
	 */
	private static final byte[] DECODABET = new byte[128];

	static {
		for (int i = 0; i < DECODABET.length; i++) {
			// Every entry starts as INVALID, then the alphabet, four white-space characters and
			// '=' overwrite theirs.
			DECODABET[i] = INVALID;
		}
		for (int i = 0; i < ALPHABET.length; i++) {
			DECODABET[ALPHABET[i]] = (byte) i;
		}
		DECODABET['\t'] = WHITE_SPACE;
		DECODABET['\n'] = WHITE_SPACE;
		DECODABET['\r'] = WHITE_SPACE;
		DECODABET[' '] = WHITE_SPACE;
		DECODABET['='] = EQUALS_SIGN;
	}

	private Base64() {
	}

	/** The table from a character (0..127) to its six bits, or to WHITE_SPACE, EQUALS_SIGN or INVALID. */
	static byte[] getDecodeTable(int options) {
		// The options are not consulted; every mode shares one table.
		return DECODABET;
	}

	/** Encodes the first numSigBytes (1..3) of threeBytes into the four characters of b4, padding with '='. */
	static byte[] encode3to4(byte[] b4, byte[] threeBytes, int numSigBytes, int options) {
		// Packs up to three bytes into the low 24 bits, with absent bytes as zero. For one byte
		// 0x4D the bits are 0x4D0000, giving indices 19 and 16 followed by two '='.
		int bits = (numSigBytes > 0 ? (threeBytes[0] & 0xff) << 16 : 0)
				| (numSigBytes > 1 ? (threeBytes[1] & 0xff) << 8 : 0)
				| (numSigBytes > 2 ? (threeBytes[2] & 0xff) : 0);
		b4[0] = ALPHABET[(bits >>> 18) & 0x3f];
		b4[1] = ALPHABET[(bits >>> 12) & 0x3f];
		// The third and fourth characters depend on the second and third bytes, so with fewer
		// significant bytes they are padding.
		b4[2] = numSigBytes > 1 ? ALPHABET[(bits >>> 6) & 0x3f] : (byte) '=';
		b4[3] = numSigBytes > 2 ? ALPHABET[bits & 0x3f] : (byte) '=';
		return b4;
	}

	/**
	 * Decodes the four characters at source[srcOffset] into destination[destOffset] and returns the
	 * number of bytes written (1..3, fewer when the block ends with padding).
	 */
	static int decodeBlock(byte[] source, int srcOffset, byte[] destination, int destOffset, int options) throws IOException {
		byte[] table = getDecodeTable(options);
		int bits = 0;
		int count = 0;
		for (int i = 0; i < 4; i++) {
			byte c = source[srcOffset + i];
			// Padding at position 0 or 1 is an error, since at least two characters are needed for
			// one byte. At position 2 or 3 it ends the block.
			if (c == '=') {
				if (i < 2) {
					throw new IOException("padding at " + i);
				}
				break;
			}
			// Bytes above 127 are negative in Java and would index outside the table, so they are
			// treated as invalid. Every other negative marker, white space included, also throws
			// here, so white space must be removed before a block reaches this method.
			byte value = c < 0 ? INVALID : table[c];
			if (value < 0) {
				throw new IOException("not Base64: " + (char) (c & 0xff));
			}
			bits |= value << (18 - 6 * i);
			count++;
		}
		// Four characters give 3 bytes, three give 2, two give 1. Decoding table values 19 and 16,
		// then '=', writes the single byte 0x4D.
		int length = count - 1;
		for (int i = 0; i < length; i++) {
			destination[destOffset + i] = (byte) (bits >>> (16 - 8 * i));
		}
		return length;
	}

	/** The bytes as one Base64 line. */
	public static String encode(byte[] source) {
		// The capacity is the exact encoded length: 4 bytes give (4+2)/3*4 = 8 characters.
		ByteArrayOutputStream out = new ByteArrayOutputStream((source.length + 2) / 3 * 4);
		try {
			code(source, out, ENCODE);
		} catch (IOException e) {
			// Encoding bytes held in memory is not expected to fail, so an IOException is rethrown
			// unchecked.
			throw new IllegalArgumentException(e);
		}
		return new String(out.toByteArray(), StandardCharsets.US_ASCII);
	}

	/** The bytes that a Base64 text stands for; white space is skipped, anything else not Base64 is an IOException. */
	public static byte[] decode(String source) throws IOException {
		// Three quarters of the text's length is only a starting capacity, because white space and
		// padding make the output shorter.
		ByteArrayOutputStream out = new ByteArrayOutputStream(source.length() * 3 / 4);
		code(source.getBytes(StandardCharsets.US_ASCII), out, DECODE);
		return out.toByteArray();
	}

	private static void code(byte[] source, ByteArrayOutputStream out, int options) throws IOException {
		Base64OutputStream stream = new Base64OutputStream(out, options);
		stream.write(source, 0, source.length);
		// Closing the stream flushes a final partial block, such as the padded last group when
		// encoding.
		stream.close();
	}
}
