/*
 * Recognises an image file by its leading bytes and re-encodes non-JPEG images as JPEG. detectType
 * sets type and, for BMP and flagged files, the pixel size that readPixelsToYuv and saveYuvAsJpg
 * need, so it must run before saveAsJpg. Conversion decodes the file to ARGB pixels, turns them
 * into an NV21 buffer and compresses that with YuvImage. convertInPlace chains these steps and
 * swaps the result in for the original file.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.zenvonia.p2pComm.CamStateText;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class JpgConverter 
{
	private String path = "";
    public int type;
    /**
     * Width then height. It stays null until detectType reads a size, which it does only for BMP
     * and flagged files.
     */
    private int[] size;
    public static int TYPE_BMP = 100;
    public static int TYPE_JPEG = 101;
    public static int TYPE_YUV = 102;
    public static int TYPE_UNKNOWN = 104;
    public static int TYPE_CODE_200 = 200;
    public static int TYPE_CODE_201 = 201;
    public static int TYPE_CODE_202 = 202;
    public static int TYPE_CODE_203 = 203;
    public static int TYPE_CODE_204 = 204;
    public static int TYPE_CODE_205 = 205;
    public static String TAG = "JPGTools";
    
    /**
     * Returns true when the file already was JPEG or was converted; missing or unrecognised files
     * return false.
     */
    public static boolean convertInPlace(String fileName, Context context)
	{
		boolean res = false;
		// The JPEG is first written beside the original, so a.bmp becomes a.bmp_tmp, and it
		// replaces the original only after saveAsJpg succeeds.
		String tmpName = fileName + "_tmp";
		Context curContext = context;
		// A null context falls back to CamStateText.appContext.
		if (context == null)
		{
			curContext = CamStateText.appContext;
		}
		SDCardTool sdCardTool = new SDCardTool(curContext);
		if (SDCardTool.fileExists(fileName))
		{
			JpgConverter jc = new JpgConverter(fileName);
			jc.detectType();
			if (jc.type == JpgConverter.TYPE_JPEG)
			{
				res = true;
			}
			if (jc.type != JpgConverter.TYPE_UNKNOWN && jc.type != JpgConverter.TYPE_JPEG)
			{
				if (jc.saveAsJpg(tmpName))
				{
					sdCardTool.deleteFile(fileName);
					sdCardTool.renameFile(tmpName, fileName);
					res = true;
				}
			}
		}
		return res;
	}
    
    public JpgConverter(String filename)
    {
    	path =  filename;
    }
    
    public void detectType()
    {
    	// The BMP test runs first, the JPEG test second and the flag test last, so a file gets the
    	// first kind it matches.
    	if (isBmpFile(path))
    	{
    		type = TYPE_BMP;
    		size = readBmpSize(path);
    		Log.i(TAG, "width = " + size[0] + " height = " + size[1]);
    	}
    	else if (isJpegFile(path))
    	{
    		type = TYPE_JPEG;
    	}
    	else if (hasYuvFlag(path))
    	{
    		// The size is read before type is set, through readJpegSize.
    		size = readJpegSize(path);
    		Log.i(TAG, "width = " + size[0] + " height = " + size[1]);
    		type = TYPE_YUV;
    	}
    	else
    	{
    		type = TYPE_UNKNOWN;
    	}
    	Log.i(TAG, "type = " + type);
    }
    
    public boolean saveAsJpg(String filename)
    {
    	byte[] yuv = readPixelsToYuv(path);
    	return yuv != null && saveYuvAsJpg(yuv, filename);
    }
    
    public boolean hasYuvFlag(String filename)
    {
       	boolean sbmp = false;
    	int flag = 0;
    	try
    	{
    		FileInputStream fs = new FileInputStream(filename);
    		DataInputStream ds = new DataInputStream(fs);
    		// readInt reads the first four bytes big-endian. A file shorter than four bytes throws
    		// and counts as unflagged.
    		flag = ds.readInt();
    		ds.close();
    		fs.close();
    		Log.i(TAG, "flag = " + flag);
    		if (flag ==  -1991225785)
    		{
    			sbmp = true;
    		}
    	}
    	catch (Exception e) 
    	{
    		sbmp = false;
    	}
    	return sbmp; 	
    }
    
   public boolean isJpegFile(String filename)
    {
    	boolean sbmp = false;
    	byte[] bnum = new byte[2];
    	int num = 0;
    	try
    	{
    		FileInputStream fs = new FileInputStream(filename);
    		DataInputStream ds = new DataInputStream(fs);
    		ds.read(bnum, 0, 2);
    		ds.close();
    		fs.close();
    		// The first two bytes are combined little-endian and compared with a constant.
    		num = readShortLe(bnum);
    		if (num ==  0xd8ff)
    		{
    			sbmp = true;
    		}
    	}
    	catch (Exception e) 
    	{
    		Log.i(TAG, "Exception: " + e);
    		sbmp = false;
    	}
    	return sbmp; 	
    }
    
    private boolean isBmpFile(String filename)
    {
    	boolean sbmp = true;
    	byte[] bnum = new byte[2];
    	int num = 0;
    	try
    	{
    		FileInputStream fs = new FileInputStream(filename);
    		DataInputStream ds = new DataInputStream(fs);
    		ds.read(bnum, 0, 2);
    		ds.close();
    		fs.close();
    		num = readShortLe(bnum);
    		if (num !=  0x4d42)
    		{
    			sbmp = false;
    		}
    		ds.close();
    		fs.close();
    	}
    	catch (Exception e) 
    	{
    		Log.i(TAG, "Exception: " + e);
    		sbmp = false;
    	}
    	return sbmp;
    }

    private int[] readBmpSize(String filename)
    {
    	int[] reso = null;
    	byte[] nums = new byte[8];
    	try
    	{
    		FileInputStream fs = new FileInputStream(filename);
    		DataInputStream ds = new DataInputStream(fs);
    		// Width and height follow 18 bytes of header as two little-endian ints.
    		ds.skipBytes(18);
    		ds.read(nums, 0, 8);
    		ds.close();
    		fs.close();
    		reso = readIntPair(nums);
    		// abs turns a negative stored height into a positive row count.
    		reso[1] = Math.abs(reso[1]);
    	}
    	catch (Exception e) 
    	{
    		return reso;
    	}
    	return reso;
    }
    
    private int[] readJpegSize(String filename)
    {
    	int[] reso = null;
    	try
    	{
    		reso = new int[2];
    		FileInputStream fs = new FileInputStream(filename);
    		DataInputStream ds = new DataInputStream(fs);
    		// Two big-endian ints follow the first 16 bytes, because DataInputStream reads
    		// big-endian, unlike the byte decoding in readBmpSize.
    		ds.skipBytes(16);
    		reso[0] = ds.readInt();
    		reso[1] = ds.readInt();
    		ds.close();
    		fs.close();
    	}
    	catch (Exception e) 
    	{
    		return null;
    	}
    	return reso;
    }
	
	/**
	 * Little-endian, with nums[0] as the low byte, so {0x34, 0x12} gives 0x1234. The masks stop a
	 * negative byte's sign extension from setting the higher bits.
	 */
	private int readShortLe(byte[] nums)
	{
		int num;
		num = (nums[0] & 0x000000ff);
		num = num | ( (nums[1] << 8) & 0x0000ff00);
		return num;
	}
	
	/**
	 * Decodes two 32-bit little-endian ints; bytes 80 02 00 00 E0 01 00 00 give 640 and 480.
	 */
	private int[] readIntPair(byte[] nums)
	{
		int[] num = new int[2];
		num[0] = (nums[0] & 0x000000ff);
		num[0] = (num[0] | ((nums[1] << 8) & 0x0000ff00));
		num[0] = (num[0] | ((nums[2] << 16) & 0x00ff0000));
		num[0] = (num[0] | ((nums[3] << 24) & 0xff000000));
		num[1] = (nums[4] & 0x000000ff);
		num[1] = (num[1] | ((nums[5] << 8) & 0x0000ff00));
		num[1] = (num[1] | ((nums[6] << 16) & 0x00ff0000));
		num[1] = (num[1] | ((nums[7] << 24) & 0xff000000));
		return num;
	}
	
	private byte[] readPixelsToYuv(String filename)
	{
        BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
        // The file is decoded at full size so the pixel count matches size.
        bitmap_options.inSampleSize = 1;
        Bitmap bitmap = BitmapFactory.decodeFile(filename, bitmap_options);
        if (bitmap == null)
        {
        	return null;
        }
        int[] rgbs = new int[size[0]*size[1]];
        // size must match the decoded bitmap, since the row stride and the copied area are both
        // size[0] x size[1].
        bitmap.getPixels(rgbs, 0, size[0], 0, 0, size[0], size[1]);
        // NV21 needs width*height bytes of Y plus one interleaved V/U pair per 2x2 block, rounded
        // up for odd sizes. For example,
        // 640x480 needs 460,800 bytes.
        byte[] yuvs = new byte[size[0] * size[1] + ((size[0] + 1) / 2) * ((size[1] + 1) / 2) * 2];
        convertArgbToYuv(yuvs, rgbs, size[0], size[1]);
 		// The bitmap is recycled once its pixels have been copied into rgbs.
 		bitmap.recycle();
 		return yuvs;
	}
	
	private void convertArgbToYuv(byte[] yuv, int[] rgbs, int width, int height)
	{
		int index = 0;
		// NV21：Y 平面之后交错存放 V/U
		int vpos = width * height;
		int i, j;
		int y, u, v;
		int a, r, g, b;
		for(i = 0; i < height; i ++)
		{
			for(j = 0; j < width; j ++)
			{
				a = (rgbs[index] & 0xff000000) >> 24;
				r = (rgbs[index] & 0x00ff0000) >> 16;
				g = (rgbs[index] & 0x0000ff00) >> 8;
				b = (rgbs[index] & 0x000000ff) >> 0;

				// Integer RGB-to-YUV with >>8 scaling and +128 rounding. White (255,255,255) gives
				// y = ((56100 + 128) >> 8) + 16 = 235 and u = v = 128, and black gives y = 16.
				y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
				u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
				v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

				// Y goes to the same index as the pixel because the Y plane starts the buffer;
				// each value is clamped to 0..255 before the byte cast.
				yuv[index] = (byte) ((y < 0)? 0:((y > 255)? 255:y));
				// One V and one U value are written per 2x2 block, V first, which is the NV21
				// order expected by saveYuvAsJpg. The check uses the column j, so every row samples
				// the same columns.
				if (i % 2 == 0 && j % 2 == 0)
				{
					yuv[vpos ++] = (byte) ((v < 0) ? 0 : ((v > 255) ? 255 : v));
					yuv[vpos ++] = (byte) ((u < 0) ? 0 : ((u > 255) ? 255 : u));
				}
				index ++;

			}
		}
	}
	
	private boolean saveYuvAsJpg(byte[] yuvs, String filename)
	{
		FileOutputStream outStream = null;
		try
		{
			// An existing file is deleted first, and FileOutputStream then creates it anew.
			File pathAndName = new File(filename); 
			if(!pathAndName.exists())
			{
				pathAndName.createNewFile();
			}
			else
			{
				pathAndName.delete();
			}
			outStream = new FileOutputStream(pathAndName);
			Rect rc = new Rect(0,0,size[0],size[1]);
			YuvImage newImg = new YuvImage(yuvs, ImageFormat.NV21, size[0], size[1], null);
			// Compresses the whole frame at quality 100.
			newImg.compressToJpeg(rc, 100, outStream);
			outStream.close();
		}
		catch(Exception e)
		{
    		Log.i(TAG, "Exception: " + e);
			// Any failure, such as an unwritable path, makes the method return false.
			return false;
		}
		finally
		{
			try
			{
				outStream.close();
			}
			catch(Exception e)
			{
			}
		}
		return true;
	}
}
