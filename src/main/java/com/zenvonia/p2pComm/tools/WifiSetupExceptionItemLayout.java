/*
 * A clickable compound row that inflates the exception item layout and shows the helpItemTitle
 * attribute in its lbTitle TextView.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;

public class WifiSetupExceptionItemLayout extends RelativeLayout {

    private String titleText = "";
    private TextView titleView;

    public WifiSetupExceptionItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null parent drops the root's XML layout parameters, and addView then
        // applies default ones.
        View rootView = inflater.inflate(R.layout.lay_item_wifisetup_exception,null);
        initTitle(context, attrs, rootView);
        setClickable(true);
        addView(rootView);
    }

    private void initTitle(Context context, AttributeSet attrs, View rootView) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LayWifisetupHelpitem);
        // Null when the attribute is absent, and getTitleText then returns that null.
        titleText = typedArray.getString(R.styleable.LayWifisetupHelpitem_helpItemTitle);
        titleView = (TextView) rootView.findViewById(R.id.lbTitle);
        titleView.setText(titleText);
    }

    public String getTitleText() {
        return titleText;
    }
}
