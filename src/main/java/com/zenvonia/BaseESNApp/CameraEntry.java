/*
 * Holds one camera found on the network, with its IPv4 address and port packed as integers, plus a
 * retry budget that lets a list drop entries that stop being refreshed. The constructor asks
 * CamManager whether the UID is already known, and resetRetries and isExpired share retriesLeft.
 */
package com.zenvonia.BaseESNApp;

import com.zenvonia.p2pComm.CamManager;

public class CameraEntry {
	protected String uid;
	protected int paramB;
	protected int paramC;
	protected int paramD;
	protected int ipAddress;
	protected int paramF;
	protected int port;
	protected boolean newFlag;
	protected boolean exists;

	private final int maxRetries = 3;
	protected int retriesLeft;

	public CameraEntry(String uid, int b, int c, int d, int ip, int f,
			int portVal, int flag) {
		this.uid = uid;
		this.paramB = b;
		this.paramC = c;
		this.paramD = d;
		this.ipAddress = ip;
		this.paramF = f;
		this.port = portVal;

		this.newFlag = (flag == 0) ? false : true;
		this.exists = CamManager.getInstance().hasDuplicateCam(this.uid, 0);
		this.retriesLeft = maxRetries;
	}

	public static String ipToString(int ip) {
		// The low byte comes first, so 0x0100A8C0 gives 192.168.0.1.
		return String.format("%d.%d.%d.%d", ip & 0xFF, (ip >> 8) & 0xFF,
				(ip >> 16) & 0xFF, (ip >> 24) & 0xFF);
	}

	public int byteSwap16(int value) {
		// Swaps the two low bytes, so a stored port of 0x5000 prints as 80.
		return (((value & 0xFF) << 8) | ((value >> 8) & 0xFF));
	}

	public String getAddressString() {
		return String.format("%s:%d", ipToString(ipAddress),
				byteSwap16(port));
	}

	public boolean matchesUid(String otherUid) {
		return uid.equals(otherUid);
	}

	public boolean isExists() {
		return exists;
	}

	public void resetRetries() {
		retriesLeft = maxRetries;
	}

	public boolean isExpired() {
		// Each call spends one retry, so from a full budget three calls return false and the
		// fourth returns true.
		if (retriesLeft > 0) {
			retriesLeft--;
			return false;
		}
		return true;
	}

	public String getUid() {
		return uid;
	}
}
