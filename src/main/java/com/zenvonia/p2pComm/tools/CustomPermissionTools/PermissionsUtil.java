/*
 * requestPermission first keeps only the permissions not yet held; when none are left, the
 * callback runs before the call returns. Otherwise a headless fragment carrying the callback and
 * the full list is attached and asks the system for the missing ones. Its result handler checks
 * every permission again, answers the callback and then removes the fragment.
 */
package com.zenvonia.p2pComm.tools.CustomPermissionTools;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and reports the answer to a callback: permissionGranted when all
 * are granted, else permissionDenied with the refused ones. The answer comes back to a small
 * fragment added to the activity, so the activity needs no onRequestPermissionsResult.
 */
public class PermissionsUtil
{
	/**
	 * Tag under which the headless fragment is added.
	 */
	private static final String TAG = "PermissionsUtil";

	public static void requestPermission(Activity activity, PermissionCallback callback, String[] permissions)
	{
		String[] missing = getMissing(activity, permissions);
		if (missing.length == 0) {
			// Gets the full list passed in, just as the result handler does.
			callback.permissionGranted(permissions);
			return;
		}
		RequestFragment fragment = new RequestFragment();
		fragment.callback = callback;
		fragment.permissions = permissions;
		// Retained, so the fragment and its callback survive a configuration change while the
		// system dialog is open.
		fragment.setRetainInstance(true);
		FragmentManager fm = activity.getFragmentManager();
		fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
		// Runs the add at once, because requestPermissions needs the fragment attached to the
		// activity.
		fm.executePendingTransactions();
		// Asks only for the missing ones; the request code is never checked when the answer comes.
		fragment.requestPermissions(missing, 1);
	}

	static String[] getMissing(Activity activity, String[] permissions)
	{
		List<String> missing = new ArrayList<String>();
		for (String p : permissions) {
			if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED)
				missing.add(p);
		}
		return missing.toArray(new String[missing.size()]);
	}

	public static class RequestFragment extends Fragment
	{
		PermissionCallback callback;
		String[] permissions;

		/**
		 * Checks all the permissions again, so a cancelled request counts as refused.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults)
		{
			String[] denied = getMissing(getActivity(), permissions);
			if (callback != null) {
				if (denied.length == 0)
					callback.permissionGranted(permissions);
				else
					callback.permissionDenied(denied);
			}
			// The fragment removes itself after each answer, so every request adds a fresh one.
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}
