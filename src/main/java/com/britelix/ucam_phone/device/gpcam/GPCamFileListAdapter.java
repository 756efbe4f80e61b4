/*
 * Backs the camera's file list. Items are added and removed under a lock on mFileListItems because
 * ThumThread copies the list on its own thread. Every 300 ms that thread decodes a 160 by 90
 * bitmap for each item whose thumbnail file exists but is not yet cached, stores it in
 * ImageMemoryCache, then posts one refresh. getView only reads the cache and shows a placeholder
 * otherwise. mSelection marks the highlighted row and follows removals.
 */
package com.britelix.ucam_phone.device.gpcam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_phone.R;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.ImageMemoryCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备文件列表适配器（GPCam）
 * 缩图文件由设备写到下载目录（界面收到后填 mThumPath），这里在自己的线程里把它解码进 ImageMemoryCache。
 */
public class GPCamFileListAdapter extends BaseAdapter {
    private final List<GPCamFileListItem> mFileListItems = new ArrayList<GPCamFileListItem>();
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Index of the highlighted row, or -1 for none. delFile shifts it so it stays on the same
     * file.
     */
    private int mSelection = -1;
    private ThumThread mThumThread = null;

    private static final int UPDATE_THUMB = 1;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_THUMB) {
                notifyDataSetChanged();
            }
        }
    };

    public GPCamFileListAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * Does not notify. The caller refreshes the list after adding, which lets a batch of adds cost
     * one refresh.
     */
    public void addFile(GPCamFileListItem item) {
        synchronized (mFileListItems) {
            mFileListItems.add(item);
        }
    }

    public void delFile(GPCamFileListItem item) {
        synchronized (mFileListItems) {
            // indexOf matches by equals, and only the first match is removed.
            int pos = mFileListItems.indexOf(item);
            if (pos < 0) {
                return;
            }
            mFileListItems.remove(pos);
            // With the selection at 5: removing row 2 moves it to 4, removing row 5 clears it to
            // -1, and removing row 7 leaves it at 5.
            if (mSelection == pos) {
                mSelection = -1;
            } else if (mSelection > pos) {
                mSelection--;
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        synchronized (mFileListItems) {
            mFileListItems.clear();
        }
        // Does not notify; the caller refreshes after clearing.
        mSelection = -1;
    }

    public void setSelection(int position) {
        mSelection = position;
        notifyDataSetChanged();
    }

    /**
     * 时间栏的一项对应的文件：时间相同的第一个文件，没有时为 -1。
     */
    public int getPositionFromTime(String time) {
        // Scans in list order and returns the first match: for times "10:00", "10:00", "10:05",
        // the query "10:05" gives 2. Every item's mTime must be non-null, since equals is called
        // on it.
        synchronized (mFileListItems) {
            for (int i = 0; i < mFileListItems.size(); i++) {
                if (mFileListItems.get(i).mTime.equals(time)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mFileListItems.size();
    }

    @Override
    public Object getItem(int position) {
        synchronized (mFileListItems) {
            if (position < 0 || position >= mFileListItems.size()) {
                return null;
            }
            return mFileListItems.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.device_gpcam_item_file, parent, false);
            holder = new ViewHolder();
            holder.mThumb = (ImageView) convertView.findViewById(R.id.gpfile_thumb);
            holder.mVideo = (ImageView) convertView.findViewById(R.id.gpfile_video);
            holder.mName = (TextView) convertView.findViewById(R.id.gpfile_name);
            holder.mTime = (TextView) convertView.findViewById(R.id.gpfile_time);
            holder.mSize = (TextView) convertView.findViewById(R.id.gpfile_size);
            holder.mLock = (ImageView) convertView.findViewById(R.id.gpfile_lock);
            holder.mSsly = (ImageView) convertView.findViewById(R.id.gpfile_ssly);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // getItem returns null for an index outside the list, and the row is then returned
        // unfilled.
        GPCamFileListItem item = (GPCamFileListItem) getItem(position);
        if (item == null) {
            return convertView;
        }
        holder.mName.setText(item.getDisplayName());
        holder.mTime.setText(item.mTime);
        // Sizes of 1024 and above are shown in M with one decimal, so 1536 gives "1.5M". Smaller
        // sizes are shown as-is with K, so 800 gives "800K".
        if (item.mSize >= 1024) {
            holder.mSize.setText(String.format("%.1fM", item.mSize / 1024.0f));
        } else {
            holder.mSize.setText(item.mSize + "K");
        }
        holder.mVideo.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
        holder.mLock.setVisibility(item.isProtected() ? View.VISIBLE : View.GONE);
        holder.mSsly.setVisibility(item.mbSsly ? View.VISIBLE : View.GONE);
        convertView.setSelected(position == mSelection);

        Bitmap bitmap = null;
        // Without a thumbnail path, or before ThumThread has cached one, the row shows the
        // placeholder drawable.
        if (!TextUtils.isEmpty(item.getThumPath())) {
            bitmap = ImageMemoryCache.get().getBitmapFromMemory(item.getThumPath());
        }
        if (bitmap != null) {
            holder.mThumb.setImageBitmap(bitmap);
        } else {
            holder.mThumb.setImageResource(R.drawable.ic_gpfile_thumb);
        }
        return convertView;
    }

    /**
     * Starts at most one thread; a call while one is held does nothing.
     */
    public void startThumThread() {
        if (mThumThread == null) {
            mThumThread = new ThumThread();
            mThumThread.start();
        }
    }

    /**
     * Stopping only raises the flag. The thread leaves at its next check, after the current decode
     * or the 300 ms sleep, so a start right after may briefly overlap the old thread's last pass.
     */
    public void stopThumThread() {
        if (mThumThread != null) {
            mThumThread.mbExit = true;
            mThumThread = null;
        }
    }

    private final class ThumThread extends Thread {
        /**
         * volatile so the loop sees the flag set by stopThumThread from another thread.
         */
        private volatile boolean mbExit = false;

        ThumThread() {
            super("GPCamThumThread");
        }

        public void run() {
            while (!mbExit) {
                List<GPCamFileListItem> items;
                synchronized (mFileListItems) {
                    // The list is copied under the lock so decoding runs without holding it. Adds
                    // and removes during a pass do not disturb the iteration.
                    items = new ArrayList<GPCamFileListItem>(mFileListItems);
                }
                boolean update = false;
                for (GPCamFileListItem item : items) {
                    if (mbExit) {
                        break;
                    }
                    String path = item.getThumPath();
                    // Items are skipped when they have no path, their file does not exist yet, or
                    // they are already cached. A file that appears later is picked up on a
                    // following pass.
                    if (TextUtils.isEmpty(path) || !new File(path).exists()
                            || ImageMemoryCache.get().getBitmapFromMemory(path) != null) {
                        continue;
                    }
                    Bitmap bitmap = BitmapUtils.createPictureThumbnail(path, 160, 90);
                    if (bitmap != null) {
                        ImageMemoryCache.get().addBitmapToMemory(path, bitmap);
                        update = true;
                    }
                }
                // One refresh per pass, however many thumbnails that pass decoded.
                if (update) {
                    mHandler.sendEmptyMessage(UPDATE_THUMB);
                }
                try {
                    // The pass repeats every 300 ms for as long as the flag stays false.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds a row's views, looked up once when the row is inflated and stored as the row's tag.
     */
    static class ViewHolder {
        ImageView mThumb;
        ImageView mVideo;
        TextView mName;
        TextView mTime;
        TextView mSize;
        ImageView mLock;
        ImageView mSsly;
    }
}
