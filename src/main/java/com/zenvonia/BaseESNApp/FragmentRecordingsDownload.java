/*
 * Lists the DBCamStore media records of type REC_TYPE_SDDOWNLOAD for camId in a two-column
 * sectioned grid, and lets the user play, delete, delete all or share them. bindRecyclerData
 * replaces the cursor with a fresh query and hands it to the shared CustomSectionedAdapter.
 * Download events arrive through postDownloadEvent, which throttles them and relays them via
 * messageHandler to onDownloadEvent on the thread that built the fragment. Delete-all runs on a
 * worker thread; 3 seconds after the adapter's onDataChanged callback, the progress dialog is
 * hidden and the list rebinds. The static instance gives other code the fragment whose view was
 * created most recently.
 */
package com.zenvonia.BaseESNApp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.zenvonia.p2pComm.tools.SDCardTool;
import com.zenvonia.p2pComm.tools.SectionedRecyclerView.CustomSectionedAdapter;
import com.zenvonia.p2pComm.tools.SectionedRecyclerView.SectionedSpanSizeLookup;

import java.io.File;
import java.util.Date;

public class FragmentRecordingsDownload extends Fragment implements
        CustomSectionedAdapter.OnItemActionListener {

    /**
     * Set in each onCreateView and not cleared in this class, so getInstance returns null until a
     * view has been created.
     */
    private static FragmentRecordingsDownload instance = null;
    private Unbinder unbinder;
    private View rootView;

    @BindView(R.id.vwRecycler)
    RecyclerView m_vwRecycler;

    public CustomSectionedAdapter adapter;
    private DBCamStore store;
    /**
     * Owned by this fragment: each bindRecyclerData closes the previous cursor before it queries a
     * new one.
     */
    private Cursor cursor;
    /**
     * Passed straight to queryMediaRecords; a change takes effect at the next bind.
     */
    private int camId = 0;
    /**
     * True when the last event processed was 2 and false after any other event; only the share log
     * reads it.
     */
    private boolean fileDownloaded = false;
    private Handler handler;
    /**
     * Time of the last event let through by postDownloadEvent, used for the 3-second throttle.
     */
    private Date lastRefresh;
    private ProgressDialog progressDialog;
    /**
     * Starts empty, so onCreateView fills in the all-cameras title unless setCamera supplied one.
     * Only updateData receives the title; the first adapter construction does not.
     */
    private String title = "";

    public static FragmentRecordingsDownload getInstance() {
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i("Recycler", "Download...onCreate");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("Recycler", "Download...onCreateView");
        if( rootView == null ) {
            rootView = inflater.inflate(R.layout.lay_fragment_recordings_local, container, false);
        }

        this.unbinder = ButterKnife.bind(this, rootView);
        if( this.title.isEmpty() )
            this.title = getString(R.string.str_Title_AllCam);

        bindRecyclerData();

        instance = this;
        handler = new Handler();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        bindRecyclerData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if( getUserVisibleHint() ) {
        }
    }

    public void setCamera(int camId, String title) {
        this.camId = camId;
        this.title = title;
    }

    private void closeCursor() {
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
        }
    }

    /**
     * Called from onCreateView, from onResume, after a single delete, by the delayed onDataChanged
     * refresh and on event 2. The first call builds the grid; later calls give the adapter the new
     * cursor, the title and the current time.
     */
    public void bindRecyclerData() {

        if (this.store == null)
            this.store = DBCamStore.getInstance();

        this.closeCursor();
        this.cursor = this.store.queryMediaRecords(BeanMediaRec.REC_TYPE_SDDOWNLOAD, this.camId);

        Log.i("Recycler", "Download...bindRecyclerData...Adapter.Null:"
            + Boolean.toString(this.adapter == null) + ";  Cursor.count:" + this.cursor.getCount());

        if (this.adapter == null) {
            this.adapter = new CustomSectionedAdapter(getActivity(), this.cursor,new Date(), 2);
            this.adapter.setOnItemActionListener( this);
            this.m_vwRecycler.setAdapter(this.adapter);

            final GridLayoutManager layoutManager = new GridLayoutManager(this.getActivity(), 2);
            layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(this.adapter, layoutManager));
            this.m_vwRecycler.setLayoutManager(layoutManager);
        }else{

            this.adapter.updateData(this.title, this.cursor, new Date());
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.unbinder.unbind();
        Log.i("Recycler", "Download...onDestroyView");
    }

    @Override
    public void onItemClick(View itemView, int section, int relativePosition) {
        if (this.adapter.isEditMode()) {

            this.adapter.toggleSelection(itemView, section, relativePosition);
        } else {

            BeanMediaRec item = (BeanMediaRec) this.adapter.getItem(section, relativePosition);
            // A record that is still downloading is not playable. A finished one plays from its
            // local media path, and a record with MDID 0 is skipped.
            if (item.getStatus() != BeanMediaRec.REC_DOWNLOAD_RUN ) {

                if( item.getMDID() != 0){

                    Intent i = new Intent(getActivity(), AsfPlayerActivity.class);
                    i.putExtra("file", item.getMediaPath());
                    startActivity(i);
                }
            }
        }
    }

    @Override
    public void onItemLongClick(View itemView, int section, int relativePosition) {}

    /**
     * Does nothing while a dialog is already held, so repeated delete-all taps show only one
     * dialog until hideProgress clears it.
     */
    private void showProgress() {
        if( this.progressDialog == null ) {

            if( this.progressDialog == null ) {
                this.progressDialog = new ProgressDialog(this.getActivity());
                this.progressDialog.setCancelable(true);
            }
            if( !this.getActivity().isFinishing() )
                this.progressDialog.show();
        }
    }

    private void hideProgress() {
        if( this.progressDialog != null ) {

            if( this.progressDialog.isShowing() )
                this.progressDialog.dismiss();

            this.progressDialog = null;
        }
    }

    @Override
    public void onItemImageClick(View itemView, int section, int relativePosition) {

        if( this.adapter != null ) {
            String[] btnCaptions;
            // Share is offered only for a record whose download has finished.
            if( ((BeanMediaRec) this.adapter.getItem(section, relativePosition)).getStatus() != BeanMediaRec.REC_DOWNLOAD_RUN ) {
                btnCaptions = new String[3];
                btnCaptions[0] = this.getActivity().getResources().getString(R.string.str_DelRec);
                btnCaptions[1] = this.getActivity().getResources().getString(R.string.str_DelAllRec);
                btnCaptions[2] = this.getActivity().getResources().getString(R.string.str_Share);
            } else {
                btnCaptions = new String[2];
                btnCaptions[0] = this.getActivity().getResources().getString(R.string.str_DelRec);
                btnCaptions[1] = this.getActivity().getResources().getString(R.string.str_DelAllRec);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            AlertDialog dlgActs = builder.setTitle(this.getActivity().getString(R.string.app_name))
                    .setItems(btnCaptions, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: // Delete
                                // A single delete rebinds at once on the UI thread, with no
                                // progress dialog.
                                FragmentRecordingsDownload.this.adapter.deleteMedia(section, relativePosition);
                                FragmentRecordingsDownload.this.bindRecyclerData();
                                break;

                            case 1: // Delete all

                                // Delete-all runs off the UI thread while holding the adapter's
                                // lock; the progress dialog stays up until the delayed hide in
                                // onDataChanged.
                                FragmentRecordingsDownload.this.showProgress();
                                new Thread(new Runnable() {
                                    @Override public void run() {
                                    synchronized(FragmentRecordingsDownload.this.adapter) {
                                        FragmentRecordingsDownload.this.adapter.deleteAllMedia();
                                    }
                                    }
                                }).start();
                                break;
                            case 2:
                                BeanMediaRec record = (BeanMediaRec) FragmentRecordingsDownload.this.adapter.getItem(section, relativePosition);

                                Log.i("Recycler", "Share....Rec.m_bFileDloadOK:" + FragmentRecordingsDownload.this.fileDownloaded);
                                // Case 2 exists only in the three-caption array, so records that
                                // are still downloading never reach it. Status and MDID are still
                                // checked again, and the file must exist on disk before it is
                                // shared.
                                if (record.getStatus() != BeanMediaRec.REC_DOWNLOAD_RUN && record.getMDID() != 0) {

                                    File file = new File(record.getMediaPath());
                                    if (file.exists()) {
                                        SDCardTool.shareFile(FragmentRecordingsDownload.this.getActivity(), file);
                                    }
                                }
                                break;
                        }
                    }
                })
                .setNegativeButton(this.getActivity().getResources().getString(R.string.str_Cancel), null)
                .create();

            if( !this.getActivity().isFinishing() )
                dlgActs.show();
        }
    }

    /**
     * This callback may arrive from the delete-all thread. Posting through handler, which
     * onCreateView created on the main thread, moves the hide and the rebind there, 3000 ms later.
     */
    @Override
    public void onDataChanged() {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                FragmentRecordingsDownload.this.hideProgress();
                FragmentRecordingsDownload.this.bindRecyclerData();
            }
        }, 3000);
    }

    /**
     * Created at construction on that thread's looper. A message with what 1 carries the event in
     * arg1; other codes are ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    FragmentRecordingsDownload.this.onDownloadEvent(msg.arg1);
                    break;
            }
        }
    };

    private void onDownloadEvent(int event) {
        Log.i("Recycler","refreshDownloadEvent..event:" + event );
        if (this.adapter != null) {

            // Event 2 queries the database again so the finished record shows; any other event
            // only redraws from the current cursor.
            if( event == 2) {

                this.fileDownloaded = true;
                this.bindRecyclerData();

            }else{

                this.fileDownloaded = false;
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Can be called from any thread, because it only reads and writes lastRefresh and posts a
     * message. Events that arrive before the adapter exists are dropped.
     */
    public void postDownloadEvent(long hHandle, int event) {
        if(this.adapter != null ) {

            // throttle progress events (0 and 1) to one refresh every 3 seconds
            Date date = new Date();
            // Example: event 1 at 0 ms passes, and event 1 at 2000 ms is dropped. Event 2 at 2500
            // ms passes and restarts the window, so event 0 at 4000 ms is dropped, since only 1500
            // ms have passed.
            if (this.lastRefresh != null && (event == 1 || event == 0)
                    && (date.getTime() - this.lastRefresh.getTime()) < 3000)
                return;

            this.lastRefresh = date;
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = event;
            this.messageHandler.sendMessage(msg);
        }
    }
}
