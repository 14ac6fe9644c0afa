/*
 * Binds the device property rows to the details list, one StringPair per row with its label, value
 * and flags. A row's mark flag turns its text red, and showButton reveals the fire-reset icon. The
 * alarm-contact row and the details row also get call and navigation icons, whose clicks are
 * routed back to the hosting DeviceActivity.
 */
package com.quavetra.xf_app.ui.device_detail;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavetra.xf_app.R;
import com.quavetra.xf_app.model.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备详情Adapter
 *
 */
public class DeviceDetailAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Keeps the list it is given rather than a copy, and setDevice(null) appends its placeholder
     * to this current list.
     */
    private List<StringPair> mData = new ArrayList<>();
    private Device mDevice;

    /**
     * With a device, rows come from getPropList. With null, a placeholder row is added, so a fresh
     * adapter then shows exactly one row.
     */
    public void setDevice(Device device) {
        this.mDevice = device;
        if(this.mDevice != null) {
            this.setData(mDevice.getPropList());
        }
        else{
            this.getData().add(new StringPair("未知设备", "..."));
        }
    }


    public DeviceDetailAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<StringPair> data){
        mData = data;
    }

    public List<StringPair> getData(){
        return mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Row views are recycled through ViewHolder tags, so every colour and visibility is set on
     * each bind to clear what the previous row left behind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.device_detail_item, null);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.textview_name);
            holder.value = convertView.findViewById(R.id.textview_value);
            holder.button = convertView.findViewById(R.id.btn_fire_reset);
            holder.btnCall = convertView.findViewById(R.id.btn_call_phone);
            holder.btnNavi = convertView.findViewById(R.id.btn_navigation);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        StringPair item = (StringPair) getItem(position);
        holder.name.setText(item.getKey());
        holder.name.setTextColor(item.isMark()? Color.RED : Color.BLACK);
        holder.value.setText(item.getValue());
        holder.value.setTextColor(item.isMark()? Color.RED : Color.GRAY);
        // INVISIBLE keeps the reset icon's space in the row, unlike the GONE used for the call and
        // navigation icons.
        holder.button.setVisibility(item.isShowButton()? View.VISIBLE : View.INVISIBLE);

        if(item.getKey().equals("报警通知人") && !TextUtils.isEmpty(item.getValue())){
            holder.btnCall.setVisibility(View.VISIBLE);
        }
        else{
            holder.btnCall.setVisibility(View.GONE);
        }

        // The key test comes first, so mDevice is only read for the "详细信息" row. After
        // setDevice(null) the old rows stay, so a null device shows no navigation button.
        if (item.getKey().equals("详细信息") && mDevice != null && mDevice.hasLatLng()) {
            holder.btnNavi.setVisibility(View.VISIBLE);
        } else {
            holder.btnNavi.setVisibility(View.GONE);
        }

        // Each bind reattaches this adapter as the listener and tags the icons 1 and 2, which
        // onClick uses to pick the action.
        holder.btnCall.setOnClickListener(this);
        holder.btnCall.setTag(1);

        holder.btnNavi.setOnClickListener(this);
        holder.btnNavi.setTag(2);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag().equals(1)) {
            ((DeviceActivity) context).callPhone();
        } else if (v.getTag().equals(2)) {
            ((DeviceActivity) context).gotoMap();
        }
    }

    static class ViewHolder {
        public TextView name;
        public TextView value;
        public ImageView button;
        public ImageView btnCall;
        public ImageView btnNavi;
    }
}
