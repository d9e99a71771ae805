/*
 * Adapter that shows media records from a database cursor, one row per record. getItem moves the
 * cursor and reads a BeanMediaRec. getView renders the record either as a running SD card
 * download, with progress from the camera's matching download task, or as a finished file with its
 * name, size and time. setCursor only stores the cursor and does not notify the list, so the
 * caller must.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.MediaDownloadTask;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.BitmapCache;

import java.io.File;

public class CamRecFilesApd extends BaseAdapter {
    private Cursor cursor = null;
    private Context context = null;
    /**
     * The last camera looked up, reused across rows while download rows share a camera ID.
     */
    private CamDevice camera = null;

    public CamRecFilesApd( Context context ){
        this.context = context;
    }

    public void setCursor( Cursor cursor ){
        this.cursor = cursor;
    }

    @Override
    public int getCount() {
        // A null cursor or a non-positive count both give an empty list.
        if( cursor != null ){
            int nCnt = cursor.getCount();
            return nCnt <= 0 ? 0 : nCnt;
        } else
            return 0;
    }

    @Override
    public Object getItem(int pos) {
        // Returns null when there is no cursor or the position cannot be reached.
        if( cursor != null && cursor.moveToPosition(pos) )
        {
            return BeanMediaRec.ReadMediaRecFromDB(cursor);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        // A new row is inflated every time; the recycled view passed in is not reused.
        view = LayoutInflater.from(context).inflate(R.layout.lstitem_rec, null);

        ImageView imgLogo = (ImageView)view.findViewById(R.id.imgRecLogo);
        TextView lbMoveDetLevel = (TextView)view.findViewById(R.id.lbMoveDetLevel);
        TextView lbRecFile = (TextView)view.findViewById(R.id.lbRecFile);
        TextView lbItemStatus = (TextView)view.findViewById(R.id.lbItemStatus);
        ProgressBar prgItem = (ProgressBar)view.findViewById(R.id.prgDownload);

        boolean bDownloadInfoSet = false;
        BeanMediaRec item = (BeanMediaRec)getItem(pos);
        if( item != null){
            // media type 2 with status 0 is a file still being downloaded
            bDownloadInfoSet = item.getMediaType() == BeanMediaRec.REC_TYPE_SDDOWNLOAD ? (item.getStatus() == BeanMediaRec.REC_DOWNLOAD_RUN) : false;
            if( bDownloadInfoSet ) {
                if( camera == null || camera.getCamId() != item.getCamID() ) {
                    camera = CamManager.getInstance().findCamById(item.getCamID());
                }
                boolean bTaskFound = false;
                if( camera != null ) {
                    // The task is found by the record's camera name field, not by camera ID.
                    MediaDownloadTask dnTask = camera.findDownloadTask(item.getCamName());
                    if( dnTask != null ) {
                        lbMoveDetLevel.setText(dnTask.getSrcPath());

                        // The file size is in KB, while progress is in bytes and is
                        // divided by 1024. For example, 2048 bytes of a 10 KB file shows "2.00KB /
                        // 10.00KB".
                        prgItem.setMax(dnTask.getFileSize());
                        prgItem.setProgress(dnTask.getProgress() / 1024);

                        float fileSize = dnTask.getFileSize();
                        String strDown = String.format("%.2fKB / %.2fKB", dnTask.getProgress() / 1024.0f, fileSize);
                        // A task state above 2 replaces the size text with the timeout message.
                        lbRecFile.setText(dnTask.getState() > 2 ? context.getString(R.string.str_SDCardFile_Download_Timeout) : strDown);
                        bTaskFound = true;
                    }
                }

                // With no matching task, the record's own fields stand in: SevID serves as the
                // total size in KB and progress starts at 0.
                if( !bTaskFound ) {
                    lbMoveDetLevel.setText(item.getCamName());
                    prgItem.setMax(item.getSevID());
                    prgItem.setProgress(0);

                    lbRecFile.setText(String.format("0.0KB / %.2fKB", (float) item.getSevID()));
                }
            } else {
                String recFileName = item.getMediaPath();
                File recFile = new File(recFileName);
                recFileName = recFile.getName();
                if( recFile.exists() ) {
                    // Size in MB from the byte length; 3,145,728 bytes shows ", 3.00MB". A missing
                    // file shows only its name.
                    float fileSize = recFile.length() / (1024f * 1024f);
                    recFileName += String.format(", %.2fMB", fileSize);
                }

                lbMoveDetLevel.setText(item.getCamName());
                lbRecFile.setText(recFileName);
                lbItemStatus.setText(item.getMediaTime());
            }

            if( item.getMediaType() == BeanMediaRec.REC_TYPE_RECORD ||
                    item.getMediaType() == BeanMediaRec.REC_TYPE_SDDOWNLOAD ) {
                // The thumbnail is a .jpg next to the media file, loaded at 80 by 80; if it cannot
                // be loaded, the image keeps its layout default.
                Bitmap bm = BitmapCache.load(item.getMediaPath() + ".jpg", 80, 80);
                if( bm != null )
                    imgLogo.setImageBitmap(bm);
            }
        }

        // Download rows show the progress bar in place of the status text; a null item falls to
        // the else branch.
        if( bDownloadInfoSet ) {
            prgItem.setVisibility(View.VISIBLE);
            lbItemStatus.setVisibility(View.GONE);
        } else {
            prgItem.setVisibility(View.GONE);
            lbItemStatus.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
