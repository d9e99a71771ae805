/*
 * Makes an image view act as a check box: each click flips checked, swaps between the sel_on and
 * sel_off drawables, then tells listener. The constructors set no drawable, so the image matches
 * the state only after the first setChecked or click.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zenvonia.BVCAM.R;

public class EsnCheckBox  extends ImageView implements View.OnClickListener {

    protected boolean checked = false;
    public EsnCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnClickListener(this);
    }

    public EsnCheckBox(Context context) {
        super(context);
        this.setOnClickListener(this);
    }

    public EsnCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOnClickListener(this);
    }

    public interface OnCheckChangeListener{
        boolean onCheckChanged(EsnCheckBox checkBox);
    }
    public OnCheckChangeListener listener = null;

    /**
     * setChecked alone never notifies listener; only clicks do.
     */
    public void setChecked(boolean bc){
        this.checked = bc;
        if(this.checked) {
            this.setImageResource(R.drawable.sel_on);
        }else {
            this.setImageResource(R.drawable.sel_off);
        }
    }

    public boolean isChecked(){
        return this.checked;
    }
    @Override
    public void onClick(View view) {

        // The listener runs after the new image is set, so isChecked already returns the new
        // state.
        if(view == this) {
            this.setChecked(!this.checked);
            if(listener!=null)
                listener.onCheckChanged(this);
        }
    }
}
