/*
 * Backs a list of camera files held as UCamFileListItem objects, with an edit mode in which each
 * row shows a check icon. Callers fill it with addFile, switch modes with setEdit and selectAll,
 * and then act on the checked items. delSelect sends a delete command through UCamClient for each
 * checked, unlocked file and drops it from the list. lockSelect sends lock or unlock per checked
 * file and renames it locally by swapping LOCK and MOVI. Check flags live on the items while the
 * edit and select-all flags live here, and leaving edit mode clears all of them.
 */
package com.britelix.ucam_phone.device.ucam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.carcamera.ucamclient.UCamClient;
import com.britelix.ucam_phone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件列表适配器
 */
public class UCamFileListAdapter extends BaseAdapter {
    /**
     * Items in display order; getView, getItem and the bulk commands all index into this list.
     */
    private List<UCamFileListItem> mFileListItems;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * mbEdit controls whether rows show check icons. mbSelectAll records only the last selectAll
     * toggle and is never recomputed from the item check flags.
     */
    private boolean mbEdit;
    private boolean mbSelectAll;

    public UCamFileListAdapter(Context context){
        mFileListItems = new ArrayList<UCamFileListItem>();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mbEdit = false;
        mbSelectAll = false;
    }

    /**
     * Does not call notifyDataSetChanged, so after adding a batch the caller must trigger a
     * refresh, for example through setEdit.
     */
    public void addFile(UCamFileListItem fileItem){
        mFileListItems.add(fileItem);
    }

    /**
     * Calling setEdit(false) after clearing resets both flags and notifies the list, so the view
     * redraws empty.
     */
    public void clear(){
        mFileListItems.clear();
        setEdit(false);
    }

    /**
     * Turning edit mode off unchecks every item; turning it on keeps any existing checks.
     */
    public void setEdit(boolean edit){
        mbEdit = edit;
        if (!mbEdit){
            for (int i = 0; i < mFileListItems.size(); i++)
                mFileListItems.get(i).setCheck(false);
            mbSelectAll = false;
        }
        notifyDataSetChanged();
    }

    public boolean isEdit(){
        return mbEdit;
    }

    public void selectAll(){
        // Toggles on the stored flag rather than on the items. After select-all, the next call
        // unchecks every item even if some were unchecked in between.
        if (mbSelectAll){
            for (int i = 0; i < mFileListItems.size(); i++)
                mFileListItems.get(i).setCheck(false);
            mbSelectAll = false;
            notifyDataSetChanged();
        } else {
            for (int i = 0; i < mFileListItems.size(); i++)
                mFileListItems.get(i).setCheck(true);
            mbSelectAll = true;
            notifyDataSetChanged();
        }
    }

    public boolean isSelectEmpty(){
        // Counts protected items too, unlike delSelect. With only locked files checked, this
        // returns false yet delSelect removes nothing.
        List<UCamFileListItem> mSelectFiles = new ArrayList<UCamFileListItem>();
        for (int i = 0; i < mFileListItems.size(); i++){
            UCamFileListItem item = mFileListItems.get(i);
            if (item != null && item.isChecked()){
                mSelectFiles.add(item);
            }
        }

        return mSelectFiles.isEmpty();
    }

    public void delSelect(){
        // Checked, unlocked items are gathered first and removed afterwards, so removals never
        // shift the indexes being scanned.
        List<UCamFileListItem> mSelectFiles = new ArrayList<UCamFileListItem>();
        for (int i = 0; i < mFileListItems.size(); i++){
            UCamFileListItem item = mFileListItems.get(i);
            if (item != null && !item.isProtected() && item.isChecked()){
                mSelectFiles.add(item);
            }
        }

        for (int i = 0; i < mSelectFiles.size(); i++){
            UCamFileListItem item = mSelectFiles.get(i);
            // The id is the four characters before the first dot, so a name ending in 0123.MP4
            // gives 123. A non-digit id makes parseInt throw, which ends the loop after the
            // earlier commands were already sent.
            int fid = Integer.parseInt(item.getId());

            // 20: delete file
            UCamClient.get().sendFileCmd(
                    item.getMode(),
                    20,
                    fid,
                    null,
                    false);

            // Removal is by object identity, because the item class does not override equals.
            mFileListItems.remove(item);
        }

        notifyDataSetChanged();
    }

