/*
 * Shows two dialogs that report back through a SelectionCallback: a camera picker backed by a
 * CamSelAdapter, and an admin-password prompt for one camera. Each show call stores its callback
 * in the shared listener field, so the button handlers of an open dialog report to whichever
 * callback was passed last. The adapter is built once on the first picker call and reused, and
 * refreshAdapter redraws it only while the picker is marked as showing.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;

public class CameraDialogHelper {

    /**
     * The picker reports onCameraSelected or onSelectionCancelled, and the password prompt reports
     * onAuthorized or onDenied.
     */
    public interface SelectionCallback {
        void onCameraSelected(int camId, String camName);
        void onSelectionCancelled();
        void onAuthorized();
        void onDenied();
    }

    SelectionCallback listener = null;
    String[] names = null;
    int[] ids = null;
    CamSelAdapter adapter = null;
    /**
     * Set just before the picker is shown and cleared when an item or Cancel is clicked;
     * refreshAdapter redraws only while this is true.
     */
    boolean dialogShowing = false;
    EditText passwordInput;
    /**
     * The camera whose admin password the open prompt checks, kept here because the OK handler
     * runs after showPasswordPrompt has returned.
     */
    CamDevice camera;
    Activity activity = null;

    public void refreshAdapter(){
        if ( adapter != null && dialogShowing)
            adapter.notifyDataSetChanged();
    }

    public void showCameraSelector(String title, String msg, Activity activity,
                                      SelectionCallback callback, boolean selectOnlyOnline) {

        this.listener = callback;
        this.activity = activity;
        if ( adapter == null)
            adapter = new CamSelAdapter(activity);
        // msg is only tested for being non-empty here and is never shown; with selectOnlyOnline
        // true the adapter's filter decides which cameras appear.
        adapter.setFilter(selectOnlyOnline, msg.length() > 0);
        // When the filter leaves no rows, an information alert is shown instead and no callback
        // method is called at all.
        if ( adapter.getCount() == 0){

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
            builder.setMessage(activity.getString(R.string.stralm_nocamera_online));
            builder.setTitle(activity.getString(R.string.app_name));

            builder.setPositiveButton(activity.getString(R.string.str_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.create().show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
        builder.setTitle(title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if ( listener != null ) {
                    dialogShowing = false;
                    CamDevice obj = (CamDevice) adapter.getItem(i);
                    // A null item is reported as camera id 0 with the localized "all cameras" name
                    // instead of a real camera.
                    if ( obj == null )
                        listener.onCameraSelected(0, CameraDialogHelper.this.activity.getString(R.string.str_AllCam));
                    else
                        listener.onCameraSelected(obj.getCamId(), obj.getName());
                }
            }
        });

        builder.setNegativeButton(activity.getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogShowing = false;
                listener.onSelectionCancelled();
            }
        });

        dialogShowing = true;
        builder.show();
    }

    public void showPasswordPrompt(Activity activity, CamDevice cam, SelectionCallback callback){

        // If no admin password is required, or it was already verified, onAuthorized is called at
        // once and no dialog is shown.
        if ( !cam.isAdminPwdRequired() || cam.isAdminPwdVerified() ) {
            callback.onAuthorized();
            return;
        }

        camera = cam;
        this.listener = callback;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
        builder.setTitle(activity.getResources().getString(R.string.str_fill_admin_pwd));
        passwordInput = new EditText(activity);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(passwordInput);

        builder.setNegativeButton(activity.getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDenied();
            }
        });
        builder.setPositiveButton(activity.getResources().getString(R.string.str_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The typed text is checked by the camera itself; a wrong or empty entry ends in
                // onDenied, and no second attempt is offered.
                if ( camera.checkAdminPassword(passwordInput.getText().toString()))
                    listener.onAuthorized();
                else
                    listener.onDenied();
            }
        });
        builder.show();
    }
}
