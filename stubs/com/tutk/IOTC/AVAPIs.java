// Stands in for the camera SDK's com.tutk.IOTC.AVAPIs: AV channels to the simulated cameras of package sim, in this process.
package com.tutk.IOTC;

import sim.Link;
import sim.SimCamera;

public class AVAPIs {
	public static final int AV_ER_NoERROR = 0;
	public static final int AV_ER_INVALID_ARG = -20000;
	public static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20001;
	public static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
	public static final int AV_ER_INVALID_SID = -20010;
	public static final int AV_ER_TIMEOUT = -20011;
	public static final int AV_ER_DATA_NOREADY = -20012;
	public static final int AV_ER_INCOMPLETE_FRAME = -20013;
	public static final int AV_ER_LOSED_THIS_FRAME = -20014;
	public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;
	public static final int AV_ER_REMOTE_TIMEOUT_DISCONNECT = -20016;

	private static final String ACCOUNT = "TUTK", PASSWORD = "ANTS";

	public static int avInitialize(int maxChannels) {
		return maxChannels;
	}

	public static int avDeInitialize() {
		return AV_ER_NoERROR;
	}

	/**
	 * The size is ignored in this stub, unlike the SDK, which sets the client's maximum video
	 * buffer size.
	 */
	public static void avClientSetMaxBufSize(int size) {
	}

	/**
	 * Login is checked against the fixed ACCOUNT and PASSWORD here, and timeoutSec is ignored. The
	 * SDK instead checks the device's own credentials and reports the actual service type and
	 * resend state, where this stub writes 0 to both.
	 */
	public static int avClientStart2(int sid, String account, String password, int timeoutSec, int[] servType, int chId, int[] resend) {
		SimCamera cam = IOTCAPIs.camera(sid);
		if (cam == null)
			return AV_ER_INVALID_SID;
		if (!cam.isOnline())
			return AV_ER_REMOTE_TIMEOUT_DISCONNECT;
		if (!ACCOUNT.equals(account) || !PASSWORD.equals(password))
			return AV_ER_WRONG_VIEWACCorPWD;
		if (servType != null && servType.length > 0)
			servType[0] = 0;
		if (resend != null && resend.length > 0)
			resend[0] = 0;
		return Link.open(sid, cam, false).index;
	}

	public static void avClientStop(int avIndex) {
		Link l = Link.get(avIndex);
		if (l != null)
			l.close();
	}

	public static void avClientCleanBuf(int avIndex) {
		Link l = Link.get(avIndex);
		if (l != null)
			l.cleanBuf();
	}

	public static int avSendIOCtrl(int avIndex, int ioType, byte[] buf, int len) {
		Link l = Link.get(avIndex);
		if (l == null || l.server)
			return AV_ER_INVALID_SID;
		if (l.gone)
			return AV_ER_SESSION_CLOSE_BY_REMOTE;
		if (buf == null || len < 0 || len > buf.length)
			return AV_ER_INVALID_ARG;
		l.camera.onIOCtrl(l, java.util.Arrays.copyOf(buf, len));
		return AV_ER_NoERROR;
	}

	/** One reply of the camera: its length, AV_ER_TIMEOUT when none came in time. */
	public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] buf, int max, int timeoutMs) {
		Link l = Link.get(avIndex);
		if (l == null || l.server)
			return AV_ER_INVALID_SID;
		if (l.gone)
			return AV_ER_SESSION_CLOSE_BY_REMOTE;
		byte[] msg;
		try {
			msg = l.pollIo(timeoutMs);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return AV_ER_TIMEOUT;
		}
		if (msg == null)
			return l.gone ? AV_ER_SESSION_CLOSE_BY_REMOTE : AV_ER_TIMEOUT;
		if (msg.length > Math.min(max, buf.length))
			return AV_ER_BUFPARA_MAXSIZE_INSUFF;
		System.arraycopy(msg, 0, buf, 0, msg.length);
		// This stub always reports the same fixed ioType, whatever the reply, whereas the SDK
		// reports the type the device sent.
		if (ioType != null && ioType.length > 0)
			ioType[0] = 256;
		return msg.length;
	}

	/** One frame of the camera, with its 16-byte frame info; AV_ER_DATA_NOREADY when none is queued. */
	public static int avRecvFrameData2(int avIndex, byte[] buf, int bufMax, int[] outBufSize, int[] outFrmSize,
			byte[] frameInfo, int infoMax, int[] outFrmInfoSize, int[] frmNo) {
		Link l = Link.get(avIndex);
		if (l == null || l.server)
			return AV_ER_INVALID_SID;
		if (l.gone)
			return AV_ER_SESSION_CLOSE_BY_REMOTE;
		Link.Frame f = l.pollFrame();
		if (f == null)
			return AV_ER_DATA_NOREADY;
		frmNo[0] = f.no;
		if (f.data.length > Math.min(bufMax, buf.length))
			return AV_ER_BUFPARA_MAXSIZE_INSUFF;
		System.arraycopy(f.data, 0, buf, 0, f.data.length);
		outBufSize[0] = f.data.length;
		outFrmSize[0] = f.data.length;
		int n = Math.min(f.info.length, Math.min(infoMax, frameInfo.length));
		System.arraycopy(f.info, 0, frameInfo, 0, n);
		outFrmInfoSize[0] = n;
		return f.data.length;
	}

	/** The app's talk server on channel chId: the camera must have opened talk (command 3) on it. */
	public static int avServStart2(int sid, String account, String password, int timeoutSec, int servType, int chId) {
		SimCamera cam = IOTCAPIs.camera(sid);
		if (cam == null)
			return AV_ER_INVALID_SID;
		if (!ACCOUNT.equals(account) || !PASSWORD.equals(password))
			return AV_ER_WRONG_VIEWACCorPWD;
		if (cam.talkChannel() != chId)
			return AV_ER_TIMEOUT;
		return Link.open(sid, cam, true).index;
	}

	public static int avSendFrameData(int servIndex, byte[] data, int len, byte[] frameInfo, int infoLen) {
		Link l = Link.get(servIndex);
		if (l == null || !l.server)
			return AV_ER_INVALID_SID;
		if (l.gone)
			return AV_ER_SESSION_CLOSE_BY_REMOTE;
		l.camera.receiveTalk(Math.max(0, Math.min(len, data.length)));
		return AV_ER_NoERROR;
	}

	public static void avServStop(int servIndex) {
		Link l = Link.get(servIndex);
		if (l != null && l.server)
			l.close();
	}
}
