/*
 * Edits one user entry (name, password and role) for the camera passed in the intent, at the
 * valid-user index given in "idx". The entry found there, or a blank one, fills the form. OK
 * checks the new name against userConfig and stores the entry at the same index. The result code,
 * 1 after a save and 0 on cancel, tells the caller whether anything changed.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataUserItem;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgUserItemActivity extends Activity implements View.OnClickListener {

    private Button okButton = null;
    private Button cancelButton = null;
    private Button helpButton = null;

    private Spinner roleSpinner = null;
    private ArrayAdapter roleAdapter;
    private EditText userEdit = null;
    private EditText pwdEdit = null;

    private BeanCam cam = null;
    private CamDevice device = null;
    String[] roles;
    P2PDataUserItem userItem = null;
    /**
     * Index among valid users; -1 is passed when adding.
     */
    int userIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_user_item);
        // Read through getSerializableExtra, which yields the boxed Integer of the int the caller
        // put.
        userIndex = (Integer)getIntent().getSerializableExtra("idx");
        cam = (BeanCam)getIntent().getSerializableExtra("cam");
        if( cam.getID() != 0 ){
            device = CamManager.getInstance().findCamById(cam.getID());
            // An ID that is not found leaves device null and the blank item below.
            if( device != null )
                userItem = device.userConfig.GetValidUserItemByIDX(userIndex);
        }
        // When no device or entry was found, a blank item fills the form.
        if( userItem == null ){
            userItem = new P2PDataUserItem();
        }

        // The spinner position is passed to SetGroupSelect and set from GetGroupSelIndex, so this
        // order decides which position stands for which role.
        roles = new String[3];
        roles[0] = getString(R.string.str_admin);
        roles[1] = getString(R.string.str_operator);
        roles[2] = getString(R.string.str_guest);
        roleAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, roles);

        initViews();

    }

    void initViews(){
        userEdit = (EditText)findViewById(R.id.edUser);
        pwdEdit = (EditText)findViewById(R.id.edPwd);
        roleSpinner = (Spinner)findViewById(R.id.selGrp);
        okButton = (Button)findViewById(R.id.btnOK);
        cancelButton = (Button)findViewById(R.id.btnCancel);
        helpButton = (Button)findViewById(R.id.btnHelp);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        helpButton.setVisibility(View.GONE);

        roleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        roleSpinner.setAdapter(roleAdapter);

        userEdit.setText(userItem.User);
        pwdEdit.setText(userItem.Pwd);
        roleSpinner.setSelection(userItem.GetGroupSelIndex());

    }

    @Override
    public void onClick(View v) {
        if( v == okButton ) {
            saveUser();
        } else if( v == cancelButton ) {
            // Result 0 tells the list screen that nothing was changed.
            this.setResult(0);
            finish();
        }
    }

    /**
     * Returns false and stays open when there is no device or the name is refused. On success it
     * stores the item, sets result 1 and closes.
     */
    boolean saveUser(){
        if( device != null ) {
            // Edits a copy: a refused name leaves the live entry as it was.
            P2PDataUserItem live = userItem;
            userItem = new P2PDataUserItem();
            // Tag is carried over from the entry being edited, while name and password are trimmed
            // from the form.
            userItem.Tag = live.Tag;
            userItem.User = userEdit.getText().toString().trim();
            userItem.Pwd = pwdEdit.getText().toString().trim();
            userItem.SetGroupSelect(roleSpinner.getSelectedItemPosition());
            // userItem now holds the refused copy, so a second OK starts from it and keeps the
            // same Tag.
            if( !device.userConfig.CheckValidItemUserOK(userItem, userIndex) ){
                Toast.makeText(this,String.format("%s %s",userItem.User, getString(R.string.str_already_exists)),Toast.LENGTH_LONG).show();
                return false;
            } else {
                device.userConfig.SaveValidItemUserOK(userItem, userIndex);
                this.setResult(1);
                finish();
                return true;
            }
        }
        return false;
    }
}
