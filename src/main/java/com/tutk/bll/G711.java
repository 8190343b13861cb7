package com.tutk.bll;

/**
 * G.711 u-law. The PCM side is 16-bit little-endian mono; one u-law byte per sample.
 */
public class G711 {
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	/**
	 * Encodes len bytes of PCM from pcm[offset] into out[0..]; returns the u-law byte count, len/2.
	 */
	public static int encode_ulaw(byte[] pcm, int offset, int len, byte[] out) {
		int n = len / 2;
		for (int i = 0; i < n; i++) {
			int sample = (short) ((pcm[offset + 2 * i] & 0xFF) | (pcm[offset + 2 * i + 1] << 8));
			int sign = 0;
			if (sample < 0) {
				sign = 0x80;
				sample = -sample;
			}
			if (sample > CLIP) {
				sample = CLIP;
			}
			sample += BIAS;
			int exponent = 7;
			for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
				exponent--;
			}
			int mantissa = (sample >> (exponent + 3)) & 0x0F;
			out[i] = (byte) ~(sign | (exponent << 4) | mantissa);
		}
		return n;
	}

	/**
	 * Decodes count u-law bytes from ulaw[offset] into out[0..]; returns the PCM byte count,
	 * count*2.
	 */
	public static int decode_ulaw(byte[] ulaw, int offset, int count, byte[] out) {
		for (int i = 0; i < count; i++) {
			int u = ~ulaw[offset + i] & 0xFF;
			int t = (((u & 0x0F) << 3) + BIAS) << ((u & 0x70) >> 4);
			int sample = (u & 0x80) != 0 ? BIAS - t : t - BIAS;
			out[2 * i] = (byte) sample;
			out[2 * i + 1] = (byte) (sample >> 8);
		}
		return count * 2;
	}
}
