/*
 * Removes the entries of one directory whose modification time is more than seven days before the
 * caller's time, deleting an old subdirectory together with its whole tree. deleteDirectory and
 * deleteFile can also be used alone and report success as booleans.
 */
package com.zenvonia.p2pComm.tools;

import java.io.File;

public class FileCleaner {
	/**
	 * 86,400,000 ms; seven days is 604,800,000, which still fits in an int.
	 */
	private static int DAY_MILLIS = 24*60*60*1000;
	
	public static void deleteOldFiles(String dirPath,long curTime)
	{
		File path = new File(dirPath);
		deleteOldFilesIn(path,curTime);
	}
	
	private static void deleteOldFilesIn(File dirFile, long curTime)
	{
		if (dirFile == null || !dirFile.exists())
		{
			return;
		}
		if (!dirFile.isDirectory())
		{
			return;
		}
		File[] files = dirFile.listFiles();
		if (files == null)
		{
			return;
		}
		int i;
		for(i=0; i < files.length; i++)
		{
			// Only the top-level entry's time is checked, so an old subdirectory is removed even
			// when it holds newer files.
			if (files[i].lastModified() < (curTime-7*DAY_MILLIS)) // 只保留最近一周的文件
			{
				if (files[i].isFile())
				{
					files[i].delete();
				}
				else
				{
					deleteDirectory(files[i].getAbsolutePath());
				}
			}
		}
	}
	
	/**
	 * Deletes depth first, children before their directory. It stops at the first failure and
	 * returns false, and part of the tree may already be gone by then.
	 */
	public static boolean deleteDirectory(String sPath) 
    {
        //如果sPath不以文件分隔符结尾，自动添加文件分隔符
        if (!sPath.endsWith(File.separator))
        {
            sPath += File.separator;
        }
        
        File dirFile = new File(sPath);
        //如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) 
        {
            return false;
        }
        boolean flag = true;
        //删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) 
        {
            //删除子文件
            if (files[i].isFile()) 
            {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag)
                	break;
            } //删除子目录
            else 
            {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) 
                	break;
            }
        }
        if (!flag) 
        	return false;
        //删除当前目录
        if (dirFile.delete()) 
        {
            return true;
        } 
        else 
        {
            return false;
        }
    }
	
    public static boolean deleteFile(String sPath) 
    {
    	// true means a regular file was present when deletion was tried; a directory path or a
    	// missing path returns false.
    	boolean flag = false;
    	File file = new File(sPath);
       // 路径为文件且存在则进行删除
    	if (file.isFile() && file.exists()) 
    	{
    		file.delete();
    		flag = true;
        }
    	return flag;
    }

}
