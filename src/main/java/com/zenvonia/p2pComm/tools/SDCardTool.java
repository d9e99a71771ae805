/*
 * Builds every media path from one root chosen at construction, with one folder per camera UID
 * beneath it. Most getters create the folders they name, so the caller can open the file at once.
 * Time-based names use one format that includes milliseconds, so two files made in the same second
 * still differ. File operations return true or false instead of throwing, and the static helpers
 * turn a stored file into a content URI for viewing or sending.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Media storage of the app, under its external files folder (its own files folder when there is
 * no external one). Each camera has a folder named by its UID:
 * <pre>
 *   root/UID/logo.jpg       the camera's latest picture, shown in the lists
 *   root/UID/temp.jpg       a picture waiting to be kept (CamShow4Activity_Meiboyi)
 *   root/UID/Snapshot/      snapshots
 *   root/UID/Record/        local recordings and downloads
 *   root/UID/Alarm/         alarm pictures, up to 3 per alarm
 *   root/UID/Log/           camera logs
 *   root/Crash/log/         crash logs (CrashHandler)
 * </pre>
 */
public class SDCardTool
{
	/**
	 * The application context, so the tool holds no activity.
	 */
	private Context context;
	/**
	 * Always ends with a separator, so parts are appended without one.
	 */
	private String rootPath;

	public SDCardTool(Context context)
	{
		this.context = context.getApplicationContext();
		File dir = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable.
		if (dir == null)
			dir = context.getFilesDir();
		rootPath = dir.getAbsolutePath() + File.separator;
	}

	/**
	 * True when the storage root exists or can be created.
	 */
	public boolean isSDCardReady()
	{
		// The first call creates the root; later calls find the folder already there.
		return makeDir(rootPath);
	}

	public String getRootPath()
	{
		return rootPath;
	}

	public String getCrashLogPath()
	{
		// Builds the path only; unlike most getters here, it creates no folder.
		return rootPath + "Crash/log/";
	}

	public String getCamLogPath(String uid)
	{
		// Builds the path only; the Log folder is not created here.
		return getCamDir(uid) + "Log/";
	}

	/**
	 * Creates the folders of a camera.
	 */
	public void prepareCamDir(String uid)
	{
		makeDir(getCamDir(uid) + "Snapshot/");
		makeDir(getCamDir(uid) + "Record/");
		makeDir(getCamDir(uid) + "Alarm/");
	}

	/**
	 * The camera's latest picture, written when live view stops or the camera sends one, and
	 * shown in the camera lists.
	 */
	public String getLogoPath(String uid)
	{
		// The camera folder is created so a writer can open the file directly; the file itself may
		// not exist yet.
		makeDir(getCamDir(uid));
		return getCamDir(uid) + "logo.jpg";
	}

	public String getTempSnapshotPath(String uid)
	{
		makeDir(getCamDir(uid));
		return getCamDir(uid) + "temp.jpg";
	}

	/**
	 * A new snapshot file, named by the current time.
	 */
	public String getSnapshotPath(String uid)
	{
		String dir = getCamDir(uid) + "Snapshot/";
		makeDir(dir);
		// Names follow yyyyMMdd_HHmmss_SSS.jpg; the milliseconds keep two shots in one second
		// apart.
		return dir + timeName(new Date()) + ".jpg";
	}

	/**
	 * A new recording file, named by the current time; ext includes the dot (".mp4", ".avi").
	 */
	public String newRecordPath(String uid, String ext)
	{
		return newRecordPathAt(uid, ext, new Date());
	}

	/**
	 * A recording file named by the given time (the start of a downloaded cloud clip).
	 */
	public String newRecordPathAt(String uid, String ext, Date date)
	{
		String dir = getCamDir(uid) + "Record/";
		makeDir(dir);
		// ext is appended as given, so it must include the dot.
		return dir + timeName(date) + ext;
	}

	/**
	 * Where a file downloaded from the camera's SD card is kept: its name without the card's
	 * folders, in the camera's recording folder.
	 */
	public String getRecordFilePath(String folderName, String fileName)
	{
		// folderName is used like a UID, so the file lands in that camera's Record folder.
		String dir = getCamDir(folderName) + "Record/";
		makeDir(dir);
		// Keeps the part after the last slash, e.g. rec/a.mp4 becomes a.mp4; with no slash,
		// lastIndexOf gives -1 and the whole name is kept.
		return dir + fileName.substring(fileName.lastIndexOf('/') + 1);
	}

