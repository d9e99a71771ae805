package com.zenvonia.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for a piece of the phone's system under Robolectric: the kernel's open() behind the
 * framework's file reads (IoBridge.open, e.g. BitmapFactory.decodeFile). Robolectric's ShadowLinux
 * reads the access mode from the permission bits, so it opened each file for writing and reading a
 * missing file made it, empty. Here a read-only open leaves the disk as it is and a missing file
 * fails (ENOENT), as on a phone; other opens stay Robolectric's.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxOpen extends ShadowLinux {
    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if ((flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY)
            return super.open(path, flags, mode);
        // Unlike the kernel, every read-only failure is ENOENT here, a directory or unreadable
        // file too, and O_CREAT with O_RDONLY creates nothing.
        try {
            return new RandomAccessFile(path, "r").getFD();
        } catch (IOException e) {
            throw new ErrnoException("open", OsConstants.ENOENT);
        }
    }
}
