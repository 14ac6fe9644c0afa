/*
 * Shows alarm events in a pull-to-refresh list that pages backward by alarm id: pulling down
 * reloads the newest page, and pulling up fetches events below the last id shown. Each load calls
 * the alarm API, then a background task copies read flags from the local events log database. The
 * main thread then merges the page into the application-wide event list, which the adapter also
 * reads, fills in device names and refreshes the unread count. Tapping a row marks it read in the
 * database and opens the device detail, while the broadcast action and the resume hook only redraw
 * the rows.
 */
package com.quavetra.xf_app.ui.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavetra.xf_app.MainActivity;
import com.quavetra.xf_app.MyApplication;
import com.quavetra.xf_app.R;
import com.quavetra.xf_app.api.API;
import com.quavetra.xf_app.api.AlarmParam;
import com.quavetra.xf_app.api.AlarmResponse;
import com.quavetra.xf_app.api.MyHttp;
import com.quavetra.xf_app.data.DBManagerEventsLog;
import com.quavetra.xf_app.model.Device;
import com.quavetra.xf_app.ui.MyFragment;
import com.quavetra.xf_app.ui.login.MyUtil;

import java.util.ArrayList;
import java.util.List;

public class EventsFragment extends MyFragment {
    /**
     * Broadcast action that makes the fragment redraw its rows from the current shared list; it is
     * listened for only between onResume and onPause.
     */
    public static final String ACTION_REFRESH_EVENTS = "action_refresh_events";
    private EventsAdapter mAdapter;
    private Handler mHandler = new Handler();
    private PullToRefreshListView mlistView;
    /**
     * Id of the oldest loaded event, sent as the upper bound of the next load-more request; it
     * starts at Integer.MAX_VALUE so the first page has no bound, and it is updated after each
     * load that leaves the list non-empty.
     */
    private long mLastAlarmId = Integer.MAX_VALUE;
    /**
     * The application's shared event list; the adapter is given this same list, so changes made
     * here appear after notifyDataSetChanged.
     */
    private List<AlarmEvent> mEvents = MyApplication.getEvents();
    private List<AlarmEvent> mData = new ArrayList<>();
    private AlarmParam mAlarmParam = new AlarmParam();
    /**
     * Held as one instance so reload_alarm_events and onPause can cancel a queued reload with
     * removeCallbacks.
     */
    private Runnable mReloadRunnable = new Runnable() {
        @Override
        public void run() {
            reload_alarm_events(false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_events, container, false);
        mAdapter = new EventsAdapter(getContext());
        mAdapter.setData(mEvents);
        mlistView = v.findViewById(R.id.listview);
        mlistView.setAdapter(mAdapter);
        // BOTH enables pull down for a fresh first page and pull up for the next older page; only
        // the pull-up labels are replaced.
        mlistView.setMode(PullToRefreshBase.Mode.BOTH);
        mlistView.setPullLabel("上拉加载...", PullToRefreshBase.Mode.PULL_FROM_END);
        mlistView.setReleaseLabel("放开以加载更多...", PullToRefreshBase.Mode.PULL_FROM_END);
        mlistView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Posting defers the reload until the listener callback has returned.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        on_refresh_data();
                    }
                });
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        on_load_more();
                    }
                });
            }
        });
        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is one ahead of the adapter index, so position 1 selects the
                // first event.
                AlarmEvent alarm = (AlarmEvent)mAdapter.getItem(position - 1);

                MyUtil.log.i("xxx: " + alarm);
                // Only unread events start a database write; the detail screen opens either way,
                // before that write finishes.
                if(!alarm.isRead()) {
                    make_alarm_read(alarm);
                }

                MyApplication.showDeviceDetail(getActivity(), alarm.getDeviceId());
            }
        });

        return v;
    }

    private void make_alarm_read(AlarmEvent alarm) {
        // The database update runs on a background thread with the alarm id as its only parameter;
        // a result of 1 means the write succeeded and 0 means it threw.
        new AsyncTask<Long, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Long... params) {
                try {
                    DBManagerEventsLog db = new DBManagerEventsLog(getContext(), false);
                    try {
                        db.updateReadStatus(params[0], true);
                    } finally {
                        db.closeDB();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }

                return 1;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                // The in-memory flag and the unread badge change only after a successful write, so
                // a failed write leaves the row shown as unread.
                if(integer != 0) {
                    alarm.setRead(true);
                    mAdapter.notifyDataSetChanged();

                    // refresh the unread count
                    MyApplication.show_unread_count((MainActivity) getActivity());
                }
            }
        }.execute(alarm.getAlarmId());
    }

    /**
     * Reloads the first page of the shared event list.
     */
    public void reload() {
        // Posting the shared runnable lets a later load or onPause cancel it before it runs.
        mHandler.post(mReloadRunnable);
    }

    private void on_load_more() {
        reload_alarm_events(true);
        // The pull indicator is closed as soon as the request is sent, not when its response
        // arrives.
        mlistView.onRefreshComplete();
    }

    private void on_refresh_data() {
        reload_alarm_events(false);
        mlistView.onRefreshComplete();
    }

    private void reload_alarm_events(final boolean is_more) {
        // A direct load supersedes any queued reload, so the same first page is not fetched twice.
        mHandler.removeCallbacks(mReloadRunnable);
        // alarmId and deviceId are set to zero on every call because mAlarmParam is reused across
        // requests.
        mAlarmParam.alarmId = 0;
        if(is_more) {
            // Load-more asks for events below the oldest id shown; for example, with events 90
            // down to 71 loaded, lessAlarmId becomes 71.
            mAlarmParam.lessAlarmId = mLastAlarmId;
        } else {
            // A fresh load resets the bound to Integer.MAX_VALUE, the same value used at start.
            mAlarmParam.lessAlarmId = Integer.MAX_VALUE;
        }
        mAlarmParam.deviceId = 0;
        MyUtil.log.i("reload_alarm_events: " + (is_more ? "更多" : "从头") + ": " + mLastAlarmId);
        MyHttp.callApi(API.URL_GET_ALARMS, mAlarmParam, new MyHttp.Callback() {

            @Override
            protected void onGood(final String content) throws Exception {
                // The response is parsed once before the task starts, and both the background step
                // and onPostExecute read this one object.
                final AlarmResponse resp = JSON.parseObject(content, AlarmResponse.class);
                new AsyncTask<String, String, String>() {

                    @Override
                    protected String doInBackground(String... params) {
                        try {
                            // An empty page skips opening the database; a failure while reading
                            // flags is only logged, and the page is still shown with whatever
                            // flags were already set.
                            if(resp.getAlarmList().size() > 0) {
                                DBManagerEventsLog db = new DBManagerEventsLog(getContext(), true);
                                try {
                                    for (AlarmEvent e : resp.getAlarmList()) {
                                        e.setRead(db.isRead(e.getAlarmId()));
                                    }
                                } finally {
                                    db.closeDB();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        // For load-more the page is appended, and an empty page leaves the list
                        // unchanged and shows a toast; a fresh load replaces the whole list, even
                        // when the page is empty.
                        if(is_more) {
                            if(resp.getAlarmList().size() == 0) {
                                MyApplication.showToast("没有更多报警消息了。");
                            } else {
                                mEvents.addAll(resp.getAlarmList());
                            }
                        } else {
                            mEvents.clear();
                            mEvents.addAll(resp.getAlarmList());
                        }
                        // The paging bound moves to the last list entry; an empty list keeps the
                        // previous bound.
                        if(mEvents.size() > 0) {
                            mLastAlarmId = mEvents.get(mEvents.size() - 1).getAlarmId();
                        }

                        // Device names are refilled for every event in the list, not just the new
                        // page; an id with no known device gets a fallback name and keeps its old
                        // address.
                        for(AlarmEvent e : mEvents) {
                            Device dev = MyApplication.getDeviceById(e.getDeviceId());
                            if(dev == null) {
                                e.setDeviceName("未知设备");
                            } else {
                                e.setDeviceName(dev.getName());
                                e.setDeviceAddr(dev.getDesc());
                            }
                        }

                        // refresh the unread count
                        MyApplication.show_unread_count((MainActivity) getActivity());

                        mAdapter.setData(mEvents);
                        mAdapter.notifyDataSetChanged();
                        // After load-more the list jumps to its last row, the oldest event just
                        // loaded.
                        if(is_more) {
                            if(mEvents.size() > 0) {
                                ListView list = mlistView.getRefreshableView();
                                list.setSelection(mEvents.size() - 1);
                            }
                        }
                    }
                }.execute("");
            }

            // On failure the list keeps its current contents.
            @Override
            protected void onFail(Exception e) {
                MyApplication.showToast("报警消息加载失败：" + e.getMessage());
            }
        });
    }

    public void onResume() {
        super.onResume();
        mAdapter.notifyDataSetChanged();
        // Registration here is paired with the unregister in onPause, so broadcasts are handled
        // only while the fragment is resumed.
        getActivity().registerReceiver(mRefreshRecevier, new IntentFilter(ACTION_REFRESH_EVENTS));
        ((MainActivity)getActivity()).onPageChanged(1);
    }

    public void onPause() {
        // Drops a queued reload so it cannot run while the fragment is paused.
        mHandler.removeCallbacks(mReloadRunnable);
        try {
            // A failed unregister, such as for a receiver that is not registered, is logged rather
            // than thrown.
            getActivity().unregisterReceiver(mRefreshRecevier);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    private BroadcastReceiver mRefreshRecevier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast only redraws rows from the shared list; it starts no network load.
            mAdapter.notifyDataSetChanged();
        }
    };

    public boolean onOptionsItemSelected(MenuItem item) {
        MyUtil.log.i("item: select: " + item.getItemId() + ", " + item.getTitle() + ", xxx: " + R.id.menu_action_make_all_read);
        // Only the mark-all-read item is handled here; every item, this one included, is still
        // passed to the superclass for the return value.
        if(item.getItemId() == R.id.menu_action_make_all_read) {
            // Flags each unread event in memory before its database write. An exception stops the
            // loop, and the events after it stay unread. The loop runs over a copy, as a reload
            // refills mEvents on the main thread meanwhile.
            final List<AlarmEvent> events = new ArrayList<>(mEvents);
            new AsyncTask<String, Integer, Integer>() {

                @Override
                protected Integer doInBackground(String... params) {
                    try {
                        DBManagerEventsLog db = new DBManagerEventsLog(getActivity(), false);
                        try {
                            for(AlarmEvent e : events) {
                                if(!e.isRead()) {
                                    e.setRead(true);
                                    MyUtil.log.i("update alarm is_read: " + e.getAlarmId());
                                    db.updateReadStatus(e.getAlarmId(), true);
                                } else {
                                    MyUtil.log.i("alarm already is_read: " + e.getAlarmId());
                                }
                            }
                        } finally {
                            db.closeDB();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Integer integer) {
                    // Runs after the whole loop finishes or after an exception stops it, so the
                    // rows and the badge reflect whatever was flagged up to that point.
                    mAdapter.notifyDataSetChanged();

                    // refresh the unread count
                    MyApplication.show_unread_count(MyApplication.getG_mainActivity());

                    super.onPostExecute(integer);
                }
            }.execute("");
        }
        return super.onOptionsItemSelected(item);
    }
}