	/**
	 * Picture index (0..2) of an alarm. The name holds the alarm id and time, so a new alarm with
	 * a reused id does not show the pictures of an older one.
	 */
	public String getAlarmImagePath(String uid, int almId, String almTime, int index)
	{
		// Spaces in the time become underscores, e.g. id 7, time "10:00 AM" and index 0 give
		// 7_10:00_AM_0.jpg. No folder is created here.
		return getCamDir(uid) + "Alarm/" + almId + "_" + almTime.replace(' ', '_') + "_" + index + ".jpg";
	}

	/**
	 * The path of the first of the 3 picture slots of an alarm that is still free, or "" when all
	 * are taken.
	 */
	public String makeAlarmImagePath(String uid, int almId, String almTime)
	{
		makeDir(getCamDir(uid) + "Alarm/");
		// Tries slots 0, 1 and 2 in order and returns the first one with no file.
		for (int i = 0; i < 3; i++) {
			String path = getAlarmImagePath(uid, almId, almTime, i);
			if (!fileExists(path))
				return path;
		}
		// The empty string, not null, marks that all three slots are taken.
		return "";
	}

	/**
	 * Writes len bytes of data to path. An existing file is kept (and false returned) unless
	 * overwrite is set. On success the path is added to info, which holds the text that tells the
	 * user about it.
	 */
	public boolean saveImageFile(String path, byte[] data, int len, StringBuffer info, boolean overwrite, String uid)
	{
		File file = new File(path);
		if (file.exists() && !overwrite)
			return false;
		// Creates the parent folder, so a path in a new folder can still be written.
		makeDir(file.getParent());
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Only the first len bytes are written, so data may be a larger buffer.
			out.write(data, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closed on success and on failure alike; an error while closing is ignored.
			close(out);
		}
		if (info != null)
			info.append(": ").append(path);
		return true;
	}

	/**
	 * Tells the media store about a new picture (type 1) or video (type 2).
	 */
	public void addMediaFile(String path, String uid, int type)
	{
		// The scan runs in the background and this call returns at once, with no completion
		// reported.
		MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
	}

	public boolean copyFile(String src, String dst)
	{
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			// An existing dst is overwritten.
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int n;
			// Stops at the end of the file, where read returns -1.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	public boolean deleteFile(String path)
	{
		// False when the file is missing or cannot be removed; a folder is removed only when it is
		// empty.
		return new File(path).delete();
	}

	public boolean renameFile(String from, String to)
	{
		// Returns false instead of throwing when the move fails.
		return new File(from).renameTo(new File(to));
	}

	public static boolean fileExists(String path)
	{
		return new File(path).exists();
	}

	/**
	 * A content URI that other apps may read, served by the app's FileProvider.
	 */
	public static Uri getFileUri(Context context, File file)
	{
		// The authority is the package name plus .fileprovider and must match the app's declared
		// provider; a file outside the provider's configured paths makes getUriForFile throw
		// IllegalArgumentException.
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	public static void openFile(Context context, File file)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(getFileUri(context, file), getMimeType(file));
		// Lets the receiving app read the content URI carried by this intent.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	public static void shareFile(Context context, File file)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(getMimeType(file));
		intent.putExtra(Intent.EXTRA_STREAM, getFileUri(context, file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The chooser is titled with the file name.
		context.startActivity(Intent.createChooser(intent, file.getName()));
	}

	/**
	 * Snapshots are JPEG; any other file here is a recording.
	 */
	static String getMimeType(File file)
	{
		String name = file.getName();
		// The text after the last dot, lower-cased in a fixed locale; a name without a dot yields
		// the whole name.
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		// jpg is answered directly; other extensions, .jpeg included, go through MimeTypeMap.
		if (ext.equals("jpg"))
			return "image/jpeg";
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		// An unknown extension falls back to a generic video type.
		return (mime != null) ? mime : "video/*";
	}

	private String getCamDir(String uid)
	{
		return rootPath + uid + File.separator;
	}

	private static String timeName(Date date)
	{
		// A new formatter for each call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(date);
	}

	private static boolean makeDir(String path)
	{
		File dir = new File(path);
		// True when the folder already exists or is created; false when a plain file sits at that
		// path or creation fails.
		return dir.isDirectory() || dir.mkdirs();
	}

	private static void close(java.io.Closeable c)
	{
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
