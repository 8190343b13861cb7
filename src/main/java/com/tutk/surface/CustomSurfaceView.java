/*
 * Takes the video and audio frames of a preview, playback or alarm window through the decode
 * methods. video() drops non-H.264 codecs and hands every frame to the recorder. After a reset or
 * a stream switch it waits for a key frame to build a fresh decoder, then decodes into a reused
 * YUV buffer and turns each picture into a new ARGB bitmap; it saves a JPEG when one was requested
 * and asks for a redraw. onDraw stretches the newest bitmap to the view, with the zoom and pan
 * that the gesture detectors set. Playback frames are first held by pace() until their time is due
 * at the chosen speed. Recording runs as openFileStream, then record per frame, then
 * closeFileStream, all under recLock. Audio drops the 36-byte header and writes the decoded G.711
 * to the app's AudioTrack.
 */
package com.tutk.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioTrack;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.g711.G711Decoder;
import com.tutk.application.MyApplication;
import com.tutk.model.PreviewInfo;
import com.tutk.sample.PlaybackActivity;
import com.tutk.sample.PreviewActivity;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.Codec;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.muxer.CodecMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * The video view of a preview, playback or alarm window. Frames arrive on the callers' frame
 * threads: H.264 (codec 1 key, 9 other) is decoded there with jcodec and the newest picture is
 * drawn scaled into the view. Audio (codec 8) is G.711 after a 36-byte header.
 */
public class CustomSurfaceView extends View {

	private PreviewActivity previewActivity;
	private PlaybackActivity playbackActivity;
	private volatile PreviewInfo previewInfo;
	private int winIndex;
	private boolean voice = false;
	private boolean scale = false;
	private boolean ptzControl = false;
	private boolean writeMP4 = false;
	private int speed = 1;
	/**
	 * Time of the last playback frame in hdr12 units; -1 before the first frame and after
	 * resetTime.
	 */
	private volatile long iPbTime = -1;
	/**
	 * Codec id of the last decoded picture; -1 until one is decoded.
	 */
	private volatile int h264 = -1;
	private int fatherTop, fatherBottom, screenWidth, screenHeight;

	// decoder state: frames are decoded from a key frame on
	private H264Decoder decoder;
	private byte[][] yuv;
	/**
	 * firstIFrame and switchStream together decide when a new decoder is built. frameNo counts the
	 * pictures decoded since then and is -1 after a reset.
	 */
	private volatile boolean firstIFrame = false;
	private volatile boolean switchStream = false;
	private volatile int frameNo = -1;
	/**
	 * Written on the frame thread and read in onDraw. Each frame gets a new bitmap, so the reader
	 * never sees one half-filled.
	 */
	private volatile Bitmap bitmap;
	/**
	 * One-shot snapshot request, cleared by the next decoded picture.
	 */
	private volatile boolean cap = false;

	// playback pacing base
	private long paceTs = -1, paceWall;

	// recording
	private final Object recLock = new Object();
	/**
	 * Recording state, guarded by recLock. pending holds the last frame until the next one
	 * arrives, because a frame's duration is only known then.
	 */
	private SeekableByteChannel recChannel;
	private MP4Muxer muxer;
	private CodecMP4MuxerTrack recTrack;
	private String recPath;
	private long recStart, pendingTime, recFrames;
	private ByteBuffer pending;
	private boolean pendingKey;

	// zoom and pan of the drawn picture
	private float zoom = 1f, panX = 0, panY = 0;
	private final Rect dst = new Rect();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public CustomSurfaceView(Context context) {
		super(context);
		init(context);
	}

