// Stands in for an AV channel of the camera SDK: one client (or talk server) link between the app and a simulated camera.
package sim;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Link {
	/** One frame: 16 bytes of frame info (data type, channel, stream type) and the frame bytes. */
	public static final class Frame {
		public final byte[] info;
		public final byte[] data;
		public final int no;

		Frame(int type, int ch, int stream, byte[] data, int no) {
			info = Media.le(16).putInt(type).putInt(ch).putInt(stream).array();
			this.data = data;
			this.no = no;
		}
	}

	private static final AtomicInteger nextIndex = new AtomicInteger();
	private static final Map<Integer, Link> links = new ConcurrentHashMap<>();

	public final int index;
	public final int sid;
	public final SimCamera camera;
	public final boolean server;
	/** Set when the camera went away: calls on this link then get AV_ER_SESSION_CLOSE_BY_REMOTE. */
	public volatile boolean gone;
	final BlockingQueue<byte[]> io = new LinkedBlockingQueue<>();
	private final LinkedBlockingDeque<Frame> live = new LinkedBlockingDeque<>(120);
	private final BlockingQueue<Frame> playback = new ArrayBlockingQueue<>(8);
	final Map<String, Media.Worker> workers = new ConcurrentHashMap<>();
	private final AtomicInteger frameNo = new AtomicInteger();
	private boolean playbackFirst;
	/** Playback of this link (commands 7 to 10): channel, stream, window end (-1 when closed), key frames only, a seek before the open. */
	int pbCh, pbStream;
	long pbTo = -1, pendingSeek = -1;
	boolean pbKeyOnly;

	private Link(int sid, SimCamera camera, boolean server) {
		this.index = nextIndex.getAndIncrement();
		this.sid = sid;
		this.camera = camera;
		this.server = server;
	}

	/** A new link with an index never used before. */
	public static Link open(int sid, SimCamera camera, boolean server) {
		Link l = new Link(sid, camera, server);
		links.put(l.index, l);
		camera.attach(l);
		return l;
	}

	public static Link get(int index) {
		return links.get(index);
	}

	public static void closeSession(int sid) {
		for (Link l : links.values())
			if (l.sid == sid)
				l.close();
	}

	public void close() {
		links.remove(index);
		camera.detach(this);
		stopAll();
	}

	void stopAll() {
		for (Media.Worker w : workers.values())
			w.halt();
		workers.clear();
		cleanBuf();
	}

	public void cleanBuf() {
		live.clear();
		playback.clear();
	}

	/** Queues a live, talk or picture frame; the oldest goes when the queue is full. */
	void pushLive(int type, int ch, int stream, byte[] data) {
		Frame f = new Frame(type, ch, stream, data, frameNo.getAndIncrement());
		while (!live.offerLast(f))
			live.pollFirst();
	}

	/** Queues a playback frame, waiting while the queue is full; false if the worker stopped meanwhile. */
	boolean putPlayback(int ch, int stream, byte[] data, Media.Worker w) throws InterruptedException {
		Frame f = new Frame(2, ch, stream, data, frameNo.getAndIncrement());
		while (w.running)
			if (playback.offer(f, 100, TimeUnit.MILLISECONDS))
				return true;
		return false;
	}

	/** The next frame, from the live and playback queues in turn, or null. */
	public synchronized Frame pollFrame() {
		playbackFirst = !playbackFirst;
		Frame f = playbackFirst ? playback.poll() : live.poll();
		return f != null ? f : playbackFirst ? live.poll() : playback.poll();
	}

	public byte[] pollIo(int timeoutMs) throws InterruptedException {
		return io.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}
}
