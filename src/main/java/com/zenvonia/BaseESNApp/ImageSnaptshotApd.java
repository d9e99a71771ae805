/*
 * Feeds snapshot images to a Gallery from one of two sources, chosen by mode. When mode is 1, the
 * source is an in-memory list holding either BeanMediaRec records or TextPair file paths,
 * depending on useFilePaths. Any other mode reads media records from a database Cursor. getCount,
 * getItem and getView all branch on mode, so the cursor or list must be set to match it before the
 * Gallery asks for items. Bitmaps come from BitmapCache, and an image that can't be loaded is
 * shown as the live_snp drawable.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.BitmapCache;
import com.zenvonia.p2pComm.tools.CustomGallery.CustomImageView;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.DisplayUtil;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;
import java.util.List;

public class ImageSnaptshotApd extends BaseAdapter {

    /**
     * Receives the position after deleteItem has removed the backing file. The adapter itself does
     * not drop the entry from its cursor or list.
     */
    public interface DeleteListener {
        public void onItemDeleted(int pos);
    }

    private DeleteListener deleteListener = null;
    /**
     * Only the value 1 selects the list source, so the default -1 means cursor mode.
     */
    public int mode = -1;
    private Cursor cursor = null;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private Context context = null;
    /**
     * When true, getView takes the fixed-size FIT_XY path, which reads only from the cursor
     * whatever the mode.
     */
    boolean fitImages = false;

    /**
     * Overwritten each time loadCursorThumbnail reads a row, so it holds the record of the most
     * recently rendered cursor position.
     */
    public BeanMediaRec currentRecord = new BeanMediaRec();

    private com.bumptech.glide.request.target.SimpleTarget placeholderTarget = new com.bumptech.glide.request.target.SimpleTarget() {
        @Override
        public void onResourceReady(Object resource, com.bumptech.glide.request.animation.GlideAnimation transition) {
        }
    };

    public void setItems(List<Object> its) {
        items = its;
    }
    List<Object> items;
    private boolean useFilePaths;

    public ImageSnaptshotApd(Context ctx) {
        context = ctx;
        screenWidth = DisplayUtil.getScreenWidth(context);
    }

    public ImageSnaptshotApd(Context ctx, int mode, List<Object> its, boolean fitImages, boolean useFilePaths) {
        this(ctx);
        this.mode = mode;
        items = its;
        this.fitImages = fitImages;
        this.useFilePaths = useFilePaths;

    }

    /**
     * width and height are used only by the fitImages path of getView. This method does not call
     * notifyDataSetChanged.
     */
    public void setCursor(Cursor c, int width, int height, boolean fitImages) {
        cursor = c;
        imageHeight = height;
        imageWidth = width;
        this.fitImages = fitImages;
        currentRecord = new BeanMediaRec();
    }

    public void deleteItem(int pos) {
        DBCamStore dbc = DBCamStore.getInstance(context);

        // In file-path mode only the file is deleted. No database record is touched.
        if (useFilePaths) {
            TextPair item = ((TextPair) getItem(pos));
            if(item != null) {
                String path = item.getFirst();
                File file = new File(path);

                if (file.exists()) {
                    file.delete();
                }
            }
        }
        else {
            // getItem can return null here, for example for a record with id 0 in list mode, so
            // such an item is skipped.
            BeanMediaRec rec = ((BeanMediaRec) getItem(pos));
            if (rec != null && rec.getMDID() != 0) {
                dbc.deleteMediaRec(rec.getMDID());

                File file = new File(rec.getMediaPath());
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        // The listener is called even when the item was null and nothing was deleted.
        if (deleteListener != null) {
            deleteListener.onItemDeleted(pos);
        }

    }

    public void setDeleteListener(DeleteListener listener) {
        deleteListener = listener;
    }

    public int getCount() {
        int count = 0;
        if (mode != 1) {
            // The cursor's rows are counted only while the SD card is ready. Otherwise the count
            // is 0 and the gallery shows nothing.
            if (cursor != null && new SDCardTool(context).isSDCardReady()) {
                int cc = cursor.getCount();
                if (cc <= 0) {
                    count = 0;
                } else {
                    count = cc;
                }
            }
        } else {
            if (items == null || items.size() == 0) {
                count = 0;
            } else {
                count = items.size();
            }
        }
        return count;
    }

    public Object getItem(int position) {
        Object item = null;
        if (mode != 1) {
            if (cursor == null) {
                item = null;
            } else {
                // moveToPosition fails for an out-of-range position, which yields null.
                if (cursor.moveToPosition(position)) {
                    item = BeanMediaRec.ReadMediaRecFromDB(cursor);
                } else {
                    item = null;
                }
            }
        } else {
            if (items == null || items.size() == 0) {
                item = null;
            } else {
                if(!useFilePaths) {
                    // List entries are read without a range check, so position must be below
                    // getCount().
                    item = (BeanMediaRec) items.get(position);
                    // A record with id 0 is reported as null.
                    if (((BeanMediaRec) item).getMDID() == 0) {
                        item = null;
                    }
                }
                else {
                    item = (TextPair) items.get(position);
                    if (item == null) {
                        item = null;
                    }
                }
            }
        }
        return item;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Moves the cursor to pos and stores that row in currentRecord. It then loads the image at the
     * given size. If the image can't be loaded, the record is deleted from the database and null
     * is returned, so getView shows the placeholder.
     */
    Bitmap loadCursorThumbnail(int pos, Cursor cursor, int width, int height) {
        Bitmap b = null;
        if (cursor == null) return b;

        if (cursor.moveToPosition(pos)) {
            currentRecord = BeanMediaRec.ReadMediaRecFromDB(cursor);

            if (currentRecord.getMDID() != 0) {
                Bitmap thumb = BitmapCache.load(currentRecord.getMediaPath(), width, height);
                if (thumb != null) {
                    b = thumb;
                } else {
                    DBCamStore dbc = DBCamStore.getInstance(context);
                    dbc.deleteMediaRec(currentRecord.getMDID());
                }
            }
        }

        return b;
    }

    private Bitmap loadRecordThumbnail(Object obj) {
        BeanMediaRec rec = (BeanMediaRec) obj;
        if (rec == null) return null;
        // Loads the bitmap with width and height 0, as in the non-fit paths.
        return BitmapCache.load(rec.getMediaPath(), 0, 0);

    }

    private int screenWidth;

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        View vItem = null;
        if (fitImages) {
            ImageView imgView = new ImageView(context);
            // These sizes come from setCursor and are both 0 until it is called.
            imgView.setLayoutParams(new Gallery.LayoutParams(imageWidth, imageHeight));
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);

            Bitmap bit = loadCursorThumbnail(pos, cursor, imageWidth, imageHeight);
            Log.i("ImageScale", "getView....m_nImgWd:" + imageWidth + ";  m_nImgHi:" + imageHeight);
            if (bit != null) {
                imgView.setImageBitmap(bit);

            } else
                imgView.setImageResource(R.drawable.live_snp);

            imgView.setAdjustViewBounds(true);
            vItem = imgView;

        } else {
            CustomImageView imgView;
            Bitmap bit = null;
            if (mode != 1) {
                bit = loadCursorThumbnail(pos, cursor, 0, 0);

            } else {
                if(!useFilePaths) {
                    bit = loadRecordThumbnail(getItem(pos));
                }
                else {
                    TextPair item = ((TextPair) getItem(pos));
                    if(item != null) {
                        bit = BitmapCache.load(item.getFirst(), 0, 0);
                    }
                }
            }
            if (bit != null) {
                // The view is given the bitmap's own dimensions.
                imgView = new CustomImageView(context, bit.getWidth(), bit.getHeight());
                imgView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
                imgView.setImageBitmap(bit);
            } else {
                // Placeholder sized to the screen width with a 16:9 ratio
                imgView = new CustomImageView(context, screenWidth, (screenWidth * 9) / 16);
                imgView.setImageResource(R.drawable.live_snp);
            }


            vItem = imgView;
        }

        return vItem;
    }

}
