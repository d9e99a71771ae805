/*
 * Lists the DBCamStore media records of type REC_TYPE_RECORD for camId in a two-column sectioned
 * grid, and plays a record when it is tapped. bindRecyclerData swaps in a freshly queried cursor
 * on create and on resume. onDestroyView closes that cursor, so a recreated view queries again.
 */
package com.zenvonia.BaseESNApp;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SectionedRecyclerView.CustomSectionedAdapter;
import com.zenvonia.p2pComm.tools.SectionedRecyclerView.SectionedSpanSizeLookup;

import java.util.Date;

public class FragmentRecordingsLocal extends Fragment implements
        CustomSectionedAdapter.OnItemActionListener {

    private Unbinder unbinder;
    private View rootView;

    @BindView(R.id.vwRecycler)
    RecyclerView m_vwRecycler;

    public CustomSectionedAdapter adapter;
    private DBCamStore store;
    private Cursor cursor;
    private int camId = 0;
    /**
     * Null until setCamera or onCreateView sets it; only updateData receives it.
     */
    private String title;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i("Recycler", "Local...onCreate");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.i("Recycler", "Local...onCreateView");
        if( rootView == null ) {
            rootView = inflater.inflate(R.layout.lay_fragment_recordings_local, container, false);
        }
        this.unbinder = ButterKnife.bind(this, rootView);

        if( this.title == null )
            this.title = this.getString(R.string.str_Title_AllCam);
        bindRecyclerData();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        bindRecyclerData();
    }

    public void setCamera(int camId, String camText) {
        this.camId = camId;
        this.title = camText;
    }

    public void bindRecyclerData() {

        if (this.store == null)
            this.store = DBCamStore.getInstance();

        // The old cursor is closed first, and the adapter is handed the new one later in the same
        // call.
        this.closeCursor();
        this.cursor = this.store.queryMediaRecords(BeanMediaRec.REC_TYPE_RECORD, this.camId);

        Log.i("Recycler", "Local...bindRecyclerData...Adapter.Null:" + Boolean.toString(this.adapter == null));

        if (this.adapter == null) {

            this.adapter = new CustomSectionedAdapter(getActivity(), this.cursor, new Date(), 2);
            this.adapter.setOnItemActionListener( this);
            this.m_vwRecycler.setAdapter(this.adapter);

            final GridLayoutManager layoutManager = new GridLayoutManager(this.getActivity(), 2);
            layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(this.adapter, layoutManager));
            this.m_vwRecycler.setLayoutManager(layoutManager);

        } else {

            this.adapter.updateData(this.title, this.cursor, new Date());
            this.adapter.notifyDataSetChanged();
        }
    }

    private void closeCursor() {
        if (this.cursor != null) {

            this.cursor.close();
            this.cursor = null;
        }
    }

    @Override
    public void onDestroyView() {
        Log.i("Recycler", "Local...onDestroyView");
        this.unbinder.unbind();
        // The cursor is closed after unbinding, but the adapter still holds it until the
        // bindRecyclerData in the next onCreateView replaces it.
        this.closeCursor();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(View itemView, int section, int relativePosition) {
        if (this.adapter.isEditMode()) {

            this.adapter.toggleSelection(itemView, section, relativePosition);
        } else {

            BeanMediaRec item = (BeanMediaRec) this.adapter.getItem(section, relativePosition);
            // Edit mode takes precedence over playback, and a record with MDID 0 is not played.
            if( item.getMDID() != 0 ) {
                Intent i = new Intent(getActivity(), AsfPlayerActivity.class);
                i.putExtra("file", item.getMediaPath());
                startActivity(i);
            }
        }
    }

    @Override
    public void onItemLongClick(View itemView, int section, int relativePosition) {}

    /**
     * Image taps and long clicks do nothing here, so local records offer no delete or share
     * dialog.
     */
    @Override
    public void onItemImageClick(View itemView, int section, int relativePosition) {}

    @Override
    public void onDataChanged() {}
}
