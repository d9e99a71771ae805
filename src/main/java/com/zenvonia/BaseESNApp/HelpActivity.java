package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;

public class HelpActivity extends Activity implements View.OnClickListener {
    private ImageButton backButton;
    private TextView titleView;
    WebView webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);
        initViews();
        String hlppage = (String) getIntent().getSerializableExtra("title_help");
        if (hlppage == null)
            hlppage = "index.html";
        String helpurl = String.format("file:///android_asset/help/%s/%s", getString(R.string.locale_help_dir), hlppage);
        webView.loadUrl(helpurl);
    }

    void initViews() {
        webView = (WebView) findViewById(R.id.webHelpView);
        backButton = (ImageButton) findViewById(R.id.btn_Back);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.lbTitle);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }
}
