/*
 * Binds a list of devices to recycled rows that show the name, time, description, an optional
 * department label and one icon per alarm type, each icon visible only when the device has that
 * alarm. A row view is inflated once, its child views are cached in a ViewHolder stored as the
 * view's tag, and it is reused for later positions.
 */
package com.quavetra.xf_app.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavetra.xf_app.MyApplication;
import com.quavetra.xf_app.R;
import com.quavetra.xf_app.model.AlarmType;
import com.quavetra.xf_app.model.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

    private List<Device> mData = new ArrayList<>();
    private final LayoutInflater inflater;

    public DeviceListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list appear
     * after notifyDataSetChanged.
     */
    public void setData(List<Device> data) {
        this.mData = data;
    }
    public List<Device> getData() { return mData; }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the device's own id, not its position.
        return mData.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            // Inflating with a null parent builds the layout without attaching it; the holder is
            // created only for a newly inflated view.
            convertView = inflater.inflate(R.layout.device_listview_item, null);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.textView_name);
            holder.addr = convertView.findViewById(R.id.textView_addr);
            holder.time = convertView.findViewById(R.id.textView_time);
            holder.dpt = convertView.findViewById(R.id.textView_dpt);
            holder.images[0] = convertView.findViewById(R.id.imageView_1);
            holder.images[1] = convertView.findViewById(R.id.imageView_2);
            holder.images[2] = convertView.findViewById(R.id.imageView_3);
            holder.images[3] = convertView.findViewById(R.id.imageView_4);
            holder.images[4] = convertView.findViewById(R.id.imageView_5);

            // The icon images depend only on the slot index, so they are set once per inflated
            // view, and only their visibility changes from row to row.
            for(int i = 0; i < AlarmType.MAX; i++) {
                holder.images[i].setImageResource(Device.getAlarmImage(i));
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Device item = (Device)getItem(position);
        holder.name.setText(item.getName());
        holder.time.setText(item.getTimeStr());
        holder.addr.setText(item.getDesc());

        // is same dept, don't show dept
        if(item.getDptCode().equals(MyApplication.getLoginBean().getDptCode())) {
            holder.dpt.setVisibility(View.GONE);
        } else {
            holder.dpt.setText(item.getDptName());
            // Visibility is set in both branches because a recycled view may still carry GONE from
            // the row it showed before.
            holder.dpt.setVisibility(View.VISIBLE);
        }

        for(int i = 0; i < AlarmType.MAX; i++) {
            holder.images[i].setVisibility(item.getAlarm(i) ? View.VISIBLE : View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        public TextView name;
        public TextView addr;
        public TextView time;
        public TextView dpt;
        /**
         * One slot per alarm type, matching the two loops in getView.
         */
        public ImageView[] images = new ImageView[AlarmType.MAX];
    }
}
