package com.britelix.ucam_phone.device.gpcam;

import android.text.TextUtils;

import java.util.Comparator;

class GPCamFileComparator implements Comparator<GPCamFileListItem> {
    // sorts by id, descending
    public int compare(GPCamFileListItem f1, GPCamFileListItem f2) {
        // Items with an empty id sort after all others and compare equal to each other.
        if(TextUtils.isEmpty(f1.getId())|| TextUtils.isEmpty(f2.getId()))
            return (TextUtils.isEmpty(f1.getId()) ? 1 : 0) - (TextUtils.isEmpty(f2.getId()) ? 1 : 0);
        else {

            // Ids must parse as int. Ids "3" and "7" order 7 first.
            return Integer.valueOf(f2.getId()) - Integer.valueOf(f1.getId());
        }
    }
}
