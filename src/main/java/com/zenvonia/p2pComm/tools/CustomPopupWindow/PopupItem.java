package com.zenvonia.p2pComm.tools.CustomPopupWindow;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class PopupItem {
    public CharSequence text;
    public String label = "";
    public Drawable icon;
    public Context context;


    public PopupItem( )
    {
    }

    /**
     * Both ids must be valid resources of context, or the lookups will throw.
     */
    public PopupItem( Context context, int nStrId, int nDrawId) {//构造函数
        this.context = context;
        //设置标签
        text = context.getResources().getText(nStrId);
        //设置图标
        icon = context.getResources().getDrawable( nDrawId );
    }
    @Override
    public String toString()
    {
        return this.label;
    }

    public Drawable getIcon(){
        return icon;
    }

    public CharSequence getText2(){
        return text;
    }
}
