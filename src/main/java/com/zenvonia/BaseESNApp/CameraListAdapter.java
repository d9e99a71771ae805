/*
 * Backs the list view of discovered cameras. addCamera builds a CameraEntry and hands it to the
 * search activity's current instance. addOrUpdate either renews an existing entry's retries or
 * appends a new one, and removeExpired drops entries whose retries have run out. A ReentrantLock
 * guards adds, removal and lookups, and getView builds one row per position from getItem.
 */
package com.zenvonia.BaseESNApp;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CameraListAdapter extends BaseAdapter {
	private List<CameraEntry> cameras = new LinkedList<CameraEntry>();
	private Lock lock = new ReentrantLock();
	CamSehActivity act = null;
	/**
	 * A message with what 0 shows the invalid-UID toast on the owning activity; other codes are
	 * ignored.
	 */
	private Handler myMsgHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:

				act.showToast(act.getString(R.string.stralm_UIDInvalid));
				break;
			}
		}
	};

	public CameraListAdapter(CamSehActivity act) {
		super();
		this.act = act;
	}

	public void addCamera(String uid, int b, int c, int d, int ipAddress,
			int f, int port, int flag) {
		CameraEntry newEntry = new CameraEntry(uid, b, c, d, ipAddress, f,
				port, flag);
		// The entry goes to the activity's current instance; when there is none, the entry is
		// discarded.
		CamSehActivity sehView = CamSehActivity.getInstance();
		if (sehView != null)
			sehView.addCamItem(newEntry);

	}

	public void addOrUpdate(CameraEntry newEntry) {
		// findByUid takes and releases the lock itself, so the lookup and the later add happen
		// under separate lock holds.
		CameraEntry existing = findByUid(newEntry.getUid());
		if (existing != null) {
			existing.resetRetries();
		} else {
			lock.lock();
			try {
				cameras.add(newEntry);
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Every sweep spends one retry on each entry, so an entry that addOrUpdate does not renew
	 * survives three sweeps and is removed on the fourth.
	 */
	public void removeExpired() {
		lock.lock();
		try {
			Iterator<CameraEntry> it = cameras.iterator();
			while (it.hasNext()) {
				CameraEntry entry = it.next();
				if (entry.isExpired()) {
					// Removing through the iterator avoids a ConcurrentModificationException while
					// walking the list.
					it.remove();
				}
			}
		} finally {
			lock.unlock();
		}
	}

	public CameraEntry findByUid(String uid) {
		lock.lock();
		try {
			// Returns the first match, and the finally block still releases the lock on that early
			// return.
			for (CameraEntry entry : cameras) {
				if (entry.matchesUid(uid)) {
					return entry;
				}
			}
		} finally {
			lock.unlock();
		}
		return null;
	}

	@Override
	public int getCount() {
		return cameras.size();
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		lock.lock();
		try {
			// An out-of-range position yields null, which getView renders as a blank row.
			if (position >= 0 && position < cameras.size())
				item = cameras.get(position);
		} finally {
			lock.unlock();
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and convertView is not reused.
		View newview = LayoutInflater.from(act).inflate(
				R.layout.lstitem_camsehitem, null);
		TextView leftBot = (TextView) newview.findViewById(R.id.lbMoveDetLevel);
		TextView rightTop = (TextView) newview.findViewById(R.id.lbItemStatus);
		TextView rightBot = (TextView) newview.findViewById(R.id.lbItemIPAddr);

		CameraEntry devItem = (CameraEntry) getItem(position);
		if (devItem != null) {

			leftBot.setText(devItem.getUid());

			rightBot.setText(act.getResources().getString(
					R.string.str_LanIPAddr)
					+ " : " + devItem.getAddressString());

			// exists was fixed when the entry was built, so a UID CamManager already knew shows
			// black "exists" text, otherwise blue "new camera" text.
			if (devItem.isExists()) {
				rightTop.setText(R.string.str_CamExists);
				rightTop.setTextColor(act.getResources().getColor(
						R.color.clr_Black));
			} else {
				rightTop.setText(R.string.str_NewCamera);
				rightTop.setTextColor(act.getResources().getColor(
						R.color.clr_Blue));
			}
		}

		return newview;
	}
}
