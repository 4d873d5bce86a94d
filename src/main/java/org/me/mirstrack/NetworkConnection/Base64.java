/*
 * Converts between bytes and standard Base64 text using the alphabet in charTab and '=' padding.
 * Encoding walks the input three bytes at a time, turning each 24-bit group into four characters,
 * and pads a one- or two-byte tail. Decoding reads four characters per group through the
 * per-character lookup and writes up to three bytes to an output stream; the byte-array variant
 * collects them in memory.
 */
package org.me.mirstrack.NetworkConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64 {

	static final char[] charTab =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static String encode(byte[] input) {
		return encode(input, 0, input.length, null).toString();
	}

	public static StringBuffer encode(byte[] input, int offset, int len, StringBuffer ans) {
		if (ans == null) {
			ans = new StringBuffer((3 * input.length) / 2);
		}

		int i = 0;
		// Only full three-byte groups run here; with len 5 the loop runs once for bytes 0 to 2 and
		// leaves i at the two-byte tail.
		for(i = offset; i <= offset + len - 3; i += 3) {
			int a1 = input[i]&0xFF;
			int a2 = input[i+1]&0xFF;
			int a3 = input[i+2]&0xFF;

			ans.append(charTab[(a1 >> 2) & 0x3F]);
			ans.append(charTab[((a1 << 4) | (a2 >> 4) ) & 0x3F]);
			ans.append(charTab[((a2 << 2) | (a3 >> 6)) & 0x3F]);
			ans.append(charTab[a3 & 0x3F]);
		}

		int left = offset + len - i;
		// For a tail of bytes 0x4D 0x61 this appends T, W, E and one '=', giving TWE=.
		if (left == 2) {
			int a1 = input[i]&0xFF;
			int a2 = input[i+1]&0xFF;

			ans.append(charTab[(a1 >> 2) & 0x3F]);
			ans.append(charTab[((a1 << 4) | (a2 >> 4) ) & 0x3F]);
			ans.append(charTab[(a2 << 2) & 0x3F]);
			ans.append("=");
		} else if (left == 1) {
			int a1 = input[i]&0xFF;

			ans.append(charTab[(a1 >> 2) & 0x3F]);
			ans.append(charTab[(a1 << 4) & 0x3F]);
			ans.append("==");
		}

		return ans;
	}

	static int decode(char c) {
		if (c >= 'A' && c <= 'Z') 
			return c - 'A';
		else if (c >= 'a' && c <= 'z')
			return c - 'a' + 26;
		else if (c >= '0' && c <= '9')
			return c - '0' + 52;
		else if (c == '+') 
			return 62;
		else if (c == '/')
			return 63;
		else if (c == '=')
			return 0;
		else throw new RuntimeException("unexpected code: " + c);
	}

	public static byte[] decode(String s) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			decode(s, bos);
		} catch (IOException e) {
			throw new RuntimeException();
		}
		byte[] decodedBytes = bos.toByteArray();
		return decodedBytes;
	}

	public static void decode(String s, OutputStream os)
		throws IOException
	{
		int i = 0;

		int len = s.length();

		while (true) {
			while (i < len && s.charAt(i) <= ' ') i++;

			if (i == len) break;

			// Each group needs four characters or charAt throws; '=' maps to 0, so padding adds no
			// bits.
			int tri = (decode(s.charAt(i)) << 18)
					+ (decode(s.charAt(i+1)) << 12)
					+ (decode(s.charAt(i+2)) << 6)
					+ (decode(s.charAt(i+3)));

			os.write((tri >> 16) & 255);
			// Padding in the third slot means one byte and in the fourth slot two bytes, and
			// either one ends decoding.
			if (s.charAt(i+2) == '=') break;
			os.write((tri >> 8) & 255);
			if (s.charAt(i+3) == '=') break;
			os.write(tri & 255);

			i += 4;
		}
	}

}
