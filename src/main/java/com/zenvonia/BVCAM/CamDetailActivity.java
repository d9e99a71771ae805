/*
 * Adds a new camera or edits an existing one from a name, UID and password form. onCreate picks
 * the device-type lists from the hasSensor and hasSwitch flags, reads the "cam" bean and an
 * optional "bar_code" UID from the intent, and then initViews copies the bean into the fields. The
 * UID field can also be filled by the barcode scanner (request 1) or the camera search (request
 * 2), whose results come back under "bar_code". A save runs validateAndFill, stores the bean
 * through the camera manager and refreshes the camera list if that screen is alive.
 */
package com.zenvonia.BVCAM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamDetailActivity extends Activity implements View.OnClickListener {
    private ImageButton reSearchButton;
    private ImageButton backButton;
    private Button camSearchButton;
    private Button okButton;
    private Button cancelButton;
    private EditText nameEdit;
    private EditText uidEdit;
    private EditText camPwdEdit;
    private Spinner devTypeSpinner;
    /**
     * Parallel arrays: spinner position i shows devTypeNames[i] and stands for devTypeValues[i].
     * With the default flags (no sensor, switch) they are camera/switch/light and 0/4/5.
     */
    private String[] devTypeNames;
    private int[] devTypeValues;
    private ArrayAdapter devTypeAdapter;
    private TextView titleView;
    private BeanCam cam;
    /*
    * Derived Function
    * */
    public boolean hasSensor = false;
    public boolean hasSwitch = true;
    /*
    * Layout
    * */
    private LinearLayout devTypeLayout = null;
    /*
    * Process
    * */
    private boolean validateAndFill(){
        boolean ret = false;
        if( nameEdit.getText().toString().length()<1 ){
            Toast.makeText(this,R.string.stralm_InputCamName,Toast.LENGTH_SHORT).show();
        }else {
            String strUID = uidEdit.getText().toString().trim();
            if( strUID.length()<3 ){
                Toast.makeText(this,R.string.stralm_InputCamUID,Toast.LENGTH_SHORT).show();
            }else if( P2PCamManager.getInstance().isUIDExists(uidEdit.getText().toString(), cam.getID()) ){
                Toast.makeText(this,R.string.stralm_uid_exists,Toast.LENGTH_SHORT).show();
            }else {
                cam.setName(nameEdit.getText().toString());
                cam.setUID(strUID);
                cam.setPwd(camPwdEdit.getText().toString());
                cam.setCamType(getCamType());
                ret = true;
            }
        }
        return ret;
    }
    /**
     * Returns 0, which is the value at index 0 of devTypeValues in every branch of onCreate.
     */
    int getCamType(){
        return 0;
    }
    /**
     * Linear search of devTypeValues. An unknown type falls back to index 0; for example, type 4
     * with the default arrays gives 1, and type 2 gives 0.
     */
    int indexOfType(int type){
        for(int ii=0; ii<devTypeValues.length; ii++ ){
            if( devTypeValues[ii]==type )
                return ii;
        }
        return 0;
    }
    void initViews(){
        titleView = (TextView)findViewById(R.id.lbSehCamera);
        reSearchButton = (ImageButton)findViewById(R.id.btnReSeh);
        backButton = (ImageButton)findViewById(R.id.btnBack);
        camSearchButton = (Button)findViewById(R.id.btnCamDetSeh);
        okButton = (Button)findViewById(R.id.btnOK);
        cancelButton = (Button)findViewById(R.id.btnCancel);
        reSearchButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        camSearchButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        nameEdit = (EditText)findViewById(R.id.selSSID);
        uidEdit = (EditText)findViewById(R.id.edPwd);
        camPwdEdit = (EditText)findViewById(R.id.edCamPwd);
        nameEdit.setText(cam.getName());
        uidEdit.setText(cam.getUID());
        camPwdEdit.setText(cam.getPwd());
        devTypeLayout = (LinearLayout)findViewById(R.id.layDevType);
        devTypeSpinner = (Spinner)findViewById(R.id.selDevType);
        devTypeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,devTypeNames);
        devTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        devTypeSpinner.setAdapter(devTypeAdapter);
        // The type row is hidden, but the spinner is still bound and given its selection below.
        devTypeLayout.setVisibility(View.GONE);
        // An ID of 0 marks a camera not yet saved, so the title shows the "new camera" text
        // instead of a name.
        if( cam.getID()!=0 ){
            titleView.setText(cam.getName());
        }else{
            titleView.setText(R.string.str_NewCamera);
        }
        int camType = cam.getCamType();
        devTypeSpinner.setSelection(indexOfType(camType));
    }
    void scanBarcode(){
        Intent intent = new Intent(this,CaptureActivity.class);
        startActivityForResult(intent,1);
    }
    void openCamSearch(){
        Intent intent = new Intent(this,CamSehActivity.class);
        // Tells the search screen which activity started it.
        intent.putExtra("start_from",CamDetailActivity.class.getName());
        startActivityForResult(intent,2);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the scanner and the search return the UID under "bar_code". The field changes only
        // on RESULT_OK with a non-null code, and the new UID is not checked until the next save.
        if( (requestCode==1 || requestCode==2) && resultCode==RESULT_OK ){
            String strCode = (String) data.getSerializableExtra("bar_code");
            if( strCode!=null ){
                uidEdit.setText(strCode);
            }
        }
    }
    @Override
    public void onClick(View v) {
        // These two buttons save. The screen closes only after validation passes, so an invalid
        // form stays open for correction. The camera list is reached through its static instance
        // and may be gone, hence the null check.
        if( v==reSearchButton || v==cancelButton ){
            if( validateAndFill() ){
                P2PCamManager.getInstance().saveCam(cam);
                CamListActivity instance = CamListActivity.getInstance();
                if( instance!=null ){
                    instance.refreshAdapter();
                }
                finish();
            }
        }else if( v==backButton ){
            // Leaves without saving and discards the edits; the bean itself is changed only by
            // validateAndFill.
            setResult(RESULT_CANCELED);
            finish();
        }else if( v==okButton ){
            // This button starts the barcode scan, not a save.
            scanBarcode();
        }else if( v==camSearchButton ){
            openCamSearch();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_detail);
        if( hasSensor && hasSwitch ){
            devTypeNames = new String[5];
            devTypeValues = new int[5];
            devTypeNames[0] = getString(R.string.str_DevCamera);
            devTypeNames[1] = getString(R.string.str_DevPIR);
            devTypeNames[2] = getString(R.string.str_DevGas);
            devTypeNames[3] = getString(R.string.str_DevSwitch);
            devTypeNames[4] = getString(R.string.str_DevLight);
            devTypeValues[0] = 0;
            devTypeValues[1] = 2;
            devTypeValues[2] = 3;
            devTypeValues[3] = 4;
            devTypeValues[4] = 5;
        }else if( hasSensor ){
            devTypeNames = new String[3];
            devTypeValues = new int[3];
            devTypeNames[0] = getString(R.string.str_DevCamera);
            devTypeNames[1] = getString(R.string.str_DevPIR);
            devTypeNames[2] = getString(R.string.str_DevGas);
            devTypeValues[0] = 0;
            devTypeValues[1] = 2;
            devTypeValues[2] = 3;
        }else if( hasSwitch ){
            devTypeNames = new String[3];
            devTypeValues = new int[3];
            devTypeNames[0] = getString(R.string.str_DevCamera);
            devTypeNames[1] = getString(R.string.str_DevSwitch);
            devTypeNames[2] = getString(R.string.str_DevLight);
            devTypeValues[0] = 0;
            devTypeValues[1] = 4;
            devTypeValues[2] = 5;
        }
        cam = (BeanCam)getIntent().getSerializableExtra("cam");
        // A barcode passed in replaces the bean's UID before initViews copies the bean into the
        // fields, so it has to be applied first.
        String strBarCode = (String)getIntent().getSerializableExtra("bar_code");
        if( strBarCode!=null ){
            cam.setUID(strBarCode);
        }
        initViews();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }
}
