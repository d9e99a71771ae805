/*
 * Shows a list of rows, each with an image resource and a text label taken from a TaggedValue
 * entry. Callers add entries one at a time. An entry the list already contains is skipped. Each
 * entry that is actually added triggers notifyItemsChanged, which redraws the attached views and
 * then calls the optional Refreshable listener. clear empties the list under a lock on it but
 * triggers neither notification.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FunListItemAdapter extends BaseAdapter {
    public FunListItemAdapter(Context ctx) {
        this.context = ctx;
        this.listener = null;
    }

    public void setListener(Refreshable l) {
        listener = l;
    }

    public void clear() {
        if (items == null) return;
        synchronized (items) {
            Iterator<?> iter = items.iterator();
            while (iter.hasNext()) {
                TaggedValue item = (TaggedValue) iter.next();
                // Only non-null entries are removed, and removal goes through the iterator, which
                // is what allows removing while iterating.
                if (item != null)
                    iter.remove();
            }
        }
    }

    public void addItem(int tag, int img, String name, Object item) {
        TaggedValue val = new TaggedValue(tag, img, name, item);
        // Duplicates are detected with the list's contains, so whether two entries match depends
        // on TaggedValue's equals.
        if (items.contains(val)) {
            return;
        }
        items.add(val);
        notifyItemsChanged();
    }

    void notifyItemsChanged() {
        // The adapter's own views are refreshed first, then the listener, if one is set.
        notifyDataSetChanged();
        if (listener != null) {
            listener.refresh();
        }
    }

    private Context context = null;
    private Refreshable listener = null;
    private List items = new ArrayList();

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // An out-of-range position gives null instead of throwing.
        if (position >= items.size() || position < 0) {
            return null;
        }
        return items.get(position);
    }

    public long getItemId(int position) {
        // The id is the position, so ids shift when earlier entries are removed.
        return position;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        View vItem;
        LayoutInflater inflater = LayoutInflater.from(context);
        // A fresh row is inflated on every call and the recycled view v is not reused.
        vItem = inflater.inflate(R.layout.lstitem_funitem, null);
        ImageView imgTb = (ImageView) vItem.findViewById(R.id.imgLogo);
        TextView lbName = (TextView) vItem.findViewById(R.id.lbItemName);

        TaggedValue item = (TaggedValue) getItem(pos);
        // item.index is used as a drawable resource id and item.label as the row text.
        imgTb.setImageDrawable(context.getResources().getDrawable(item.index));
        lbName.setText(item.label);

        return vItem;
    }

}
