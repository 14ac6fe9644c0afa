/*
 * Feeds the main event list with alarm rows showing device name, time, event label and device
 * address, plus an unread dot and a fire icon. Data arrives through setData as a list reference.
 * getView reuses rows through a ViewHolder in the view's tag and rebinds every field, visibility
 * and color on each call. Fire alarms, as judged by AlarmEvent.isFireAlarm, turn all four texts
 * red.
 */
package com.quavetra.xf_app.ui.events;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavetra.xf_app.R;

import java.util.ArrayList;
import java.util.List;

public class EventsAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private List<AlarmEvent> mData = new ArrayList<>();

    public EventsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Swaps the list reference without notifying the list view, which redraws only after
     * notifyDataSetChanged.
     */
    public void setData(List<AlarmEvent> data) {
        this.mData = data;
    }

    public List<AlarmEvent> getData() {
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
        // The alarm id doubles as the row id.
        return mData.get(i).getAlarmId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up only when a row is first inflated; recycled rows reuse the
        // holder from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.device_event_item, null);
            holder = new ViewHolder();
            holder.device = view.findViewById(R.id.textview_device);
            holder.time = view.findViewById(R.id.textview_time);
            holder.event = view.findViewById(R.id.textview_event);
            holder.addr = view.findViewById(R.id.textview_addr);
            holder.imageDot = view.findViewById(R.id.imageViewDot);
            holder.imageFire = view.findViewById(R.id.image_fire);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // 数据
        AlarmEvent eve = (AlarmEvent) getItem(position);
        holder.device.setText(eve.getDeviceName());
        holder.time.setText(eve.getTimeStr());
        holder.event.setText(eve.getEventStr());
        holder.addr.setText(eve.getDeviceAddr());
        // INVISIBLE keeps the dot's space in the layout, whereas the fire icon below uses GONE and
        // gives its space up.
        holder.imageDot.setVisibility(eve.isRead() ? View.INVISIBLE : View.VISIBLE);
        holder.imageFire.setVisibility(eve.isFireAlarm() ? View.VISIBLE : View.GONE);

        // 颜色
        if (eve.isFireAlarm()) {
            holder.device.setTextColor(Color.RED);
            holder.event.setTextColor(Color.RED);
            holder.addr.setTextColor(Color.RED);
            holder.time.setTextColor(Color.RED);
        } else {
            holder.device.setTextColor(Color.BLACK);
            holder.event.setTextColor(Color.GRAY);
            holder.addr.setTextColor(Color.GRAY);
            holder.time.setTextColor(Color.GRAY);
        }

        return view;
    }

    static class ViewHolder {
        public TextView device;
        public TextView time;
        public TextView event;
        public TextView addr;
        public ImageView imageFire;
        public ImageView imageDot;
    }
}
