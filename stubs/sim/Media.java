// Stands in for the media side of a camera: test pictures, H.264 (jcodec), G.711 A-law audio and the streaming threads.
package sim;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

final class Media {
	static final int CODEC_KEY = 1, CODEC_P = 9, CODEC_AUDIO = 8;
	private static final int[] COLOURS = { 0x1E88E5, 0xE53935, 0x43A047, 0xFDD835, 0x8E24AA, 0x00ACC1, 0xFB8C00, 0x6D4C41 };

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Epoch ms as the local epoch seconds the app reads from frame headers. */
	static int localSeconds(long ms) {
		return (int) ((ms + TimeZone.getDefault().getRawOffset()) / 1000);
	}

	/** The 36-byte frame header (codec, local seconds at 8 and 12, ms at 16, size, width, height, 1 at 28) and the payload. */
	static byte[] frame(int codec, long ms, int w, int h, byte[] payload) {
		ByteBuffer b = le(36 + payload.length);
		int sec = localSeconds(ms);
		b.putInt(0).putInt(codec).putInt(sec).putInt(sec).putInt((int) (ms % 1000)).putInt(payload.length)
				.putShort((short) w).putShort((short) h).put((byte) 1).position(36);
		return b.put(payload).array();
	}

	/** RGB test picture: channel colour, one white square per camera number, a bar at the second of the minute. */
	static int[] render(int camNo, int ch, int w, int h, long ms) {
		int[] px = new int[w * h];
		java.util.Arrays.fill(px, COLOURS[Math.floorMod(ch - 1, COLOURS.length)]);
		int u = Math.max(2, w / 32);
		for (int n = 0; n < camNo; n++)
			fill(px, w, u + n * 2 * u, u, u + u / 2, u + u / 2, 0xFFFFFF);
		int bar = u;
		int x = (int) ((ms / 1000) % 60) * (w - bar) / 59;
		fill(px, w, x, h / 3, bar, h - h / 3 - u, 0xFFFFFF);
		fill(px, w, x + 1, h / 3 + 1, bar - 2, h - h / 3 - u - 2, 0x202020);
		return px;
	}

	private static void fill(int[] px, int w, int x0, int y0, int fw, int fh, int rgb) {
		for (int y = y0; y < y0 + fh; y++)
			for (int x = x0; x < x0 + fw && x < w; x++)
				px[y * w + x] = rgb;
	}

