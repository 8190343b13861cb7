package com.g711;

/**
 * G.711 A-law to 16-bit little-endian PCM.
 */
public class G711Decoder {

	/**
	 * Decodes count A-law bytes of in into out; returns the PCM byte count, count*2.
	 */
	public static int VoiceDecode(byte[] in, byte[] out, int count) {
		for (int i = 0; i < count; i++) {
			int a = (in[i] ^ 0x55) & 0xFF;
			int t = (a & 0x0F) << 4;
			int seg = (a & 0x70) >> 4;
			if (seg == 0) {
				t += 8;
			} else {
				t = (t + 0x108) << (seg - 1);
			}
			int sample = (a & 0x80) != 0 ? t : -t;
			out[2 * i] = (byte) sample;
			out[2 * i + 1] = (byte) (sample >> 8);
		}
		return count * 2;
	}
}
