/*
 * Lists the user accounts held in a camera's userConfig and lets the operator add, edit or delete
 * them. Adding and editing open CamCfgUserItemActivity for a result, while deleting acts on
 * userConfig directly. Each of these raises the modified flag, and the whole config is sent to the
 * device only when the screen stops. Device updates arriving through onDeviceUpdated are moved
 * onto the handler's thread, which reloads the config and refreshes the list and the add button.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.CamManager;
import com.zenvonia.p2pComm.P2PDataUserItem;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgUserGrpActivity extends Activity implements View.OnClickListener {
    /**
     * Holds the live activity from the end of onCreate to onDestroy, so getInstance returns null
     * before and after that span.
     */
    static CamCfgUserGrpActivity instance = null;
    private RelativeLayout titleLayout;
    protected ListView userList = null;
    protected UserListAdapter adapter;
    private ImageButton addButton = null;
    private Button helpButton = null;

    private BeanCam cam = null;
    private CamDevice device = null;
    String[] actions;
    /**
     * Set by any add, edit or delete; onStop saves the user config only when it is true.
     */
    private boolean modified = false;

    /**
     * Message 1 comes from onDeviceUpdated and brings the reload onto the thread that built the
     * activity, where the list and button can be touched.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    if( device != null ) {
                        device.loadUserConfig();
                    }
                    adapter.notifyDataSetChanged();
                    updateAddButton();
                    break;
            }
        }
    };

    public static CamCfgUserGrpActivity getInstance(){ return instance;}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_user_grp);
        cam = (BeanCam)getIntent().getSerializableExtra("cam");
        if( cam.getID() != 0 ){
            device = CamManager.getInstance().findCamById(cam.getID());
        }

        // Menu labels are in the order the user menu switch expects: 0 edits, 1 deletes.
        actions = new String[2];
        actions[0] =  getString(R.string.str_edit);
        actions[1] = getString(R.string.str_delete);
        adapter = new UserListAdapter(getApplicationContext(), device);

        initViews();
        instance = this;

    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Saving happens here rather than after each change, so several edits go to the device in
        // one call; a failed save only shows a toast.
        if( modified ) {
            if (!device.saveUserConfig()) {
                Toast.makeText(this, getString(R.string.str_oper_failed), Toast.LENGTH_LONG).show();
            }
        }

        super.onStop();
    }

    void initViews(){
        titleLayout = (RelativeLayout)findViewById(R.id.layTitle);
        if( AppCustomize.appType == AppCustomize.CamType.ESNAPP_P2PLIVECAM )
        {
            titleLayout.setBackground(getResources().getDrawable(R.drawable.theme_topbar_p2plive));
        }

        addButton = (ImageButton)findViewById(R.id.btnAdd);
        helpButton = (Button)findViewById(R.id.btnHelp);

        addButton.setOnClickListener(this);
        helpButton.setVisibility(View.GONE);

        userList = (ListView)findViewById(R.id.lstUsers);
        userList.setAdapter(adapter);
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                onUserItemClick(position);
            }
        });

        // Shows the locally held users at once and also asks the device for its list.
        if( device != null ) {
            device.loadUserConfig();
            device.requestUserConfig();
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onClick(View v) {
        if( v == addButton ) {
            this.addUser();
        }
    }

    /**
     * Hides the add button once valid users reach the device's UserCount and reports whether
     * another user may be added. With UserCount 4 and 4 valid users it hides the button and
     * returns false. With no device it returns false and leaves the button alone.
     */
    boolean updateAddButton(){
        if( device == null ) {
            return false;
        }
        if( device.userConfig.GetValidUserCount() >= device.userConfig.UserCount ) {
            addButton.setVisibility(View.GONE);
            return false;
        } else {
            addButton.setVisibility(View.VISIBLE);
            return true;
        }
    }

    public void addUser(){
        if( updateAddButton() ){
            Intent intent = new Intent(this, CamCfgUserItemActivity.class);
            intent.putExtra("cam", device.getCamBean());
            // An index of -1 opens the item screen for a new user.
            intent.putExtra("idx", -1);
            startActivityForResult( intent, 1 );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 is what the item screen sets after a save; result 0 from its cancel changes
        // nothing here.
        if( requestCode == 1 ) {
            if (resultCode == 1 ) {
                adapter.notifyDataSetChanged();
                modified = true;
                updateAddButton();
            }
        }
    }

    public void onUserItemClick(int position) {
        // The list position is taken as an index among valid users only, the same index that the
        // item screen and delete use.
        P2PDataUserItem udata = device.userConfig.GetValidUserItemByIDX(position);
        if( udata != null ) {
            showUserMenu(udata, position);
        }
    }

    /**
     * Kept in a field because the menu callback reads it after the dialog is shown.
     */
    int selectedIndex = -1;
    void showUserMenu(P2PDataUserItem udata, int position){

        if( device != null ) {
            selectedIndex = position;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(udata.User)
                    .setItems(actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case 0:
                                    //编辑
                                    Intent intent = new Intent(CamCfgUserGrpActivity.this, CamCfgUserItemActivity.class);
                                    intent.putExtra("cam", device.getCamBean());
                                    intent.putExtra("idx", selectedIndex);
                                    startActivityForResult(intent, 1);
                                    break;
                                case 1:
                                    //删除
                                    device.userConfig.SaveValidItemUserOK(null, selectedIndex);
                                    modified = true;
                                    adapter.notifyDataSetChanged();
                                    addButton.setVisibility(View.VISIBLE);
                                    break;
                            }

                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            builder.show();

        }
    }

    public void onDeviceUpdated(long did){

        // Updates for other devices, matched by handle, are ignored.
        if( device == null || did != device.getHandle() ) { return; }

        Message msg = Message.obtain();
        msg.what = 1;
        handler.sendMessage(msg);

    }
}
