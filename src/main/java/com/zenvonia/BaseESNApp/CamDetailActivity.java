/*
 * Form for adding or editing one camera's name, UID and password. onCreate picks the device type
 * lists and takes the camera from the "cam" extra. A "bar_code" extra can override its UID before
 * initViews fills the fields. The UID can be typed, filled from a QR scan once the camera
 * permission is granted, or picked on the search screen; both results arrive in onActivityResult.
 * Saving goes through validateInput, which writes to the camera only once every check passes;
 * CamManager then stores it and the screen closes.
 */
package com.zenvonia.BaseESNApp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.CustomPermissionTools.PermissionCallback;
import com.zenvonia.p2pComm.tools.CustomPermissionTools.PermissionsUtil;

public class CamDetailActivity extends Activity implements View.OnClickListener {

    private ImageButton reSearchButton, backButton;
    private Button searchButton, scanButton, okButton, cancelButton;
    private TextView titleText;

    private String[] deviceTypeNames;
    private int[] deviceTypeValues;


    private BeanCam camera;


    private RelativeLayout titleLayout;

    private EditText ssidEdit, uidEdit, pwdEdit;
    private Spinner deviceTypeSpinner;
    private ArrayAdapter deviceTypeAdapter;

    /**
     * Read only in onCreate to choose the type lists. With these defaults the switch-only branch
     * runs, giving Camera, Switch and Light with values 0, 4 and 5.
     */
    public boolean supportsSensors = false;
    public boolean supportsSwitches = true;
    private LinearLayout deviceTypeLayout = null;

    private AppCustomize customize;

