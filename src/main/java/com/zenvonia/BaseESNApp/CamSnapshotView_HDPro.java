/*
 * Lists snapshot records in a two-column grid, grouped into sections by a sectioned adapter over a
 * database cursor and filtered by the chosen camera. onResume queries and either builds the
 * adapter and grid or feeds the existing adapter the new cursor. onStop closes the cursor and
 * drops the adapter, so the next onResume builds both again. The edit button toggles a selection
 * mode that the delete button acts on. In normal mode a tap opens CamSnapshotViewItem_HDPro with
 * the tapped record's section list and its index within it.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SectionedRecyclerView.CustomSectionedAdapter;
import com.zenvonia.p2pComm.tools.SectionedRecyclerView.SectionedSpanSizeLookup;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class CamSnapshotView_HDPro extends Activity implements View.OnClickListener,
                                                               CameraDialogHelper.SelectionCallback,
                                                               CustomSectionedAdapter.OnItemActionListener {

    private CameraDialogHelper camPicker = new CameraDialogHelper();

    private DBCamStore dbStore = null;
    Cursor cursor = null;
    private ImageView searchButton;
    private ImageView editButton;
    private ImageView deleteButton;
    /**
     * 0 means all cameras, matching camName's initial all-cameras title.
     */
    private int camId = 0;
    private CustomSectionedAdapter sectionAdapter;
    RecyclerView recyclerView = null;
    private RelativeLayout titleLayout;
    /**
     * Only updateData passes this name to the adapter; the adapter built in reloadData's first
     * branch does not receive it.
     */
    private String camName = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_snapshot_view_hdpro);

        dbStore = DBCamStore.getInstance(this);
        camName = getString(R.string.str_Title_AllCam);
        initViews();
    }

    private void initViews(){
        titleLayout = (RelativeLayout)findViewById(R.id.layTitle);
        recyclerView = (RecyclerView)findViewById(R.id.vwRecycler);
        searchButton = (ImageView)findViewById(R.id.btnReSeh);
        editButton = (ImageView)findViewById(R.id.btnEdit);
        deleteButton = (ImageView) findViewById(R.id.btnDel);

        searchButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        if (AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM) {
            titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadData();
    }

    private void reloadData(){
        closeCursor();
        // The old cursor is closed before re-querying for the current camera.
        cursor = dbStore.queryMediaRecords(BeanMediaRec.REC_TYPE_SNAPSHOT, camId);

        Log.i("CheckAlarm", "showCurretnAlarmRecords...m_AdpAlarm.Null:" + Boolean.toString(sectionAdapter == null) + ";  Cursor.count:" + cursor.getCount());

        // This branch runs after onCreate and again after every onStop, since onStop drops the
        // adapter.
        if (sectionAdapter == null) {
            sectionAdapter = new CustomSectionedAdapter(this, cursor, new Date(), 1);
            sectionAdapter.setOnItemActionListener(this);

            recyclerView.setAdapter(sectionAdapter);

            GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
            // The span lookup takes both adapter and layout manager to decide each cell's width
            // within the two columns.
            layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(sectionAdapter, layoutManager));
            recyclerView.setLayoutManager(layoutManager);
        } else {
            sectionAdapter.updateData(camName, cursor, new Date());
            sectionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With the cursor closed here, dropping the adapter makes onResume build a new one rather
        // than update one still holding the closed cursor.
        sectionAdapter = null;
        closeCursor();
    }

    private void closeCursor(){
        if (cursor != null){
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public void onCameraSelected(int camID, String camTitle) {
        if(camID >= 0) {
            camId = camID;
            camName = camTitle;

            // For all cameras, a title longer than two characters after trimming loses its first
            // and last characters, e.g. a five-character title keeps its middle three; the trim
            // only governs the check, not the cut.
            if(camId == 0 && camName.trim().length() > 2) {
                camName = camName.substring(1, camName.length() - 1);
            }

            reloadData();
        }
    }

    @Override
    public void onSelectionCancelled() {

    }

    @Override
    public void onAuthorized() {

    }

    @Override
    public void onDenied() {

    }

    @Override
    public void onClick(View v) {
        if(v == searchButton){

            camPicker.showCameraSelector(getResources().getString(R.string.str_Cam),
                    getResources().getString(R.string.str_AllCam), this, this, false);

        }else if(v == editButton){

            // Visibility is set from the mode before the toggle: leaving edit mode hides delete,
            // entering it shows delete.
            deleteButton.setVisibility(sectionAdapter.isEditMode() ? View.GONE : View.VISIBLE);

            // Leaving edit mode clears the selection state and re-queries; entering it only
            // redraws.
            if(sectionAdapter.isEditMode()){
                sectionAdapter.setChecked(false);
                reloadData();
            }else{
                sectionAdapter.setChecked(true);
                sectionAdapter.notifyDataSetChanged();
            }

        }else if(v == deleteButton){

            // After deleting the selected records, the screen leaves edit mode, hides delete and
            // re-queries so the grid matches the store.
            sectionAdapter.deleteSelected(null);
            sectionAdapter.setChecked(false);

            deleteButton.setVisibility(View.GONE);

            reloadData();

        }
    }

    @Override
    public void onItemClick(View v, int section, int rel_pos) {
        if(sectionAdapter.isEditMode()){
            sectionAdapter.toggleSelection(v, section, rel_pos);
        }else{
             // The viewer gets only the tapped record's section and its position in it, so paging
             // stays inside that section; is_alarm_rec false makes it treat items as BeanMediaRec.
             // A record with ID 0 opens nothing.
             List records = sectionAdapter.getSectionList(section);
             int idx = rel_pos;
            BeanMediaRec rec = (BeanMediaRec)sectionAdapter.getItem(section, rel_pos);
            if (rec.getMDID() != 0) {

                Intent intent = new Intent(this, CamSnapshotViewItem_HDPro.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bean_recs",(Serializable) records);
                bundle.putInt("bean_rec_index",idx);
                bundle.putBoolean("is_alarm_rec",false);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        }
    }

    @Override
    public void onItemLongClick(View v, int section, int rel_pos) {

    }

    @Override
    public void onItemImageClick(View v, int section, int rel_pos) {

    }

    @Override
    public void onDataChanged() {

    }
}