	public CustomSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Makes sure onDraw is called for this View.
		setWillNotDraw(false);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// While PTZ control is on, a pinch does not zoom.
				if (ptzControl) {
					return false;
				}
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector go on to report taps and scrolls.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				performClick();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Panning only makes sense when the picture is zoomed in, and it is also off
				// during PTZ control.
				if (!scale || ptzControl) {
					return false;
				}
				// The scroll distances are the reverse of the finger's movement, so subtracting
				// them makes the picture follow the finger.
				panX -= dx;
				panY -= dy;
				clampPan();
				invalidate();
				return true;
			}
		});
	}

	private MyApplication getApp() {
		return (MyApplication) getContext().getApplicationContext();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event. Returning true keeps the rest of the gesture coming to
		// this view.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A local copy, so a frame thread that replaces the bitmap during the draw does not
		// matter.
		Bitmap bmp = bitmap;
		if (bmp == null) {
			return;
		}
		canvas.save();
		// The bitmap is stretched to the full view, then scaled about the origin and shifted by
		// the pan. The aspect ratio is not kept.
		canvas.translate(panX, panY);
		canvas.scale(zoom, zoom);
		dst.set(0, 0, getWidth(), getHeight());
		canvas.drawBitmap(bmp, null, dst, paint);
		canvas.restore();
	}

	private void zoomBy(float factor, float fx, float fy) {
		// Zoom is clamped to 1..4, and r is the ratio actually applied. For example, with zoom 1,
		// factor 1.5, focus x 200 and panX 0, panX becomes 200 - 200*1.5 = -100, so the point
		// under the finger stays put.
		float z = Math.max(1f, Math.min(4f, zoom * factor));
		float r = z / zoom;
		panX = fx - (fx - panX) * r;
		panY = fy - (fy - panY) * r;
		zoom = z;
		// The scale flag follows the zoom, which turns panning on or off.
		scale = zoom > 1f;
		clampPan();
		invalidate();
	}

	private void clampPan() {
		// Keeps the pan between view*(1-zoom) and 0, so the picture edges never come inside the
		// view. For example, width 400 at zoom 2 allows panX from -400 to 0.
		panX = Math.min(0, Math.max(getWidth() * (1 - zoom), panX));
		panY = Math.min(0, Math.max(getHeight() * (1 - zoom), panY));
	}

	// ---- video ----

	public void decodeVideo(byte[] payload, int len, int codecId, short width, short height, int streamType, int ch,
			int hdr12, int hdr16, int dataType, int hdr8, boolean isSeek, byte hdr28) {
		// Preview frames go straight to video() with no pacing.
		video(payload, len, codecId, width, height);
	}

	public void decodePlaybackVideo(byte[] payload, int len, int codecId, short width, short height, int streamType,
			int ch, int hdr12, int hdr16, int dataType, int hdr8, boolean isSeek, byte hdr28) {
		// Other codecs are dropped before pacing, so they never move the time base.
		if (codecId != 1 && codecId != 9) {
			return;
		}
		// pace compares against the previous iPbTime, so it must run before iPbTime is
		// overwritten.
		pace(hdr12);
		iPbTime = hdr12;
		video(payload, len, codecId, width, height);
	}

	public void decodeAlarmVideo(byte[] payload, int len, int codecId, short width, short height, int hdr12,
			int hdr16, byte hdr28) {
		video(payload, len, codecId, width, height);
	}

	/**
	 * Holds the frame thread until the frame's time (seconds) is due at the current speed
	 * (1X/2X/4X/8X). The base restarts after a reset, a speed change, a jump in the time, or a
	 * hold-up (a pause) of over a second, which is not caught up.
	 */
	private void pace(long ts) {
		long now = System.nanoTime() / 1000000;
		long last = iPbTime;
		// The base restarts on the first frame, after resetTime, or when the time goes back or
		// jumps by more than 2.
		if (paceTs < 0 || last < 0 || ts < last || ts - last > 2) {
			paceTs = ts;
			paceWall = now;
			return;
		}
		// 1 << (speed - 1) divides the wait. For example, with speed 2, paceTs 100 and ts 104, the
		// frame is due 2000 ms after paceWall.
		long wait = paceWall + (ts - paceTs) * 1000 / (1 << (speed - 1)) - now;
		// A frame more than a second late restarts the base instead of rushing the backlog.
		if (wait < -1000) {
			paceTs = ts;
			paceWall = now;
		} else if (wait > 0) {
			try {
				// Sleeps on the caller's thread, which holds back the next frame.
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void video(byte[] data, int len, int codecId, int width, int height) {
		if (codecId != 1 && codecId != 9) {
			return;
		}
		// Codec 1 marks a key frame.
		boolean key = codecId == 1;
		// Called before the decoder gate, so recording sees frames even while decoding waits for a
		// key frame.
		record(data, len, key);
		// After a reset or a stream switch, delta frames are skipped until a key frame arrives. A
		// new decoder is then built, and the buffer is dropped because the size may change.
		if (!firstIFrame || switchStream) {
			if (!key) {
				return;
			}
			decoder = new H264Decoder();
			yuv = null;
			switchStream = false;
			firstIFrame = true;
			frameNo = 0;
		}
		// Rounds up to a multiple of 16, with a minimum of 16; for example, height 1080 becomes
		// 1088.
		int w = (Math.max(width, 16) + 15) & ~15, h = (Math.max(height, 16) + 15) & ~15;
		// The buffer only grows. Its chroma planes are each a quarter of the luma plane, as in
		// 4:2:0.
		if (yuv == null || yuv[0].length < w * h) {
			yuv = new byte[][] { new byte[w * h], new byte[w * h / 4], new byte[w * h / 4] };
		}
		Picture pic = decoder.decodeFrame(ByteBuffer.wrap(data, 0, len), yuv);
		// When no picture comes out, the frame is dropped and frameNo is not counted.
		if (pic == null) {
			return;
		}
		frameNo++;
		int[] argb = toArgb(pic);
		// The cropped size leaves out the padding to 16.
		Bitmap bmp = Bitmap.createBitmap(argb, pic.getCroppedWidth(), pic.getCroppedHeight(), Bitmap.Config.ARGB_8888);
		bitmap = bmp;
		h264 = codecId;
		if (cap) {
			// Cleared before saving, so each setCap gives one JPEG.
			cap = false;
			savePicture(bmp);
		}
		// postInvalidate, because this runs off the UI thread.
		postInvalidate();
	}

	/** YUV 4:2:0 (jcodec's signed samples, full range) to ARGB pixels of the cropped picture. */
	static int[] toArgb(Picture pic) {
		// sx and sy are the crop offsets. Chroma rows and columns are halved to match 4:2:0.
		int cw = pic.getCroppedWidth(), chh = pic.getCroppedHeight();
		int sx = pic.getStartX(), sy = pic.getStartY();
		int ys = pic.getPlaneWidth(0), cs = pic.getPlaneWidth(1);
		byte[] py = pic.getPlaneData(0), pu = pic.getPlaneData(1), pv = pic.getPlaneData(2);
		int[] out = new int[cw * chh];
		for (int j = 0; j < chh; j++) {
			int yRow = (j + sy) * ys + sx, cRow = ((j + sy) >> 1) * cs;
			for (int i = 0; i < cw; i++) {
				// Samples are signed, so luma gets +128 while u and v stay centred on 0. For
				// example, all zeros gives gray 128, 128, 128.
				int y = py[yRow + i] + 128;
				int c = cRow + ((i + sx) >> 1);
				int u = pu[c], v = pv[c];
				// Fixed-point by 65536 for about 1.402, 0.344, 0.714 and 1.772.
				int r = y + ((91881 * v) >> 16);
				int g = y - ((22554 * u + 46802 * v) >> 16);
				int b = y + ((116130 * u) >> 16);
				// Clamped to 0..255 before packing.
				r = r < 0 ? 0 : (r > 255 ? 255 : r);
				g = g < 0 ? 0 : (g > 255 ? 255 : g);
				b = b < 0 ? 0 : (b > 255 ? 255 : b);
				// Opaque alpha, then R, G and B.
				out[j * cw + i] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return out;
	}

	/** A new file of the day's capture folder, named after the time, or null without the folder. */
	private String newCaptureFile(String suffix) {
		String dir = getApp().getPicturePath(true, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		return dir.equals("") ? null : dir + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + suffix;
	}

	private void savePicture(Bitmap bmp) {
		String path = newCaptureFile(".jpg");
		if (path == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(path);
			// JPEG at quality 100.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ---- audio ----

	public void decodeAudio(byte[] buf, int len, int ch, int streamType, int hdr12, int hdr16) {
		playAudio(buf, len);
	}

	public void decodeAlarmAudio(byte[] buf, int len) {
		playAudio(buf, len);
	}

	private void playAudio(byte[] buf, int len) {
		// Ignored while muted, when there is nothing past the 36-byte header, or while the preview
		// screen is in intercom.
		if (!voice || len <= 36 || (previewActivity != null && previewActivity.isIntercom())) {
			return;
		}
		AudioTrack track = getApp().getAudioTrack();
		if (track == null) {
			return;
		}
		// For example, len 356 leaves 320 G.711 bytes and a 640-byte PCM buffer. As many bytes as
		// VoiceDecode reports are written.
		int n = len - 36;
		byte[] g711 = new byte[n];
		System.arraycopy(buf, 36, g711, 0, n);
		byte[] pcm = new byte[n * 2];
		track.write(pcm, 0, G711Decoder.VoiceDecode(g711, pcm, n));
	}

	// ---- recording ----

	public boolean openFileStream() {
		// Returns false when there is no capture folder or the file cannot be opened. The track is
		// only added at the first key frame.
		String path = newCaptureFile(".mp4");
		if (path == null) {
			return false;
		}
		synchronized (recLock) {
			try {
				recChannel = NIOUtils.writableChannel(new File(path));
				muxer = MP4Muxer.createMP4MuxerToChannel(recChannel);
			} catch (IOException e) {
				e.printStackTrace();
				// On failure the half-opened channel is closed and both fields are cleared, so
				// record stays idle.
				NIOUtils.closeQuietly(recChannel);
				recChannel = null;
				muxer = null;
				return false;
			}
			// Clears any state from an earlier recording.
			recTrack = null;
			pending = null;
			recFrames = 0;
			recPath = path;
			return true;
		}
	}

	/** Takes an Annex-B frame; the track starts at the first key frame. Each frame is written when the next arrives. */
	private void record(byte[] data, int len, boolean key) {
		synchronized (recLock) {
			// Does nothing when not recording. Before the track exists, delta frames are dropped,
			// so the file starts with a key frame.
			if (muxer == null || (recTrack == null && !key)) {
				return;
			}
			long now = System.nanoTime() / 1000000;
			try {
				if (recTrack == null) {
					// recStart is the first key frame's time, which gives that frame pts 0.
					recTrack = muxer.addTrack(new CodecMP4MuxerTrack(muxer.getNextTrackId(), MP4TrackType.VIDEO, Codec.H264));
					recStart = now;
				} else {
					// The previous frame is written now, with its duration running up to this
					// frame's arrival.
					writePending(now);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Copied, since the frame is kept past this call.
			pending = ByteBuffer.wrap(Arrays.copyOf(data, len));
			pendingKey = key;
			pendingTime = now;
		}
	}

	private void writePending(long end) throws IOException {
		// Times in ms with timescale 1000, and a duration of at least 1. For example, with
		// recStart 5000, pendingTime 5040 and end 5073, the frame gets pts 40 and duration 33.
		long pts = pendingTime - recStart;
		recTrack.addFrame(MP4Packet.createMP4Packet(pending, pts, 1000, Math.max(1, end - pendingTime), recFrames++,
				pendingKey ? Packet.FrameType.KEY : Packet.FrameType.INTER, null, 0, pts, 0));
		pending = null;
	}

	public String closeFileStream() {
		synchronized (recLock) {
			// The path is "" when nothing was open.
			String path = recPath == null ? "" : recPath;
			try {
				if (pending != null) {
					writePending(System.nanoTime() / 1000000);
				}
				// The muxer is finished only if a key frame created the track. The channel is
				// closed and all state is cleared either way.
				if (recTrack != null) {
					muxer.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			NIOUtils.closeQuietly(recChannel);
			recChannel = null;
			muxer = null;
			recTrack = null;
			pending = null;
			recPath = null;
			return path;
		}
	}

	// ---- state ----

	public void setCap() {
		cap = true;
	}

	/**
	 * The next frame then waits for a key frame and a new decoder.
	 */
	public void reset() {
		firstIFrame = false;
		frameNo = -1;
	}

	public void setSwitchStream(boolean switchStream) {
		this.switchStream = switchStream;
	}

	public void setFrameNo(int frameNo) {
		this.frameNo = frameNo;
		// A negative frame number also forces a wait for a key frame.
		if (frameNo < 0) {
			firstIFrame = false;
		}
	}

	public void setFirstIFrame(boolean firstIFrame) {
		this.firstIFrame = firstIFrame;
	}

	/**
	 * The next playback frame restarts the pacing base.
	 */
	public void resetTime() {
		iPbTime = -1;
		paceTs = -1;
	}

	public long getiPbTime() {
		return iPbTime;
	}

	public void setiPbTime(int iPbTime) {
		this.iPbTime = iPbTime;
	}

	public int getH264() {
		return h264;
	}

	public void setH264(int h264) {
		this.h264 = h264;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
		// The base restarts, so no wait mixes the old speed with the new one.
		paceTs = -1;
	}

	public boolean getWriteMP4() {
		return writeMP4;
	}

	public void setWriteMP4(boolean writeMP4) {
		this.writeMP4 = writeMP4;
	}

	public boolean getVoice() {
		return voice;
	}

	public void setVoice(boolean voice) {
		this.voice = voice;
	}

	public boolean getScale() {
		return scale;
	}

	public void setScale(boolean scale) {
		this.scale = scale;
		// Turning scaling off also restores the unzoomed picture.
		if (!scale) {
			resetStart();
		}
	}

	public void resetStart() {
		zoom = 1f;
		panX = 0;
		panY = 0;
		scale = false;
		// postInvalidate, so this can be called from any thread.
		postInvalidate();
	}

	public void setPtzControl(boolean ptzControl) {
		this.ptzControl = ptzControl;
	}

	public void setFatherW_H(int top, int bottom) {
		// Same as setFatherTopAndBottom.
		setFatherTopAndBottom(top, bottom);
	}

	public void setFatherTopAndBottom(int top, int bottom) {
		fatherTop = top;
		fatherBottom = bottom;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public PreviewInfo getPreviewInfo() {
		return previewInfo;
	}

	public void setPreviewInfo(PreviewInfo previewInfo) {
		this.previewInfo = previewInfo;
	}

	public void setPreviewActivity(PreviewActivity previewActivity) {
		this.previewActivity = previewActivity;
	}

	public void setPlaybackActivity(PlaybackActivity playbackActivity) {
		this.playbackActivity = playbackActivity;
	}

	public void setWinIndex(int winIndex) {
		this.winIndex = winIndex;
	}
}