    public void lockSelect(){
        for (int i = 0; i < mFileListItems.size(); i++){
            UCamFileListItem item = mFileListItems.get(i);
            if (item != null && item.isChecked()){
                // Lock state comes from the LOCK name prefix, so the rename below keeps
                // isProtected in step with the command just sent. Checks stay set afterwards.
                boolean isLock = item.isProtected();
                int fid = Integer.parseInt(item.getId());

                // 21: lock file, 22: unlock file
                int cmd_id = 21;
                if (isLock)
                    cmd_id = 22;

                UCamClient.get().sendFileCmd(
                        item.getMode(),
                        cmd_id,
                        fid,
                        null,
                        false);

                String name;
                if (isLock){
                    // String.replace swaps every occurrence in the name, not only the prefix.
                    name = item.getName().replace("LOCK", "MOVI");
                } else {
                    name = item.getName().replace("MOVI", "LOCK");
                }
                item.setName(name);
            }
        }
        notifyDataSetChanged();
    }

    public String getAllFilesName(){
        // Joins names with & and no trailing separator, so three items give "a&b&c" and an empty
        // list gives an empty string.
        StringBuffer strName = new StringBuffer();
        for (int i = 0; i < mFileListItems.size(); i++) {
            if (i == mFileListItems.size() - 1) {
                strName.append(mFileListItems.get(i).getFileName());
            } else {
                strName.append (mFileListItems.get(i).getFileName() + "&");
            }
        }

        return strName.toString();
    }

    public String getAllFilesId(){
        // Same joining as getAllFilesName, applied to the four-character ids.
        StringBuffer strName = new StringBuffer();
        for (int i = 0; i < mFileListItems.size(); i++) {
            if (i == mFileListItems.size() - 1) {
                strName.append(mFileListItems.get(i).getId());
            } else {
                strName.append (mFileListItems.get(i).getId() + "&");
            }
        }

        return strName.toString();
    }

    @Override
    public int getCount() {
        return mFileListItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mFileListItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Row views are inflated once and then recycled with their ViewHolder tag, so every child
        // view must be reset on each bind.
        if (view == null){
            view = mLayoutInflater.inflate(R.layout.device_ucam_file_list_item, viewGroup, false);
            holder = new ViewHolder();
            holder.mThum = (ImageView)view.findViewById(R.id.ucam_item_thumb);
            holder.mIcon = (ImageView)view.findViewById(R.id.ucam_item_icon);
            holder.mName = (TextView)view.findViewById(R.id.ucam_item_name);
            holder.mDataTime = (TextView)view.findViewById(R.id.ucam_item_datetime);
            holder.mIconCheck = (ImageView)view.findViewById(R.id.ucam_item_opt_check);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        try{
            // A name shorter than 24 characters throws StringIndexOutOfBoundsException in the
            // getters. It is caught below, and the row is returned with its text cleared.
            UCamFileListItem fileItem = (UCamFileListItem)getItem(i);
            if (fileItem != null){
                holder.mName.setText(fileItem.getFileName());
                holder.mName.setTag(i);

                String dataTime = fileItem.getDataTime();
                // A recycled view has its date text cleared when this is null.
                if (dataTime != null) {
                    holder.mDataTime.setText(dataTime);
                } else {
                    holder.mDataTime.setText("");
                }

                // Thumbnails are always placeholder images; only video versus picture is
                // distinguished.
                if (fileItem.isVideo()) {
                    holder.mThum.setImageResource(R.drawable.ic_novideo);
                } else {
                    holder.mThum.setImageResource(R.drawable.ic_nopicture);
                }

                // Video rows pick one of four icons from the ssly and protected flags; picture
                // rows hide the icon.
                if (fileItem.isVideo()){
                    if (fileItem.isSsly()){
                        if (fileItem.isProtected()){
                            holder.mIcon.setImageResource(R.drawable.ic_thum_item_videosslylock);
                        } else {
                            holder.mIcon.setImageResource(R.drawable.ic_thum_item_videossly);
                        }
                    } else {
                        if (fileItem.isProtected()){
                            holder.mIcon.setImageResource(R.drawable.ic_thum_item_videolock);
                        } else {
                            holder.mIcon.setImageResource(R.drawable.ic_thum_item_video);
                        }
                    }
                    holder.mIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.mIcon.setVisibility(View.GONE);
                }


                if (mbEdit) {
                    holder.mIconCheck.setVisibility(View.VISIBLE);
                    if (fileItem.isChecked()){
                        holder.mIconCheck.setImageResource(R.drawable.ic_check_yes);
                    } else {
                        holder.mIconCheck.setImageResource(R.drawable.ic_check_no);
                    }
                } else {
                    holder.mIconCheck.setVisibility(View.GONE);
                }
            }
        } catch (IndexOutOfBoundsException e){
            holder.mName.setText("");
            holder.mDataTime.setText("");
        }
        return view;
    }

    static class ViewHolder{
        ImageView mThum;
        ImageView mIcon;
        ImageView mIconCheck;
        TextView  mName;
        TextView  mDataTime;
    }
}
