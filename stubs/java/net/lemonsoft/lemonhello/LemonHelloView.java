// Stand-in for the LemonHello dialog library's LemonHelloView (the library is not served): the
// shown dialog, an android.app.Dialog with a dim mask around a panel of title, content and actions.
package net.lemonsoft.lemonhello;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LemonHelloView {

    private final Dialog dialog;

    LemonHelloView(Context context, final LemonHelloInfo info) {
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        float dp = context.getResources().getDisplayMetrics().density;

        FrameLayout mask = new FrameLayout(context);
        mask.setBackgroundColor(0x66000000);
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.eventDelegate.onMaskTouch(LemonHelloView.this, info);
            }
        });

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);
        int pad = (int) (16 * dp);
        panel.setPadding(pad, pad, pad, 0);

        if (info.title != null) {
            TextView title = text(context, info.title, info.titleFontSize);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            panel.addView(title);
        }
        if (info.content != null) {
            TextView content = text(context, info.content, info.contentFontSize);
            content.setPadding(0, (int) (8 * dp), 0, (int) (8 * dp));
            panel.addView(content);
        }
        for (final LemonHelloAction action : info.actions) {
            TextView button = text(context, action.getTitle(), info.buttonFontSize);
            button.setTextColor(0xff007aff);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.getDelegate().onClick(LemonHelloView.this, info, action);
                }
            });
            panel.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (info.actionLineHeight * dp)));
        }

        mask.addView(panel, new FrameLayout.LayoutParams((int) (270 * dp),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(mask);
    }

    private static TextView text(Context context, String s, int sp) {
        TextView view = new TextView(context);
        view.setText(s);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    void show() {
        dialog.show();
    }

    public void hide() {
        dialog.dismiss();
    }
}