	static byte[] jpeg(int[] px, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, w, h, px, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** An H.264 stream of one size with a key frame every 10 frames, from the first frame after restart(). */
	static final class Encoder {
		private H264Encoder enc;
		private final Picture pic;
		private final ByteBuffer buf;
		final int w, h;
		/** Whether the last frame encoded is a key frame. */
		boolean key;

		Encoder(int w, int h) {
			this.w = w;
			this.h = h;
			restart();
			pic = Picture.create(w, h, ColorSpace.YUV420J);
			buf = ByteBuffer.allocate(enc.estimateBufferSize(pic));
		}

		/** Stream type 1 is the larger picture. */
		static Encoder of(int stream) {
			return stream == 1 ? new Encoder(320, 240) : new Encoder(160, 120);
		}

		void restart() {
			enc = H264Encoder.createH264Encoder();
			enc.setKeyInterval(10);
			enc.setMotionSearchRange(0);
		}

		void load(int[] px) {
			byte[] y = pic.getPlaneData(0), cb = pic.getPlaneData(1), cr = pic.getPlaneData(2);
			for (int i = 0; i < px.length; i++)
				y[i] = (byte) (((77 * r(px[i]) + 150 * g(px[i]) + 29 * b(px[i])) >> 8) - 128);
			for (int j = 0; j < h / 2; j++)
				for (int i = 0; i < w / 2; i++) {
					int p = px[2 * j * w + 2 * i];
					cb[j * (w / 2) + i] = (byte) ((-43 * r(p) - 85 * g(p) + 128 * b(p)) >> 8);
					cr[j * (w / 2) + i] = (byte) ((128 * r(p) - 107 * g(p) - 21 * b(p)) >> 8);
				}
		}

		byte[] encode() {
			buf.clear();
			VideoEncoder.EncodedFrame f = enc.encodeFrame(pic, buf);
			key = f.isKeyFrame();
			ByteBuffer out = f.getData();
			byte[] b = new byte[out.remaining()];
			out.get(b);
			return b;
		}

		private static int r(int p) {
			return p >> 16 & 0xFF;
		}

		private static int g(int p) {
			return p >> 8 & 0xFF;
		}

		private static int b(int p) {
			return p & 0xFF;
		}
	}

	/** Samples at 8 kHz of a tone (a multiple of 25 Hz, so that blocks join seamlessly), in A-law. */
	static byte[] tone(int hz, int samples) {
		byte[] out = new byte[samples];
		for (int i = 0; i < out.length; i++)
			out[i] = alaw((int) (6000 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
		return out;
	}

	/** G.711 A-law of one 16-bit sample. */
	static byte alaw(int pcm) {
		int mask = 0xD5;
		pcm >>= 3;
		if (pcm < 0) {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int seg = 0;
		while (seg < 8 && pcm > (0x1F << seg))
			seg++;
		if (seg >= 8)
			return (byte) (0x7F ^ mask);
		int v = seg << 4 | (seg < 2 ? pcm >> 1 : pcm >> seg) & 0x0F;
		return (byte) (v ^ mask);
	}

	/** A streaming thread, stopped by halt(). */
	abstract static class Worker extends Thread {
		volatile boolean running = true;
		final Link link;
		final String key;

		Worker(Link link, String key) {
			super("sim-" + key + "-" + link.camera.uid);
			this.link = link;
			this.key = key;
			setDaemon(true);
		}

		void halt() {
			running = false;
			interrupt();
		}

		abstract void work() throws InterruptedException;

		@Override
		public void run() {
			try {
				work();
			} catch (InterruptedException e) {
				// halted
			} finally {
				link.workers.remove(key, this);
			}
		}

		void pace(long start, int n, int periodMs) throws InterruptedException {
			long wait = start + (long) n * periodMs - System.currentTimeMillis();
			if (wait > 0)
				Thread.sleep(wait);
		}
	}

	/** Live frames of one channel and stream type: ~10 video frames a second, a key frame every 10, and audio. */
	static final class Live extends Worker {
		private final int ch, stream;

		Live(Link link, int ch, int stream) {
			super(link, "live" + ch + "." + stream);
			this.ch = ch;
			this.stream = stream;
		}

		@Override
		void work() throws InterruptedException {
			Encoder enc = Encoder.of(stream);
			byte[] audio = frame(CODEC_AUDIO, 0, 0, 0, tone(300 + 100 * ch, 320));
			long start = System.currentTimeMillis(), shown = -1;
			for (int n = 0; running; n++) {
				long now = System.currentTimeMillis();
				if (now / 1000 != shown) {
					shown = now / 1000;
					enc.load(render(link.camera.number, ch, enc.w, enc.h, now));
				}
				byte[] video = enc.encode();
				link.pushLive(1, ch, stream, frame(enc.key ? CODEC_KEY : CODEC_P, now, enc.w, enc.h, video));
				for (int a = n % 2 == 0 ? 2 : 3; a > 0; a--)
					link.pushLive(1, ch, stream, stamp(audio, now));
				pace(start, n + 1, 100);
			}
		}
	}

	private static byte[] stamp(byte[] audioFrame, long ms) {
		byte[] b = audioFrame.clone();
		ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putInt(8, localSeconds(ms)).putInt(12, localSeconds(ms)).putInt(16, (int) (ms % 1000));
		return b;
	}

	/** Recorded frames of one channel from a start time to the end of a window, as fast as the app takes them: each second a key frame and 9 others (only the key frame in key-frame mode). */
	static final class Playback extends Worker {
		private final int ch, stream;
		private final long from, to;
		volatile boolean keyOnly;

		Playback(Link link, int ch, int stream, long from, long to, boolean keyOnly) {
			super(link, "playback");
			this.ch = ch;
			this.stream = stream;
			this.from = from - from % 1000;
			this.to = to;
			this.keyOnly = keyOnly;
		}

		@Override
		void work() throws InterruptedException {
			Encoder enc = Encoder.of(stream);
			// 100 ms of audio with each video frame; not 356 bytes, which the alarm clip screen skips.
			byte[] audio = frame(CODEC_AUDIO, 0, 0, 0, tone(300 + 100 * ch, 800));
			List<long[]> segments = link.camera.segments(ch, from, to);
			for (long[] seg : segments)
				for (long s = seg[0] - seg[0] % 1000; s < seg[1] && running; s += 1000) {
					enc.load(render(link.camera.number, ch, enc.w, enc.h, s));
					enc.restart();
					for (int f = 0; f < (keyOnly ? 1 : 10) && running; f++) {
						long t = s + f * 100;
						byte[] video = enc.encode();
						if (!link.putPlayback(ch, stream, frame(enc.key ? CODEC_KEY : CODEC_P, t, enc.w, enc.h, video), this))
							return;
						if (!keyOnly && !link.putPlayback(ch, stream, stamp(audio, t), this))
							return;
					}
				}
		}
	}

	/** The camera's own voice while talk is open: 356-byte G.711 frames of data type 3, one per 40 ms. */
	static final class Talk extends Worker {
		Talk(Link link) {
			super(link, "talk");
		}

		@Override
		void work() throws InterruptedException {
			byte[] audio = frame(CODEC_AUDIO, 0, 0, 0, tone(1000, 320));
			long start = System.currentTimeMillis();
			for (int n = 0; running; n++) {
				link.pushLive(3, 0, 1, stamp(audio, System.currentTimeMillis()));
				pace(start, n + 1, 40);
			}
		}
	}
}
