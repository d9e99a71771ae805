// Stand-in for the LemonHello dialog library's LemonHelloEventDelegateAdapter (the library is not
// served): events of a shown dialog, with empty defaults.
package net.lemonsoft.lemonhello.adapter;

import net.lemonsoft.lemonhello.LemonHelloInfo;
import net.lemonsoft.lemonhello.LemonHelloView;

public class LemonHelloEventDelegateAdapter {

    // The dim mask around the dialog was touched.
    public void onMaskTouch(LemonHelloView helloView, LemonHelloInfo helloInfo) {
    }
}
