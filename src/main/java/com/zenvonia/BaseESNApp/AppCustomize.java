/*
 * Maps the running build to one CamType by reading its app_name string resource, then answers
 * feature and id-format questions from that choice. Constructing an instance, normally through
 * getInstance, runs detectAppType, which writes the static appType that every predicate here
 * reads. Until then appType is null, so each == test is false and each != test is true.
 * isValidDeviceId checks only the shape of an id, while isValidCameraId adds prefix rules that
 * vary with appType. Apart from the stored Context all state is static, so one detection serves
 * every caller.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.util.Log;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.P2PCommSev;

public class AppCustomize {
	/**
	 * detectAppType assigns only some of these constants; the predicates below also compare
	 * against the others.
	 */
	static public enum CamType{ESNAPP_P2PLIVECAM, ESNAPP_RMON, ESNAPP_PROICAM,  ESNAPP_ZoneShieldEZ, ESNAPP_IMINICAM,
		ESNAPP_SMARTIPC, ESNAPP_P2PCAMAP, ESNAPP_YJCAM, ESNAPP_MUCAM,
	ESNAPP_SHIRESTARCAM, ESNAPP_BABYLOOK, ESNAPP_BVCAM, ESNAPP_WFCAM, ESNAPP_MINILIVECAM, ESNAPP_ICRAIGCAM,
	ESNAPP_EVEREXCAM, ESNAPP_EVEREXHD, ESNAPP_SKYEYE,
	ESNAPP_SMARTLIVECAM, ESNAPP_ESMAR, ESNAPP_KSIPC, ESNAPP_TENDAVIEWER,
		ESNAPP_FALCONVIEW, ESNAPP_LFHMLF,
	ESNAPP_ICRAIGPLUG, ESNAPP_ICRAIGLED, ESNAPP_DREAMPLUG, ESNAPP_EVEREXPLUG, ESNAPP_EVEREXLED, ESNAPP_MAGICSOCKET,
	ESNAPP_ISMARTPLUG, ESNAPP_ISMARTLED, ESNAPP_ZEBORAPLUG, ESNAPP_ISMARTHOUSE, ESNAPP_MSTECH_APOLLO,
	ESNAPP_EYECLUB, ESNAPP_LITTLEADD, ESNAPP_UCSMARTHOUSE, ESNAPP_ACEHOME, ESNAPP_BILLFET_VISION,
		ESNAPP_CLEANCAM, ESNAPP_MASTERBOT,
		ESNAPP_CAMSDG,
		ESNAPP_MEIBOYI, ESNAPP_SKINHAIRTESTER,
		ESNAPP_KEEKOON, ESNAPP_HDMINICAM, ESNAPP_HDMINICAM_PRO, ESNAPP_LIZACAM, ESNAPP_CBHCAM,
		ESNAPP_DOD_MINI_CAM, ESNAPP_GTGCAM, ESNAPP_EUROSPY, ESNAPP_SPYSITE, ESNAPP_DREYCAM,
		ESNAPP_LIONEL, ESNAPP_FRCAM,
		ESNAPP_BABYLEAF, ESNAPP_FLOWEREYE,
		ESNAPP_HHMINICAM, ESNAPP_HOMEMINDER,
		ESNAPP_RECORDERGEAR, ESNAPP_MATECAM,
		ESNAPP_BLACKLENS, ESNAPP_EYECAM,
		ESNAPP_MAXID};
		
		/**
		 * Static and shared by every instance, and each construction overwrites it through
		 * detectAppType.
		 */
		static public CamType appType = null;
		static public boolean enabled = true;
	
		/**
		 * Creates the instance on the first call only; later calls return the cached one and
		 * ignore the context passed in.
		 */
		static public AppCustomize getInstance(Context context) {
			if (instance == null) {
				instance = new AppCustomize(context);
			}
			return instance;
		}
		
		/**
		 * With no instance yet, falls back to the application context obtained from
		 * P2PCommSev.getInstance().
		 */
		static public AppCustomize getInstance()
		{
			if(instance == null)
				return getInstance(P2PCommSev.getInstance().getApplicationContext());
			return instance;
		}
		
		static public AppCustomize instance = null;
		public Context context = null;
	
		/**
		 * Detection runs here, so building any instance, not only the cached one, resets the
		 * shared appType.
		 */
		public AppCustomize(Context context) {
			this.context = context;
			init();
		}
	
		private void init() {
			detectAppType();
		}
		
		// Accepts "XXXX-<12 chars>-<6 chars>" ids longer than 25 chars, or 15-char "ZGCS_..._..." ids
		static public boolean isValidDeviceId(String id) {
			boolean valid = true;
			// Example: "ABCDEF-123456789012-ABCDEF" is 26 characters and splits into parts of 6,
			// 12 and 6, so it passes. Parts beyond the third are not checked. A null id throws at
			// length().
			if (id.length() > 25) {
				String [] data = id.split("-");
				if (data == null || data.length < 3) {
					valid = false;
				} else {
					if (data[0].length() <= 3
							|| data[1].length() != 12
							|| data[2].length() != 6) {
						valid = false;
					}
				}
			} else if (id.length() == 15) {
				// Example: "ZGCS_12345_6789" splits into "ZGCS", "12345" and "6789" and passes.
				// Only the text of the first part is checked, so the other two may hold anything,
				// even be empty, as long as the total is 15.
				String [] data = id.split("_");
				if (data == null || data.length < 3) {
					valid = false;
				} else {
					if (data[0].length() <= 3
							|| !data[0].equals("ZGCS")) {
						valid = false;
					}
				}
			} else {
				// Any other length, under 15 or from 16 to 25, is rejected.
				valid = false;
			}
			
			return valid;
		}
		
		public void detectAppType() {
			// Matching below is exact and case-sensitive on the resource text, so a renamed or
			// translated app_name falls through to the default type.
			final String appName = context.getString(R.string.app_name);
			Log.i("CheckAppName", "appName:" + appName);
			if (appName.equals("KEEKOON")) {
				appType = CamType.ESNAPP_KEEKOON;
			} else if(appName.equals("BVCAM")){
				appType = CamType.ESNAPP_BVCAM;
			} else if(appName.equals("FRCAM")){
				appType = CamType.ESNAPP_FRCAM;
			} else if (appName.equals("HDMiniCam") || appName.equals("Ambertek HD")) {
				appType = CamType.ESNAPP_HDMINICAM;
			} else if (appName.equals("HDMiniCam Pro")) {
				appType = CamType.ESNAPP_HDMINICAM_PRO;
			} else if (appName.equals("LizaCam")) {
				appType = CamType.ESNAPP_LIZACAM;
			} else if (appName.equals("CBHCAM")) {
				appType = CamType.ESNAPP_CBHCAM;
			} else if (appName.equals("DODMiniCam")) {
				appType = CamType.ESNAPP_DOD_MINI_CAM;
			} else if (appName.equals("GTGCAM")) {
				appType = CamType.ESNAPP_GTGCAM;
			} else if (appName.equals("HHMiniCam")) {
				appType = CamType.ESNAPP_HHMINICAM;
			} else if (appName.equals("iMiniCam")) {
				appType = CamType.ESNAPP_IMINICAM;
			} else if (appName.equals("MUCam")) {
				appType = CamType.ESNAPP_MUCAM;
			} else if (appName.equals("Pro iCam")) {
				appType = CamType.ESNAPP_PROICAM;
			} else if (appName.equals("Blacklens")) {
				appType = CamType.ESNAPP_BLACKLENS;
			} else if (appName.equals("EyeCam")) {
				appType = CamType.ESNAPP_EYECAM;
			} else if (appName.equals("RMON")) {
				appType = CamType.ESNAPP_RMON;
			} else if (appName.equals("MATECam")) {
				appType = CamType.ESNAPP_MATECAM;
			} else if (appName.equals("MEIBOYI")) {
				appType = CamType.ESNAPP_MEIBOYI;
			} else if (appName.equals("HomeMinder")) {
				appType = CamType.ESNAPP_HOMEMINDER;
			}
			else {
				// Any name not matched above becomes the default type, which isP2pCapable and
				// isP2pOrKeekoon treat as true.
				appType = CamType.ESNAPP_P2PLIVECAM;
			}
		}
		
		public boolean isBvOrFrcam() {
			return appType == CamType.ESNAPP_BVCAM || appType == CamType.ESNAPP_FRCAM;
		}
		
		public boolean hasKdOrGsPrefix(String id) {
			// When isBvOrFrcam is false, && stops before any charAt, so any id, even an empty one,
			// gives false. Otherwise id needs at least two characters or charAt throws
			// StringIndexOutOfBoundsException.
			return isBvOrFrcam() && (((id.charAt(0) == 'K' && id.charAt(1) == 'D')) || (id.charAt(0) == 'G' && id.charAt(1) == 'S'));
		}
		
		public boolean isValidCameraId(String id) {
			boolean b = false;
			
			// Ids shorter than 10 characters are rejected before any prefix test, which also keeps
			// the charAt calls up to index 3 in range.
			if (id.length() >= 10) {
				// A ZGCS prefix is accepted for every app type, ahead of the per-type rules.
				if (id.charAt(0) == 'Z'
						&& id.charAt(1) == 'G'
						&& id.charAt(2) == 'C'
						&& id.charAt(3) == 'S') {
					b = true;
				} else if (appType == CamType.ESNAPP_ICRAIGCAM) {
					if (id.charAt(0) == 'P'
							&& id.charAt(1) == 'Q'
							&& id.charAt(2) == '1') {
						b = true;
					}
				} else if (appType == CamType.ESNAPP_BVCAM 
						|| appType == CamType.ESNAPP_WFCAM
				        || appType == CamType.ESNAPP_MINILIVECAM
						|| appType == CamType.ESNAPP_FRCAM) {
					// For these four types the id must start with one of the listed two-letter
					// prefixes or with YGS. For example, "KD12345678" passes and "AB12345678" does
					// not.
					if ((id.charAt(0) == 'Y' && id.charAt(1) == 'M')
							|| (id.charAt(0) == 'K' && id.charAt(1) == 'D')
							|| (id.charAt(0) == 'B' && id.charAt(1) == 'V')
							|| (id.charAt(0) == 'G' && id.charAt(1) == 'S')
							|| (id.charAt(0) == 'P' && id.charAt(1) == 'Q') 
							|| (id.charAt(0) == 'T' && id.charAt(1) == 'N')
							|| (id.charAt(0) == 'Q' && id.charAt(1) == 'J')
							|| (id.charAt(0) == 'F' && id.charAt(1) == 'R') 
							|| (id.charAt(0) == 'Y' && id.charAt(1) == 'G' && id.charAt(2) == 'S')) {
						b = true;
					}
				} else if (appType == CamType.ESNAPP_IMINICAM) {
					// For this type the decision is delegated to UidChecker.isValidUid.
					b = UidChecker.isValidUid(id);
				} else {
					if (isRmon()) {
						// Under isRmon the id must start with YM or ZGCS.
						if ((id.charAt(0) == 'Y' && id.charAt(1) == 'M')
							|| (id.charAt(0) == 'Z'
							&& id.charAt(1) == 'G'
							&& id.charAt(2) == 'C'
							&& id.charAt(3) == 'S')) {
							b = true;
						}
					} else if (appType == CamType.ESNAPP_HDMINICAM
							|| appType == CamType.ESNAPP_HDMINICAM_PRO
							|| appType == CamType.ESNAPP_LIZACAM
							|| appType == CamType.ESNAPP_CBHCAM
							|| appType == CamType.ESNAPP_DOD_MINI_CAM
							|| appType == CamType.ESNAPP_MATECAM) {
						// These types accept any id of 10 or more characters.
						b = true;	
					} else if (appType == CamType.ESNAPP_GTGCAM) {
						// This type requires a CF or PQ prefix.
						if ((id.charAt(0) == 'C' && id.charAt(1) == 'F')
								|| (id.charAt(0) == 'P' && id.charAt(1) == 'Q')) {
							b = true;
						}
					} else {
						// Every other type, including a null appType, accepts any id of 10 or more
						// characters.
						b = true;
					}
				}
			}
			
			return b;
		}

		/**
		 * True for the default fallback type, the type isKeekoon tests, and the two types
		 * isBvOrFrcam covers.
		 */
		public boolean isP2pCapable() {
			return appType == CamType.ESNAPP_KEEKOON || appType == CamType.ESNAPP_P2PLIVECAM
					|| isBvOrFrcam();
		}

	public boolean isKeekoon() {
		return appType == CamType.ESNAPP_KEEKOON;
	}

	/**
	 * isHdFamily tests this same set plus two more types, so the two methods differ only for
	 * those.
	 */
	public boolean isHdMiniCamFamily() {
			return appType == CamType.ESNAPP_HDMINICAM || appType == CamType.ESNAPP_HDMINICAM_PRO || appType == CamType.ESNAPP_LIZACAM || appType == CamType.ESNAPP_CBHCAM
					|| appType == CamType.ESNAPP_DOD_MINI_CAM || appType == CamType.ESNAPP_MATECAM || appType == CamType.ESNAPP_GTGCAM;
		}

		public CamType getAppType() {
			return appType;
		}

		/**
		 * Also true through isHdFamily and isMeiboyiOrSkinTester, so types those helpers cover
		 * count even when not listed here. Several listed types repeat what the helpers already
		 * test.
		 */
		public boolean isStandardCamFamily() {
			return appType == CamType.ESNAPP_RMON || appType == CamType.ESNAPP_PROICAM || appType == CamType.ESNAPP_ZoneShieldEZ || appType == CamType.ESNAPP_IMINICAM
					|| appType == CamType.ESNAPP_P2PCAMAP
					|| appType == CamType.ESNAPP_BVCAM
					|| appType == CamType.ESNAPP_FRCAM
					|| appType == CamType.ESNAPP_WFCAM
					|| appType == CamType.ESNAPP_MINILIVECAM
					|| appType == CamType.ESNAPP_SKYEYE
					|| appType == CamType.ESNAPP_SMARTLIVECAM
					|| appType == CamType.ESNAPP_ESMAR
					|| appType == CamType.ESNAPP_CBHCAM
					|| appType == CamType.ESNAPP_LFHMLF
					|| appType == CamType.ESNAPP_EYECLUB
					|| appType == CamType.ESNAPP_LITTLEADD
					|| appType == CamType.ESNAPP_BABYLOOK
					|| appType == CamType.ESNAPP_MEIBOYI
					|| appType == CamType.ESNAPP_MUCAM
		            || isHdFamily()
					|| appType == CamType.ESNAPP_FLOWEREYE
					|| appType == CamType.ESNAPP_EUROSPY
					|| appType == CamType.ESNAPP_SPYSITE
					|| isMeiboyiOrSkinTester()
		            || appType == CamType.ESNAPP_HHMINICAM
					|| appType == CamType.ESNAPP_GTGCAM
		            || appType == CamType.ESNAPP_HOMEMINDER
					|| appType == CamType.ESNAPP_MATECAM
		            || appType == CamType.ESNAPP_BLACKLENS
		            || appType == CamType.ESNAPP_EYECAM;
		}

		public boolean isNotProICam() {
			return appType != CamType.ESNAPP_PROICAM;
		}

		/**
		 * Same test as isNotProICam.
		 */
		public boolean isNotProICamStrict() {
			return appType != CamType.ESNAPP_PROICAM;
		}

		/**
		 * Returns true whatever the static enabled field holds; enabled is not read here.
		 */
		public boolean isEnabled() {
			return true;
		}

		public boolean isRmon() {
			return appType == CamType.ESNAPP_RMON;
		}

		public boolean isProIcamBlacklensOrEyecam() {
			return appType == CamType.ESNAPP_PROICAM || appType == CamType.ESNAPP_BLACKLENS || appType == CamType.ESNAPP_EYECAM;
		}

		public boolean isIminicam() {
			return appType == CamType.ESNAPP_IMINICAM;
		}

		public boolean isBvcamOrHdProOrP2p() {
			return appType == CamType.ESNAPP_BVCAM || appType == CamType.ESNAPP_HDMINICAM_PRO || appType == CamType.ESNAPP_P2PLIVECAM;
		}

	public boolean isIcraigcam() {
			return appType == CamType.ESNAPP_ICRAIGCAM;
		}

	/**
	 * True for a null appType and for every type except the four excluded here.
	 */
	public boolean isLegacyProtocol() {
			return appType != CamType.ESNAPP_BVCAM
					&& appType != CamType.ESNAPP_FRCAM
					&& appType != CamType.ESNAPP_MEIBOYI
					&& appType != CamType.ESNAPP_PROICAM;
	}

	/**
	 * Shares two types with isRecorderFamily but also includes the types isMeiboyiOrSkinTester
	 * tests, which isRecorderFamily does not.
	 */
	public boolean isRecorderCompatible() {
		return isMeiboyiOrSkinTester() || appType == CamType.ESNAPP_HHMINICAM || appType == CamType.ESNAPP_RECORDERGEAR;
	}

	public boolean isHdFamily() {
			return appType == CamType.ESNAPP_HHMINICAM || appType == CamType.ESNAPP_HDMINICAM || appType == CamType.ESNAPP_HDMINICAM_PRO || appType == CamType.ESNAPP_LIZACAM || appType == CamType.ESNAPP_CBHCAM
					|| appType == CamType.ESNAPP_DOD_MINI_CAM || appType == CamType.ESNAPP_MUCAM || appType == CamType.ESNAPP_MATECAM || appType == CamType.ESNAPP_GTGCAM;
		}

		/**
		 * Same two types that isP2pCapable checks directly, without the pair from isBvOrFrcam.
		 */
		public boolean isP2pOrKeekoon() {
			return appType == CamType.ESNAPP_P2PLIVECAM || appType == CamType.ESNAPP_KEEKOON;
		}

	public boolean isMeiboyiOrSkinTester() {
		return appType == CamType.ESNAPP_MEIBOYI || appType == CamType.ESNAPP_SKINHAIRTESTER;
	}

	/**
	 * Shares eight types with isHdFamily. It adds three more, including the one isIminicam tests,
	 * and drops one that isHdFamily includes.
	 */
	public boolean isRecorderFamily() {
			return appType == CamType.ESNAPP_IMINICAM || appType == CamType.ESNAPP_HDMINICAM || appType == CamType.ESNAPP_HDMINICAM_PRO
					|| appType == CamType.ESNAPP_LIZACAM || appType == CamType.ESNAPP_CBHCAM
					|| appType == CamType.ESNAPP_DOD_MINI_CAM || appType == CamType.ESNAPP_FLOWEREYE
					|| appType == CamType.ESNAPP_HHMINICAM || appType == CamType.ESNAPP_RECORDERGEAR || appType == CamType.ESNAPP_MATECAM || appType == CamType.ESNAPP_GTGCAM;
	}
}
