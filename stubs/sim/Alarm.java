// Stands in for an entry of a camera's alarm log (what the app asks with commands 13 and 14 and the cloud lists).
package sim;

public class Alarm {
	/** Counts from 1 per camera. */
	public final int index;
	public final int ch;
	public final long timeMs;
	/** The picture the camera took when the alarm happened. */
	public final byte[] jpeg;

	Alarm(int index, int ch, long timeMs, byte[] jpeg) {
		this.index = index;
		this.ch = ch;
		this.timeMs = timeMs;
		this.jpeg = jpeg;
	}
}
