/*
 * Feeds a list view with alarm events as compact rows that show only time and event label, with
 * fire alarms drawn in red beside a fire icon. The list is held by reference and replaced through
 * setData. getView reuses recycled rows through a ViewHolder kept in the view's tag and rebinds
 * every text, color and visibility on each call.
 */
package com.quavetra.xf_app.ui.device_detail;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavetra.xf_app.R;
import com.quavetra.xf_app.ui.events.AlarmEvent;

import java.util.ArrayList;
import java.util.List;

public class SimpleEventsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Starts empty, so getCount returns zero until setData is called; after that the adapter reads
     * the caller's list itself, not a copy.
     */
    private List<AlarmEvent> mData = new ArrayList<>();

    public SimpleEventsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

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
        // Row ids are the alarm ids, so two events with the same alarm id get the same row id.
        return mData.get(i).getAlarmId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Only a freshly inflated row is searched for its child views; a recycled row gets its
        // holder back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.device_event_item_simple, null);
            holder = new ViewHolder();
            holder.time = view.findViewById(R.id.textview_time);
            holder.event = view.findViewById(R.id.textview_event);
            holder.imageFire = view.findViewById(R.id.image_fire);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        AlarmEvent eve = (AlarmEvent) getItem(position);
        holder.time.setText(eve.getTimeStr());
        holder.event.setText(eve.getEventStr());

        // Both branches set visibility and colors because a recycled row may still carry the
        // styling of the event it showed before.
        if (eve.isFireAlarm()) {
            holder.imageFire.setVisibility(View.VISIBLE);
            holder.time.setTextColor(Color.RED);
            holder.event.setTextColor(Color.RED);
        } else {
            holder.imageFire.setVisibility(View.GONE);
            holder.time.setTextColor(Color.BLACK);
            holder.event.setTextColor(Color.GRAY);
        }

        return view;
    }

    static class ViewHolder {
        public TextView time;
        public TextView event;
        public ImageView imageFire;
    }
}
