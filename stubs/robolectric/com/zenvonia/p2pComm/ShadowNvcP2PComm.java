/*
 * Stand-in for the native P2P library libZGP2PComm and for the cameras behind it (the devices and
 * their servers): a Robolectric shadow of nvcP2PComm. Its static initializer loads no library. The
 * natives written here keep a state per handle and answer as the library does, through nvcP2PComm's
 * own Callback_* methods, posted to the main looper. It decodes and renders nothing: frames are
 * JPEG pictures (decode mode 1), audio is 8 kHz 16-bit PCM, and the natives not written here (most
 * VRND*, ELAIN*, the decoder, push calls...) answer 0 or null as Robolectric makes them.
 *
 * The cameras it knows come from a properties file named by the system property p2p.cameras
 * (default stubs/cameras.properties, relative to the working directory; that file tells the format).
 * The setting is read again after each reset, so a test may name another file before it starts.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@Implements(nvcP2PComm.class)
public class ShadowNvcP2PComm {

	static final int FRAME_MS = 200;		// one video frame and 200 ms of audio per tick
	static final int AUDIO_RATE = 8000;

	// Connection status (CamStateText.getStatusText), last error (getAlarmText), link mode (getConnTypeText)
	static final int ST_CLOSED = 0, ST_LOGGING = 1, ST_REQUSEV = 2, ST_CNNTING = 3, ST_ONLINE = 4, ST_SLEEP = 5;
	static final int ERR_NONE = 0, ERR_PWD = 2, ERR_OFFLINE = 4;
	static final int LINK_OFFLINE = 0, LINK_RELAY = 1, LINK_P2P = 2, LINK_LAN = 3;

	// Config arrival ids of CallBack_OnRecvP2PDevConfigData
	static final int CFG_ALARM = 0, CFG_DEVWIFI = 1, CFG_SDCARD = 2, CFG_SDFILES = 3, CFG_SDPLAY = 4,
			CFG_DEVINFO = 5, CFG_NTP = 6, CFG_EMAIL = 7, CFG_FTP = 8, CFG_DDNS = 9, CFG_USERS = 10,
			CFG_IPINFOR = 11, CFG_SCH = 12, CFG_433M = 13, CFG_WAKE = 21, CFG_SLEEPMODE = 22,
			CFG_EMAILTEST = 160, CFG_FTPTEST = 161, CFG_ALARMVALUE = 162, CFG_AP_WIFI = 166;

	static final String AP_IP = "192.168.10.1";	// a camera in AP mode, not yet on a Wi-Fi
	static final int SCH_MAX = 10;		// schedule items a device keeps per type
	static final int SENSOR_MAX = 16;	// 433 MHz sensors a device keeps

	/** One camera of the setting: what it is, and what it holds. */
	static class Camera {
		String uid;
		String pwd;
		String managePwd;
		String kind;
		int version;
		boolean online;
		boolean powered;		// false: not plugged in yet (offline, not on the LAN)
		boolean asleep;
		String lan;
		String wifiLan;			// its IP on the phone's LAN once it joins the Wi-Fi
		String wifi;			// the Wi-Fi it holds (empty: none), and its password
		String wifiPwd;
		int msgSync;			// ms it hands over its messages after a login
		Properties setting;
		String prefix;
		List<String> without;
		final Map<Class<?>, Object> config = new HashMap<Class<?>, Object>();
		long clockOffset;		// seconds between the camera's clock and the phone's
		int reboots;
		int pan;
		int tilt;
		int patrol;				// 0, or the patrol command: 10 vertical, 11 horizontal
		int flip;				// bit 0 flipped, bit 1 mirrored
		final Map<Integer, int[]> presets = new HashMap<Integer, int[]>();	// {pan, tilt}
		long talkBytes;
		int ledColor;			// the colour a light was last lit in
		boolean cloud;
		final List<P2PDataCloudKeyInfor> cloudKeys = new ArrayList<P2PDataCloudKeyInfor>();
		final List<int[]> cloudRecs = new ArrayList<int[]>();	// {start, end, kind flags}
		final Map<Integer, List<P2PDataSchItem>> schedules = new HashMap<Integer, List<P2PDataSchItem>>();
		P2PDataUserItem[] users;
		final List<P2PData433MSensor> sensors = new ArrayList<P2PData433MSensor>();
		final List<P2PDataRecFileItem> sdFiles = new ArrayList<P2PDataRecFileItem>();
	}

	/** One handle of AddNewP2PDevice: a session to a camera (cam is null when the setting doesn't list it). */
	static class Session {
		long handle;
		String uid;
		String pwd;
		Camera cam;
		int status;
		int lastError;
		int linkMode;
		long onlineAt;			// when its login came through (uptime ms)
		boolean relay;
		boolean video;
		boolean audio;
		boolean ticking;
		int frameNo;
		boolean talking;
		String recordPath;
		long recordStart;
		int schRecvType;
		Player sdPlay;
		CloudPlay cloudPlay;
		String cloudDownload;
		int cloudDownloadSec;
		long cloudDownloadStart;
	}

	/** Cloud playback of a session: from a time on through the clips the camera keeps. */
	static class CloudPlay {
		int from;			// seconds since 1970
		long time;			// ms since 1970
		int frameNo;
		boolean paused;
		boolean running;
	}

	/** A file played: a local one (ASF*, by player id) or one on a camera's SD card (by handle). */
	static class Player {
		int id;
		long handle;
		boolean remote;
		int width;
		int height;
		int length;			// ms
		int position;		// ms
		int speed;
		boolean paused;
		boolean running;
	}

	static List<Camera> cameras;
	static List<String> wifiAps;
	static final Map<String, String> wifiPwds = new HashMap<String, String>();
	static final Map<Long, Session> sessions = new LinkedHashMap<Long, Session>();
	static final Map<Integer, Player> players = new HashMap<Integer, Player>();
	static final Map<String, Object> downloads = new HashMap<String, Object>();	// local path: a download going on
	static long nextHandle = 0x10001;
	static int epoch = 0;
	static String wifiCfgUid;
	static int wifiCfgStatus;
	static int alarmNo;
	static Object[] pushInfor;
	static final Map<Integer, Float> scales = new HashMap<Integer, Float>();	// VRND zoom per render slot
	static byte[] picture;
	static int pictureWidth;
	static int pictureHeight;

	@Implementation
	protected static void __staticInitializer__() {
		// no System.loadLibrary
	}

	/** Clears every camera, session and player, so that each test starts fresh. */
	@Resetter
	public static synchronized void reset() {
		cameras = null;
		wifiAps = null;
		sessions.clear();
		players.clear();
		downloads.clear();
		nextHandle = 0x10001;
		epoch++;
		wifiCfgUid = null;
		wifiCfgStatus = 0;
		alarmNo = 0;
		pushInfor = null;
		scales.clear();
		nvcP2PComm.m_bInitOK = false;
		nvcP2PComm.m_nDecodeMode = 0;
	}

	/** Robolectric calls the @Resetter of a shadow only through a ShadowProvider. */
	public static class Provider implements ShadowProvider {
		@Override
		public void reset(ClassTracker classTracker) {
			ShadowNvcP2PComm.reset();
		}

		@Override
		public String[] getProvidedPackageNames() {
			return new String[0];
		}

		@Override
		public Collection<Map.Entry<String, String>> getShadows() {
			return Collections.emptyList();
		}
	}

	// ---- for tests: what a camera holds now ----

	/**
	 * What the camera with this UID holds of this kind: a config holder (P2PData*, P2PDevMediaType;
	 * P2PDataNTPCfg with its clock now), its users (P2PDataUserItem[], the admin's Pwd being its
	 * access password) or copies of its 433 MHz sensors (P2PData433MSensor[]). Null for an unlisted UID.
	 */
	public static synchronized <T> T getConfig(String uid, Class<T> type) {
		Camera cam = findCamera(uid);
		if (cam == null)
			return null;
		if (type == P2PDataUserItem[].class)
			return type.cast(users(cam));
		if (type == P2PData433MSensor[].class) {
			P2PData433MSensor[] sensors = new P2PData433MSensor[cam.sensors.size()];
			for (int i = 0; i < sensors.length; i++)
				sensors[i] = copyOf(cam.sensors.get(i));
			return type.cast(sensors);
		}
		Object holder = config(cam, type);
		if (holder instanceof P2PDataNTPCfg)
			((P2PDataNTPCfg) holder).TimeV = now() + (int) cam.clockOffset;
		return type.cast(holder);
	}

	/** The PTZ speed the camera with this UID holds, -1 for an unlisted UID. */
	public static synchronized int getPtzSpeed(String uid) {
		Camera cam = findCamera(uid);
		return cam == null ? -1 : ((P2PDevMediaType) config(cam, P2PDevMediaType.class)).PtzSpeed;
	}

	/** How often the camera with this UID restarted (0 for an unlisted UID). */
	public static synchronized int getRebootCount(String uid) {
		Camera cam = findCamera(uid);
		return cam == null ? 0 : cam.reboots;
	}

	/** The arguments of the last SetMAppPushInfor (the app's push token and server), or null. */
	public static synchronized Object[] getPushInfor() {
		return pushInfor;
	}

	/**
	 * The camera with this UID raises an alarm of this type (1 motion, 2 IO, 3 voice, 6 PIR...; 4 its
	 * doorbell is pressed): each online session to it gets the alarm's picture, taken now.
	 */
	public static synchronized void raiseAlarm(String uid, final int type) {
		for (final Session s : sessions.values()) {
			if (!s.uid.equals(uid) || s.status != ST_ONLINE)
				continue;
			P2PDevMediaType media = (P2PDevMediaType) config(s.cam, P2PDevMediaType.class);
			final byte[] jpeg = jpeg(media.vdFrame_Width, media.vdFrame_Height);
			final int id = ++alarmNo;
			final int time = now() + (int) s.cam.clockOffset;
			post(new Runnable() {
				@Override
				public void run() {
					// (handle, server id, record id, alarm time, type, format, verify, offset, length, picture)
					nvcP2PComm.Callback_OnRecvP2PDevImageFrame(s.handle, id, id, time, type, 0, 0, 0, jpeg.length, jpeg);
				}
			}, 0);
		}
	}

	/**
	 * The button of the listed camera with this UID is pressed (value 2: play/pause, 3: snapshot): its
	 * alarm value becomes type 4 with this value and a new Tag, and each online session gets config 162.
	 */
	public static synchronized void pressButton(String uid, int value) {
		Camera cam = findCamera(uid);
		P2PDataAlarmValue alarm = (P2PDataAlarmValue) config(cam, P2PDataAlarmValue.class);
		alarm.ALMTYPE = 4;
		alarm.ALMValue = value;
		alarm.Tag++;
		for (Session s : sessions.values()) {
			if (s.cam == cam && s.status == ST_ONLINE)
				postConfig(s.handle, CFG_ALARMVALUE);
		}
	}

	/** The names of the files on the SD card of the camera with this UID, or null for an unlisted UID. */
	public static synchronized List<String> getSdFiles(String uid) {
		Camera cam = findCamera(uid);
		if (cam == null)
			return null;
		List<String> names = new ArrayList<String>();
		for (P2PDataRecFileItem item : cam.sdFiles)
			names.add(item.NamePath);
		return names;
	}

	/**
	 * {running 0/1, paused 0/1, speed, position ms} of the SD card playback of the camera with this
	 * UID (null: of the running local player), or null when none plays.
	 */
	public static synchronized int[] getPlayState(String uid) {
		Player player = null;
		if (uid == null) {
			for (Player p : players.values()) {
				if (p.running)
					player = p;
			}
		} else {
			for (Session s : sessions.values()) {
				if (s.uid.equals(uid) && s.sdPlay != null)
					player = s.sdPlay;
			}
		}
		if (player == null)
			return null;
		return new int[] {player.running ? 1 : 0, player.paused ? 1 : 0, player.speed, player.position};
	}

	/**
	 * The PTZ state of the camera with this UID: {pan, tilt, patrol (0, 10 vertical, 11 horizontal),
	 * flip (bit 0 flipped, bit 1 mirrored)}, or null for an unlisted UID.
	 */
	public static synchronized int[] getPtz(String uid) {
		Camera cam = findCamera(uid);
		return cam == null ? null : new int[] {cam.pan, cam.tilt, cam.patrol, cam.flip};
	}

	/** {pan, tilt} of preset n of the camera with this UID, or null when none is saved. */
	public static synchronized int[] getPtzPreset(String uid, int n) {
		Camera cam = findCamera(uid);
		return cam == null ? null : cam.presets.get(n);
	}

	/** The talk audio bytes the camera with this UID took (0 for an unlisted UID). */
	public static synchronized long getTalkBytes(String uid) {
		Camera cam = findCamera(uid);
		return cam == null ? 0 : cam.talkBytes;
	}

	/**
	 * The cloud playback of a session of the camera with this UID: {second asked to play from, second
	 * it plays now, paused 0/1}, or null when none plays.
	 */
	public static synchronized long[] getCloudPlay(String uid) {
		for (Session s : sessions.values()) {
			if (s.uid.equals(uid) && s.cloudPlay != null)
				return new long[] {s.cloudPlay.from, s.cloudPlay.time / 1000, s.cloudPlay.paused ? 1 : 0};
		}
		return null;
	}

	/** The listed camera with this UID, not powered yet, is powered on: from now on it is as the setting says. */
	public static synchronized void powerOn(String uid) {
		findCamera(uid).powered = true;
	}

	/** The listed camera with this UID is plugged in (or out): its sessions learn it at their next login. */
	public static synchronized void setOnline(String uid, boolean online) {
		findCamera(uid).online = online;
	}

	/** {ssid, password} of the Wi-Fi the camera with this UID holds now, or null (none, or an unlisted UID). */
	public static synchronized String[] getWifi(String uid) {
		Camera cam = findCamera(uid);
		return cam == null || cam.wifi.length() == 0 ? null : new String[] {cam.wifi, cam.wifiPwd};
	}

	/** The colour the light with this UID was last lit in (0: none, or an unlisted UID). */
	public static synchronized int getLedColor(String uid) {
		Camera cam = findCamera(uid);
		return cam == null ? 0 : cam.ledColor;
	}

	/**
	 * Copies of the schedules of this type (P2PDataSchInfor.P2PDEV_SCH_*) the device with this UID
	 * keeps, or null for an unlisted UID.
	 */
	public static synchronized List<P2PDataSchItem> getSchedules(String uid, int type) {
		Camera cam = findCamera(uid);
		if (cam == null)
			return null;
		List<P2PDataSchItem> items = new ArrayList<P2PDataSchItem>();
		for (P2PDataSchItem item : schedules(cam, type))
			items.add(copyOf(item));
		return items;
	}

	/** Whether live media flows to a session of the camera with this UID. */
	public static synchronized boolean isStreaming(String uid) {
		for (Session s : sessions.values()) {
			if (s.uid.equals(uid) && (s.video || s.audio))
				return true;
		}
		return false;
	}

	// ---- the setting ----

	static List<Camera> cameras() {
		if (cameras == null)
			loadSetting();
		return cameras;
	}

	static void loadSetting() {
		String path = System.getProperty("p2p.cameras", "stubs/cameras.properties");
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(path);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("camera setting " + path, e);
		}
		cameras = new ArrayList<Camera>();
		for (String id : list(p.getProperty("cameras"))) {
			Camera cam = new Camera();
			cam.prefix = id + ".";
			cam.setting = p;
			cam.uid = value(cam, "uid", "");
			cam.pwd = value(cam, "pwd", "");
			cam.managePwd = value(cam, "managePwd", "");
			cam.kind = value(cam, "kind", "camera");
			cam.version = Integer.parseInt(value(cam, "version", "2"));
			cam.online = Boolean.parseBoolean(value(cam, "online", "false"));
			cam.powered = Boolean.parseBoolean(value(cam, "powered", "true"));
			cam.asleep = Boolean.parseBoolean(value(cam, "sleep", "false"));
			cam.lan = value(cam, "lan", "");
			cam.wifiLan = value(cam, "wifiLan", "");
			cam.wifi = value(cam, "wifi", "");
			cam.msgSync = Integer.parseInt(value(cam, "msgSync", "2000"));
			cam.without = list(value(cam, "without", ""));
			cam.cloud = Boolean.parseBoolean(value(cam, "cloud", "false"));
			for (String text : list(value(cam, "cloudKeys", ""))) {
				String[] parts = text.trim().split("\\s+");
				P2PDataCloudKeyInfor key = new P2PDataCloudKeyInfor();
				key.Key = parts[0];
				key.Type = P2PDataCloudKeyInfor.getKeyType(key.Key);
				key.Days = P2PDataCloudKeyInfor.getKeyActiveDays(key.Key);
				key.Status = Integer.parseInt(parts[1]);
				key.StartTmv = Long.parseLong(parts[2]);
				key.EndTime = Long.parseLong(parts[3]);
				cam.cloudKeys.add(key);
			}
			for (String text : list(value(cam, "cloudRecs", ""))) {
				String[] parts = text.trim().split("\\s+");
				int start = Integer.parseInt(parts[0]);
				cam.cloudRecs.add(new int[] {start, start + Integer.parseInt(parts[1]), parts[2].equals("alarm") ? 1 : 0});
			}
			for (String file : list(value(cam, "sdfiles", ""))) {
				String[] parts = file.trim().split("\\s+");
				P2PDataRecFileItem item = new P2PDataRecFileItem();
				item.NamePath = parts[0];
				item.RecStart = Integer.parseInt(parts[1]);
				item.RecEnd = item.RecStart + Integer.parseInt(parts[2]);
				item.Size = Integer.parseInt(parts[3]);
				cam.sdFiles.add(item);
			}
			cameras.add(cam);
		}
		wifiAps = list(p.getProperty("wifi.aps"));
		wifiPwds.clear();
		for (String ssid : wifiAps)
			wifiPwds.put(ssid, p.getProperty("wifi." + ssid + ".pwd", "").trim());
		for (Camera cam : cameras)
			cam.wifiPwd = cam.wifi.length() > 0 ? wifiPwds.get(cam.wifi) : "";
	}

	static String value(Camera cam, String key, String def) {
		return cam.setting.getProperty(cam.prefix + key, def).trim();
	}

	static List<String> list(String value) {
		List<String> items = new ArrayList<String>();
		if (value != null) {
			for (String item : value.split(",")) {
				if (item.trim().length() > 0)
					items.add(item.trim());
			}
		}
		return items;
	}

	static Camera findCamera(String uid) {
		for (Camera cam : cameras()) {
			if (cam.uid.equals(uid))
				return cam;
		}
		return null;
	}

	/** The camera's holder of this class: plain defaults, then its kind, then the setting's values. */
	static Object config(Camera cam, Class<?> type) {
		Object holder = cam.config.get(type);
		if (holder == null) {
			try {
				holder = type.getConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(type.getName(), e);
			}
			applyKind(cam, holder);
			String prefix = cam.prefix + type.getSimpleName() + ".";
			for (String key : cam.setting.stringPropertyNames()) {
				if (key.startsWith(prefix))
					setField(holder, key.substring(prefix.length()), cam.setting.getProperty(key).trim());
			}
			if (holder instanceof P2PDataNTPCfg && ((P2PDataNTPCfg) holder).TimeV != 0)
				cam.clockOffset = ((P2PDataNTPCfg) holder).TimeV - now();
			cam.config.put(type, holder);
		}
		return holder;
	}

	/**
	 * What a device of this kind reports, before the setting's own values: a camera H.264 video, a
	 * light an RGBW LED, the ES90 lamp its device code; a plug only its switch (IRLED_Opened). The app
	 * tells a plug or a light by its UID (PL2..., LD2...). A test mail or FTP upload succeeds (1).
	 */
	static void applyKind(Camera cam, Object holder) {
		if (holder instanceof P2PDevMediaType) {
			P2PDevMediaType media = (P2PDevMediaType) holder;
			media.vdFrame_Width = 160;
			media.vdFrame_Height = 120;
			media.vdFrame_Brightness = 50;
			media.vdFrame_Contrast = 50;
			if (cam.kind.equals("camera"))
				media.DevType = P2PDevMediaType.DEVTYPE_HDH264;
			else if (cam.kind.equals("light"))
				media.DevFun = P2PDevMediaType.DEVFUN_LEDRGBW | P2PDevMediaType.DEVFUN_LEDCTL;
		} else if (holder instanceof P2PDataDevIPInfor) {
			if (cam.kind.equals("es90"))
				((P2PDataDevIPInfor) holder).Recv[4] = 2;
		} else if (holder instanceof P2PData433MInfor) {
			((P2PData433MInfor) holder).MaxCount = SENSOR_MAX;
		} else if (holder instanceof P2PDataEMailTestRes) {
			((P2PDataEMailTestRes) holder).Result = 1;
		} else if (holder instanceof P2PDataFTPTestRes) {
			((P2PDataFTPTestRes) holder).Result = 1;
		}
	}

	/** Sets a field by name ("Name" or "Name[index]" for an array element) from its text. */
	static void setField(Object holder, String name, String text) {
		try {
			int index = -1;
			if (name.endsWith("]")) {
				index = Integer.parseInt(name.substring(name.indexOf('[') + 1, name.length() - 1));
				name = name.substring(0, name.indexOf('['));
			}
			Field field = holder.getClass().getField(name);
			if (index < 0) {
				field.set(holder, parse(field.getType(), text));
			} else {
				Object array = field.get(holder);
				Array.set(array, index, parse(array.getClass().getComponentType(), text));
			}
		} catch (Exception e) {
			throw new IllegalStateException("camera setting: " + holder.getClass().getSimpleName() + "." + name, e);
		}
	}

	static Object parse(Class<?> type, String text) {
		if (type == String.class)
			return text;
		if (type == boolean.class)
			return Boolean.parseBoolean(text);
		if (type == byte.class)
			return (byte) Integer.decode(text).intValue();
		if (type == short.class)
			return (short) Integer.decode(text).intValue();
		if (type == long.class)
			return Long.decode(text);
		return Integer.decode(text);
	}

	/** Copies the public instance fields of one holder into another of the same class. */
	static <T> T copy(Object from, T to) {
		for (Field field : from.getClass().getFields()) {
			int mod = field.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isFinal(mod))
				continue;
			try {
				Object value = field.get(from);
				if (value != null && value.getClass().isArray()) {
					Object array = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
					System.arraycopy(value, 0, array, 0, Array.getLength(value));
					value = array;
				}
				field.set(to, value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return to;
	}

	static <T> T copyOf(T from) {
		try {
			@SuppressWarnings("unchecked")
			T to = (T) from.getClass().getConstructor().newInstance();
			return copy(from, to);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	static int ipToInt(String ip) {
		// lowest byte is the first octet (CameraEntry.ipToString)
		String[] parts = ip.split("\\.");
		int value = 0;
		for (int i = 0; i < 4; i++)
			value |= (Integer.parseInt(parts[i]) & 0xFF) << (8 * i);
		return value;
	}

	// ---- posting to the main looper ----

	static void post(final Runnable r, long delayMs) {
		final int postedEpoch = epoch;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (postedEpoch == epoch)
					r.run();
			}
		}, delayMs);
	}

	static void postStatus(final Session s, final int status, final int lastError, final int linkMode) {
		post(new Runnable() {
			@Override
			public void run() {
				synchronized (ShadowNvcP2PComm.class) {
					if (sessions.get(s.handle) != s)
						return;
					s.status = status;
					s.lastError = lastError;
					s.linkMode = linkMode;
				}
				nvcP2PComm.Callback_OnP2PDeviceStatusChanged(s.handle, status);
			}
		}, 0);
	}

	static void postConfig(final long handle, final int cfgId) {
		post(new Runnable() {
			@Override
			public void run() {
				nvcP2PComm.CallBack_OnRecvP2PDevConfigData(handle, cfgId);
			}
		}, 0);
	}

	static void postMediaParams(final long handle) {
		post(new Runnable() {
			@Override
			public void run() {
				nvcP2PComm.Callback_OnP2PDevMediaParamsChanged(handle);
			}
		}, 0);
	}

	// ---- library ----

	@Implementation
	protected static String getVersion() {
		return "stand-in";
	}

	@Implementation
	protected static synchronized int SetMAppPushInfor(String phoneToken, String account, byte[] aesKey, String host,
			int port, int nSvrType) {
		pushInfor = new Object[] {phoneToken, account, aesKey, host, port, nSvrType};
		return 0;
	}

	@Implementation
	protected static synchronized void DestoryP2PComm() {
		sessions.clear();
		for (Player player : players.values())
			player.running = false;
		players.clear();
	}

	// ---- devices and connection ----

	/**
	 * Logs in to the camera: status 1, 2, 3, then online (4), asleep (5) or the error, as the setting
	 * says; a camera in AP mode is reached only through its hotspot.
	 */
	static void connect(Session s) {
		s.video = false;
		s.audio = false;
		s.talking = false;
		postStatus(s, ST_LOGGING, ERR_NONE, LINK_OFFLINE);
		if (s.cam == null || !s.cam.powered || !s.cam.online && !onHotspot(s.cam)) {
			postStatus(s, ST_REQUSEV, ERR_OFFLINE, LINK_OFFLINE);
			return;
		}
		postStatus(s, ST_REQUSEV, ERR_NONE, LINK_OFFLINE);
		if (!s.cam.pwd.equals(s.pwd)) {
			postStatus(s, ST_CNNTING, ERR_PWD, LINK_OFFLINE);
			return;
		}
		postStatus(s, ST_CNNTING, ERR_NONE, LINK_OFFLINE);
		int link = s.relay ? LINK_RELAY : s.cam.lan.length() > 0 ? LINK_LAN : LINK_P2P;
		if (s.cam.asleep) {
			postStatus(s, ST_SLEEP, ERR_NONE, link);
			return;
		}
		s.onlineAt = SystemClock.uptimeMillis();
		postStatus(s, ST_ONLINE, ERR_NONE, link);
		postConfig(s.handle, CFG_DEVINFO);
		reportBattery(s);
	}

	/** A battery camera (one with a battery setting) reports its level as alarm value type 16 (power), config 162. */
	static void reportBattery(Session s) {
		String level = value(s.cam, "battery", "");
		if (level.length() == 0)
			return;
		P2PDataAlarmValue alarm = (P2PDataAlarmValue) config(s.cam, P2PDataAlarmValue.class);
		alarm.ALMTYPE = 16;
		alarm.ALMValue = Integer.parseInt(level);
		alarm.Tag++;
		postConfig(s.handle, CFG_ALARMVALUE);
	}

	/**
	 * Whether the phone's Wi-Fi (its WifiManager connection) is the hotspot of this camera in AP mode,
	 * at 192.168.10.1: a camera's hotspot is named by its setting hotspot, by default its UID.
	 */
	static boolean onHotspot(Camera cam) {
		if (!cam.lan.equals(AP_IP))
			return false;
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info != null && info.getSSID().replace("\"", "").equals(value(cam, "hotspot", cam.uid));
	}

	/** The camera behind an online session, or null. */
	static Camera onlineCam(long handle) {
		Session s = sessions.get(handle);
		return s != null && s.status == ST_ONLINE ? s.cam : null;
	}

	@Implementation
	protected static synchronized long AddNewP2PDevice(String pCamId, String account, String pwd) {
		Session s = new Session();
		s.handle = nextHandle++;
		s.uid = pCamId;
		s.pwd = pwd;
		s.cam = findCamera(pCamId);
		sessions.put(s.handle, s);
		connect(s);
		return s.handle;
	}

	@Implementation
	protected static synchronized long UpdateP2PDevice(long hHandle, String pCamId, String account, String pwd) {
		Session s = sessions.get(hHandle);
		if (s == null)
			return 0;
		s.uid = pCamId;
		s.pwd = pwd;
		s.cam = findCamera(pCamId);
		connect(s);
		return hHandle;
	}

	@Implementation
	protected static synchronized int DeleteP2PDevice(long hHandle) {
		return sessions.remove(hHandle) != null ? 0 : -1;
	}

	@Implementation
	protected static synchronized int reConnectDevice(long hHandle) {
		Session s = sessions.get(hHandle);
		if (s == null)
			return -1;
		connect(s);
		return 0;
	}

	/** The link closes (status 0); the library keeps the device and logs in again 3 s later. */
	@Implementation
	protected static synchronized int closeDeviceConnection(long hHandle) {
		final Session s = sessions.get(hHandle);
		if (s == null)
			return -1;
		s.video = false;
		s.audio = false;
		postStatus(s, ST_CLOSED, ERR_NONE, LINK_OFFLINE);
		post(new Runnable() {
			@Override
			public void run() {
				synchronized (ShadowNvcP2PComm.class) {
					if (sessions.get(s.handle) == s)
						connect(s);
				}
			}
		}, 3000);
		return 0;
	}

	@Implementation
	protected static synchronized int setDevP2PLinkMode(long hHandle, int nLinkMode) {
		Session s = sessions.get(hHandle);
		if (s == null)
			return -1;
		s.relay = nLinkMode == LINK_RELAY;
		return 0;
	}

	@Implementation
	protected static synchronized int getP2PDeviceStatus(long hHandle) {
		Session s = sessions.get(hHandle);
		return s == null ? ST_CLOSED : s.status;
	}

	@Implementation
	protected static synchronized int getP2PDeviceLastError(long hHandle) {
		Session s = sessions.get(hHandle);
		return s == null ? ERR_NONE : s.lastError;
	}

	@Implementation
	protected static synchronized int resetP2PDeviceLastError(long hHandle) {
		Session s = sessions.get(hHandle);
		if (s == null)
			return -1;
		s.lastError = ERR_NONE;
		return 0;
	}

	@Implementation
	protected static synchronized int getP2PDeviceLinkMode(long hHandle) {
		Session s = sessions.get(hHandle);
		return s == null ? LINK_OFFLINE : s.linkMode;
	}

	/**
	 * 1 (busy) while a camera online (of this handle; 0: any) still hands over the messages it kept,
	 * for its msgSync ms after its login, else 0.
	 */
	@Implementation
	protected static synchronized int getP2PDevMsgReadStatus(long hHandle) {
		for (Session s : sessions.values()) {
			if ((hHandle == 0 || s.handle == hHandle) && s.status == ST_ONLINE
					&& SystemClock.uptimeMillis() - s.onlineAt < s.cam.msgSync)
				return 1;
		}
		return 0;
	}

	/** A sleeping camera wakes up: online, then the wake-done config. */
	@Implementation
	protected static synchronized int wakeUpP2PDevice(long hHandle) {
		Session s = sessions.get(hHandle);
		if (s == null || s.status != ST_SLEEP)
			return -1;
		s.cam.asleep = false;
		postStatus(s, ST_ONLINE, ERR_NONE, s.linkMode);
		postConfig(hHandle, CFG_WAKE);
		postConfig(hHandle, CFG_DEVINFO);
		reportBattery(s);
		return 0;
	}

	/** The camera restarts: every session to it logs in again. */
	@Implementation
	protected static synchronized int doDevReboot(long hHandle) {
		Camera cam = onlineCam(hHandle);
		if (cam == null)
			return -1;
		cam.reboots++;
		for (Session s : sessions.values()) {
			if (s.cam == cam)
				connect(s);
		}
		return 0;
	}

	@Implementation
	protected static synchronized int getDevP2PVersion(long hHandle) {
		Camera cam = onlineCam(hHandle);
		return cam == null ? 0 : cam.version;
	}

	@Implementation
	protected static synchronized int setP2PDevName(long hHandle, String devname) {
		Camera cam = onlineCam(hHandle);
		if (cam == null)
			return -1;
		((P2PDataDevIPInfor) config(cam, P2PDataDevIPInfor.class)).CamName = devname;
		return 0;
	}

	@Implementation
	protected static synchronized int P2PDevISSupportCGI(long hHandle) {
		return onlineCam(hHandle) != null ? 1 : 0;
	}

	/** The two CGIs the app sends: the camera's Wi-Fi scan, and its factory reset. */
	@Implementation
	protected static synchronized String P2PDevCGIProc(long hHandle, String proto, int timeoutms) {
		Camera cam = onlineCam(hHandle);
		if (cam == null)
			return null;
		if (proto.equals("/restore_factory.cgi")) {
			cam.config.clear();
			cam.schedules.clear();
			cam.users = null;
			cam.sensors.clear();
			cam.clockOffset = 0;
			cam.flip = 0;
			cam.presets.clear();
			return "HTTP/1.1 200 OK;var result=0;";
		}
		if (!proto.equals("/get_wifi_scan_result.cgi"))
			return null;
		StringBuilder reply = new StringBuilder("HTTP/1.1 200 OK;var result=0;var ap_number=" + wifiAps.size()
				+ ";var scan_time=0;");
		for (int i = 0; i < wifiAps.size(); i++)
			reply.append("var ap_ssid[" + i + "]='" + wifiAps.get(i) + "';var ap_security[" + i + "]=3;");
		return reply.toString();
	}

	// ---- config: read* fills the passed holder from what the camera holds (null when the library knows
	// none: offline, or a config the camera lacks), set* stores a copy, req* answers with the config id ----

	static <T> T read(long handle, T holder) {
		Camera cam = onlineCam(handle);
		if (cam == null || cam.without.contains(holder.getClass().getSimpleName()))
			return null;
		copy(config(cam, holder.getClass()), holder);
		if (holder instanceof P2PDataNTPCfg)
			((P2PDataNTPCfg) holder).TimeV = now() + (int) cam.clockOffset;
		return holder;
	}

	static int write(long handle, Object holder) {
		Camera cam = onlineCam(handle);
		if (cam == null || cam.without.contains(holder.getClass().getSimpleName()))
			return -1;
		copy(holder, config(cam, holder.getClass()));
		if (holder instanceof P2PDataNTPCfg)
			cam.clockOffset = ((P2PDataNTPCfg) holder).TimeV - now();
		return 0;
	}

	static int request(long handle, int cfgId) {
		if (onlineCam(handle) == null)
			return -1;
		postConfig(handle, cfgId);
		return 0;
	}

	@Implementation
	protected static synchronized P2PDevMediaType readP2PDeviceMediaParams(long hHandle, P2PDevMediaType params) {
		return read(hHandle, params);
	}

	@Implementation
	protected static synchronized P2PDataDevIPInfor readP2PDevIPInfor(long lHandle, P2PDataDevIPInfor ipInfor) {
		return read(lHandle, ipInfor);
	}

	@Implementation
	protected static synchronized int reqDevIPInfor(long lHandle) {
		return request(lHandle, CFG_IPINFOR);
	}

	@Implementation
	protected static synchronized int setP2PDevIPInfor(long lHandle, P2PDataDevIPInfor ipInfor) {
		return write(lHandle, ipInfor);
	}

	@Implementation
	protected static synchronized int reqDevDDNSConfig(long lHandle) {
		return request(lHandle, CFG_DDNS);
	}

	@Implementation
	protected static synchronized P2PDataDDNSCfg readP2PDevDDNSConfigData(long lHandle, P2PDataDDNSCfg ddnsCfg) {
		return read(lHandle, ddnsCfg);
	}

	@Implementation
	protected static synchronized int setP2PDevDDNSConfig(long lHandle, P2PDataDDNSCfg ddnsCfg) {
		return write(lHandle, ddnsCfg);
	}

	@Implementation
	protected static synchronized int reqDevNTPConfig(long lHandle) {
		return request(lHandle, CFG_NTP);
	}

	@Implementation
	protected static synchronized P2PDataNTPCfg readP2PDevNTPConfigData(long lHandle, P2PDataNTPCfg ntpCfg) {
		return read(lHandle, ntpCfg);
	}

	@Implementation
	protected static synchronized int setP2PDevNTPConfig(long lHandle, P2PDataNTPCfg ntpCfg) {
		return write(lHandle, ntpCfg);
	}

	/** The camera sets its clock from its time server. */
	@Implementation
	protected static synchronized int setDevNTPSyncTime(long lHandle) {
		Camera cam = onlineCam(lHandle);
		if (cam == null)
			return -1;
		cam.clockOffset = 0;
		postConfig(lHandle, CFG_NTP);
		return 0;
	}

	@Implementation
	protected static synchronized int reqDevEMailConfig(long lHandle) {
		return request(lHandle, CFG_EMAIL);
	}

	@Implementation
	protected static synchronized P2PDataEMailCfg readP2PDevEMailConfigData(long lHandle, P2PDataEMailCfg emailCfg) {
		return read(lHandle, emailCfg);
	}

	@Implementation
	protected static synchronized int setP2PDevEMailConfig(long lHandle, P2PDataEMailCfg emailCfg) {
		return write(lHandle, emailCfg);
	}

	/** The camera sends a test mail: the result (1 ok, unless the setting gives another) comes with config 160. */
	@Implementation
	protected static synchronized int reqDevEMailTestRes(long lHandle) {
		return request(lHandle, CFG_EMAILTEST);
	}

	@Implementation
	protected static synchronized P2PDataEMailTestRes readP2PDevEMailTestResData(long lHandle,
			P2PDataEMailTestRes emailTestRes) {
		return read(lHandle, emailTestRes);
	}

	@Implementation
	protected static synchronized int reqDevFTPConfig(long lHandle) {
		return request(lHandle, CFG_FTP);
	}

	@Implementation
	protected static synchronized P2PDataFtpCfg readP2PDevFTPConfigData(long lHandle, P2PDataFtpCfg ftpCfg) {
		return read(lHandle, ftpCfg);
	}

	@Implementation
	protected static synchronized int setP2PDevFTPConfig(long lHandle, P2PDataFtpCfg ftpCfg) {
		return write(lHandle, ftpCfg);
	}

	/** The camera tries its FTP server: the result (1 ok, unless the setting gives another) comes with config 161. */
	@Implementation
	protected static synchronized int reqDevFTPTestRes(long lHandle) {
		return request(lHandle, CFG_FTPTEST);
	}

	@Implementation
	protected static synchronized P2PDataFTPTestRes readP2PDevFTPTestResData(long lHandle, P2PDataFTPTestRes ftpTestRes) {
		return read(lHandle, ftpTestRes);
	}

	@Implementation
	protected static synchronized int reqDevAlarmConfig(long lHandle) {
		return request(lHandle, CFG_ALARM);
	}

	@Implementation
	protected static synchronized P2PDataAlarmConfig readP2PDevAlarmConfigData(long lHandle, P2PDataAlarmConfig alarmConfig) {
		return read(lHandle, alarmConfig);
	}

	@Implementation
	protected static synchronized int setP2PDevAlarmConfig(long lHandle, P2PDataAlarmConfig alarmConfig) {
		return write(lHandle, alarmConfig);
	}

	@Implementation
	protected static synchronized P2PDataAlarmValue readP2PDevAlarmValue(long lHandle, P2PDataAlarmValue alarmValue) {
		return read(lHandle, alarmValue);
	}

	/** The alarm switch is the motion detection level: 0 off, 1 on. */
	@Implementation
	protected static synchronized int isP2PDevAlarmOpened(long lHandle) {
		Camera cam = onlineCam(lHandle);
		return cam != null && ((P2PDataAlarmConfig) config(cam, P2PDataAlarmConfig.class)).MoveDetLevel != 0 ? 1 : 0;
	}

	@Implementation
	protected static synchronized int setP2PDevAlarmOpen(long lHandle, int md433Open) {
		Camera cam = onlineCam(lHandle);
		if (cam == null)
			return -1;
		((P2PDataAlarmConfig) config(cam, P2PDataAlarmConfig.class)).MoveDetLevel = md433Open;
		return 0;
	}

	@Implementation
	protected static synchronized int reqDevIRLedConfig(long hHandle) {
		return onlineCam(hHandle) != null ? 0 : -1;
	}

	@Implementation
	protected static synchronized P2PDataIRLedConfig readP2PDevIRLedConfigData(long lHandle, P2PDataIRLedConfig ledcfg) {
		return read(lHandle, ledcfg);
	}

	@Implementation
	protected static synchronized int setP2PDevIRLedConfig(long lHandle, P2PDataIRLedConfig ledcfg) {
		return write(lHandle, ledcfg);
	}

	@Implementation
	protected static synchronized int reqDevSleepModeCfg(long lHandle) {
		return request(lHandle, CFG_SLEEPMODE);
	}

	@Implementation
	protected static synchronized P2PDataSleepModeCfg readDevSleepModeCfg(long hHandle, P2PDataSleepModeCfg sleepModeCfg) {
		return read(hHandle, sleepModeCfg);
	}

	@Implementation
	protected static synchronized int setDevSleepModeCfg(long lHandle, P2PDataSleepModeCfg sleepModeCfg) {
		return write(lHandle, sleepModeCfg);
	}

	@Implementation
	protected static synchronized P2PDataSchClockActive readP2PDevSchClockActive(long lHandle,
			P2PDataSchClockActive mddSchClockActive) {
		return read(lHandle, mddSchClockActive);
	}

	/** The ringing alarm clock stops. */
	@Implementation
	protected static synchronized int resetP2PDevSchClockActive(long lHandle) {
		Camera cam = onlineCam(lHandle);
		if (cam == null)
			return -1;
		cam.config.put(P2PDataSchClockActive.class, new P2PDataSchClockActive());
		return 0;
	}

	// ---- users and passwords ----

	/** The camera's user slots: the admin with its access password, the others empty. */
	static P2PDataUserItem[] users(Camera cam) {
		if (cam.users == null) {
			cam.users = new P2PDataUserItem[P2PDataUserInfor.IPCP_USERCOUNT_DEF];
			for (int i = 0; i < cam.users.length; i++)
				cam.users[i] = new P2PDataUserItem();
			cam.users[0].User = "admin";
			cam.users[0].Pwd = cam.pwd;
			cam.users[0].Group = P2PDataUserItem.IPCP_USERGRP_ADMIN;
		}
		return cam.users;
	}

	@Implementation
	protected static synchronized int reqDevUserInfor(long hHandle) {
		return request(hHandle, CFG_USERS);
	}

	@Implementation
	protected static synchronized int readP2PDevUserItemCount(long hHandle) {
		Camera cam = onlineCam(hHandle);
		return cam == null ? 0 : users(cam).length;
	}

	@Implementation
	protected static synchronized P2PDataUserItem readP2PDevUserItem(long hHandle, int nItemIdx, P2PDataUserItem userItem) {
		Camera cam = onlineCam(hHandle);
		if (cam == null || nItemIdx < 0 || nItemIdx >= users(cam).length)
			return null;
		return copy(users(cam)[nItemIdx], userItem);
	}

	@Implementation
	protected static synchronized int setP2PDevUserItem(long hHandle, int nItemIdx, P2PDataUserItem userItem) {
		Camera cam = onlineCam(hHandle);
		if (cam == null || nItemIdx < 0 || nItemIdx >= users(cam).length)
			return -1;
		users(cam)[nItemIdx] = copyOf(userItem);
		return 0;
	}

	@Implementation
	protected static synchronized int saveP2PDevUserInfor(long hHandle) {
		return onlineCam(hHandle) != null ? 0 : -1;
	}

	/**
	 * The access password changes when the old one is right (else -2); sessions keep theirs until they
	 * log in again.
	 */
	@Implementation
	protected static synchronized int setDevAccessPwd(long hHandle, String oldpwd, String newpwd, String newcfg) {
		Camera cam = onlineCam(hHandle);
		if (cam == null)
			return -1;
		if (!cam.pwd.equals(oldpwd))
			return -2;
		cam.pwd = newpwd;
		users(cam)[0].Pwd = newpwd;
		return 0;
	}

	@Implementation
	protected static synchronized int haveDevManagePwd(long hHandle) {
		Camera cam = onlineCam(hHandle);
		return cam != null && cam.managePwd.length() > 0 ? 1 : 0;
	}

	@Implementation
	protected static synchronized int validDevManagePwd(long hHandle, String pwd) {
		Camera cam = onlineCam(hHandle);
		return cam != null && cam.managePwd.equals(pwd) ? 1 : 0;
	}

	// ---- schedules, per type (P2PDataSchInfor.P2PDEV_SCH_*) ----

	static List<P2PDataSchItem> schedules(Camera cam, int type) {
		List<P2PDataSchItem> items = cam.schedules.get(type);
		if (items == null) {
			items = new ArrayList<P2PDataSchItem>();
			cam.schedules.put(type, items);
		}
		return items;
	}

	@Implementation
	protected static synchronized int reqDevSchInforType(long hHandle, int nType) {
		Session s = sessions.get(hHandle);
		if (onlineCam(hHandle) == null)
			return -1;
		s.schRecvType = nType;
		return request(hHandle, CFG_SCH);
	}

	@Implementation
	protected static synchronized int getDevSchRecvType(long hHandle) {
		Session s = sessions.get(hHandle);
		return s == null ? 0 : s.schRecvType;
	}

	@Implementation
	protected static synchronized P2PDataSchInfor readP2PDevSchInforType(long hHandle, int nType, P2PDataSchInfor SchInfor) {
		Camera cam = onlineCam(hHandle);
		if (cam == null)
			return null;
		SchInfor.SchMax = SCH_MAX;
		SchInfor.SchCount = schedules(cam, nType).size();
		return SchInfor;
	}

	@Implementation
	protected static synchronized P2PDataSchItem readP2PDevSchItemType(long hHandle, int nType, int nItemIdx,
			P2PDataSchItem SchItem) {
		Camera cam = onlineCam(hHandle);
		if (cam == null || nItemIdx < 0 || nItemIdx >= schedules(cam, nType).size())
			return null;
		return copy(schedules(cam, nType).get(nItemIdx), SchItem);
	}

	@Implementation
	protected static synchronized int setDevSchItemType(long hHandle, int nType, int nItemIdx, P2PDataSchItem SchItem) {
		Camera cam = onlineCam(hHandle);
		if (cam == null || nItemIdx < 0 || nItemIdx >= SCH_MAX)
			return -1;
		List<P2PDataSchItem> items = schedules(cam, nType);
		if (nItemIdx < items.size())
			items.set(nItemIdx, copyOf(SchItem));
		else
			items.add(copyOf(SchItem));
		return 0;
	}

	/** Keeps the first nMax items of the type and tells the app. */
	@Implementation
	protected static synchronized int saveDevSchInforType(long hHandle, int nType, int nMax) {
		Camera cam = onlineCam(hHandle);
		if (cam == null)
			return -1;
		List<P2PDataSchItem> items = schedules(cam, nType);
		while (items.size() > nMax)
			items.remove(items.size() - 1);
		sessions.get(hHandle).schRecvType = nType;
		return request(hHandle, CFG_SCH);
	}

	@Implementation
	protected static synchronized int addP2PDevSchTimerItemType(long hHandle, int type, P2PDataSchItem info) {
		Camera cam = onlineCam(hHandle);
		if (cam == null || schedules(cam, type).size() >= SCH_MAX)
			return -1;
		schedules(cam, type).add(copyOf(info));
		sessions.get(hHandle).schRecvType = type;
		return request(hHandle, CFG_SCH);
	}

	@Implementation
	protected static synchronized int delP2PDevSchTimerItemType(long hHandle, int type, P2PDataSchItem info) {
		Camera cam = onlineCam(hHandle);
		if (cam == null)
			return -1;
		List<P2PDataSchItem> items = schedules(cam, type);
		for (int i = 0; i < items.size(); i++) {
			P2PDataSchItem item = items.get(i);
			if (item.SchType == info.SchType && item.SchHour == info.SchHour && item.SchMinute == info.SchMinute
					&& item.SchSec == info.SchSec && item.SchOper == info.SchOper && item.SchMask == info.SchMask) {
				items.remove(i);
				break;
			}
		}
		sessions.get(hHandle).schRecvType = type;
		return request(hHandle, CFG_SCH);
	}

	/** Drops what was sent but not saved: the app reads the saved list again. */
	@Implementation
	protected static synchronized int resetDevSchInfor(long hHandle, int nType) {
		return onlineCam(hHandle) != null ? 0 : -1;
	}

	// ---- 433 MHz sensors ----

	@Implementation
	protected static synchronized int reqP2PDev433MInfor(long lHandle) {
		return request(lHandle, CFG_433M);
	}

	@Implementation
	protected static synchronized P2PData433MInfor readP2PDev433MInfor(long lHandle, P2PData433MInfor md433MInfor) {
		Camera cam = onlineCam(lHandle);
		if (read(lHandle, md433MInfor) == null)
			return null;
		md433MInfor.RecCount = cam.sensors.size();
		return md433MInfor;
	}

	@Implementation
	protected static synchronized P2PData433MSensor readP2PDev433MSensor(long lHandle, int sensorIndex,
			P2PData433MSensor md433MSensor) {
		Camera cam = onlineCam(lHandle);
		if (cam == null || sensorIndex < 0 || sensorIndex >= cam.sensors.size())
			return null;
		return copy(cam.sensors.get(sensorIndex), md433MSensor);
	}

	/** Learn (a sensor sends its code at once), delete or rename a sensor, then the new list. */
	@Implementation
	protected static synchronized int doP2PDev433MOper(long lHandle, int oper, String smac, int param) {
		Camera cam = onlineCam(lHandle);
		if (cam == null)
			return -1;
		if (oper == P2PData433MInfor.IPCP_433MOPER_LEARN) {
			if (cam.sensors.size() >= SENSOR_MAX)
				return -1;
			int index = 0;
			for (P2PData433MSensor s : cam.sensors)
				index = Math.max(index, s.StoreIndex + 1);
			P2PData433MSensor sensor = new P2PData433MSensor();
			sensor.Name = smac;
			sensor.StoreIndex = index;
			sensor.Code = 0x433000 + index;
			cam.sensors.add(sensor);
		} else {
			for (P2PData433MSensor s : new ArrayList<P2PData433MSensor>(cam.sensors)) {
				if (s.StoreIndex != param)
					continue;
				if (oper == P2PData433MInfor.IPCP_433MOPER_DEL)
					cam.sensors.remove(s);
				else if (oper == P2PData433MInfor.IPCP_433MOPER_SAVENAME)
					s.Name = smac;
			}
		}
		return request(lHandle, CFG_433M);
	}

	// ---- SD card: settings, files, playback and downloads ----

	@Implementation
	protected static synchronized int reqP2PDevSDCardRecConfig(long hHandle) {
		return request(hHandle, CFG_SDCARD);
	}

	@Implementation
	protected static synchronized P2PDataSDCardRecCfg readP2PDevSDCardRecCfg(long hHandle, P2PDataSDCardRecCfg sdCardRecCfg) {
		return read(hHandle, sdCardRecCfg);
	}

	@Implementation
	protected static synchronized int setP2PDevSDCardRecCfg(long hHandle, P2PDataSDCardRecCfg sdCardRecCfg) {
		return write(hHandle, sdCardRecCfg);
	}

	/** The card is emptied. */
	@Implementation
	protected static synchronized int setP2PDevSDCardFormat(long hHandle) {
		Camera cam = onlineCam(hHandle);
		if (cam == null)
			return -1;
		P2PDataSDCardRecCfg sd = (P2PDataSDCardRecCfg) config(cam, P2PDataSDCardRecCfg.class);
		if (sd.SDCardSize <= 0)
			return -1;
		sd.SDCardFree = sd.SDCardSize;
		cam.sdFiles.clear();
		return request(hHandle, CFG_SDCARD);
	}

	@Implementation
	protected static synchronized int reqP2PSDCardAllFiles(long hHandle) {
		return request(hHandle, CFG_SDFILES);
	}

	@Implementation
	protected static synchronized P2PDataRecFileInfor readP2PDevRecFileData(long hHandle, P2PDataRecFileInfor recFileInfor) {
		Camera cam = onlineCam(hHandle);
		if (read(hHandle, recFileInfor) == null)
			return null;
		recFileInfor.FileCnt = cam.sdFiles.size();
		return recFileInfor;
	}

	@Implementation
	protected static synchronized P2PDataRecFileItem readP2PDevRecFileItem(long hHandle, int nIdx, P2PDataRecFileItem recItem) {
		Camera cam = onlineCam(hHandle);
		if (cam == null || nIdx < 0 || nIdx >= cam.sdFiles.size())
			return null;
		return copy(cam.sdFiles.get(nIdx), recItem);
	}

	static P2PDataRecFileItem sdFile(Camera cam, String name) {
		for (P2PDataRecFileItem item : cam.sdFiles) {
			if (item.NamePath.equals(name))
				return item;
		}
		return null;
	}

	@Implementation
	protected static synchronized int delDevSDCardFile(long hHandle, String sSrc) {
		Camera cam = onlineCam(hHandle);
		if (cam == null || sdFile(cam, sSrc) == null)
			return -1;
		cam.sdFiles.remove(sdFile(cam, sSrc));
		return 0;
	}

	@Implementation
	protected static synchronized int isDevSDCardPlayerFree(long hHandle) {
		Session s = sessions.get(hHandle);
		return s != null && (s.sdPlay == null || !s.sdPlay.running) ? 1 : 0;
	}

	/** Plays a file of the card from nGMSeconds on: config 4, then its frames until its end. */
	@Implementation
	protected static synchronized int playDevSDCardRecFile(long hHandle, String pRecSDFileName, int nGMSeconds) {
		Camera cam = onlineCam(hHandle);
		P2PDataRecFileItem item = cam == null ? null : sdFile(cam, pRecSDFileName);
		if (item == null)
			return -1;
		P2PDevMediaType media = (P2PDevMediaType) config(cam, P2PDevMediaType.class);
		Player player = new Player();
		player.handle = hHandle;
		player.remote = true;
		player.width = media.vdFrame_Width;
		player.height = media.vdFrame_Height;
		player.length = (item.RecEnd - item.RecStart) * 1000;
		player.position = nGMSeconds * 1000;
		player.running = true;
		Session s = sessions.get(hHandle);
		if (s.sdPlay != null)
			s.sdPlay.running = false;
		s.sdPlay = player;
		postConfig(hHandle, CFG_SDPLAY);
		play(player);
		return 0;
	}

	@Implementation
	protected static synchronized P2PDataRecPlayMediaInfor readP2PDevRecPlayMediaInfor(long hHandle,
			P2PDataRecPlayMediaInfor recPlayMediaInfor) {
		Session s = sessions.get(hHandle);
		if (s == null || s.sdPlay == null)
			return null;
		recPlayMediaInfor.FrmW = s.sdPlay.width;
		recPlayMediaInfor.FrmH = s.sdPlay.height;
		return recPlayMediaInfor;
	}

	static Player sdPlay(long hHandle) {
		Session s = sessions.get(hHandle);
		return s == null ? null : s.sdPlay;
	}

	@Implementation
	protected static synchronized int playDevSDCardRecFileGoto(long hHandle, int nSeconds) {
		Player player = sdPlay(hHandle);
		if (player == null)
			return -1;
		player.position = nSeconds * 1000;
		return 0;
	}

	@Implementation
	protected static synchronized int pauseDevSDCardPlay(long hHandle, int pause) {
		Player player = sdPlay(hHandle);
		if (player == null)
			return -1;
		player.paused = pause != 0;
		return 0;
	}

	@Implementation
	protected static synchronized int setDevSDCardPlaySpeed(long hHandle, int nSpeed) {
		Player player = sdPlay(hHandle);
		if (player == null)
			return -1;
		player.speed = nSpeed;
		return 0;
	}

	@Implementation
	protected static synchronized int stopDevSDCardRecFilePlay(long hHandle) {
		Player player = sdPlay(hHandle);
		if (player == null)
			return -1;
		player.running = false;
		sessions.get(hHandle).sdPlay = null;
		return 0;
	}

	/** Copies a file of the card to the phone (as the stand-in's recording file): half of it, then, 5 s later, done. */
	@Implementation
	protected static synchronized int addDownloadFile(final long hHandle, String sSrc, final String sDst, int nPlayCount,
			int nPlayAll) {
		Camera cam = onlineCam(hHandle);
		P2PDataRecFileItem item = cam == null ? null : sdFile(cam, sSrc);
		if (item == null)
			return -1;
		P2PDevMediaType media = (P2PDevMediaType) config(cam, P2PDevMediaType.class);
		if (!writeRecording(sDst, media.vdFrame_Width, media.vdFrame_Height, (item.RecEnd - item.RecStart) * 1000))
			return -1;
		final int size = item.Size * 1024;		// Size is in KB, the download counts bytes
		final Object download = new Object();
		downloads.put(sDst, download);
		post(new Runnable() {
			@Override
			public void run() {
				synchronized (ShadowNvcP2PComm.class) {
					if (downloads.get(sDst) != download)
						return;
				}
				nvcP2PComm.CallBack_OnP2PDevDownloadEvent(hHandle, 1, sDst, size, size / 2);
			}
		}, FRAME_MS);
		post(new Runnable() {
			@Override
			public void run() {
				synchronized (ShadowNvcP2PComm.class) {
					if (downloads.get(sDst) != download)
						return;
					downloads.remove(sDst);
				}
				nvcP2PComm.CallBack_OnP2PDevDownloadEvent(hHandle, 2, sDst, size, size);
				nvcP2PComm.CallBack_OnRecvP2PDevConfigData(hHandle, CFG_SDFILES);
			}
		}, 5000);
		return 0;
	}

	/** Cancels a download going on: no more events, and the part written is removed. */
	@Implementation
	protected static synchronized int delDownloadFile(long hHandle, String sDst) {
		if (downloads.remove(sDst) == null)
			return -1;
		new File(sDst).delete();
		return 0;
	}

	// ---- the camera's Wi-Fi (the networks it sees, also kept under handle 0 for a camera in AP mode) ----

	@Implementation
	protected static synchronized int reqDevWifiInfor(long hHandle) {
		return request(hHandle, CFG_DEVWIFI);
	}

	@Implementation
	protected static synchronized int startP2PDevWifiScan(long hHandle) {
		return request(hHandle, CFG_DEVWIFI);
	}

	/** Every session to the camera logs in again (it left its network). */
	static void relogin(Camera cam) {
		for (Session s : sessions.values()) {
			if (s.cam == cam)
				connect(s);
		}
	}

	/**
	 * The camera leaves its network (or its hotspot) for this one, one it sees: given its password, it
	 * holds it (from AP mode it takes its place on the LAN and is online); else it fails, offline on no
	 * LAN. Its sessions log in again.
	 */
	@Implementation
	protected static synchronized int setP2PDevWifiConnect(long hHandle, String wifissid, String wifipwd, int nChannel,
			int in1, int nEncType) {
		Camera cam = onlineCam(hHandle);
		if (cam == null || !wifiAps.contains(wifissid))
			return -1;
		boolean joins = wifiPwds.get(wifissid).equals(wifipwd);
		cam.wifi = joins ? wifissid : "";
		cam.wifiPwd = joins ? wifipwd : "";
		if (!joins)
			cam.lan = "";
		else if (cam.lan.equals(AP_IP))
			cam.lan = cam.wifiLan;
		cam.online = joins;
		relogin(cam);
		return 0;
	}

	@Implementation
	protected static synchronized int DevAPWifiInforScan() {
		cameras();
		postConfig(0, CFG_AP_WIFI);
		return 0;
	}

	@Implementation
	protected static synchronized int DevAPWifiInforDoRead() {
		cameras();
		postConfig(0, CFG_AP_WIFI);
		return 0;
	}

	@Implementation
	protected static synchronized P2PDataWifiInfor readP2PDevWifiInforData(long hHandle, P2PDataWifiInfor wifiInfor) {
		cameras();
		wifiInfor.number = wifiAps.size();
		return wifiInfor;
	}

	@Implementation
	protected static synchronized P2PDataWifiApItem readP2PDevWifiApItem(long hHandle, int nItemIdx,
			P2PDataWifiApItem apItem) {
		cameras();
		if (nItemIdx < 0 || nItemIdx >= wifiAps.size())
			return null;
		apItem.ssid = wifiAps.get(nItemIdx);
		return apItem;
	}

	/**
	 * A camera in AP mode (offline, at 192.168.10.1) leaves its hotspot to join the network: one it
	 * sees, given its password (status 3), it holds, takes its place on the LAN and is online; else it
	 * fails, offline on no LAN (the status stays 1). Its sessions log in again.
	 */
	@Implementation
	protected static synchronized int StartWIFIConfig(final String wifissid, final String wifipwd, String ipUID,
			int nEncType, int nChannel, int nWifiType) {
		final Camera cam = findCamera(ipUID);
		wifiCfgUid = ipUID;
		wifiCfgStatus = 1;
		if (cam == null || !cam.powered || cam.online || !cam.lan.equals(AP_IP))
			return 0;
		final boolean joins = wifiAps.contains(wifissid) && wifiPwds.get(wifissid).equals(wifipwd);
		post(new Runnable() {
			@Override
			public void run() {
				synchronized (ShadowNvcP2PComm.class) {
					if (wifiCfgStatus != 1 || !cam.uid.equals(wifiCfgUid))
						return;
					if (!joins) {
						cam.lan = "";
						relogin(cam);
						return;
					}
					wifiCfgStatus = 3;
					cam.wifi = wifissid;
					cam.wifiPwd = wifipwd;
					cam.lan = cam.wifiLan;
					cam.online = true;
					for (Session s : sessions.values()) {
						if (s.cam == cam)
							connect(s);
					}
				}
			}
		}, 5000);
		return 0;
	}

	@Implementation
	protected static synchronized int GetWIFIConfigStatus() {
		return wifiCfgStatus;
	}

	@Implementation
	protected static synchronized int StopWIFIConfig() {
		wifiCfgStatus = 0;
		return 0;
	}

	// ---- LAN search ----

	@Implementation
	protected static synchronized int StartSehP2PDeviceStatus() {
		for (final Camera cam : cameras()) {
			if (cam.lan.length() == 0 || !cam.powered || cam.lan.equals(AP_IP) && !onHotspot(cam))
				continue;
			final int ip = ipToInt(cam.lan);
			post(new Runnable() {
				@Override
				public void run() {
					// port 80 in network byte order (CameraEntry.byteSwap16)
					nvcP2PComm.Callback_OnRecvP2PDevSehResult(cam.uid, 0, 0, 0, ip, 0, 0x5000, 0);
				}
			}, 0);
		}
		return 0;
	}

	// ---- live media: a timer brings frames and audio until stopped ----

	/** nStream: bit 0 video, bit 1 audio. */
	@Implementation
	protected static synchronized int reqP2PDeviceAVMedia(long hHandle, int nStream) {
		final Session s = sessions.get(hHandle);
		if (onlineCam(hHandle) == null)
			return -1;
		s.video = (nStream & 1) != 0;
		s.audio = (nStream & 2) != 0;
		if (s.ticking)
			return 0;
		s.ticking = true;
		post(new Runnable() {
			@Override
			public void run() {
				boolean video;
				boolean audio;
				int frameNo;
				P2PDevMediaType media;
				synchronized (ShadowNvcP2PComm.class) {
					if (sessions.get(s.handle) != s || s.status != ST_ONLINE || !(s.video || s.audio)) {
						s.ticking = false;
						return;
					}
					video = s.video;
					audio = s.audio;
					frameNo = s.frameNo++;
					media = (P2PDevMediaType) config(s.cam, P2PDevMediaType.class);
				}
				if (video) {
					byte[] frame = frame(media.vdFrame_Width, media.vdFrame_Height);
					// (handle, frame type, frame number, width, height, size, decode mode 1: JPEG, frame, -, -)
					nvcP2PComm.Callback_OnP2PDevRecvVideoData(s.handle, 1, frameNo, media.vdFrame_Width,
							media.vdFrame_Height, frame.length, 1, frame, null, null);
				}
				if (audio)
					nvcP2PComm.Callback_OnP2PDevRecvAudioData(s.handle, frameNo, frameNo * FRAME_MS, pcm(frameNo));
				post(this, FRAME_MS);
			}
		}, FRAME_MS);
		return 0;
	}

	@Implementation
	protected static synchronized int StopP2PDeviceAVMedia(long hHandle) {
		Session s = sessions.get(hHandle);
		if (s == null)
			return -1;
		s.video = false;
		s.audio = false;
		return 0;
	}

	/** The picture size and encode mode change; the app is told its media params changed. */
	@Implementation
	protected static synchronized int setVideoEncodeInfor(long hHandle, int offset, int Height, int fps, int VK, int VKBR) {
		Camera cam = onlineCam(hHandle);
		if (cam == null)
			return -1;
		P2PDevMediaType media = (P2PDevMediaType) config(cam, P2PDevMediaType.class);
		media.vdFrame_Width = offset;
		media.vdFrame_Height = Height;
		media.vdFrame_EncodeModeIdx = VK;
		postMediaParams(hHandle);
		return 0;
	}

	/** The IR LED, or a plug's switch: nonzero is on. The device reports its new state (config 5). */
	@Implementation
	protected static synchronized int setDevIRLedOn(long hHandle, int nMode) {
		Camera cam = onlineCam(hHandle);
		if (cam == null)
			return -1;
		((P2PDevMediaType) config(cam, P2PDevMediaType.class)).IRLED_Opened = nMode;
		postMediaParams(hHandle);
		postConfig(hHandle, CFG_DEVINFO);
		return 0;
	}

	static int setBit(int bits, int bit, boolean on) {
		return on ? bits | bit : bits & ~bit;
	}

	/**
	 * Lamp, relay and display controls (CamDevice.LEDCTL_*): a light lit in a colour (mode 1, kept) is
	 * on (LED_EXTCNT 100), mode 0 off; its brightness is LED_EXTCNT. The device reports its new state
	 * (config 5).
	 */
	@Implementation
	protected static synchronized int setDevIRLedControl(long lHandle, int ir_id, int ir_param, int ir_value) {
		Camera cam = onlineCam(lHandle);
		if (cam == null)
			return -1;
		P2PDevMediaType media = (P2PDevMediaType) config(cam, P2PDevMediaType.class);
		if (ir_id == CamDevice.LEDCTL_COLOR) {
			media.LED_EXTCNT = ir_param != 0 ? 100 : 0;
			if (ir_param != 0)
				cam.ledColor = ir_value;
		} else if (ir_id == CamDevice.LEDCTL_BRIGHT || ir_id == CamDevice.LEDCTL_EXTCNT)
			media.LED_EXTCNT = ir_value;
		else if (ir_id == CamDevice.LEDCTL_PWM)
			media.LedPwm0 = (ir_param != 0 ? 0x80 : 0) | (ir_value & 0x7F);
		else if (ir_id == CamDevice.LEDCTL_ALLSWITCH)
			media.DevState = setBit(media.DevState, P2PDevMediaType.DEVSTATE_LEDALL_CLOSED, ir_value != 0);
		else if (ir_id == CamDevice.LEDCTL_SMG)
			media.DevState = setBit(media.DevState, P2PDevMediaType.DEVSTATE_SMG_CLOSED, ir_value == 0);
		else if (ir_id == CamDevice.LEDCTL_RELAY)
			media.DevState = setBit(media.DevState, P2PDevMediaType.DEVSTATE_RELAY_ON, ir_value != 0);
		postMediaParams(lHandle);
		postConfig(lHandle, CFG_DEVINFO);
		return 0;
	}

	/**
	 * PTZ: 2/3 tilt up/down and 4/5 pan left/right by params steps (a turn ends a patrol), 10/11 a
	 * vertical/horizontal patrol, 13/14 save/go to preset params; flip toggles the bits given (1 flip,
	 * 2 mirror); the PTZ speed, brightness and contrast change the media params.
	 */
	@Implementation
	protected static synchronized int sendP2PDeviceMediaCmd(long hHandle, int nCmd, int params) {
		Camera cam = onlineCam(hHandle);
		if (cam == null)
			return -1;
		P2PDevMediaType media = (P2PDevMediaType) config(cam, P2PDevMediaType.class);
		if (nCmd == CamDevice.MEDIACMD_BRIGHTNESS)
			media.vdFrame_Brightness = params;
		else if (nCmd == CamDevice.MEDIACMD_CONTRAST)
			media.vdFrame_Contrast = params;
		else if (nCmd == CamDevice.MEDIACMD_PTZSPEED)
			media.PtzSpeed = params;
		else {
			if (nCmd == CamDevice.MEDIACMD_FLIP)
				cam.flip ^= params & 3;
			else if (nCmd >= 2 && nCmd <= 5) {
				cam.patrol = 0;
				if (nCmd <= 3)
					cam.tilt += nCmd == 2 ? params : -params;
				else
					cam.pan += nCmd == 5 ? params : -params;
			} else if (nCmd == 10 || nCmd == 11)
				cam.patrol = nCmd;
			else if (nCmd == 13)
				cam.presets.put(params, new int[] {cam.pan, cam.tilt});
			else if (nCmd == 14 && cam.presets.containsKey(params)) {
				cam.patrol = 0;
				cam.pan = cam.presets.get(params)[0];
				cam.tilt = cam.presets.get(params)[1];
			}
			return 0;
		}
		postMediaParams(hHandle);
		return 0;
	}

	@Implementation
	protected static synchronized int reqP2PDeviceTalk(long hHandle, int no) {
		Session s = sessions.get(hHandle);
		if (onlineCam(hHandle) == null)
			return -1;
		s.talking = no != 0;
		return 0;
	}

	@Implementation
	protected static synchronized int sendP2PDeviceTalkAudioData(long hHandle, byte[] audioData, int nDataLen) {
		Session s = sessions.get(hHandle);
		if (s == null || !s.talking)
			return -1;
		s.cam.talkBytes += nDataLen;
		return 0;
	}

	/** A video frame of decode mode 1: a JPEG picture of this size (the same for each frame of a size). */
	static synchronized byte[] frame(int width, int height) {
		if (picture == null || pictureWidth != width || pictureHeight != height) {
			picture = jpeg(width, height);
			pictureWidth = width;
			pictureHeight = height;
		}
		return picture;
	}

	/** 200 ms of a quiet 400 Hz tone, 8 kHz 16-bit mono little endian. */
	static byte[] pcm(int frameNo) {
		int samples = AUDIO_RATE * FRAME_MS / 1000;
		byte[] data = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			long t = (long) frameNo * samples + i;
			short v = (short) (1000 * Math.sin(2 * Math.PI * 400 * t / AUDIO_RATE));
			data[2 * i] = (byte) v;
			data[2 * i + 1] = (byte) (v >> 8);
		}
		return data;
	}

	// ---- the cloud service: settings, keys, the clips kept, their playback and download ----

	static final int CLOUD_DOWNLOAD_RATE = 10;	// seconds of clips downloaded in a second

	/** The camera behind an online session when it has the cloud service, or null. */
	static Camera cloudCam(long handle) {
		Camera cam = onlineCam(handle);
		return cam != null && cam.cloud ? cam : null;
	}

	@Implementation
	protected static synchronized int P2PCloudIsSupport(long hHandle) {
		return cloudCam(hHandle) != null ? 1 : 0;
	}

	@Implementation
	protected static synchronized P2PDataCloudInfor P2PCloudReadSevInfor(long hHandle, P2PDataCloudInfor info) {
		Camera cam = cloudCam(hHandle);
		if (cam == null || read(hHandle, info) == null)
			return null;
		info.KeyCount = cam.cloudKeys.size();
		return info;
	}

	@Implementation
	protected static synchronized int P2PCloudRequDeviceCfg(long hHandle) {
		return cloudCam(hHandle) != null ? 0 : -1;
	}

	@Implementation
	protected static synchronized P2PDataCloudDevCfg P2PCloudReadDeviceCfg(long hHandle, P2PDataCloudDevCfg cfg) {
		return cloudCam(hHandle) != null ? read(hHandle, cfg) : null;
	}

	@Implementation
	protected static synchronized int P2PCloudSetDeviceCfg(long hHandle, P2PDataCloudDevCfg cfg) {
		return cloudCam(hHandle) != null ? write(hHandle, cfg) : -1;
	}

	@Implementation
	protected static synchronized P2PDataCloudKeyInfor P2PCloudReadKeyInfor(long hHandle, int nItemIdx,
			P2PDataCloudKeyInfor info) {
		Camera cam = cloudCam(hHandle);
		if (cam == null || nItemIdx < 0 || nItemIdx >= cam.cloudKeys.size())
			return null;
		return copy(cam.cloudKeys.get(nItemIdx), info);
	}

	/**
	 * A key the cloud server has unused, or an unused or bound one of this camera, extends its service by the
	 * key's days from its end (or from now when it ended); a key used before answers when.
	 */
	@Implementation
	protected static synchronized P2PDataCloudKeyRegRes P2PCloudRegKey(long hHandle, String pKey, int nKeyLen,
			long lUserID, P2PDataCloudKeyRegRes res) {
		Camera cam = cloudCam(hHandle);
		if (cam == null)
			return null;
		P2PDataCloudKeyInfor key = null;
		Camera owner = null;
		for (Camera other : cameras()) {
			for (P2PDataCloudKeyInfor k : other.cloudKeys) {
				if (k.Key.equals(pKey)) {
					key = k;
					owner = other;
				}
			}
		}
		if (key != null && (owner != cam || key.Status >= P2PDataCloudKeyInfor.KEY_STATUS_ACT)) {
			res.RegRes = owner == cam ? P2PDataCloudKeyRegRes.IPCP_CLDKEYREG_RESP_KEY_REGREPEAT
					: P2PDataCloudKeyRegRes.IPCP_CLDKEYREG_RESP_KEY_ISUSED;
			res.EvtTime = key.StartTmv;
			return res;
		}
		// The maker's cloud key server sells the keys: this stand-in for it accepts none.
		res.RegRes = P2PDataCloudKeyRegRes.IPCP_CLDKEYREG_RESP_KEY_NOTFOUND;
		return res;
	}

	/** -1 when no clip overlaps the span, else the kinds of those that do in the upper 16 bits (1: alarm). */
	@Implementation
	protected static synchronized int P2PCloudHaveThisGMTTimeRec(long hHandle, int nGMTSec, int nSeconds) {
		Camera cam = cloudCam(hHandle);
		if (cam == null)
			return -1;
		int flags = -1;
		for (int[] rec : cam.cloudRecs) {
			if (rec[0] < nGMTSec + nSeconds && rec[1] > nGMTSec)
				flags = Math.max(flags, 0) | rec[2] << 16;
		}
		return flags;
	}

	/** The clip holding this second, or else the next one; null when none follows. */
	static int[] cloudRecAt(Camera cam, long sec) {
		int[] next = null;
		for (int[] rec : cam.cloudRecs) {
			if (rec[1] > sec && (next == null || rec[0] < next[0]))
				next = rec;
		}
		return next;
	}

	/** Plays the clips from that second on (or from the next clip), then one frame of type -1 tells the end. */
	@Implementation
	protected static synchronized int P2PCloudPlayThisGMTTimeRec(long hHandle, int nGMTSec) {
		Camera cam = cloudCam(hHandle);
		if (cam == null || cloudRecAt(cam, nGMTSec) == null)
			return -1;
		final Session s = sessions.get(hHandle);
		if (s.cloudPlay != null)
			s.cloudPlay.running = false;
		final CloudPlay play = new CloudPlay();
		play.from = nGMTSec;
		play.time = nGMTSec * 1000L;
		play.running = true;
		s.cloudPlay = play;
		post(new Runnable() {
			@Override
			public void run() {
				long time;
				int frameNo;
				boolean ended;
				boolean audio;
				P2PDevMediaType media;
				synchronized (ShadowNvcP2PComm.class) {
					if (!play.running || sessions.get(s.handle) != s)
						return;
					if (play.paused) {
						post(this, FRAME_MS);
						return;
					}
					int[] rec = cloudRecAt(s.cam, play.time / 1000);
					ended = rec == null;
					if (ended) {
						play.running = false;
						s.cloudPlay = null;
					} else {
						play.time = Math.max(play.time, rec[0] * 1000L);
					}
					time = play.time;
					play.time += FRAME_MS;
					frameNo = play.frameNo++;
					media = (P2PDevMediaType) config(s.cam, P2PDevMediaType.class);
					audio = ((P2PDataCloudDevCfg) config(s.cam, P2PDataCloudDevCfg.class)).isEnabledAudioRec();
				}
				if (ended) {
					nvcP2PComm.CallBack_OnRecvCloudPlayerFrameData(s.handle, -1, null, 0, 0, 0, null, null, 0, 0, 0, 0);
					return;
				}
				byte[] frame = frame(media.vdFrame_Width, media.vdFrame_Height);
				// (handle, type 0 video / 1 audio, data, size, time s, decode mode 1: JPEG, -, -, width, height,
				// ms of the second, frame number)
				nvcP2PComm.CallBack_OnRecvCloudPlayerFrameData(s.handle, 0, frame, frame.length, (int) (time / 1000), 1,
						null, null, media.vdFrame_Width, media.vdFrame_Height, (int) (time % 1000), frameNo);
				if (audio) {
					byte[] data = pcm(frameNo);
					nvcP2PComm.CallBack_OnRecvCloudPlayerFrameData(s.handle, 1, data, data.length, (int) (time / 1000), 0,
							null, null, 0, 0, (int) (time % 1000), frameNo);
				}
				post(this, FRAME_MS);
			}
		}, FRAME_MS);
		return 0;
	}

	@Implementation
	protected static synchronized int P2PCloudPausePlay(long hHandle) {
		Session s = sessions.get(hHandle);
		if (s == null || s.cloudPlay == null)
			return -1;
		s.cloudPlay.paused = true;
		return 0;
	}

	@Implementation
	protected static synchronized int P2PCloudStopPlay(long hHandle) {
		Session s = sessions.get(hHandle);
		if (s == null || s.cloudPlay == null)
			return -1;
		s.cloudPlay.running = false;
		s.cloudPlay = null;
		return 0;
	}

	/** Saves the clips' part of the span as a recording file; it downloads CLOUD_DOWNLOAD_RATE seconds a second. */
	@Implementation
	protected static synchronized int P2PCloudStartDownloadCloudSave(long hHandle, int StartTime, int LastSec,
			String pLocalSaveFileName, int nGMTDiffSec) {
		Camera cam = cloudCam(hHandle);
		if (cam == null)
			return -1;
		int seconds = 0;
		for (int[] rec : cam.cloudRecs)
			seconds += Math.max(0, Math.min(rec[1], StartTime + LastSec) - Math.max(rec[0], StartTime));
		P2PDevMediaType media = (P2PDevMediaType) config(cam, P2PDevMediaType.class);
		if (seconds == 0 || !writeRecording(pLocalSaveFileName, media.vdFrame_Width, media.vdFrame_Height, seconds * 1000))
			return -1;
		Session s = sessions.get(hHandle);
		s.cloudDownload = pLocalSaveFileName;
		s.cloudDownloadSec = seconds;
		s.cloudDownloadStart = SystemClock.uptimeMillis();
		return 0;
	}

	static int cloudDownloadRemain(Session s) {
		int done = (int) ((SystemClock.uptimeMillis() - s.cloudDownloadStart) * CLOUD_DOWNLOAD_RATE / 1000);
		return Math.max(0, s.cloudDownloadSec - done);
	}

	@Implementation
	protected static synchronized int P2PCloudGetDownloadRemainSec(long hHandle) {
		Session s = sessions.get(hHandle);
		return s == null || s.cloudDownload == null ? 0 : cloudDownloadRemain(s);
	}

	/** Ends the download; a file not yet complete keeps the part downloaded. */
	@Implementation
	protected static synchronized int P2PCloudStopDownload(long hHandle) {
		Session s = sessions.get(hHandle);
		if (s == null || s.cloudDownload == null)
			return -1;
		int remain = cloudDownloadRemain(s);
		if (remain > 0 && s.cam != null) {
			P2PDevMediaType media = (P2PDevMediaType) config(s.cam, P2PDevMediaType.class);
			writeRecording(s.cloudDownload, media.vdFrame_Width, media.vdFrame_Height, (s.cloudDownloadSec - remain) * 1000);
		}
		s.cloudDownload = null;
		return 0;
	}

	// ---- recording and snapshots on the phone ----

	/** A recording as the stand-in writes it: its picture size and length (ms), no media data. */
	static boolean writeRecording(String path, int width, int height, int lengthMs) {
		Properties p = new Properties();
		p.setProperty("width", String.valueOf(width));
		p.setProperty("height", String.valueOf(height));
		p.setProperty("length", String.valueOf(lengthMs));
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				p.store(out, "recording of the stand-in for the native P2P library");
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Implementation
	protected static synchronized int recordP2PDeviceStartWithType(final long hHandle, final String file,
			int nMediaType, int nMP4CodeType) {
		Session s = sessions.get(hHandle);
		if (onlineCam(hHandle) == null || !s.video || s.recordPath != null)
			return -1;
		P2PDevMediaType media = (P2PDevMediaType) config(s.cam, P2PDevMediaType.class);
		if (!writeRecording(file, media.vdFrame_Width, media.vdFrame_Height, 0))
			return -1;
		s.recordPath = file;
		s.recordStart = SystemClock.uptimeMillis();
		post(new Runnable() {
			@Override
			public void run() {
				nvcP2PComm.Callback_OnP2PDevRecordStatusChanged(hHandle, file, 1);
			}
		}, 0);
		return 0;
	}

	@Implementation
	protected static synchronized int recordP2PDeviceStop(final long hHandle) {
		Session s = sessions.get(hHandle);
		if (s == null || s.recordPath == null)
			return -1;
		final String file = s.recordPath;
		P2PDevMediaType media = (P2PDevMediaType) config(s.cam, P2PDevMediaType.class);
		writeRecording(file, media.vdFrame_Width, media.vdFrame_Height, (int) (SystemClock.uptimeMillis() - s.recordStart));
		s.recordPath = null;
		post(new Runnable() {
			@Override
			public void run() {
				nvcP2PComm.Callback_OnP2PDevRecordStatusChanged(hHandle, file, 0);
			}
		}, 0);
		return 0;
	}

	@Implementation
	protected static synchronized int getRecordStatus(long hHandle) {
		Session s = sessions.get(hHandle);
		return s != null && s.recordPath != null ? 1 : 0;
	}

	/** A JPEG picture of this size (the stand-in's snapshot: a grey picture). */
	static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GRAY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		bitmap.recycle();
		return out.toByteArray();
	}

	static boolean writeJpeg(String path, int width, int height) {
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				out.write(jpeg(width, height));
				return true;
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/** The picture of a live stream, or of the file being played (AsfPlayerActivity passes 1). */
	@Implementation
	protected static synchronized int saveP2PDevSnapshot(long hHandle, String localPath, int nWidth) {
		Session s = sessions.get(hHandle);
		if (s != null && s.cam != null && s.video) {
			P2PDevMediaType media = (P2PDevMediaType) config(s.cam, P2PDevMediaType.class);
			return writeJpeg(localPath, media.vdFrame_Width, media.vdFrame_Height) ? 0 : -1;
		}
		for (Player player : players.values()) {
			if (player.running)
				return writeJpeg(localPath, player.width, player.height) ? 0 : -1;
		}
		return -1;
	}

	// ---- playing files: the local player (ASF*) and a camera's SD card ----

	/** Brings a file's frames and audio every tick from its position on, at its speed, then its end. */
	static void play(final Player player) {
		post(new Runnable() {
			@Override
			public void run() {
				int position;
				boolean ended;
				synchronized (ShadowNvcP2PComm.class) {
					if (!player.running)
						return;
					if (player.paused) {
						post(this, FRAME_MS);
						return;
					}
					position = player.position;
					// speed 0 is the normal pace, n > 0 n times as fast (the player's speed button sets 4)
					player.position += FRAME_MS * Math.max(1, player.speed);
					ended = player.position >= player.length;
					if (ended)
						player.running = false;
				}
				byte[] frame = frame(player.width, player.height);
				byte[] audio = pcm(position / FRAME_MS);
				if (player.remote) {
					// (handle, -, type 1 video / 2 audio, data, size, time, frame type 1: JPEG, -, -, width, height)
					nvcP2PComm.CallBack_OnRecvP2PSDCardPlayFrame(player.handle, 0, 1, frame, frame.length, position, 1,
							null, null, player.width, player.height);
					nvcP2PComm.CallBack_OnRecvP2PSDCardPlayFrame(player.handle, 0, 2, audio, audio.length, position, 0,
							null, null, 0, 0);
					if (ended)	// an empty frame ends the stream
						nvcP2PComm.CallBack_OnRecvP2PSDCardPlayFrame(player.handle, 0, 1, new byte[0], 0, position, 1,
								null, null, player.width, player.height);
				} else {
					// (player, type 1 video / 2 audio, data, size, time, frame type 1: JPEG, -, -, width, height)
					nvcP2PComm.CallBack_OnRecvP2PPlayerFrameData(player.id, 1, frame, frame.length, position, 1, null,
							null, player.width, player.height);
					nvcP2PComm.CallBack_OnRecvP2PPlayerFrameData(player.id, 2, audio, audio.length, position, 0, null,
							null, 0, 0);
					if (ended)	// status 0: the file ended
						nvcP2PComm.CallBack_OnRecvP2PPlayerStatueChanged(player.id, 0);
				}
				if (!ended)
					post(this, FRAME_MS);
			}
		}, FRAME_MS);
	}

	@Implementation
	protected static synchronized int ASFPlayFile(int hPlayer, String localFileName) {
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(localFileName);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return -1;
		}
		if (p.getProperty("length") == null)
			return -1;
		final Player player = new Player();
		player.id = hPlayer;
		player.width = Integer.parseInt(p.getProperty("width"));
		player.height = Integer.parseInt(p.getProperty("height"));
		player.length = Integer.parseInt(p.getProperty("length"));
		player.running = true;
		ASFStopPlay(hPlayer);
		players.put(hPlayer, player);
		post(new Runnable() {
			@Override
			public void run() {
				// (player, status 1: playing)
				nvcP2PComm.CallBack_OnRecvP2PPlayerStatueChanged(player.id, 1);
			}
		}, 0);
		play(player);
		return 0;
	}

	@Implementation
	protected static synchronized int ASFStopPlay(int hPlayer) {
		Player player = players.remove(hPlayer);
		if (player == null)
			return -1;
		player.running = false;
		return 0;
	}

	@Implementation
	protected static synchronized int ASFPausePlay(int hPlayer, int nPaused) {
		Player player = players.get(hPlayer);
		if (player == null)
			return -1;
		// AsfPlayerActivity passes 0 to pause and 1 to go on
		player.paused = nPaused == 0;
		return 0;
	}

	@Implementation
	protected static synchronized int ASFisRuning(int hPlayer) {
		Player player = players.get(hPlayer);
		return player != null && player.running ? 1 : 0;
	}

	@Implementation
	protected static synchronized int ASFGotoTimeV(int hPlayer, int TimePositionV) {
		Player player = players.get(hPlayer);
		if (player == null)
			return -1;
		player.position = TimePositionV;
		return 0;
	}

	@Implementation
	protected static synchronized int ASFGetPlaySpeed(int hPlayer) {
		Player player = players.get(hPlayer);
		return player == null ? 0 : player.speed;
	}

	@Implementation
	protected static synchronized int ASFSetPlaySpeed(int hPlayer, int nPercent) {
		Player player = players.get(hPlayer);
		if (player == null)
			return -1;
		player.speed = nPercent;
		return 0;
	}

	@Implementation
	protected static synchronized int ASFGetPlayFileTimeLong(int hPlayer) {
		Player player = players.get(hPlayer);
		return player == null ? 0 : player.length;
	}

	@Implementation
	protected static synchronized int ASFGetPlayFileResultion(int hPlayer) {
		Player player = players.get(hPlayer);
		return player == null ? 0 : (player.width << 16) | player.height;
	}

	@Implementation
	protected static int ASFGetPlayFileVRCamType(int hPlayer) {
		// no panoramic lens: the stand-in's recordings are plain pictures
		return -1;
	}

	// ---- the renderer's zoom (it draws nothing) ----

	@Implementation
	protected static synchronized float VRNDgetScaleFactor(int nType) {
		Float scale = scales.get(nType);
		return scale == null ? 1.0f : scale;
	}

	/** The zoom changes by fdscale. */
	@Implementation
	protected static synchronized int VRNDsetScaleFactor(int nType, float fdscale) {
		scales.put(nType, VRNDgetScaleFactor(nType) + fdscale);
		return 0;
	}
}
