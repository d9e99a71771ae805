/*
 * Pages full-screen through a list of records passed in the launching intent, starting at a given
 * index. For snapshots the list holds BeanMediaRec items. For alarms it holds TextPair items,
 * whose first value is a file path and whose second is the detail text, and is_alarm_rec selects
 * which cast updateDetail and the share action use. onCreate binds the views, reads the extras and
 * calls updateTitle, which styles the bar and then builds the gallery through updateGallery.
 * Deletion goes through the adapter, and the onItemDeleted callback removes the entry, moves the
 * index and rebuilds, or closes the screen when nothing is left.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindDrawable;
import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.CustomGallery.CustomGallery;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;
import java.util.List;

public class CamSnapshotViewItem_HDPro extends Activity implements AdapterView.OnItemLongClickListener,AdapterView.OnItemSelectedListener, ImageSnaptshotApd.DeleteListener {

    /**
     * Returned by ButterKnife.bind in onCreate and released in onDestroy.
     */
    private Unbinder unbinder;

    @BindView(R.id.btnBack)
    ImageButton m_btnBack;
    @BindView(R.id.lbSehCamera)
    TextView m_lbTitle;
    @BindView(R.id.lbImgDetail)
    TextView m_lbDetail;
    @BindView(R.id.btnReSeh)
    ImageButton m_btnDel;
    @BindView(R.id.layTitle)
    RelativeLayout m_layTitle;
    @BindView(R.id.gyShow)
    CustomGallery m_gyShow;

    @BindDrawable(R.drawable.file_del)
    Drawable m_imgDel;
    @BindDrawable(R.drawable.back)
    Drawable m_imgBack;

    @BindString(R.string.str_Snapshot)
    String m_strTitle;
    @BindString(R.string.str_Alarm)
    String m_strAlarm;

    private ImageSnaptshotApd galleryAdapter;

    /**
     * Passed to the adapter by updateGallery; onItemDeleted removes entries from it and passes it
     * again.
     */
    private List<Object> recordList;
    private boolean isAlarm;

    /**
     * The position on screen; set from the extras, by onItemSelected and by onItemDeleted, and
     * read by delete and updateDetail.
     */
    private int currentIndex;

    @OnClick(R.id.btnReSeh)
    public void onBtnDelClicked(){
        // Only asks the adapter to delete; this activity's list and index change in onItemDeleted,
        // registered as the adapter's DeleteListener in updateGallery.
        if(galleryAdapter != null){
            galleryAdapter.deleteItem(currentIndex);
        }    }
    @OnClick(R.id.btnBack)
    public void onBtnBackClicked(){
        finish();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_snapshot_item_view);
        // Binding has to follow setContentView so the annotated views can be found.
        unbinder = ButterKnife.bind(this);

        Bundle bundle = getIntent().getExtras();
        // Without extras, recordList stays null and currentIndex stays 0, and the adapter is then
        // built with a null list.
        if (bundle != null) {
            recordList = (List<Object>)bundle.getSerializable("bean_recs");
            currentIndex = bundle.getInt("bean_rec_index",0);
            // Read from the intent rather than the bundle; the launching screen puts its bundle
            // into the intent's extras, so both hold the same value.
            isAlarm = getIntent().getBooleanExtra("is_alarm_rec",false);
        }

        updateTitle();
    }

    private void updateTitle(){
        // Only the P2P live cam build gets the alternate top bar background.
        if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM) {
            m_layTitle.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
        }
        if(!isAlarm){
            m_lbTitle.setText(m_strTitle);
        }else {
            m_lbTitle.setText(m_strAlarm);
        }
        m_btnDel.setImageDrawable(m_imgDel);
        m_btnBack.setImageDrawable(m_imgBack);

        updateGallery();

    }

    private void updateGallery(){
        // The first call creates the adapter and moves the gallery to currentIndex; later calls,
        // made after a delete, hand over the shortened list and refresh the detail line.
        if(null == galleryAdapter){

            galleryAdapter = new ImageSnaptshotApd(this, 1, recordList,false,isAlarm);
            galleryAdapter.setDeleteListener(this);
            m_gyShow.setAdapter(galleryAdapter);

            m_gyShow.setSelection(currentIndex);

            m_gyShow.setVerticalFadingEdgeEnabled(false);
            m_gyShow.setHorizontalFadingEdgeEnabled(false);
            m_gyShow.setOnItemSelectedListener(this);
            m_gyShow.setOnItemLongClickListener(this);
        }else{
            galleryAdapter.setItems(recordList);
            galleryAdapter.notifyDataSetChanged();
            updateDetail();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    private void updateDetail(){
        if(galleryAdapter != null){
            // isAlarm decides how items are cast; an item of the other type would throw
            // ClassCastException.
            if(!isAlarm){
                BeanMediaRec rec = (BeanMediaRec)galleryAdapter.getItem(currentIndex);
                if(rec != null){
                    m_lbDetail.setText(rec.getMediaTime());
                }else{
                    m_lbDetail.setText("");
                }
            }else{
                TextPair item = (TextPair)galleryAdapter.getItem(currentIndex);
                if(item != null){
                    m_lbDetail.setText(item.getSecond());
                }else {
                    m_lbDetail.setText("");
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        currentIndex = position;
        updateDetail();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The share menu needs at least one record; its single entry is index 0 in the handler
        // below.
        if(galleryAdapter != null && recordList != null && recordList.size() >= 1){
            String[] fileItems = {getResources().getString(R.string.str_ActionShare)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(isAlarm ? m_strAlarm : m_strTitle).setItems(fileItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which){
                        case 0:
                            if(!isAlarm){
                                // A snapshot is shared from its media path only when its ID is
                                // non-zero; an alarm item is shared from TextPair's first value.
                                // In both cases the file must exist.
                                BeanMediaRec rec = (BeanMediaRec)galleryAdapter.getItem(position);
                                if (rec.getMDID() != 0){
                                    File f = new File(rec.getMediaPath());
                                    if (f.exists())
                                        SDCardTool.shareFile(CamSnapshotViewItem_HDPro.this, f);
                                }
                            }else{
                                TextPair item = (TextPair)galleryAdapter.getItem(position);
                                if(item != null){
                                    File f = new File(item.getFirst());
                                    if (f.exists())
                                        SDCardTool.shareFile(CamSnapshotViewItem_HDPro.this, f);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }).setNegativeButton(getString(R.string.str_Cancel), null);
            Dialog dialog = builder.create();
            // The dialog is not shown once the activity is finishing, since a window cannot be
            // shown for it then.
            if (!isFinishing()) {
                dialog.show();
            }
        }
        return false;
    }

    @Override
    public void onItemDeleted(int position) {
        // Null lists and out-of-range positions are ignored.
        if(recordList != null && galleryAdapter != null && position >= 0 && position < recordList.size()){
            recordList.remove(position);
            // Keeps the index at the deleted slot, which now holds the following record; after the
            // last record it moves to the one before.
            currentIndex = Math.min(position, recordList.size() - 1);
            // With 3 records, deleting index 2 gives min(2, 1) = 1. Deleting the only record gives
            // min(0, -1) = -1, and the screen finishes instead of rebuilding.
            if(recordList.size() > 0){
                updateGallery();
            }else{
                finish();
            }
        }
    }
}
