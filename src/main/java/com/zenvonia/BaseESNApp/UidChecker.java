/*
 * Decides whether a camera UID is accepted: some prefixes pass at once, and the rest must be 26
 * characters starting with CM and appear in a bundled table of 8-byte records. Each record holds
 * two little-endian 32-bit ids, which are compared with the two ids the P2P library derives from
 * the UID.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.nvcP2PComm;

import java.io.IOException;
import java.io.InputStream;

public class UidChecker {

    public static boolean isValidUid(String uid){

        // These prefixes pass whatever the length, because they are tested before the length
        // check.
        if ( (uid.charAt(0) == 'C' && uid.charAt(1) == 'M' && uid.charAt(2) == 'K')
                || (uid.charAt(0) == 'T' && uid.charAt(1) == 'N'  )
                || (uid.charAt(0) == 'C' && uid.charAt(1) == 'H'  )
                || (uid.charAt(0) == 'Z' && uid.charAt(1) == 'G' && uid.charAt(2) == 'C' && uid.charAt(3) == 'S' ) )
            return true;

        // Any other UID must be exactly 26 characters and start with CM before the table is read.
        if ( uid.length() != 26 || uid.charAt(0) != 'C' || uid.charAt(1) != 'M' )
            return false;

        return isListedUid(uid);
    }

    // Looks the UID up in the raw id table; an unreadable table accepts every UID.
    public static boolean isListedUid(String uid){

        InputStream is = null;
        try {
            Context ctx = MainActivity.getInstance();
            is = ctx.getResources().openRawResource(R.raw.uid_id);
            if (is == null)
                return true;
        }
        catch ( Exception e ) {
            e.printStackTrace();
            return true;
        }

        boolean found = false;
        byte[] buf = new byte[8];
        // The library derives two ids from the UID, selected by 0 and 1, and a record matches only
        // when both equal it.
        int iid1 = nvcP2PComm.P2PUIDGetUIDID(0, uid);
        int iid2 = nvcP2PComm.P2PUIDGetUIDID(1, uid);

        try {
            while (is.available() > 0) {
                is.read(buf);

                // Bytes are joined low byte first, so the record bytes 01 00 00 00 give 1.
                int id1 = ((int) toUnsignedByte(buf[0])) << 0 |
                        ((int) toUnsignedByte(buf[1])) << 8 |
                        ((int) toUnsignedByte(buf[2])) << 16 |
                        ((int) toUnsignedByte(buf[3])) << 24;
                int id2 = ((int) toUnsignedByte(buf[4])) << 0 |
                        ((int) toUnsignedByte(buf[5])) << 8 |
                        ((int) toUnsignedByte(buf[6])) << 16 |
                        ((int) toUnsignedByte(buf[7])) << 24;

                if (id1 == iid1 && id2 == iid2) {
                    found = true;
                    break;
                }
            }

        } catch (IOException e) {

            e.printStackTrace();
        }
        finally {

            if ( is != null ){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return found;
    }

    public static int toUnsignedByte(byte b){
        // Masking gives 0 to 255, so a byte of -1 becomes 255 and sign extension cannot set the
        // high bits of the joined id.
        return (b&0x00FF);
    }
}
