package com.zenvonia.BaseESNApp;

import com.zenvonia.BVCAM.R;

/**
 * Resource tables that custom views read by index.
 */
public final class AppResources {

    /**
     * Attribute arrays of the declare-styleables in values/attrs.xml, for obtainStyledAttributes.
     */
    public static final class Styleables {
        public static final int[] TasksProgressView = R.styleable.TasksProgressView;
        public static final int[] color_picker = R.styleable.color_picker;
        public static final int[] LayWifisetupHelpitem = R.styleable.LayWifisetupHelpitem;
    }
}
