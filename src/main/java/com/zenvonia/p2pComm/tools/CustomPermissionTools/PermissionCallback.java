/*
 * Receives the result of a PermissionsUtil request: the full list when all are granted, or only
 * the refused ones.
 */
package com.zenvonia.p2pComm.tools.CustomPermissionTools;

import android.support.annotation.NonNull;

public interface PermissionCallback
{
	void permissionGranted(@NonNull String[] permissions);

	void permissionDenied(@NonNull String[] permissions);
}
