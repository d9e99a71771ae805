/*
 * Installs one shared instance as the process's default uncaught-exception handler. It writes each
 * crash to a timestamped trace file and then hands the exception to the handler it displaced. init
 * must run first, because it records the previous handler, the application context and the crash
 * directory that uncaughtException and saveCrashLog read. A trace file holds the crash time, app
 * and device details, a blank line and the stack trace.
 */
package com.zenvonia.p2pComm.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance.
	 */
	private static CrashHandler INSTANCE = new CrashHandler();  
	private Thread.UncaughtExceptionHandler defaultHandler;  
	private Context context;
	private String crashDir = "";
    private SDCardTool sdCardTool = null;
	/** 保证只有一个CrashHandler实例 */  
	private CrashHandler() {} 
	
	/** 获取CrashHandler实例 ,单例模式 */  
    public static CrashHandler getInstance() {  
        return INSTANCE;  
    }  
    
    public void init(Context context, SDCardTool sdcardTool) 
    { 
       	// The previous handler is read before this one is installed, so crashes can still be
       	// passed on to it.
       	defaultHandler = Thread.getDefaultUncaughtExceptionHandler();  
    	Thread.setDefaultUncaughtExceptionHandler(this);  
    	this.context = context.getApplicationContext();
    	sdCardTool = sdcardTool;
    	// The root path is used as a plain prefix, so a root of X/ gives X/Crash/log/.
    	crashDir = sdCardTool.getRootPath() + "Crash/log/";
    }  	
	
	@Override
	public void uncaughtException(Thread thread, final Throwable ex) 
	{
		// For a recycled-bitmap drawing error, the name of the top activity is put first in the
		// stack trace as a synthetic frame; the crash is then logged and passed on like any
		// other, so the default handler is still called.
		if ((ex instanceof RuntimeException) && ex.getMessage() != null
                && ex.getMessage().contains("Canvas: trying to use a recycled bitmap")) 
		{
            
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Class name of the top activity in the most recent running task.
            String activity = am.getRunningTasks(1).get(0).topActivity.getClassName();

            // Leaves one extra slot at the front and copies the original frames one position down.
            StackTraceElement[] fixedStackTrace = new StackTraceElement[ex.getStackTrace().length + 1];
            System.arraycopy(ex.getStackTrace(), 0, fixedStackTrace, 1, ex.getStackTrace().length);
            fixedStackTrace[0] = new StackTraceElement(activity, "", null, 0);
            ex.setStackTrace(fixedStackTrace);
        }
		{
			try {
				// The crash is logged before delegating, since the previous handler may end the
				// process. A failed write is printed and does not stop delegation.
				saveCrashLog(ex);
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
	       	ex.printStackTrace();
	        if (defaultHandler != null) 
	        {
	           	defaultHandler.uncaughtException(thread, ex);
	        }
	        else 
	        {
	           	// With no handler to pass the crash to, the process is ended directly.
	           	android.os.Process.killProcess(android.os.Process.myPid());
	        } 
		}  
	}
	
	private void saveCrashLog(Throwable ex) throws IOException 
	{
		String curTime = "Crash";
		// No file is written when external storage is not mounted, but the crash still goes on to
		// the previous handler.
		if ( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
		{
			Log.w("CrashHandler", "sdcard unmounted,skip dump exception");
			return;
		}

		File dir = new File(crashDir);
		if ( !dir.exists() )
		{
			dir.mkdirs();
		}

		long current = System.currentTimeMillis();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		curTime = formatter.format(new Date(current));
		// For example, a crash at 2:05:09 pm on a given day produces "crash" + "yyyy-MM-dd
		// 14-05-09" + ".trace"; two crashes in the same second share one file name.
		String crashFileName = crashDir + "crash" + curTime.replace(':', '-') + ".trace";
		File curCrashFile = new File(crashFileName);
		try
		{
			// FileWriter truncates any file already at this name. Any exception while writing,
			// including a missing package in writeDeviceInfo, is logged and the rest of the log is
			// abandoned.
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(curCrashFile)));
			pw.println(curTime);
			writeDeviceInfo(pw);
			pw.println();
			ex.printStackTrace(pw);
			pw.close();
		}
		catch (Exception e) 
		{
			Log.e("CrashHandler", "dump crash info failed");
		}
	}
	 
	/**
	 * Lines look like "App Version: <versionName>_<versionCode>", followed by the OS release and
	 * SDK level, manufacturer, model and CPU ABIs.
	 */
	private void writeDeviceInfo(PrintWriter pw) throws PackageManager.NameNotFoundException 
	{
		PackageManager pm = context.getPackageManager();
	    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
	    pw.print("App Version: ");
	    pw.print(pi.versionName);
	    pw.print("_");
	    pw.println(pi.versionCode);

	    pw.print("OS Version: ");
	    pw.print(Build.VERSION.RELEASE);
	    pw.print("_");
	    pw.println(Build.VERSION.SDK_INT);

	    pw.print("Vendor: ");
	    pw.println(Build.MANUFACTURER);
	    pw.print("Model: ");
	    pw.println(Build.MODEL);
	    pw.print("CPU ABI: ");
	    // SUPPORTED_ABIS exists only from API 21; older systems report the single CPU_ABI instead.
	    if (Build.VERSION.SDK_INT >= 21)
	    {
	    	pw.println(Arrays.toString(Build.SUPPORTED_ABIS));
	    }
	    else
	    {
	    	pw.println(Build.CPU_ABI);
	    }
	}
}
