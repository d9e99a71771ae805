/*
 * Shows the recordings stored on one camera's SD card in a two-column sectioned grid and lets the
 * user play, delete or download them. bindRecyclerData looks the camera up by camId in CamManager
 * and asks an online camera for its card, network, file and alarm data. It then refreshes the
 * shared CustomSectionedAdapter at once and again 600 ms later. Clicks come back from the adapter
 * through OnItemActionListener: a plain click plays the file remotely or falls back to the action
 * dialog, and a delete shows a progress dialog and rebinds 5 seconds later. setCamera must run
 * before the view is bound, because a camId of 0 skips the camera lookup entirely.
 */
package com.zenvonia.BaseESNApp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataRecFileItem;
import com.zenvonia.p2pComm.tools.SectionedRecyclerView.CustomSectionedAdapter;
import com.zenvonia.p2pComm.tools.SectionedRecyclerView.SectionedSpanSizeLookup;

public class FragmentRecordingsCamera extends Fragment implements
        CameraDialogHelper.SelectionCallback, CustomSectionedAdapter.OnItemActionListener {
    private Unbinder unbinder;
    /**
     * Inflated once and kept after the view is destroyed, so a rebuilt view reuses the same
     * RecyclerView, which still holds the adapter set on the first bind.
     */
    private View rootView=null;

    @BindView(R.id.vwRecycler)
    RecyclerView m_vwRecycler;
    /**
     * Created by the first bindRecyclerData and reused afterwards; later binds only hand it the
     * camera and notify it.
     */
    public CustomSectionedAdapter adapter;

    private int pendingPosition = -1;
    /**
     * Created here as well as in onCreateView so that bindRecyclerData, which runs before that
     * reassignment, already has a handler to post its delayed refresh to.
     */
    private Handler handler = new Handler();
    /**
     * Non-null while a delete is pending; showDeleteProgress starts nothing new until the delayed
     * refresh clears it.
     */
    private ProgressDialog progressDialog = null;
    private String camName = "";

    public interface AllFilesDeletedListener {
        public void onAllFilesDeleted();
    }
    private AllFilesDeletedListener listener = null;

    private CameraDialogHelper helper = new CameraDialogHelper();
    CameraCallback callback = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i("Recycler", "Camera...onCreate");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.i("Recycler", "Camera...onCreateView");

        if( rootView == null ) {
            rootView = inflater.inflate(R.layout.lay_fragment_recordings_camera, container, false);
        }

        unbinder = ButterKnife.bind(this, rootView);
        bindRecyclerData();

        handler = new Handler();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        bindRecyclerData();
    }

    /**
     * Zero means no camera is chosen: bindRecyclerData then skips the lookup, and onItemClick does
     * nothing outside edit mode.
     */
    private int camId = 0;
    public void setListener(AllFilesDeletedListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the values; they take effect at the next bindRecyclerData, such as the one in
     * onCreateView or onResume.
     */
    public void setCamera(int camId, String camText) {
        this.camId = camId;
        camName = camText;
    }
    public int getCamId() {
        return this.camId;
    }

    /**
     * Reassigned by each bindRecyclerData when camId is non-zero, and set to null if the lookup
     * fails; the action dialog and the delete progress read this field rather than looking the
     * camera up again.
     */
    public CamDevice camera;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Called from onCreateView, from onResume and by the delete refresh. An online camera is asked
     * for fresh data, and its replies are read after 600 ms; an offline one only shows its status
     * text. Either way the adapter is then created or refreshed at once with whatever the camera
     * object holds now, so an online camera's list is drawn twice.
     */
    public void bindRecyclerData() {

        if( camId != 0) {

            camera = CamManager.getInstance().findCamById(camId);
            if( camera != null ) {

                if(camera.isOnline()) {
                    camera.requestSDCardRecCfg();
                    camera.requestDevIPInfor();
                    camera.refreshRecFiles();
                    camera.requestAlarmConfig();

                    // warn when the camera reports no SD card
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if(FragmentRecordingsCamera.this.camera.sdRecCfg.SDCardSize == -1 )
                                FragmentRecordingsCamera.this.showToast(FragmentRecordingsCamera.this.getString(R.string.str_SD_not));
                            // the file list read above has come back too
                            FragmentRecordingsCamera.this.adapter.setCamera(FragmentRecordingsCamera.this.camera);
                            FragmentRecordingsCamera.this.adapter.notifyDataSetChanged();
                        }
                    }, 600);

                }else{

                    // For an offline camera nothing is requested and no delayed refresh is posted,
                    // so the list shows only the data already cached on the camera object.
                    showToast(camera.getStatusText());
                }
            }
        }

        Log.i("Recycler", "Camera..bindRecyclerData...m_AdpSDCard.Null:" + Boolean.toString(this.adapter == null)
            + "; m_nSelCamID:" + camId );
        // The first bind builds the grid with two columns, and each item's span size comes from a
        // SectionedSpanSizeLookup over this adapter.
        if(this.adapter == null) {

            this.adapter = new CustomSectionedAdapter(getActivity(), camera, true);
            this.adapter.setOnItemActionListener(this);
            this.m_vwRecycler.setAdapter(this.adapter);
            final GridLayoutManager layoutManager = new GridLayoutManager(this.getActivity(), 2);
            layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(this.adapter, layoutManager));
            this.m_vwRecycler.setLayoutManager(layoutManager);

        }else{

            if( this.camera != null && this.camera.sdRecFileList!= null)
                Log.i("Recycler","P2PCam After....delete sdcard file...m_sdrecFileList.size:" + this.camera.sdRecFileList.size() );
            // The camera may be null here when camId is 0 or the lookup failed; it is passed to
            // the adapter as it is.
            this.adapter.setCamera(camera);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        Log.i("Recycler", "Camera...onDestroyView");
        // Clears m_vwRecycler through the generated binding; the adapter and rootView survive, so
        // the next onCreateView binds the same views again.
        this.unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(View itemView, int section, int relativePosition) {
        Log.i("Recycler", "Camera...onRecycleViewItemClicked!");
        // In edit mode a click only toggles the selection; playback and the dialog are reached
        // only outside edit mode.
        if(this.adapter.isEditMode()) {

            this.adapter.toggleSelection(itemView, section, relativePosition);

        } else if( this.camId != 0 ) {

            // Looks the camera up again into a local variable that shadows the field, so playback
            // uses the current registry entry.
            CamDevice camera = CamManager.getInstance().findCamById(camId);
            if( camera != null ) {

                // A camera without remote play gets the delete/download dialog instead, and that
                // dialog reads the camera field rather than this local.
                if( !camera.recFileInfo.isSupportRemotePlay() ) {
                    onItemImageClick(itemView, section, relativePosition);
                    return;
                }

                P2PDataRecFileItem item = (P2PDataRecFileItem) this.adapter.getItem(section,relativePosition);
                if (item != null) {
                    // The player receives the camera id and the remote path to stream; no local
                    // file is passed.
                    Intent i = new Intent(getActivity(), AsfPlayerActivity.class);
                    i.putExtra("camid", this.camId);
                    i.putExtra("rmt_file", item.NamePath);
                    startActivity(i);
                }
            }
        }
    }

    @Override
    public void onItemLongClick(View itemView, int section, int relativePosition) {}

    @Override
    public void onItemImageClick(View itemView, int section, int relativePosition) {
        Log.i("Recycler", "Camera...onRecyclerViewItemEditClicked!");
        // Needs both a bound camera and an adapter; without either, the tap is ignored.
        if( this.camera != null && this.adapter != null ) {

            String[] btnCaptions = new String[2];
            btnCaptions[0] = this.getActivity().getResources().getString(R.string.str_DelRec);
            btnCaptions[1] = this.getActivity().getResources().getString(R.string.str_Download);

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            AlertDialog dlgActs = builder.setTitle(this.camera.getName())
                    .setItems(btnCaptions,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        // For a delete, the progress dialog and its 5-second
                                        // refresh are set up before the request. The adapter is
                                        // locked so that deleteItem does not interleave with other
                                        // code that synchronizes on it.
                                        case 0: //Delete
                                            showDeleteProgress();
                                            synchronized (FragmentRecordingsCamera.this.adapter) {
                                                FragmentRecordingsCamera.this.adapter.deleteItem(
                                                    FragmentRecordingsCamera.this.camera, section, relativePosition);
                                            }
                                            break;
                                        case 1:
                                            P2PDataRecFileItem item = (P2PDataRecFileItem) FragmentRecordingsCamera.this.adapter.getItem(section,relativePosition);
                                            if( item != null ) {

                                                // A second download of the same NamePath is refused
                                                // with a toast; if startDownload returns false, no
                                                // toast is shown.
                                                if( FragmentRecordingsCamera.this.camera.findDownloadTask(item.NamePath) != null ) {
                                                    showToast(String.format("%s %s", item.NamePath,
                                                        FragmentRecordingsCamera.this.getActivity().getResources().getString(R.string.str_already_exists)));

                                                } else if( FragmentRecordingsCamera.this.camera.startDownload(item) ) {

                                                    showToast(String.format("%s %s", item.NamePath,
                                                        FragmentRecordingsCamera.this.getActivity().getResources().getString(R.string.str_Downloading)));
                                                }
                                            }
                                            break;
                                    }
                                }
                            })
                    .setNegativeButton(this.getActivity().getResources().getString(R.string.str_Cancel), null)
                    .create();

            // The dialog is not shown while the activity is finishing, so it is never attached to
            // a window that is closing.
            if( !getActivity().isFinishing() )
                dlgActs.show();

        }
    }

    /**
     * Can be called when nothing is showing, and it always leaves progressDialog null, so the next
     * delete can create a new dialog.
     */
    private void dismissProgressDialog() {
        if(this.progressDialog != null ) {
            if( this.progressDialog.isShowing() ) {
                this.progressDialog.dismiss();
            }
            this.progressDialog = null;
        }
    }

    /**
     * Runs only when no delete is pending and the camera is online, so an offline delete gets no
     * progress dialog and no later refresh. The dialog can be cancelled, but cancelling leaves the
     * field set, so further deletes within those 5 seconds schedule nothing extra.
     */
    private void showDeleteProgress() {
        if (this.progressDialog == null && this.camera != null && this.camera.isOnline() ) {
            // refresh the list once the camera has had time to delete the file
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    dismissProgressDialog();
                    Log.i("Recycler", "P2PCam ...delete sdcard file...m_sdrecFileList.size:" +
                            FragmentRecordingsCamera.this.camera.sdRecFileList.size());
                    // The rebind asks an online camera to refresh its file list again, and the
                    // list is redrawn after another 600 ms.
                    bindRecyclerData();
                }
            }, 5000);

            if( this.progressDialog == null ) {
                this.progressDialog = new ProgressDialog(this.getActivity());
                this.progressDialog.setCancelable(true);
            }

            if( !this.getActivity().isFinishing() ) {
                this.progressDialog.show();
            }
        }
    }

    void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    public interface CameraCallback {

    }

    @Override
    public void onCameraSelected(int position, String camText) {}

    @Override
    public void onSelectionCancelled() {}

    /**
     * Adapter callback that is passed on to the AllFilesDeletedListener given to setListener;
     * nothing happens when no listener is set.
     */
    @Override
    public void onDataChanged() {
        Log.i("Recycler", "Camera...onAllFilesDeleted()");
        if( this.listener != null )
            this.listener.onAllFilesDeleted();
    }

    @Override
    public void onAuthorized() {}

    @Override
    public void onDenied() {}
}
