/*
 * Holds decoded bitmaps in one static map keyed by file path, each entry noting the size it was
 * decoded for and how often it was served. load answers a request through get, whose entry must
 * accept the size in acquire; otherwise it decodes the file with a sample factor and stores the
 * result with put. Every map access locks the map itself, and put calls trimCache once the map
 * holds more than 544 entries.
 */
package com.zenvonia.p2pComm.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Iterator;

public class BitmapCache 
{
	public static HashMap<String, CacheEntry> cache = new HashMap<String, CacheEntry>();
	/**
	 * Bounds of the file that load examined last. They are written without taking the map lock.
	 */
	public static int lastWidth = 0;
	public static int lastHeight = 0;
	
	static public void put(Bitmap bm, String path, int width, int height)
	{
		int size;
		CacheEntry ce = new CacheEntry(width, height, bm);
		synchronized (cache) 
		{
			// Any older entry for the path is dropped without release().
			cache.remove(path);
			cache.put(path, ce);
			size = cache.size();
		}
		// Trimming runs after the lock is left, because trimCache takes the lock again itself.
		if (size > 544)
		{
			trimCache();
		}
	}
	
	static public Bitmap get(String path, int width, int height)
	{
		synchronized (cache) 
		{
			CacheEntry ce = cache.get(path);
			if (ce != null && ce.acquire(width, height))
				return ce.bitmap;
			else 
				return null;
		}
	}
	
	static public void remove(String path)
	{
		synchronized (cache) 
		{
			cache.remove(path);	
		}
	}
	
	static public void trimCache()
	{
		synchronized (cache) 
		{	
			// Passes use thresholds 1, 3, 5 and so on. The first pass removes entries that were
			// never hit, and later passes remove entries hit fewer times, until 32 entries are
			// gone or the map is empty.
			int count = 32;
			// 依次淘汰命中次数少的缓存，最多淘汰32个
			for(int minHit = 1; count > 0 && cache.size() > 0; minHit += 2)
			{
				Iterator<CacheEntry> iter = cache.values().iterator();
				while (iter.hasNext()) 
				{
					CacheEntry ce = iter.next();
					if (ce.hitCount < minHit)
					{
						ce.release();
						iter.remove();
						count--;
						if (count <= 0)
							break;
					}
				}
			}
		}
	}
	
	static public Bitmap load(String sbm, int width, int height)
	{
		Bitmap bm;
		try {
			bm = get(sbm, width, height);
			if (bm == null) 
			{
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(sbm, opts);
				lastWidth = opts.outWidth;
				lastHeight = opts.outHeight;
				if (lastWidth != 0  && lastHeight != 0)
				{
					int factor = 1;
					if (width > 0 && height > 0)
					{
						// This is the percentage of the original that each side keeps. For
						// example, asking for 320x480 from a 1280x960 file gives 25 and 50; the
						// smaller wins, so the factor is 100/25 = 4 and the decode is 320x240.
						int facx = 100 * width / lastWidth;
						int facy = 100 * height / lastHeight;
						if (facx < facy)
							factor = 100 / facx;
						else 
							factor = 100 / facy;
						if (factor > 10)
							factor = 10;
					}
					
					// A request larger than the file gives a percentage over 100, so 100/fac is 0
					// and the file is decoded at full size.
					if (factor <= 0)
						factor = 1;
					opts.inSampleSize = factor;
					opts.inJustDecodeBounds = false;
					try
					{
						bm = BitmapFactory.decodeFile(sbm, opts);
						// A failed decode frees cache entries, and then one more decode is tried.
						if (bm == null)
							trimCache();
					}
					catch (Exception e) 
					{
						trimCache();
						return null;
					}
					if (bm == null)
						bm = BitmapFactory.decodeFile(sbm, opts);
						
					// The bitmap is stored under the requested size, so a later, larger request
					// misses.
					if (bm != null)
						BitmapCache.put(bm, sbm, width, height);
				}
				else 
					return null;
			}
		} 
		catch (Exception e) 
		{
			return null;
		}
		return bm;
	}
	
	public static void setBrightness(ImageView imageView, int brightness){
		ColorMatrix cMatrix = new ColorMatrix();  
		// Adds brightness to red, green and blue and leaves alpha unchanged; a negative value
		// darkens.
		cMatrix.set(new float[] { 1, 0, 0, 0, brightness,  
				0, 1, 0, 0, brightness,  
				0, 0, 1, 0, brightness,  
				0, 0, 0, 1, 0 });  

		imageView.setColorFilter(new ColorMatrixColorFilter(cMatrix));  
	}
	
	/**
	 * width and height are the size the entry was loaded for, and 0 means unrestricted.
	 */
	static class CacheEntry
	{
		public Bitmap bitmap; 
		public int hitCount;
		public int width;
		public int height;
		
		public CacheEntry(int width, int height, Bitmap bm)
		{
			this.height = height;
			this.width = width;
			bitmap = bm;
			hitCount = 0;
		}
		
		/**
		 * A hit needs a live bitmap and a request that fits. An entry of 200x200 serves 100x100
		 * but not 300x200, a sized entry never serves a width-0 request, and an unrestricted entry
		 * serves any request. A miss zeroes hitCount, so the entry goes first in trimCache.
		 */
		public boolean acquire(int width, int height)
		{
			boolean has = true;
			if (bitmap == null || bitmap.isRecycled())
			{
				hitCount = 0;
				has = false;
				bitmap = null;
			}
			else if ((width > this.width || height > this.height) && this.width != 0 && this.height != 0)
			{
				hitCount = 0;
				has = false;
			}
			else if (width == 0 && this.width != 0)
			{
				hitCount = 0;
				has = false;
			}
			else
				hitCount ++;
			return has;
		}
		
		/**
		 * Clears the reference and the counters; the bitmap itself is not recycled here.
		 */
		public void release()
		{
			hitCount = 0;
			width = 0;
			height = 0;
			bitmap = null;
		}
	}
}
