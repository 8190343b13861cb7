// Stands in for the camera SDK's com.tutk.IOTC.IOTCAPIs: sessions to the simulated cameras of package sim, in this process.
package com.tutk.IOTC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import sim.Link;
import sim.SimCamera;
import sim.SimCameras;

public class IOTCAPIs {
	public static final int IOTC_ER_NoERROR = 0;
	public static final int IOTC_ER_INVALID_SID = -14;
	public static final int IOTC_ER_CAN_NOT_FIND_DEVICE = -19;
	public static final int IOTC_ER_DEVICE_OFFLINE = -90;

	private static final AtomicInteger nextSid = new AtomicInteger();
	private static final Map<Integer, SimCamera> sessions = new ConcurrentHashMap<>();
	private static final Map<Integer, AtomicInteger> freeChannels = new ConcurrentHashMap<>();

	/**
	 * Ignored here, whereas the real SDK limits how many sessions can be open.
	 */
	public static void IOTC_Set_Max_Session_Number(int max) {
	}

	public static void IOTC_Setup_DetectNetwork_Timeout(int ms) {
	}

	public static int IOTC_Initialize2(int udpPort) {
		return IOTC_ER_NoERROR;
	}

	public static int IOTC_DeInitialize() {
		for (Integer sid : sessions.keySet())
			IOTC_Session_Close(sid);
		return IOTC_ER_NoERROR;
	}

	public static int IOTC_Get_SessionID() {
		return nextSid.getAndIncrement();
	}

	/** Returns sid for a known camera that is on, a negative value otherwise. */
	public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
		SimCamera cam = SimCameras.get(uid);
		if (cam == null)
			return IOTC_ER_CAN_NOT_FIND_DEVICE;
		if (!cam.isOnline())
			return IOTC_ER_DEVICE_OFFLINE;
		sessions.put(sid, cam);
		return sid;
	}

	public static void IOTC_Session_Close(int sid) {
		sessions.remove(sid);
		freeChannels.remove(sid);
		Link.closeSession(sid);
	}

	public static int IOTC_Session_Get_Free_Channel(int sid) {
		if (!sessions.containsKey(sid))
			return IOTC_ER_INVALID_SID;
		// Cycles through 1 to 31 without checking which channels are in use, whereas the real SDK
		// returns only a free channel or an error.
		return 1 + freeChannels.computeIfAbsent(sid, k -> new AtomicInteger()).getAndIncrement() % 31;
	}

	public static int IOTC_Search_Device_Stop() {
		return IOTC_ER_NoERROR;
	}

	static SimCamera camera(int sid) {
		return sessions.get(sid);
	}
}