    /**
     * Becomes 1 when the screen was opened with any non-null "start_from" extra, which changes
     * where the initial name comes from.
     */
    private int startFromSearch = 0;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_cam_detail);

        if( supportsSensors && supportsSwitches ) {
            deviceTypeNames = new String[] {
                    getString(R.string.str_DevCamera),
                    getString(R.string.str_DevPIR),
                    getString(R.string.str_DevGas),
                    getString(R.string.str_DevSwitch),
                    getString(R.string.str_DevLight)
            };

            // Names and values are parallel arrays: spinner position i corresponds to value i.
            deviceTypeValues = new int[]{ 0, 2, 3, 4, 5 };
        }else if( supportsSensors ) {
            deviceTypeNames = new String[] {
                    getString(R.string.str_DevCamera),
                    getString(R.string.str_DevPIR),
                    getString(R.string.str_DevGas)
            };

            deviceTypeValues = new int[]{ 0, 2, 3 };
        } else if( supportsSwitches ) {
            deviceTypeNames = new String[] {
                    getString(R.string.str_DevCamera),
                    getString(R.string.str_DevSwitch),
                    getString(R.string.str_DevLight)
            };

            deviceTypeValues = new int[]{ 0, 4, 5 };
        }

        camera = (BeanCam)getIntent().getSerializableExtra("cam");
        String barCode = (String)getIntent().getSerializableExtra("bar_code");
        // The "cam" extra must be present, since the scanned code is written straight into it.
        if( barCode != null )
            camera.setUID(barCode);

        if( getIntent().getStringExtra("start_from") != null )
            startFromSearch = 1;

        customize = AppCustomize.getInstance(this);
        initViews();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    void initViews(){
        titleLayout = (RelativeLayout)findViewById(R.id.layTitle);
        if( AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM ) {
            titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
        }


        titleText = (TextView)findViewById(R.id.lbSehCamera);
        reSearchButton = (ImageButton)findViewById(R.id.btnReSeh);
        backButton = (ImageButton)findViewById(R.id.btnBack);
        searchButton = (Button)findViewById(R.id.btnCamDetSeh);
        scanButton = (Button)findViewById(R.id.btnScan);
        okButton = (Button)findViewById(R.id.btnOK);
        cancelButton = (Button)findViewById(R.id.btnCancel);

        reSearchButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        ssidEdit = (EditText)findViewById(R.id.selSSID);
        uidEdit = (EditText)findViewById(R.id.edPwd);
        pwdEdit = (EditText)findViewById(R.id.edCamPwd);
        // Coming from search, unless the camera is flagged for a name update, the name shown is
        // the one reported by the managed device with this UID. That expects CamManager to already
        // know the UID.
        if( startFromSearch > 0 ) {
            if( !camera.isNeedUpdateCamName() ) {
                CamManager cameraMger = CamManager.getInstance();
                CamDevice camera2 = cameraMger.findCamByUid(camera.getUID());
                ssidEdit.setText(camera2.devInfo.CamName);
            } else
                ssidEdit.setText( camera.getName());
        } else
            ssidEdit.setText( camera.getName());

        uidEdit.setText(camera.getUID());

        pwdEdit.setText(camera.getPwd());


        deviceTypeLayout = (LinearLayout)findViewById(R.id.layDevType);
        deviceTypeSpinner = (Spinner)findViewById(R.id.selDevType);
        deviceTypeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, deviceTypeNames);
        deviceTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        deviceTypeSpinner.setAdapter(deviceTypeAdapter);
        // The type row is hidden and the spinner is never read back; the saved type comes from
        // detectDeviceType in validateInput.
        deviceTypeLayout.setVisibility(View.GONE);

        // ID 0 marks a camera not yet saved, which gets the new-camera title.
        if( camera.getID() != 0 )
            titleText.setText(camera.getName());
        else
            titleText.setText(R.string.str_NewCamera);

        int camType = camera.getCamType();
        deviceTypeSpinner.setSelection( indexOfDeviceType(camType));
    }

    /**
     * Linear search that returns the position of a type value, or 0 (the camera entry) when
     * absent. With values 0, 4, 5, type 5 gives 2 and type 3 gives 0.
     */
    int indexOfDeviceType( int deviceType ){
        for( int i = 0; i < deviceTypeValues.length; i++ )
            if( deviceTypeValues[i] == deviceType )
                return i;

        return 0;
    }

    /**
     * Reads the trimmed UID text in the field, not the camera's stored UID, and returns 0 when
     * customisation is off. The UID must be longer than 10 characters, which also guards the
     * charAt calls. A 12-character UID starting "LD2" yields 5, while a 10-character one yields 0
     * whatever its prefix.
     */
    int detectDeviceType(){
        if( AppCustomize.enabled == false)
            return 0;

        // UID prefix "PL2" marks a switch, "LD2" a light
        int retType = 0;
        String gatawayUIDPrefix = uidEdit.getText().toString().trim();
        if( gatawayUIDPrefix.length() > 10 ) {
            if( gatawayUIDPrefix.charAt(0) == 'P' &&
                    gatawayUIDPrefix.charAt(1) == 'L' &&
                    gatawayUIDPrefix.charAt(2) == '2' ) {
                retType = 4;
            } else if(  gatawayUIDPrefix.charAt(0) == 'L' &&
                    gatawayUIDPrefix.charAt(1) == 'D' &&
                    gatawayUIDPrefix.charAt(2) == '2' ) {
                retType = 5;
            }
        }

        return retType;
    }

    @Override
    public void onClick(View v) {
        // Both buttons save. Name updates are re-enabled before saving, and the add-tips screen is
        // closed if still open. The stored device is then looked up again by UID so it can be
        // marked as newly added.
        if( v == reSearchButton || v == okButton) {
            if( validateInput()) {
                CamManager cameraMger = CamManager.getInstance();
                cameraMger.setSkipNameUpdate(false);
                cameraMger.saveCam(camera);

                CamAddTipsActivity tipsActivity = CamAddTipsActivity.getInstance();
                if( tipsActivity != null )
                    tipsActivity.finish();

                CamDevice camera2 = cameraMger.findCamByUid(camera.getUID());
                if (camera2 != null) {
                    camera2.newlyAdded = true;
                }
                finish();
            }
        } else
        if( v == backButton ){
            // Back reports cancellation explicitly; the cancel button only finishes, leaving the
            // default result.
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else
        if( v == scanButton ){
            requestCameraPermission();
        } else
        if( v == searchButton ){
            openSearch();
        } else
        if( v == cancelButton ){
            finish();
        }
    }

    private void requestCameraPermission() {
        // The scanner launches only after the camera permission is granted; a denial shows a toast
        // and nothing else.
        PermissionsUtil.requestPermission(CamDetailActivity.this,
                new PermissionCallback() {
                    @Override
                    public void permissionGranted(@NonNull String[] grantedPermissions) {
                        launchScanner();
                    }

                    @Override
                    public void permissionDenied(@NonNull String[] deniedPermissions) {
                        Toast.makeText(CamDetailActivity.this, getString(R.string.txt_Perm_scancode),
                                Toast.LENGTH_LONG).show();
                    }
                }, new String[]{ Manifest.permission.CAMERA });
    }

    private boolean validateInput()  {
        boolean bRet = false;
        String sstr = ssidEdit.getText().toString();
        // do/while(false) lets each failed check show one toast and break to the single return
        // with false. The checks run in order: name non-empty (untrimmed, so a single space
        // passes), trimmed UID at least 3 characters, UID format, then uniqueness.
        do {
            if( sstr.length() < 1){
                Toast.makeText(this, R.string.stralm_InputCamName, Toast.LENGTH_SHORT).show();
                break;
            }

            sstr = uidEdit.getText().toString().trim();
            if( sstr.length() < 3 ) {
                Toast.makeText(this, R.string.stralm_InputCamUID, Toast.LENGTH_SHORT).show();
                break;
            }

            if( !customize.isValidCameraId(sstr) ) {
                Toast.makeText(this, R.string.stralm_UIDInvalid, Toast.LENGTH_SHORT).show();
                break;
            }

            CamManager cameraMger = CamManager.getInstance();
            // The camera's own id is passed so that editing the same camera is not reported as a
            // duplicate.
            if( cameraMger.hasDuplicateCam(sstr, camera.getID() )) {
                Toast.makeText(this, R.string.stralm_uid_exists, Toast.LENGTH_SHORT).show();
                break;
            }

            // Reached only when all checks pass, so rejected input leaves the camera untouched.
            // The name and password are stored untrimmed and the UID trimmed.
            camera.setName(ssidEdit.getText().toString());
            camera.setUID(uidEdit.getText().toString().trim());
            camera.setPwd(pwdEdit.getText().toString());
            camera.setCamType(detectDeviceType());

            bRet = true;

        } while( false );

        return bRet;
    }
    void launchScanner(){
        Intent intent = new Intent(this, CaptureActivity.class);
        // Request code 1; onActivityResult treats it the same as the search result from code 2.
        startActivityForResult(intent, 1);
    }

    void openSearch(){
        Intent intent = new Intent(this, CamSehActivity.class);
        intent.putExtra("start_from", CamDetailActivity.class.getName());
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Either result fills only the UID field; the camera object changes only when the user
        // saves.
        if( ( requestCode == 1 || requestCode == 2 ) && resultCode == RESULT_OK ) {
            String cameraID = (String)data.getSerializableExtra("bar_code");
            if( cameraID != null ) {
                uidEdit.setText(cameraID);
            }
        }
    }

}
