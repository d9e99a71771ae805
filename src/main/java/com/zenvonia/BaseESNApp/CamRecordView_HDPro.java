/*
 * Hosts a three-page recordings screen for local files, files on a camera, and downloads, in a
 * ViewPager whose swiping is turned off, so the three tab buttons are how the page changes.
 * currentPage is the shared index that drives the tab colours, the sliding indicator, and which
 * fragment the filter, edit and delete buttons act on. The filter button opens a camera selector
 * whose answer comes back through onCameraSelected and is handed to the current fragment before it
 * reloads. Deleting on the camera page goes through a confirmation dialog, a background thread and
 * a progress dialog, which is hidden five seconds after the camera fragment reports every file
 * deleted.
 */
package com.zenvonia.BaseESNApp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.tools.CustomPermissionTools.PermissionCallback;
import com.zenvonia.p2pComm.tools.CustomPermissionTools.PermissionsUtil;
import com.zenvonia.p2pComm.tools.CustomViewPager;
import com.zenvonia.p2pComm.tools.DisplayUtil;

import java.util.ArrayList;

/**
 * Registers itself as the camera fragment's all-deleted listener and as the camera selector's
 * callback, so both report back here.
 */
public class CamRecordView_HDPro extends FragmentActivity implements
        FragmentRecordingsCamera.AllFilesDeletedListener, CameraDialogHelper.SelectionCallback {
    /**
     * Returned by ButterKnife.bind in onCreate and released in onDestroy.
     */
    Unbinder unbinder;

    @BindView(R.id.layTitle)
    RelativeLayout m_layTitle;

    @BindView(R.id.btnReSeh)
    ImageButton m_btnFilter;
    @BindView(R.id.btnDel)
    ImageButton m_btnDel;
    @BindView(R.id.btnEdit)
    ImageButton m_btnEdit;

    @BindView(R.id.vwIndicator)
    View m_vwIndicator;
    /**
     * Width of one tab in pixels, a third of the screen width; the indicator's left margin is this
     * times currentPage.
     */
    private int indicatorStep;

    @BindView(R.id.btnLocal)
    Button m_btnLocal;
    @BindView(R.id.btnCam)
    Button m_btnCam;
    @BindView(R.id.btnDownload)
    Button m_btnDownload;

    @BindView(R.id.vpClient)
    CustomViewPager m_vpClient;

    /**
     * Created once in setupPagers and kept for the activity's life; the button handlers reach into
     * their adapters directly.
     */
    FragmentRecordingsLocal localFragment;
    FragmentRecordingsCamera cameraFragment;
    FragmentRecordingsDownload downloadFragment;

    /**
     * Created in onCreate on the main thread; used to delay hiding the progress dialog after a
     * camera delete.
     */
    private Handler handler;
    /**
     * Non-null while a delete progress dialog exists; showProgress will not open a second one, and
     * hideProgress resets it to null.
     */
    private ProgressDialog progressDialog;

    /**
     * Handles the three title-bar buttons; each acts only on the fragment for currentPage, with 0
     * local, 1 camera and 2 download, matching the fragment order in setupPagers.
     */
    @OnClick({R.id.btnReSeh, R.id.btnDel, R.id.btnEdit})
    public void onImageButtonClicked(View view) {
        switch (view.getId()) {
            case R.id.btnReSeh: //Show Filter
                // Off the camera page the selector also gets the all-cameras label; the chosen
                // camera comes back through onCameraSelected.
                if (currentPage != 1) //local, download
                    filterDialog.showCameraSelector(getResources().getString(R.string.str_Cam),
                            getResources().getString(R.string.str_AllCam), this, this, false);
                else //Cam Select
                    filterDialog.showCameraSelector(getResources().getString(R.string.str_Cam),
                            "", this, this, false);
                break;
            case R.id.btnEdit: //Toggle edit mode
                m_btnDel.setVisibility(isDeleteMode() ? View.GONE : View.VISIBLE);
                switch (currentPage) {
                    case 0:
                        if (localFragment != null && localFragment.adapter != null) {
                            // The adapter's own edit flag decides the direction: leaving edit mode
                            // unchecks everything and reloads the list, while entering it turns on
                            // checking and only redraws; the delete button is shown only while
                            // editing.
                            boolean x = localFragment.adapter.isEditMode();
                            m_btnDel.setVisibility(x ? View.GONE : View.VISIBLE);
                            if (x) {
                                localFragment.adapter.setChecked(false);
                                localFragment.bindRecyclerData();
                            } else {
                                localFragment.adapter.setChecked(true);
                                localFragment.adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 1:
                        if (cameraFragment != null && cameraFragment.adapter != null) {
                            // Same toggle as the local page, applied to the camera list.
                            boolean x = cameraFragment.adapter.isEditMode();
                            m_btnDel.setVisibility(cameraFragment.adapter.isEditMode() ? View.GONE : View.VISIBLE);
                            if (x) {
                                cameraFragment.adapter.setChecked(false);
                                cameraFragment.bindRecyclerData();
                            } else {
                                cameraFragment.adapter.setChecked(true);
                                cameraFragment.adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 2:
                        if (downloadFragment != null && downloadFragment.adapter != null) {
                            // Same toggle as the local page, applied to the download list.
                            boolean x = downloadFragment.adapter.isEditMode();
                            m_btnDel.setVisibility(x ? View.GONE : View.VISIBLE);
                            if (x) {
                                downloadFragment.adapter.setChecked(false);
                                downloadFragment.bindRecyclerData();
                            } else {
                                downloadFragment.adapter.setChecked(true);
                                downloadFragment.adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                }
                break;
            case R.id.btnDel: //Delete
                // Hidden first; on the camera page the confirmation's Cancel button shows it
                // again.
                m_btnDel.setVisibility(View.GONE);
                switch (currentPage) {
                    case 0:
                        if (localFragment != null && localFragment.adapter != null) {
                            // Local and download deletions run at once with a null camera, then
                            // the selection is cleared and the list reloaded.
                            localFragment.adapter.deleteSelected(null);
                            localFragment.adapter.setChecked(false);
                            localFragment.bindRecyclerData();
                        }
                        break;
                    case 1:
                        if (cameraFragment != null && cameraFragment.camera != null && cameraFragment.adapter != null) {
                            // Camera-side deletion does not happen here: the selected count goes
                            // to confirmDelete, which limits it and asks first.
                            int sels = cameraFragment.adapter.countSelected();
                            confirmDelete(sels, cameraFragment.camera);
                        }
                        break;
                    case 2:
                        if (downloadFragment != null && downloadFragment.adapter != null) {
                            downloadFragment.adapter.deleteSelected(null);
                            downloadFragment.adapter.setChecked(false);
                            downloadFragment.bindRecyclerData();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Tab buttons are the way to change page because setupPagers disables paging; a click on the
     * tab already showing returns before touching the indicator or the pager.
     */
    @OnClick({R.id.btnLocal, R.id.btnCam, R.id.btnDownload})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btnLocal:
                if (currentPage == 0) return;
                currentPage = 0;
                break;
            case R.id.btnCam:
                if (currentPage == 1) return;
                currentPage = 1;
                break;
            case R.id.btnDownload:
                if (currentPage == 2) return;
                currentPage = 2;
                break;
            default:
                break;
        }
        updateIndicator();
        // setCurrentItem with a new index makes ViewPager call onPageSelected, which recolours the
        // tabs and syncs the delete button.
        m_vpClient.setCurrentItem(currentPage);
    }

    private String SearchKey = "";
    /**
     * One helper reused for every camera selection, both from the filter button and from the
     * automatic prompt on the camera page.
     */
    private CameraDialogHelper filterDialog = new CameraDialogHelper();

    /**
     * Index of the page shown, 0 to 2; set to 0 in onCreate and changed only by the tab buttons.
     */
    private int currentPage;
    private ArrayList<Fragment> fragments;
    private RecordPagerAdapter pagerAdapter;

    /**
     * Serves the fixed fragment list by position, so the list order is the page order.
     */
    class RecordPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragments;
        private Fragment currentFragment;

        public RecordPagerAdapter(FragmentManager fm, ArrayList<Fragment> pages) {
            super(fm);
            fragments = pages;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the fragment the pager reports as primary before passing the call on.
            currentFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }
    }

    /**
     * Only page selection is handled; the scroll callbacks are empty.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Log.i("Recycler", "onPageSelected.position:" + position + ";  m_nCurrPageIdx:" + currentPage);
            switch (position) {
                case 0:
                    // The selected tab gets the theme green and the other two black; the delete
                    // button follows that page's edit mode.
                    m_btnLocal.setTextColor(getResources().getColor(R.color.clr_hdminipro_theme_green));
                    m_btnCam.setTextColor(getResources().getColor(R.color.clr_Black));
                    m_btnDownload.setTextColor(getResources().getColor(R.color.clr_Black));

                    if (localFragment != null)
                        m_btnDel.setVisibility(localFragment.adapter.isEditMode() ? View.VISIBLE : View.GONE);
                    break;
                case 1:
                    m_btnLocal.setTextColor(getResources().getColor(R.color.clr_Black));
                    m_btnCam.setTextColor(getResources().getColor(R.color.clr_hdminipro_theme_green));
                    m_btnDownload.setTextColor(getResources().getColor(R.color.clr_Black));

                    if (cameraFragment != null) {
                        m_btnDel.setVisibility(cameraFragment.adapter.isEditMode() ? View.VISIBLE : View.GONE);
                        // When the camera fragment's id is 0, arriving on the camera page opens
                        // the camera selector at once.
                        if (cameraFragment.getCamId() == 0)
                            filterDialog.showCameraSelector(getResources().getString(R.string.str_Cam),
                                    "", CamRecordView_HDPro.this, CamRecordView_HDPro.this, false);
                    }
                    break;
                case 2:
                    m_btnLocal.setTextColor(getResources().getColor(R.color.clr_Black));
                    m_btnCam.setTextColor(getResources().getColor(R.color.clr_Black));
                    m_btnDownload.setTextColor(getResources().getColor(R.color.clr_hdminipro_theme_green));

                    if (downloadFragment != null) {
                        m_btnDel.setVisibility(downloadFragment.adapter.isEditMode() ? View.VISIBLE : View.GONE);
                        // The download list is reloaded every time its page is selected.
                        downloadFragment.bindRecyclerData();
                    }
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }

    /////////////////////////////////////////////////////////
    //  Static Instance
/////////////////////////////////////////////////////////
    private static boolean deleteMode = false;
    /**
     * Set in onCreate and onResume and cleared in onStop, so getInstance returns null while the
     * activity is stopped.
     */
    private static CamRecordView_HDPro instance = null;

    public static CamRecordView_HDPro getInstance() {
        return instance;
    }

    public static boolean isDeleteMode() {
        return deleteMode;
    }

    /////////////////////////////////////////////////////////
    //  Living Cycle Callbacks
/////////////////////////////////////////////////////////
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cam_record_view_hdpro);
        // Binding comes before setupViews, which reads the indicator, the pager and the title
        // layout.
        unbinder = ButterKnife.bind(this);

        currentPage = 0;
        setupViews();
        instance = this;
        // Needed by onAllFilesDeleted to post the delayed progress hide.
        handler = new Handler();
    }

    private void setupViews() {
        // Width first: updateIndicator multiplies indicatorStep, which stays zero until
        // updateIndicatorWidth has run.
        updateIndicatorWidth();
        updateIndicator();
        setupPagers();
    }

    private void setupPagers() {
        // Only the P2P live-cam app type swaps in its own title-bar background.
        if(AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM)
            m_layTitle.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));

        fragments = new ArrayList<Fragment>();

        localFragment = new FragmentRecordingsLocal();
        cameraFragment = new FragmentRecordingsCamera();
        downloadFragment = new FragmentRecordingsDownload();

        fragments.add(localFragment); //local
        fragments.add(cameraFragment); //cam
        fragments.add(downloadFragment); //download
        pagerAdapter = new RecordPagerAdapter(getSupportFragmentManager(), fragments);
        m_vpClient.setAdapter(pagerAdapter);
        // Page 0 matches the currentPage set in onCreate.
        m_vpClient.setCurrentItem(0);
        m_vpClient.setPagingEnabled(false);
        m_vpClient.addOnPageChangeListener(new PageChangeListener());

        // Lets the camera fragment call onAllFilesDeleted when its delete finishes.
        cameraFragment.setListener(this);
    }

    private void updateIndicator() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_vwIndicator.getLayoutParams();
        // With a 1080-pixel screen the step is 360, so page 2 puts the indicator at 720 pixels.
        params.leftMargin = indicatorStep * currentPage;
        m_vwIndicator.setLayoutParams(params);
    }

    void updateIndicatorWidth() {
        int w = DisplayUtil.getScreenWidth(this);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_vwIndicator.getLayoutParams();
        // Integer division: a 1080-pixel screen gives 360, and a width not divisible by 3 leaves
        // the remainder pixels uncovered at the right.
        params.width = w / 3;
        indicatorStep = w / 3;
        m_vwIndicator.setLayoutParams(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again here because onStop clears it.
        instance = this;
        // Asked on every resume; a denial only shows a toast and the screen stays open.
        requestStoragePermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        instance = null;
    }

    //Requesting Android Storage Permission.
    private void requestStoragePermission() {
        PermissionsUtil.requestPermission(this, new PermissionCallback() {
            @Override
            public void permissionGranted(@NonNull String[] permissions) {
            }

            @Override
            public void permissionDenied(@NonNull String[] permissions) {
                Toast.makeText(CamRecordView_HDPro.this, getResources().getString(R.string.txt_Perm_ReadRecord), Toast.LENGTH_LONG).show();
            }
        }, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /////////////////////////////////////////////////////////
    //  Delete logic
/// ////////////////////////////////////////////////////////
    private void confirmDelete(final int nSels, final CamDevice camera) {
        // Only a count from 1 to 50 gets an OK button: 0 or fewer asks the user to select records,
        // and more than 50 says too many are selected; both of those show only Cancel, so 51
        // selections cannot be confirmed.
        boolean bsure = true;
        String str;

        if (nSels <= 0) {
            str = getResources().getString(R.string.str_AskSelRecord);
            bsure = false;
        } else if (nSels > 50) {
            bsure = false;
            str = getResources().getString(R.string.str_SelTooMuch);
        } else {
            str = getResources().getString(R.string.str_DelForSure);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        // Titled with the camera fragment's camera name; the click handler passes that same
        // camera.
        builder.setTitle(cameraFragment.camera.getName()).setMessage(str);
        builder.setNegativeButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restores the delete button that the click handler hid.
                m_btnDel.setVisibility(View.VISIBLE);
            }
        });

        if (bsure) {
            final boolean delete = bsure;
            builder.setPositiveButton(getResources().getString(R.string.str_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (delete) {
                        // delete the selected records on the camera in the background
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Locks the camera adapter while it deletes the selection on the
                                // camera, off the main thread.
                                synchronized (cameraFragment.adapter) {
                                    cameraFragment.adapter.deleteSelected(camera);
                                }
                            }
                        }).start();
                        // Shown on the main thread right after the thread starts;
                        // onAllFilesDeleted later hides it.
                        showProgress(camera);

                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
        builder.create().show();
    }


    private void showProgress(CamDevice camera) {
        // Nothing is shown when a dialog already exists or the camera is null or offline.
        if (progressDialog != null ||
                camera == null ||
                !camera.isOnline())
            return;


        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
        }

        // Skipped while the activity is finishing.
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared so the next showProgress can create a fresh dialog.
            progressDialog = null;

        }
    }

    @Override
    protected void onDestroy() {
        // Releases the bound views and click listeners before the framework tears down the
        // activity.
        unbinder.unbind();
        super.onDestroy();
    }


    /////////////////////////////////////////////////////////
    //  Interface Callbacks
/////////////////////////////////////////////////////////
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
    public void onCameraSelected(int camId, String camName) {
        // Off the camera page, camera id 0 with a name longer than two characters has its first
        // and last characters cut off, so a five-character name such as "(abc)" becomes "abc".
        if (currentPage != 1 && camId == 0 && camName != null && camName.length() > 2) {
            camName = camName.trim().substring(1, camName.length() - 1);
        }
        // Negative ids are ignored; otherwise the current page's fragment gets the camera and
        // reloads.
        if (camId >= 0) {
            switch (currentPage) {
                case 0:
                    if (localFragment != null) {
                        localFragment.setCamera(camId, camName);
                        localFragment.bindRecyclerData();
                    }
                    break;
                case 1:
                    if (cameraFragment != null) {
                        cameraFragment.setCamera(camId, camName);
                        cameraFragment.bindRecyclerData();
                    }
                    break;
                case 2:
                    if (downloadFragment != null) {
                        downloadFragment.setCamera(camId, camName);
                        downloadFragment.bindRecyclerData();
                    }
                    break;
            }
        }
    }

    @Override
    public void onAllFilesDeleted() {
        Log.i("Recycler", "Activity...onAllFilesDeleted()");
        // The selection is cleared at once, but hiding the progress dialog and reloading the list
        // wait five seconds on the main-thread handler.
        if (cameraFragment != null && cameraFragment.adapter != null) {
            cameraFragment.adapter.setChecked(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    cameraFragment.bindRecyclerData();
                }
            }, 5 * 1000);
        }
    }
}
