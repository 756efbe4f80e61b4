/*
 * Backs a single-choice dialog list. Callers fill it with addItem, mark one row with setChoice and
 * read the chosen row back with getChoice. Each row keeps its label and a chosen flag, and getView
 * shows that flag as the selected state of the row's radio image, reusing inflated rows through
 * ViewHolder.
 */
package com.britelix.ucam_phone.device.gpcam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_phone.R;

import java.util.ArrayList;
import java.util.List;

public class GPCamSingleChoiceListAdapter  extends BaseAdapter{

    static class ViewHolder{
        TextView mName;
        ImageView mRadio;
    }
    
    class SingleChoiceItem {
    	String name;
    	boolean bchoice;
    }
    
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    private List<SingleChoiceItem> mFileListItems = new ArrayList<SingleChoiceItem>();

    public GPCamSingleChoiceListAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mFileListItems.size();
    }
    
    public void addItem(String name, boolean bchoice)
    {
    	// Does not clear other rows' flags, so adding several chosen items leaves more than one
    	// flagged, and getChoice then returns the first of them.
    	SingleChoiceItem item = new SingleChoiceItem();
    	item.bchoice = bchoice;
    	item.name = name;
        mFileListItems.add(item);
        
        notifyDataSetChanged();
    }
    
    /**
     * Flags only the row at index and clears the rest. An index outside 0..size-1 clears every
     * row.
     */
    public void setChoice(int index) {
    	for (int i = 0; i < mFileListItems.size(); i++) {
    		SingleChoiceItem item = mFileListItems.get(i);
    		if (i == index) {
    			item.bchoice = true;
    		} else {
        		item.bchoice = false;
    		}
    	}
    	notifyDataSetChanged();
    }
    
    /**
     * Returns the first flagged row, or 0 when none is flagged, so having no choice reads the same
     * as choosing row 0.
     */
    public int getChoice() {
    	for (int i = 0; i < mFileListItems.size(); i++) {
    		SingleChoiceItem item = mFileListItems.get(i);
    		if (item.bchoice) return i;
    	}
    	return 0;
    }

    @Override
    public Object getItem(int position) {
        return mFileListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.dialog_singlechoice_item, parent, false);
            viewHolder = new ViewHolder();
            
            viewHolder.mName = (TextView) convertView.findViewById(R.id.name);
            viewHolder.mRadio = (ImageView) convertView.findViewById(R.id.radio);

            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolder) convertView.getTag();
        }
        
        // Reset first because a recycled row may still show the previous row's selection.
        viewHolder.mRadio.setSelected(false);

        SingleChoiceItem item = (SingleChoiceItem) getItem(position);
        if (item != null) {
        	viewHolder.mName.setText(item.name);
        	
        	if (item.bchoice) {
        		viewHolder.mRadio.setSelected(true);
        	}
        }

        return convertView;
    }
}
