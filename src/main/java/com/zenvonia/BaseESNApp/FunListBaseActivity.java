/*
 * Base activity for a titled list of functions with a back button. onCreate hides the title bar,
 * runs the subclass hooks and wires the list to a FunListItemAdapter, then passes each picked
 * TaggedValue item to onFunItemSelected.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;

public class FunListBaseActivity extends Activity implements
    View.OnClickListener, Refreshable {

    protected FunListItemAdapter funAdapter;

    protected ImageView backButton;
    protected TextView titleView;
	protected ListView listView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and before any content view is set, which Android
        // requires for window features.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        
        // Subclasses must set a layout here that contains lbTitle, imgBack and lstFun, because
        // bindViews looks those views up right after and calls methods on them.
        initViews();
        
        // Created before bindViews so that the list gets a non-null adapter.
        this.funAdapter = new FunListItemAdapter(getApplicationContext());
        bindViews();
        setupAdapter();

        initData();
    }
    
    protected void initViews() {}

    protected void initData() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void onClick(View view) {

    }

    void bindViews() {

        this.titleView = (TextView)this.findViewById(R.id.lbTitle);
        this.backButton = (ImageView)this.findViewById(R.id.imgBack);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FunListBaseActivity.this.finish();
            }
        });

        this.listView = (ListView)this.findViewById(R.id.lstFun);
        this.listView.setAdapter(this.funAdapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Null items are ignored; any other item goes to the onFunItemSelected hook.
                TaggedValue item = (TaggedValue)funAdapter.getItem(i);
                if( item != null ) {

                    onFunItemSelected(item);
                }
            }
        });
    }

    public void onFunItemSelected(TaggedValue item) {
    }

    void setupAdapter() {

        this.funAdapter.setListener(this);
        this.funAdapter.notifyDataSetChanged();
    }
}
