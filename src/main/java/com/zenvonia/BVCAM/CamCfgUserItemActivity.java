/*
 * Edits one user account entry of a connected camera. onCreate reads the "idx" index and the "cam"
 * bean from the intent, looks up the live camera by its ID and takes the user item at that index,
 * or a blank item when no camera or item is found. It then builds a three-entry role adapter and
 * calls initViews, which fills the form from the item. OK copies the trimmed fields and the chosen
 * role back into the item and saves it only if the camera's user config accepts it; the result
 * code is 1 on save and 0 on cancel.
 */
package com.zenvonia.BVCAM;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.P2PDataUserItem;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgUserItemActivity extends Activity implements View.OnClickListener {
    // views
    private Button okButton = null;
    private Button cancelButton = null;
    private Button helpButton = null;
    private Spinner groupSpinner = null;
    private EditText userEdit = null;
    private EditText pwdEdit = null;
    private ArrayAdapter groupAdapter;
    /**
     * Order is fixed as admin, operator, guest, so a spinner position is the group index passed to
     * SetGroupSelect and returned by GetGroupSelIndex.
     */
    String[] roleNames;
    // instance
    private BeanCam cam = null;
    private P2PCam camInstance = null;
    P2PDataUserItem userItem = null;
    int itemIndex = 0;
    /**
     * Needs groupAdapter and userItem to be non-null, so onCreate must assign both before calling
     * this.
     */
    void initViews(){
        userEdit = (EditText)findViewById(R.id.edUser);
        pwdEdit = (EditText)findViewById(R.id.edPwd);
        groupSpinner = (Spinner)findViewById(R.id.selGrp);
        okButton = (Button)findViewById(R.id.btnOK);
        cancelButton = (Button)findViewById(R.id.btnCancel);
        helpButton = (Button)findViewById(R.id.btnHelp);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        helpButton.setVisibility(View.GONE);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(groupAdapter);
        userEdit.setText(userItem.User);
        pwdEdit.setText(userItem.Pwd);
        groupSpinner.setSelection(userItem.GetGroupSelIndex());
    }
    /**
     * Returns true only when the item passed the check, was saved and the activity finished. When
     * no live camera was found, nothing is copied into the item and false is returned.
     */
    boolean saveUser(){
        boolean ret = false;
        if( camInstance != null ){
            userItem.User = userEdit.getText().toString().trim();
            userItem.Pwd  = pwdEdit.getText().toString().trim();
            userItem.SetGroupSelect(groupSpinner.getSelectedItemPosition());
            // On rejection a toast shows the user name followed by the "already exists" text, and
            // the screen stays open so the entry can be changed.
            if( camInstance.userCfg.CheckValidItemUserOK(userItem,itemIndex)==false ){
                Toast.makeText(this,
                        String.format( "%s %s",userItem.User,getString(R.string.str_already_exists)) ,
                        Toast.LENGTH_LONG).show();
            }else {
                camInstance.userCfg.SaveValidItemUserOK(userItem, itemIndex);
                setResult(1);
                finish();
                ret = true;
            }
        }
        return ret;
    }
    @Override
    public void onClick(View v) {
        if( v==okButton ){
            saveUser();
        }else if( v==cancelButton ){
            setResult(0);
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_user_item);
        // The intent must carry "idx" as an Integer, because the cast unboxes it straight into an
        // int.
        itemIndex = (Integer)getIntent().getSerializableExtra("idx");
        cam = (BeanCam) getIntent().getSerializableExtra("cam");
        // An ID of 0 skips the lookup, so userItem stays null and the blank item below is edited
        // instead.
        if( cam.getID()!=0 ) {
            camInstance = P2PCamManager.getInstance().getCamByID(cam.getID());
            if( camInstance != null ) {
                userItem = camInstance.userCfg.GetValidUserItemByIDX(itemIndex);
            }
        }
        if( userItem==null ){
            userItem = new P2PDataUserItem();
        }
        roleNames = new String[3];
        roleNames[0] = getString(R.string.str_admin);
        roleNames[1] = getString(R.string.str_operator);
        roleNames[2] = getString(R.string.str_guest);
        groupAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,roleNames);
        initViews();
    }
}
