/*
 * Feeds a ListView of alarm records read row by row from a database cursor. Each row shows a
 * message, a time, an unread marker and up to three stored alarm snapshots, looked up on storage
 * by record UID, alarm ID, time and image index 0 to 2. Normal taps mark the record read in
 * DBCamStore and pass the image path to the ItemActionListener. In selection mode, taps flip bits
 * in a per-row mask instead, and deleteSelected later uses that mask to remove image files and,
 * when none remain, the record. setCursor must run before rows can show, and
 * setSelectionMode(true) must come before selectAll, toggleSelection or deleteSelected, which all
 * read the mask.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;

public class CamAlarmRecApd extends BaseAdapter {
    private Context context = null;
    private Cursor cursor = null;
    private SDCardTool sdCardTool = null;
    private ItemActionListener listener = null;

    /**
     * One int per row, sized when selection mode starts. Bit n marks image n of that row, so 0x07
     * selects all three and 5 selects images 0 and 2. It is null outside selection mode.
     */
    int [] selectedBits;
    boolean selectionMode;
    /**
     * Three slots per row, one for each image index, rebuilt on every setCursor.
     */
    Bitmap [] thumbnailCache;
    public CamAlarmRecApd(Context context) {
        this.context = context;
        sdCardTool = new SDCardTool(context);
    }

    public void     setCursor(Cursor cursor) {
        this.cursor = cursor;
        // Any bitmaps held for the previous cursor are recycled before the array is dropped. A
        // fresh array is then sized from the new cursor's count, so 10 rows gives 30 slots.
        if(thumbnailCache != null){
            for(int i = 0; i < thumbnailCache.length; i++){
                if(thumbnailCache[i] != null){
                    if(!thumbnailCache[i].isRecycled()){
                        thumbnailCache[i].recycle();
                    }
                    thumbnailCache[i] = null;
                }
            }
            thumbnailCache = null;
        }
        thumbnailCache = new Bitmap[getCount() * 3];
    }
    public boolean          getSelectionMode() {
        return selectionMode;
    }
    
    public void     setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null cursor and a negative count from it both yield zero rows.
        int cnt = 0;
        if(cursor != null){
            cnt =  cursor.getCount();
            if(cnt < 0){
                cnt = 0;
            }
        }
        return cnt;
    }

    @Override
    public Object getItem(int i) {
        BeanAlamRec rec = null;
        if(cursor != null){
            // Moves the shared cursor, so each call re-reads the record from its database row. A
            // position the cursor can't reach yields null, which getView and deleteSelected treat
            // as no record.
            if(cursor.moveToPosition(i)){
            	rec = BeanAlamRec.ReadAlarmRecFromDB(cursor);
            }
        }
        return rec;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

	/**
	 * Shows one of a row's three images, or hides both the image and its selection mark when the
	 * file for that index is missing. The tag stores row position and bit index so the shared
	 * listeners act on whichever row the recycled view currently shows. anchorView is the row view
	 * whose unread marker markRead hides.
	 */
	void bindThumbnail(final ImageView imgView, final ImageView imgSel, final BeanAlamRec alarmRec, final int imgIndex, final int pos, final View anchorView) {
		String thumbnailPath = sdCardTool.getAlarmImagePath(alarmRec.getUID(), alarmRec.getAlmID(), alarmRec.getAlmTime(), imgIndex);
        File imgFile = new File(thumbnailPath);
        if(imgFile.exists()){
			Glide.with(context).load(imgFile).into(imgView);
			imgView.setTag(R.id.alarm_image_tag, new ImageTag(anchorView, thumbnailPath, alarmRec, pos, imgIndex, imgSel));
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ImageTag imgTag = (ImageTag) view.getTag(R.id.alarm_image_tag);
					if(selectionMode){
						// The row position is clamped into the mask, which was sized when
						// selection mode began and can be shorter than the current list. For
						// example, position 12 with a 10-entry mask acts on entry 9.
						if(imgTag.position < 0){
							imgTag.position = 0;
						}
						
						if(imgTag.position >= selectedBits.length){
							imgTag.position = selectedBits.length - 1;
						}
						
						// Flips this image's bit and swaps the checkmark drawable to match. For
						// example, mask 1 with bitIndex 2 becomes 5 and the mark turns to the
						// selected drawable.
						if ((selectedBits[imgTag.position] & (1 << imgTag.bitIndex)) > 0) {
							selectedBits[imgTag.position] = selectedBits[imgTag.position] & (~(1 << imgTag.bitIndex));
							imgTag.thumbView.setImageResource(R.drawable.sel_n);
						} else {
							selectedBits[imgTag.position] = selectedBits[imgTag.position] | (1 << imgTag.bitIndex);
							imgTag.thumbView.setImageResource(R.drawable.sel_a);
						}
					}else{
						// Outside selection mode, a tap marks the record read before the listener
						// receives the image path.
						markRead(imgTag.alarmRec, imgTag.anchorView);
						if(listener != null){
							listener.onImageAction(selectionMode, imgTag.imagePath);
						}
					}
				}
			});
            imgView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if(!selectionMode){
						// Selection mode is entered through the activity so that its popup menu
						// also appears. This only happens when the live activity instance is the
						// context this adapter was built with.
						CamAlarmView camAlarmView = CamAlarmView.getInstance();
						if(camAlarmView == context){
							camAlarmView.enterSelectionMode();
						}
					}
					return true;
				}
			});
			imgView.setVisibility(View.VISIBLE);

			if(selectionMode){
				// The mark reflects the stored mask so recycled rows show the right state. Rows
				// beyond the mask length show as unselected.
				if(selectedBits != null && selectedBits.length > pos && (selectedBits[pos] & (1 << imgIndex)) > 0) {
					imgSel.setImageResource(R.drawable.sel_a);
				} else {
					imgSel.setImageResource(R.drawable.sel_n);
				}
				imgSel.setVisibility(View.VISIBLE);
			}else{
				imgSel.setVisibility(View.GONE);
			}
        }else{
        	imgSel.setVisibility(View.GONE);
        	imgView.setVisibility(View.GONE);
        }
	}

    /**
     * Removes one image file if it exists and leaves the database record alone.
     */
    public void deleteImage(BeanAlamRec r, int imgIndex) {
		String thumbnailPath = sdCardTool.getAlarmImagePath(r.getUID(), r.getAlmID(), r.getAlmTime(), imgIndex);
        File imgFile = new File(thumbnailPath);
        if(imgFile.exists()){
        	imgFile.delete();
        }
    }
    
    /**
     * Checks image indexes 0, 1 and 2 in order and stops at the first file that exists.
     */
    public boolean hasAnyImage(BeanAlamRec r) {
    	boolean hasImage = false;
		String thumbnailPath = sdCardTool.getAlarmImagePath(r.getUID(), r.getAlmID(), r.getAlmTime(), 0);
        File imgFile = new File(thumbnailPath);
		if(imgFile.exists()){
			hasImage = true;
		}else{
			thumbnailPath = sdCardTool.getAlarmImagePath(r.getUID(), r.getAlmID(), r.getAlmTime(), 1);
	        imgFile = new File(thumbnailPath);
			if(imgFile.exists()){
				hasImage = true;
			}else{
				thumbnailPath = sdCardTool.getAlarmImagePath(r.getUID(), r.getAlmID(), r.getAlmTime(), 2);
		        imgFile = new File(thumbnailPath);
				if(imgFile.exists()){
					hasImage = true;
				}
			}
		}
		return hasImage;
    }
    
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;
        // Reuses the recycled row view when one is given, so every child below is rebound for the
        // current position.
        if(view == null){
            v = View.inflate(context, R.layout.listitem_alarmrec, null);
        }
        TextView tv = (TextView)v.findViewById(R.id.lbAlmMsg);
        TextView tv1 = (TextView)v.findViewById(R.id.lbAlmTime);
        ImageView imgAlmtPic1 = (ImageView)v.findViewById(R.id.imgAlmRec1);
        ImageView imgAlmPic2 = (ImageView)v.findViewById(R.id.imgAlmRec2);
        ImageView imgAlmPic3 = (ImageView)v.findViewById(R.id.imgAlmRec3);
        ImageView imgSel1 = (ImageView)v.findViewById(R.id.imgSel1);
        ImageView imgSel2 = (ImageView)v.findViewById(R.id.imgSel2);
        ImageView imgSel3 = (ImageView)v.findViewById(R.id.imgSel3);
        ImageView imgNotRead = (ImageView)v.findViewById(R.id.imgNotRead);

        BeanAlamRec r = (BeanAlamRec)getItem(i);
    	if(r != null){
    		bindThumbnail(imgAlmtPic1, imgSel1, r, 0, i, v);
    		bindThumbnail(imgAlmPic2, imgSel2, r, 1, i, v);
    		bindThumbnail(imgAlmPic3, imgSel3, r, 2, i, v);
            tv1.setText(r.getAlmTime());
            tv.setText(r.getCamName() + ", " + r.getAlmMsg());
            // The unread marker gets its listener only for new records. For read records the
            // marker is hidden, so it takes no taps.
            imgNotRead.setVisibility(r.isNewRecord() ? View.VISIBLE : View.GONE);
            if(r.isNewRecord()){
            	imgNotRead.setTag(r);
            	imgNotRead.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						BeanAlamRec r = (BeanAlamRec) view.getTag();
						// The tapped marker itself is passed as the view. findViewById on a view
						// returns that view when its own id matches, so markRead hides it
						// directly.
						markRead(r, view);
					}
				});
            }
    	}else{
            // With no record at this position, only the two text fields are cleared.
            tv.setText("");
            tv1.setText("");
    	}
        return v;
    }
    
    public void     setSelectionMode(boolean selMode) {
		// Only a real change rebuilds state. Entering allocates an all-zero mask with one entry
		// per current row, and leaving drops the mask. Both redraw the list so selection marks
		// appear or vanish.
		if(selectionMode != selMode){
			selectionMode = selMode;
			
			if(selectionMode){
				int itemCnt = getCount();
				selectedBits = new int[itemCnt];
				for(int idx = 0; idx < itemCnt; idx++){
					selectedBits[idx] = 0;
				}
				notifyDataSetChanged();
			}else{
				selectedBits = null;
				notifyDataSetChanged();
			}
		}
    }
    
    public void     toggleSelection(int position, View v) {
		// Row taps select or clear a whole row. Any nonzero mask, even a partial one such as 2,
		// becomes 0, and 0 becomes 0x07. The marks are updated on the tapped row view directly
		// rather than by redrawing the list.
		if(selectionMode && position < selectedBits.length){
			if (selectedBits[position] == 0) {
				selectedBits[position] = 0x07;
			} else {
				selectedBits[position] = 0;
			}
			
			ImageView imgSel1 = (ImageView)v.findViewById(R.id.imgSel1);
	        ImageView imgSel2 = (ImageView)v.findViewById(R.id.imgSel2);
	        ImageView imgSel3 = (ImageView)v.findViewById(R.id.imgSel3);
			if (selectedBits[position] == 0) {
				imgSel1.setImageResource(R.drawable.sel_n);
				imgSel2.setImageResource(R.drawable.sel_n);
				imgSel3.setImageResource(R.drawable.sel_n);
			} else {
				imgSel1.setImageResource(R.drawable.sel_a);
				imgSel2.setImageResource(R.drawable.sel_a);
				imgSel3.setImageResource(R.drawable.sel_a);
			}
		}
    }
    
    public void     selectAll() {
    	if(selectionMode){
    		for(int idx = 0; idx < selectedBits.length; idx++){
    			// 0x07 sets all three image bits of every row; the redraw shows the marks.
    			selectedBits[idx] = 0x07;
    		}
    		notifyDataSetChanged();
    	}
    }
    
    public void     deleteSelected() {
    	if(selectionMode){
    		DBCamStore store = DBCamStore.getInstance(context);
    		// For each marked row, deletes the image files for the set bits. It then deletes the
    		// database record when all three bits were set or when no image file remains; mask 3
    		// deletes images 0 and 1 and keeps the record if image 2 still exists. The cursor is
    		// not reloaded here, so the caller must refresh the list afterwards.
    		for(int i = 0; i < selectedBits.length; i++){
    			if(selectedBits[i] != 0){
    				BeanAlamRec r = (BeanAlamRec) getItem(i);
    				if(r != null){
    					if((selectedBits[i] & 1) > 0){
    						deleteImage(r, 0);
    					}
    					if((selectedBits[i] & 2) > 0){
    						deleteImage(r, 1);
    					}
    					if((selectedBits[i] & 4) > 0){
    						deleteImage(r, 2);
    					}
    					if(selectedBits[i] == 7){
    						store.deleteAlarmRec(r.getAlmID());
    					}else{
        					if(!hasAnyImage(r)){
        						store.deleteAlarmRec(r.getAlmID());
        					}
    					}
    				}
    			}
    		}
    	}
    }
    
    public boolean  onItemClicked(int position, View view) {
    	BeanAlamRec r = (BeanAlamRec) getItem(position);
    	boolean fnd = false;
    	// Records with alarm ID 0 are never marked read from a row tap.
    	if(r != null && (r.getAlmID() != 0)){
    		fnd = markRead(r, view);
    	}
    	return fnd;
    }
    
    /**
     * Returns true only when the record was new. The read flag is saved by passing the whole
     * record to insertAlarmRec. The unread marker is looked up inside vc, so vc must be the row
     * view or the marker itself.
     */
    public boolean markRead(BeanAlamRec r, View vc) {
    	boolean fnd = false;
    	if(r.isNewRecord()){
    		fnd = true;
    		r.SetRecordReaded(true);
    		DBCamStore.getInstance(context).insertAlarmRec(r);
    		ImageView imgNotRead = (ImageView)vc.findViewById(R.id.imgNotRead);
    		imgNotRead.setVisibility(View.GONE);
    	}
    	return fnd;
    }
    
    /**
     * Per-image context stored as a view tag, so the shared click listener knows which row, which
     * image bit and which checkmark view to update.
     */
    class ImageTag {
    	View        anchorView;
    	String      imagePath;
    	BeanAlamRec alarmRec;
    	int         position;
    	int         bitIndex;
    	ImageView   thumbView;
    	ImageTag(View vew, String path, BeanAlamRec r, int pos, int bi, ImageView view) {
    		anchorView = vew;
    		imagePath = path;
    		alarmRec = r;
    		position = pos;
    		bitIndex = bi;
    		thumbView = view;
    	}
    }
    
    /**
     * Called on image taps. CamAlarmView only acts when selectionMode is false.
     */
    public interface ItemActionListener {
    	void onImageAction(boolean selectionMode, String imagePath);
    }
}
