// Stands in for one IP camera: answers the app's commands (com.tutk.IOTC.Common layouts) from its own state and streams media.
package sim;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimCamera {
	private static final long MIN = 60_000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

	public final String uid;
	/** Position in the data file, from 1: the number of white squares in its pictures. */
	final int number;
	private final int channels, type, disks, totalMB, freeMB, storageStatus;
	private final String serial, version;

	private volatile boolean online;
	private byte[] verification = new byte[64];
	private int timeZone = Math.max(-11, Math.min(12, TimeZone.getDefault().getRawOffset() / (int) HOUR));
	private final Set<String> pushIds = new HashSet<>();
	private boolean alarmCallback;
	private int[] lastPtz;
	private volatile int talkChannel = -1;
	private long talkBytes;
	private final List<Alarm> alarms = new ArrayList<>();
	private final List<Link> links = new CopyOnWriteArrayList<>();

	SimCamera(int number, String[] f) {
		this.number = number;
		uid = f[0];
		channels = Integer.parseInt(f[1]);
		serial = f[2];
		version = f[3];
		type = Integer.parseInt(f[4]);
		disks = Integer.parseInt(f[5]);
		totalMB = Integer.parseInt(f[6]);
		freeMB = Integer.parseInt(f[7]);
		storageStatus = f.length > 8 ? Integer.parseInt(f[8]) : 0;
	}

	// ---- what runs and tests call

	/** Records a motion alarm on a channel (from 1) and, while the alarm callback is on, sends it as a command-13 event. */
	public synchronized Alarm trigger(int channel) {
		long now = System.currentTimeMillis();
		Alarm a = new Alarm(alarms.size() + 1, channel, now, Media.jpeg(Media.render(number, channel, 320, 240, now), 320, 240));
		alarms.add(a);
		if (alarmCallback) {
			byte[] log = Media.le(32).putInt(a.index).putInt(a.ch).put(time(a.timeMs)).array();
			for (Link l : links)
				if (!l.server && !l.gone)
					reply(l, a.index, 13, log);
		}
		return a;
	}

	/** Sends a command-13 alarm log of count motion alarms of channel 1, a second apart and kept nowhere ([error][count][32 B each]): past 30, in more than one slice. */
	public void sendLog(int count) {
		long now = System.currentTimeMillis();
		ByteBuffer log = Media.le(8 + 32 * count).putInt(0).putInt(count);
		for (int i = 1; i <= count; i++)
			log.putInt(1000 + i).putInt(1).put(time(now - i * 1000L));
		for (Link l : links)
			if (!l.server && !l.gone)
				reply(l, 1000, 13, log.array());
	}

	/** Off: open links fail with AV_ER_SESSION_CLOSE_BY_REMOTE and connects fail; on: connects work again. */
	public void setOnline(boolean on) {
		online = on;
		if (!on) {
			talkChannel = -1;
			for (Link l : links) {
				l.gone = true;
				l.stopAll();
				l.io.clear();
			}
		}
	}

	public boolean isOnline() {
		return online;
	}

	public synchronized List<Alarm> alarms() {
		return new ArrayList<>(alarms);
	}

	/** True when the app has read every answer and event that the camera sent. */
	public boolean answersRead() {
		for (Link l : links)
			if (!l.io.isEmpty())
				return false;
		return true;
	}

	/** Bytes of talk audio the app has sent. */
	public synchronized long talkBytes() {
		return talkBytes;
	}

	public synchronized int timeZone() {
		return timeZone;
	}

	/** The verification key up to its first zero byte. */
	public synchronized String verification() {
		return cString(verification, 0, 64);
	}

	/** True while some phone id is registered for alarm pushes (command 11, dropped by 12). */
	public synchronized boolean pushOn() {
		return !pushIds.isEmpty();
	}

	public synchronized boolean alarmCallbackOn() {
		return alarmCallback;
	}

	/** The last PTZ request as {channel, command, speed}, or null. */
	public synchronized int[] lastPtz() {
		return lastPtz == null ? null : lastPtz.clone();
	}

	// ---- the SDK stand-in's side

	void attach(Link l) {
		links.add(l);
	}

	void detach(Link l) {
		links.remove(l);
		if (l.server)
			return;
		synchronized (this) {
			if (l.workers.containsKey("talk"))
				talkChannel = -1;
		}
	}

	public int talkChannel() {
		return talkChannel;
	}

	public synchronized void receiveTalk(int bytes) {
		talkBytes += bytes;
	}

	/** One request (a PackSlice holding a Packets) from the app; the replies go to the link's queue. */
	public synchronized void onIOCtrl(Link l, byte[] req) {
		if (req.length < 28)
			return;
		ByteBuffer in = ByteBuffer.wrap(req).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		int seq = in.getInt(0), cmd = in.getInt(16);
		int len = Math.max(0, Math.min(in.getInt(24), req.length - 28));
		ByteBuffer c = Media.le(Math.max(len, 64)).put(req, 28, len);
		boolean noRecord = disks <= 0 || storageStatus == 1;
		int ch = c.getInt(0);
		switch (cmd) {
		case 0:
			reply(l, seq, cmd, deviceInfo());
			return;
		case 1:
		case 2: {
			int stream = c.getInt(4);
			String key = "live" + ch + "." + stream;
			if (!validChannel(ch) || stream != 1 && stream != 2) {
				result(l, seq, cmd, 2);
				return;
			}
			if (cmd == 1 && !l.workers.containsKey(key))
				start(l, new Media.Live(l, ch, stream));
			if (cmd == 2)
				stop(l, key);
			result(l, seq, cmd, 0);
			return;
		}
		case 3:
			stop(l, "talk");
			talkChannel = ch;
			start(l, new Media.Talk(l));
			result(l, seq, cmd, 0);
			return;
		case 4:
			stop(l, "talk");
			talkChannel = -1;
			result(l, seq, cmd, 0);
			return;
		case 5:
			lastPtz = new int[] { ch, c.getInt(4), c.getInt(8) };
			result(l, seq, cmd, 0);
			return;
		case 6: {
			List<long[]> segs = noRecord || !validChannel(ch) ? Collections.<long[]>emptyList() : segments(ch, millis(c, 16), millis(c, 40));
			ByteBuffer r = Media.le(8 + 56 * segs.size()).putInt(noRecord ? 1 : validChannel(ch) ? 0 : 2).putInt(segs.size());
			for (long[] s : segs)
				r.putInt(ch).putInt(8).put(time(s[0])).put(time(s[1]));
			reply(l, seq, cmd, r.array());
			return;
		}
		case 7:
			if (noRecord || !validChannel(ch)) {
				result(l, seq, cmd, noRecord ? 1 : 2);
				return;
			}
			long from = millis(c, 16), to = millis(c, 40);
			l.pbCh = ch;
			l.pbStream = c.getInt(12);
			l.pbTo = to;
			playFrom(l, l.pendingSeek >= from && l.pendingSeek <= to ? l.pendingSeek : from);
			l.pendingSeek = -1;
			result(l, seq, cmd, 0);
			return;
		case 8:
			stop(l, "playback");
			l.pbTo = -1;
			result(l, seq, cmd, 0);
			return;
		case 9:
			if (l.pbTo < 0)
				l.pendingSeek = millis(c, 0);
			else
				playFrom(l, millis(c, 0));
			result(l, seq, cmd, 0);
			return;
		case 10: {
			l.pbKeyOnly = ch != 0;
			Media.Worker w = l.workers.get("playback");
			if (w != null)
				((Media.Playback) w).keyOnly = l.pbKeyOnly;
			result(l, seq, cmd, 0);
			return;
		}
		case 11:
		case 12: {
			String id = cString(req, 28, len);
			if (cmd == 11)
				pushIds.add(id);
			else
				pushIds.remove(id);
			result(l, seq, cmd, 0);
			return;
		}
		case 14:
			for (Alarm a : alarms)
				if (a.index == ch && !noRecord) {
					l.pushLive(4, a.ch, 0, a.jpeg);
					result(l, seq, cmd, 0);
					return;
				}
			result(l, seq, cmd, 1);
			return;
		case 15:
			reply(l, seq, cmd, Media.le(68).putInt(0).put(verification).array());
			return;
		case 16:
			verification = Arrays.copyOfRange(req, 28, 28 + 64);
			if (len < 64)
				Arrays.fill(verification, len, 64, (byte) 0);
			result(l, seq, cmd, 0);
			return;
		case 17:
			reply(l, seq, cmd, Media.le(16).putInt(0).putInt(storageStatus).putInt(totalMB).putInt(freeMB).array());
			return;
		case 18:
			reply(l, seq, cmd, Media.le(8).putInt(0).putInt(timeZone).array());
			return;
		case 19:
			if (len < 4 || ch < -11 || ch > 12) {
				result(l, seq, cmd, 2);
				return;
			}
			timeZone = ch;
			result(l, seq, cmd, 0);
			return;
		case 25:
		case 26:
			alarmCallback = cmd == 25;
			result(l, seq, cmd, 0);
			return;
		default:
			result(l, seq, cmd, 2);
		}
	}

	private boolean validChannel(int ch) {
		return ch >= 1 && ch <= channels;
	}

	private void start(Link l, Media.Worker w) {
		l.workers.put(w.key, w);
		w.start();
	}

	private void stop(Link l, String key) {
		Media.Worker w = l.workers.remove(key);
		if (w != null)
			w.halt();
	}

	private void playFrom(Link l, long from) {
		stop(l, "playback");
		start(l, new Media.Playback(l, l.pbCh, l.pbStream, from, l.pbTo, l.pbKeyOnly));
	}

	private void result(Link l, int seq, int cmd, int error) {
		reply(l, seq, cmd, Media.le(4).putInt(error).array());
	}

	/** Packs [cmd][seq][len][content] and cuts it into PackSlices of at most 1004 data bytes, all with the request's seq. */
	private static void reply(Link l, int seq, int cmd, byte[] content) {
		byte[] p = Media.le(12 + content.length).putInt(cmd).putInt(seq).putInt(content.length).put(content).array();
		int n = (p.length + 1003) / 1004;
		for (int i = 0; i < n; i++) {
			int off = i * 1004, len = Math.min(1004, p.length - off);
			l.io.add(Media.le(16 + len).putInt(seq).putInt(n).putInt(i).putInt(len).put(p, off, len).array());
		}
	}

	private byte[] deviceInfo() {
		ByteBuffer b = Media.le(184).putInt(0);
		b.put(Arrays.copyOf(serial.getBytes(StandardCharsets.ISO_8859_1), 64)).putInt(type);
		b.put(Arrays.copyOf(version.getBytes(StandardCharsets.ISO_8859_1), 64));
		b.putInt(channels).putInt(1).putInt(1).putInt(disks);
		int h = uid.hashCode();
		String mac = String.format("00:1A:2B:%02X:%02X:%02X", h >> 16 & 0xFF, h >> 8 & 0xFF, h & 0xFF);
		return b.put(Arrays.copyOf(mac.getBytes(StandardCharsets.ISO_8859_1), 32)).array();
	}

	/** The 100-byte LAN discovery reply: UID, type, serial. */
	byte[] discoveryReply() {
		return Media.le(100).put(Arrays.copyOf(uid.getBytes(StandardCharsets.ISO_8859_1), 32)).putInt(type)
				.put(Arrays.copyOf(serial.getBytes(StandardCharsets.ISO_8859_1), 64)).array();
	}

	/**
	 * Recorded segments of a channel inside [from, to], ascending: every day from three days ago up to now, 100 minutes
	 * every two hours (none from 04:00 to 06:00), shifted 5 minutes per channel, and each alarm ±30 s.
	 */
	synchronized List<long[]> segments(int ch, long from, long to) {
		long now = System.currentTimeMillis();
		List<long[]> all = new ArrayList<>();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(now - 3 * DAY);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		for (; day.getTimeInMillis() < now; day.add(Calendar.DAY_OF_MONTH, 1))
			for (int k = 0; k < 12; k++) {
				long b = day.getTimeInMillis() + k * 2 * HOUR + (ch - 1) * 5 * MIN;
				if (k != 2 && b < now)
					all.add(new long[] { b, Math.min(b + 100 * MIN, now) });
			}
		for (Alarm a : alarms)
			if (a.ch == ch)
				all.add(new long[] { a.timeMs - 30_000, a.timeMs + 30_000 });
		all.sort((x, y) -> Long.compare(x[0], y[0]));
		List<long[]> out = new ArrayList<>();
		for (long[] s : all) {
			long b = Math.max(s[0], from) / 1000 * 1000, e = Math.min(s[1], to) / 1000 * 1000;
			if (b >= e)
				continue;
			long[] last = out.isEmpty() ? null : out.get(out.size() - 1);
			if (last != null && b <= last[1])
				last[1] = Math.max(last[1], e);
			else
				out.add(new long[] { b, e });
		}
		return out;
	}

	/** STimeDay (year, month from 1, day, hour, minute, second) in the default time zone. */
	private static byte[] time(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return Media.le(24).putInt(c.get(Calendar.YEAR)).putInt(c.get(Calendar.MONTH) + 1).putInt(c.get(Calendar.DAY_OF_MONTH))
				.putInt(c.get(Calendar.HOUR_OF_DAY)).putInt(c.get(Calendar.MINUTE)).putInt(c.get(Calendar.SECOND)).array();
	}

	private static long millis(ByteBuffer b, int off) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(b.getInt(off), b.getInt(off + 4) - 1, b.getInt(off + 8), b.getInt(off + 12), b.getInt(off + 16), b.getInt(off + 20));
		return c.getTimeInMillis();
	}

	private static String cString(byte[] b, int off, int len) {
		int end = off;
		while (end < off + len && end < b.length && b[end] != 0)
			end++;
		return new String(b, off, end - off, StandardCharsets.ISO_8859_1);
	}
}
