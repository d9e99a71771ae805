/*
 * Binds one row of recorded media to its views. The view type given at construction picks between
 * a media layout and an alarm layout, and the constructor looks up only that layout's views. So
 * render2 expects a non-alarm holder and renderAlarm a type 3 holder. render2 reads either a local
 * database record or an SD card file entry, depending on sdCardFile, and for running downloads
 * asks the camera device for its task to show progress. renderAlarm loads three alarm snapshots
 * with Glide in the background and drops any result that arrives after the holder was bound to
 * another record.
 */
package com.zenvonia.p2pComm.tools.SectionedRecyclerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.MediaDownloadTask;
import com.zenvonia.p2pComm.P2PDataRecFileItem;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.BitmapCache;
import com.zenvonia.p2pComm.tools.DateTimeTools;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;

public class CustomItemViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    /**
     * Fixed for the holder's lifetime; it decides which class render2 casts its argument to.
     */
    private final boolean sdCardFile;
    /**
     * The value 3 selects the alarm layout; any other value selects the media layout.
     */
    private int viewType = 0;
    /**
     * Set only for the media layout; alarm holders use alarmContainer instead.
     */
    View container;

    TextView titleView;
    private TextView timeView;
    public ImageView imageView;
    private ImageView playIcon;
    private ImageView selectIcon;
    public ImageView moreIcon;
    private ProgressBar progressBar;

    /**
     * These four views are set only for type 3 holders and stay null otherwise.
     */
    public LinearLayout alarmContainer;
    public ImageView alarmImage1;
    public ImageView alarmImage2;
    public ImageView alarmImage3;

    /**
     * The last media record bound by render2; loadThumbnail reads it, so it must be set before
     * that call.
     */
    BeanMediaRec mediaRec = null;
    /**
     * The record currently bound; Glide callbacks compare against it to ignore images for an
     * earlier record.
     */
    private BeanAlamRec alarmRec = null;

    /**
     * Stored only for alarm holders; loadAlarmImage does nothing while it is null.
     */
    CustomSectionedAdapter adapter = null;
    /**
     * Camera used to find download tasks; render2 replaces it when it is null or belongs to a
     * different camera than the record.
     */
    private CamDevice downloader;

    /**
     * Created only for alarm holders, where it builds the snapshot file paths.
     */
    private SDCardTool sdCardTool = null;

    // viewType 3 uses the alarm record layout, every other type the media layout.
    public CustomItemViewHolder(Context context, View itemView, int width, boolean sdCardFile,
                                final CamDevice downloader, final int type, CustomSectionedAdapter adapter) {
        super(itemView);
        this.context = context;
        this.sdCardFile = sdCardFile;
        this.downloader = downloader;
        this.viewType = type;

        if ( this.viewType != 3 ) {
            container = (RelativeLayout) itemView.findViewById(R.id.container);
            titleView = (TextView) itemView.findViewById(R.id.title);
            imageView = (ImageView) itemView.findViewById(R.id.imgShow);
            playIcon = (ImageView) itemView.findViewById(R.id.imgPlay);
            selectIcon = (ImageView) itemView.findViewById(R.id.imgSel);
            moreIcon = (ImageView) itemView.findViewById(R.id.imgMore);
            progressBar = (ProgressBar) itemView.findViewById(R.id.prgBar);
            ViewGroup.LayoutParams layoutParam = imageView.getLayoutParams();
            // The thumbnail takes half the given width minus 20 with a 16:9 height; for example,
            // width 1080 gives 520 by 292 after integer division.
            layoutParam.width = width / 2 - 20;
            layoutParam.height = layoutParam.width * 9 / 16;
            imageView.setLayoutParams(layoutParam);
        }else{
            // The alarm layout uses the same container id but is cast to LinearLayout, so that
            // view must be a LinearLayout in the alarm item layout.
            alarmContainer = (LinearLayout) itemView.findViewById(R.id.container);
            titleView = (TextView) itemView.findViewById(R.id.lbAlmType);
            timeView = (TextView) itemView.findViewById(R.id.lbAlmTime);
            alarmImage1 = (ImageView) itemView.findViewById(R.id.imgAlmRec1);
            alarmImage2 = (ImageView) itemView.findViewById(R.id.imgAlmRec2);
            alarmImage3 = (ImageView) itemView.findViewById(R.id.imgAlmRec3);
            // Each of the three snapshots gets the same half-width, 16:9 size as a media
            // thumbnail.
            setImageSize(alarmImage1, width);
            setImageSize(alarmImage2, width);
            setImageSize(alarmImage3, width);
            this.adapter = adapter;
            sdCardTool = new SDCardTool(this.context);
        }
    }

    void setImageSize(ImageView view, int width){
        // Widths below 40 make the computed width zero or negative.
        ViewGroup.LayoutParams layoutParam = view.getLayoutParams();
        layoutParam.width = width / 2 - 20;
        layoutParam.height = layoutParam.width * 9 / 16;
        view.setLayoutParams(layoutParam);
    }

    /*
        sdCardFile: the item is a P2PDataRecFileItem from the device's SD card,
        otherwise it is a BeanMediaRec from the local database.
     */
    public void render2(Object o, boolean showSelectedIcon){
            // The argument is cast according to sdCardFile, so passing the other kind of object
            // throws ClassCastException.
            Log.i("Recycler", "ItemHolder...render()...m_bSDCardFile:" + sdCardFile);
            if (!this.sdCardFile) {
                if ( this.viewType != 3 ) {
                    mediaRec = (BeanMediaRec) o;
                    // loadThumbnail returns null only for a record with MDID 0; otherwise it has
                    // already fallen back to the placeholder image.
                    Bitmap bitmap = loadThumbnail(0, 0);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.img_cam_spl));
                    }
                    // For a record with MDID 0, the title, play icon and select image are left as
                    // an earlier binding of this recycled view set them.
                    if (mediaRec.getMDID() != 0) {
                        // Type 0 hides the play icon and shows only the time, type 1 adds the file
                        // size, and type 2 follows the download state.
                        switch (mediaRec.getMediaType()) {
                            case 0:
                                playIcon.setVisibility(View.GONE);
                                titleView.setText(mediaRec.getMediaTime());
                                break;
                            case 1: {
                                playIcon.setVisibility(View.VISIBLE);
                                File file = new File(mediaRec.getMediaPath());
                                if (file.exists()) {
                                    // Bytes are divided by 1024 squared; for example, a 3145728
                                    // byte file shows as 3.00MB under the time.
                                    float size = ((float) file.length()) / (1024 * 1024);
                                    titleView.setText(String.format("%s\n%.2fMB", mediaRec.getMediaTime(), size));
                                } else {
                                    titleView.setText("");
                                }
                                break;
                            }
                            case 2:
                                playIcon.setVisibility(View.VISIBLE);
                                imageView.setVisibility(View.VISIBLE);
                                moreIcon.setVisibility(View.VISIBLE);
                                // Stays false unless a live download task is found, and false
                                // selects the zero-progress display below.
                                boolean hadDownloadInfo = false;
                                Log.i("Recycler", "ItemHolder...render()...m_MediaRec.getStatus(): " + mediaRec.getStatus());
                                // status 0: download still running
                                if ( mediaRec.getStatus() == BeanMediaRec.REC_DOWNLOAD_RUN) {
                                    Log.i("Recycler", "ItemHolder...render()...REC_DOWNLOAD_RUN");
                                    progressBar.setVisibility(View.VISIBLE);
                                    MediaDownloadTask pTask = null;
                                    // The cached camera is reused only when its id matches the
                                    // record's; a fresh lookup may give null, and the null check
                                    // below covers that.
                                    if (downloader == null || downloader.getCamId() != mediaRec.getCamID()) {
                                        downloader = CamManager.getInstance().findCamById(mediaRec.getCamID());
                                    }
                                    if (downloader != null) {
                                        // The task is found by the value of getCamName rather than
                                        // by the camera id.
                                        pTask = downloader.findDownloadTask(mediaRec.getCamName());
                                        if (pTask != null) {
                                            hadDownloadInfo = true;
                                            // This source-path title is always overwritten by one
                                            // of the two texts set below.
                                            titleView.setText(pTask.getSrcPath());
                                            progressBar.setMax(pTask.getFileSize());
                                            // The bar max is the file size while progress is
                                            // divided by 1024, so both must be in the same unit
                                            // for the bar to fill.
                                            progressBar.setProgress(pTask.getProgress() / 1024);
                                            float size = (float) pTask.getFileSize();
                                            // The left figure is progress divided by 1024 and the
                                            // right one the file size as returned; for example,
                                            // progress 524288 shows 512.00KB.
                                            String strProgress = String.format("%.2fKB / %.2fKB", pTask.getProgress() / 1024.0F, size);
                                            // States up to 2 show the progress text; any higher
                                            // state shows the timeout message instead.
                                            if (pTask.getState() <= 2) {
                                                titleView.setText(strProgress);
                                            } else {
                                                titleView.setText(context.getString(R.string.str_SDCardFile_Download_Timeout));
                                            }
                                        }
                                    }

                                    if (hadDownloadInfo == false) {
                                        // This title is overwritten two lines later; getSevID
                                        // supplies both the bar maximum and the total shown.
                                        titleView.setText(mediaRec.getCamName());
                                        progressBar.setMax(mediaRec.getSevID());
                                        progressBar.setProgress(0);
                                        float size = (float) mediaRec.getSevID();
                                        titleView.setText(String.format("0.0KB / %.2fKB", size));
                                    }

                                } else {
                                    Log.i("Recycler", "ItemHolder...render()...REC_DOWNLOAD_OK");
                                    // Any status other than running is treated as finished: the
                                    // size comes from the file on disk and the bar is hidden.
                                    File file = new File(mediaRec.getMediaPath());
                                    if (file.exists()) {
                                        float size = ((float) file.length()) / (1024 * 1024);
                                        titleView.setText(String.format("%s\n%.2fMB", DateTimeTools.formatDateTime(mediaRec.getRecTime()), size));
                                    } else {
                                        titleView.setText("");
                                    }
                                    progressBar.setVisibility(View.GONE);
                                }
                                break;

                        }
                        // A positive tag marks the record as selected; brightness 0 resets any
                        // level a recycled view still carries.
                        if (mediaRec.tag > 0) {
                            selectIcon.setImageResource(R.drawable.sel_a);
                            BitmapCache.setBrightness(imageView, 80);
                        } else {
                            selectIcon.setImageResource(R.drawable.sel_n);
                            BitmapCache.setBrightness(imageView, 0);
                        }
                    }
                }
            } else {
                // SD card entries always show the recording placeholder, since no thumbnail is
                // loaded for them.
                moreIcon.setVisibility(View.VISIBLE);
                playIcon.setVisibility(View.VISIBLE);

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.img_rec_spl));

                P2PDataRecFileItem pDataRec = (P2PDataRecFileItem)o;
                if ( pDataRec != null ) {
                    // Size divided by 1024 is labelled MByte; for example, a Size of 2048 shows as
                    // 2.00MByte.
                    float size = (float)pDataRec.Size / (float) 1024;
                    titleView.setText(String.format("%s, %.2fMByte", pDataRec.NamePath, size));
                    if (pDataRec.tag > 0) {
                        selectIcon.setImageResource(R.drawable.sel_a);
                        // Selected SD card entries are brightened by 10, not by the 80 used for
                        // local records.
                        BitmapCache.setBrightness(imageView, 10);
                    } else {
                        selectIcon.setImageResource(R.drawable.sel_n);
                        BitmapCache.setBrightness(imageView, 0);
                    }
                }else{
                    titleView.setText("");
                }
            }

            // Runs on every path, so a recycled row always follows the current selection mode.
            selectIcon.setVisibility(showSelectedIcon ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds only local records on type 3 holders; any other holder ignores the call.
     */
    public void renderAlarm(Object o, int width, int height){
        if (!this.sdCardFile) {
            if ( this.viewType == 3 ) {
                alarmRec = (BeanAlamRec) o;
                // The flag is cleared first, so it becomes true only when a snapshot actually
                // loads for this record.
                alarmRec.setHaveAlarmImage(false);

                if (alarmRec != null) {
                    timeView.setText(DateTimeTools.formatDateTime(alarmRec.getRecDate()));
                    // The camera name and the alarm message are separated by two tab characters.
                    titleView.setText(alarmRec.getCamName() + "\t\t" + alarmRec.getAlmMsg());
                    // Indices 0 to 2 choose which of the record's saved snapshots each image view
                    // shows.
                    loadAlarmImage(alarmImage1, alarmRec, 0, width, height);
                    loadAlarmImage(alarmImage2, alarmRec, 1, width, height);
                    loadAlarmImage(alarmImage3, alarmRec, 2, width, height);
                } else {
                    titleView.setText("");
                    timeView.setText("");
                }
            }
        }
    }

    // Loads the alarm snapshot with the given index from local storage, if it exists.
    private void loadAlarmImage(final ImageView imageView, final BeanAlamRec alarmRec, int index, int width, int height){
        // Without an adapter nothing is loaded, and the view keeps whatever it showed before.
        if ( alarmRec != null && adapter != null ) {
            // SDCardTool builds the path from the record's UID, alarm id, alarm time and snapshot
            // index.
            String path = sdCardTool.getAlarmImagePath(alarmRec.getUID(), alarmRec.getAlmID(), alarmRec.getAlmTime(), index);
            Log.i("Recycler", "ItemHolder...setupAlarmRecImageShow..path:" + path);
            File file = new File(path);
            if (file.exists()) {
                // Glide decodes in the background and calls back later, by which time the holder
                // may be bound to another record.
                Glide.with(context).load(file)
                        .asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                        // The identity check against the currently bound record discards late
                        // images, so a recycled row never shows another record's snapshot.
                        if (bitmap != null && CustomItemViewHolder.this.alarmRec == alarmRec) {
                            Log.i("Recycler", "ItemHolder...renderAlarmImage...onResourceReady");
                            imageView.setImageBitmap(bitmap);
                            alarmRec.setHaveAlarmImage(true);
                        }
                    }
                });
            } else {
                // Clears the view so a recycled row does not keep the previous record's snapshot.
                imageView.setImageBitmap(null);
            }
        }
    }

    /**
     * Reads the bound mediaRec, so render2 must set it first; the result is null when MDID is 0.
     */
    Bitmap loadThumbnail(int width, int height){
        Bitmap bitmap = null;
        if (mediaRec.getMDID() != 0) {
            // Snapshots load from their own path at the requested size; other types load the path
            // with .jpg appended, always at 0 by 0.
            if (mediaRec.getMediaType() == BeanMediaRec.REC_TYPE_SNAPSHOT) {
                bitmap = BitmapCache.load(mediaRec.getMediaPath(), width, height);
            } else {
                bitmap = BitmapCache.load(mediaRec.getMediaPath() + ".jpg", 0, 0);
            }
            // A missing or unreadable image falls back to the bundled camera placeholder.
            if (bitmap == null)
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_cam_spl);
        }
        return bitmap;
    }
}
