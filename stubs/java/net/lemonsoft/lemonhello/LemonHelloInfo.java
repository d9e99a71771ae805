// Stand-in for the LemonHello dialog library's LemonHelloInfo (the library is not served): what a
// dialog shows (title, content, actions, sizes in sp/dp) and its event delegate.
package net.lemonsoft.lemonhello;

import android.content.Context;

import net.lemonsoft.lemonhello.adapter.LemonHelloEventDelegateAdapter;

import java.util.ArrayList;
import java.util.List;

public class LemonHelloInfo {

    String title;
    String content;
    int titleFontSize = 15;
    int contentFontSize = 13;
    int buttonFontSize = 16;
    int actionLineHeight = 44;
    final List<LemonHelloAction> actions = new ArrayList<>();
    LemonHelloEventDelegateAdapter eventDelegate = new LemonHelloEventDelegateAdapter();

    public LemonHelloInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public LemonHelloInfo setContent(String content) {
        this.content = content;
        return this;
    }

    public LemonHelloInfo setTitleFontSize(int titleFontSize) {
        this.titleFontSize = titleFontSize;
        return this;
    }

    public LemonHelloInfo setContentFontSize(int contentFontSize) {
        this.contentFontSize = contentFontSize;
        return this;
    }

    public LemonHelloInfo setButtonFontSize(int buttonFontSize) {
        this.buttonFontSize = buttonFontSize;
        return this;
    }

    public LemonHelloInfo setActionLineHeight(int actionLineHeight) {
        this.actionLineHeight = actionLineHeight;
        return this;
    }

    public LemonHelloInfo addAction(LemonHelloAction action) {
        actions.add(action);
        return this;
    }

    public LemonHelloInfo setEventDelegate(LemonHelloEventDelegateAdapter eventDelegate) {
        this.eventDelegate = eventDelegate;
        return this;
    }

    public void show(Context context) {
        new LemonHelloView(context, this).show();
    }
}
