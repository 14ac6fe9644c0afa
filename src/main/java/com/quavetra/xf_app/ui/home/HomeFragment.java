/*
 * Shows a pull-to-refresh list of devices fetched from the server, narrowed by department, address
 * prefix and search text, with a count line above it. The department list is fetched, linked into
 * a tree by code prefix and shown in a popup; picking a node stores its code in
 * MyApplication.mCurrDptCode. Device lists are reloaded by a Timer every 30 seconds while the
 * fragment is resumed and online, on pull-to-refresh, and from the refresh menu item. Each load
 * replaces mDevices, sorts it by MyApplication.mSortChoice, rebuilds the visible list through
 * on_device_filter and notifies MyApplication.mDeviceObservable. onResume starts the receiver,
 * timer and search listener, and onPause stops them.
 */
package com.quavetra.xf_app.ui.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.heqing.treeviewtest.bean.my_tree_view.Dept;
import com.heqing.treeviewtest.bean.my_tree_view.Node;
import com.heqing.treeviewtest.bean.my_tree_view.NodeHelper;
import com.heqing.treeviewtest.bean.my_tree_view.NodeTreeAdapter;
import com.quavetra.xf_app.MainActivity;
import com.quavetra.xf_app.MyApplication;
import com.quavetra.xf_app.R;
import com.quavetra.xf_app.api.API;
import com.quavetra.xf_app.api.DeviceResponse;
import com.quavetra.xf_app.api.DptResponse;
import com.quavetra.xf_app.api.MyHttp;
import com.quavetra.xf_app.model.Device;
import com.quavetra.xf_app.ui.MyFragment;
import com.quavetra.xf_app.ui.login.MyUtil;
import com.quavetra.xf_app.util.ConnUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends MyFragment {

    private HomeViewModel homeViewModel;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Button buttonSelectDpt;
    private PopupWindow popWindow;
    private ListView mTreeListView;
    private NodeTreeAdapter mDptAdapter;
    /**
     * The same list object is passed to NodeTreeAdapter when it is built, so changeDtpAdpaterData
     * clears and refills it in place instead of reassigning it.
     */
    private LinkedList<Node> mLinkedList = new LinkedList<>();
    private DeviceListAdapter mDeviceAdapter;
    private PullToRefreshListView mListView;
    private TextView mTextViewCount;
    private TextView mTextFilter;
    /**
     * Address prefix filter; the value "全部" (also the first dialog entry) and an empty string both
     * turn the address check off in on_device_filter.
     */
    private String mAddrFilter = "全部";
    /**
     * Full unfiltered device list from the latest load, replaced on every successful response and
     * sorted in place; the adapter only ever gets the filtered subset.
     */
    List<Device> mDevices = new ArrayList<>();

    /**
     * Both the repeat period of the reload timer and the first delay after a manual
     * pull-to-refresh, in milliseconds.
     */
    private static final int REFRESH_TIMER_INTERVAL = 30 * 1000;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        // Must be found before init_pop_window runs, because that method attaches the popup toggle
        // listener to this button and sets its text.
        buttonSelectDpt = root.findViewById(R.id.btn_dpt_selector);
        mTextViewCount = root.findViewById(R.id.textView_device_count);

        mTextFilter = root.findViewById(R.id.text_filter);
        mTextFilter.setClickable(true);
        mTextFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doShowAddrFilter();
            }
        });

        LayoutInflater popInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        init_pop_window(popInflater);

        mListView = root.findViewById(R.id.id_device_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The listener's position counts one leading row before the adapter's items, so i
                // - 1 gives the adapter index; the long-click handler below uses the same offset.
                Device device = (Device) mDeviceAdapter.getItem(i - 1);
                MyApplication.showDeviceDetail(getActivity(), device);
            }
        });
        mListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A long press offers only the address prefixes taken from this one device, so
                // choosing one filters the list to devices sharing that prefix.
                Device device = (Device) mDeviceAdapter.getItem(i - 1);
                Set<String> addrSet = new HashSet<>();
                split_addr_to_set(addrSet, device);
                show_addr_dialog(addrSet);
                return true;
            }
        });

        // Runs after mListView is assigned, because initData attaches the device adapter to it.
        initData();

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                // The department and device requests are sent separately; each success callback
                // updates only its own part of the screen.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "正在刷新数据", Toast.LENGTH_SHORT).show();
                        MyHttp.callApi(API.URL_GET_DPT_LIST, null, new MyHttp.Callback() {
                            @Override
                            protected void onGood(String json) throws Exception {
                                DptResponse resp = JSON.parseObject(json, DptResponse.class);
                                MyApplication.setDptList(resp.getDptList());
                                changeDtpAdpaterData();

                                String currDptCode = MyApplication.mCurrDptCode;

                                boolean currDptFound = false;
                                for (Dept dept : resp.getDptList()) {
                                    if (dept.getDptCode().equals(currDptCode)) {
                                        currDptFound = true;
                                        break;
                                    }
                                }
                                // When the saved department is missing from the fresh list, the
                                // selection is cleared so the button falls back to the login
                                // department and the filter stops using a stale code.
                                if (currDptFound) {
                                    // do nothing
                                } else {
                                    MyApplication.mCurrDptCode = "";
                                    set_dpt_button_text();
                                    on_device_filter();
                                }
                            }

                            @Override
                            protected void onFail(Exception e) {
                                MyApplication.showToast("部门刷新失败：" + e.getMessage());
                            }
                        });

                        MyUtil.log.i("load device info");
                        MyHttp.callApi(API.URL_GET_DEVICE_LIST, null, new MyHttp.Callback() {
                            @Override
                            protected void onGood(String json) throws Exception {
                                DeviceResponse resp = JSON.parseObject(json, DeviceResponse.class);
                                mDevices = resp.getDeviceList();
                                MyApplication.setDeviceList(mDevices);
                                sort_devices();
                                on_device_filter();

                                MyApplication.showToast("刷新成功");

                                onDeviceLoaded();

                                // The pull indicator is closed on both success and failure,
                                // otherwise the list would stay in its refreshing state.
                                refreshView.onRefreshComplete();
                            }

                            @Override
                            protected void onFail(Exception e) {
                                MyApplication.showToast("刷新失败：" + e.getMessage());
                                refreshView.onRefreshComplete();
                            }
                        });

                        // 重启定时器
                        restart_timer(false);
                    }
                });
            }
        });

        MyUtil.log.i("create homeFragment.");

        // Built once per view here, but attached to MainActivity only in onResume and detached in
        // onPause, so search text reaches this fragment only while it is resumed.
        mOnSearchListener = new MainActivity.OnSearchListener() {
            @Override
            public void onTextChanged(String text) {
                m_searchText = text;
                on_device_filter();
            }

            @Override
            public void onClose() {
                m_searchText = "";
                on_device_filter();
            }
        };

        return root;
    }

    /**
     * Collects address prefixes from the adapter's current data, which is already filtered, so the
     * choices offered come only from devices that are visible now.
     */
    private void doShowAddrFilter() {
        Set<String> addrSet = new HashSet<>();
        List<Device> data = mDeviceAdapter.getData();
        for (Device device : data) {
            split_addr_to_set(addrSet, device);
        }

        show_addr_dialog(addrSet);
    }

    private void show_addr_dialog(Set<String> addrSet) {
        final AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());

        // The set has no order, so it is sorted before "全部" is put at index 0; choosing index 0
        // therefore resets the address filter.
        ArrayList<String> addrList = new ArrayList<>(addrSet);
        Collections.sort(addrList);
        addrList.add(0, "全部");
        final String[] items = new String[addrList.size()];
        addrList.toArray(items);
        dlg.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mAddrFilter = items[i];
                mTextFilter.setText(mAddrFilter);
                on_device_filter();
            }
        }).setCancelable(true).create().show();
    }

    /**
     * Adds up to three address prefixes of the device description: up to and including the first
     * "村", up to and including the first "栋", and the text before the first "-". For example
     * "A村3栋-101" adds "A村" and "A村3栋", and the set collapses the repeated "A村3栋". These prefixes
     * match the startsWith test in on_device_filter.
     */
    private void split_addr_to_set(Set<String> addrSet, Device device) {
        String desc = device.getDesc();
        String mark = "村";
        int pos = desc.indexOf(mark);
        // pos > 0 skips a mark found at index 0, which would give a prefix made only of the mark.
        if (pos > 0) {
            addrSet.add(desc.substring(0, pos + 1));
        }

        mark = "栋";
        pos = desc.indexOf(mark);
        if (pos > 0) {
            addrSet.add(desc.substring(0, pos + 1));
        }

        mark = "-";
        pos = desc.indexOf(mark, 0);
        // Unlike the two checks above, a "-" at index 0 still adds its prefix, which is then the
        // empty string.
        if (pos >= 0) {
            addrSet.add(desc.substring(0, pos));
            pos++;
            pos = desc.indexOf(mark, pos);
        }
    }

    private void onDeviceLoaded() {
        MyUtil.log.i("onDeviceLoaded, observable count: " + MyApplication.mDeviceObservable.countObservers());
        MyApplication.mDeviceObservable.notifyChanged();
    }

    private Timer mTimer;
    /**
     * Cancels any running timer, then schedules reload_device_list. With isStart true the first
     * run comes after 200 ms, otherwise after REFRESH_TIMER_INTERVAL; after that it repeats every
     * 30 s. Access to mTimer is synchronized on this, shared with stop_timer.
     */
    private void restart_timer(boolean isStart) {
        stop_timer();

        synchronized (this) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reload_device_list();
                }
            }, isStart ? 200 : REFRESH_TIMER_INTERVAL, REFRESH_TIMER_INTERVAL);
            MyUtil.log.i("start timer here.");
        }
    }

    @Override
    public void onPause() {
        ((MainActivity)getActivity()).removeSearchListener(mOnSearchListener);
        stop_timer();
        try {
            // Wrapped in try because unregistering a receiver that is not registered throws, which
            // can happen when registration failed inside onResume's own try block.
            getActivity().unregisterReceiver(mConnChangedReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    private void stop_timer() {
        synchronized (this) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
        MyUtil.log.i("stop timer here.");
    }

    /**
     * Called from the Timer's background thread. It does the same load, sort, filter and notify
     * steps as a pull refresh, but shows no success toast and has no refresh view to close.
     */
    private void reload_device_list() {
        try {
            MyUtil.log.i("load device list from server");
            MyHttp.callApi(API.URL_GET_DEVICE_LIST, null, new MyHttp.Callback() {
                @Override
                protected void onGood(String json) {
                    DeviceResponse resp = JSON.parseObject(json, DeviceResponse.class);
                    mDevices = resp.getDeviceList();
                    MyApplication.setDeviceList(mDevices);
                    sort_devices();
                    on_device_filter();

                    onDeviceLoaded();
                }

                @Override
                protected void onFail(Exception e) {
                    MyApplication.showToast("刷新出错：" + e.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            MyApplication.showToast(e.getMessage());
        }
    }

    private void sort_devices() {
        // Values 0 and 1 match the positions in sortItems; any other value leaves mDevices in
        // server order.
        if (MyApplication.mSortChoice == 0) {
            MyUtil.log.i("sort by status");
            Collections.sort(mDevices, mSortByStatusFunction);
        } else if (MyApplication.mSortChoice == 1) {
            Collections.sort(mDevices, mSortByNameFunction);
            MyUtil.log.i("sort by name");
        }
    }

    private void init_pop_window(LayoutInflater popInflater) {
        View view = popInflater.inflate(R.layout.pop_tree, null);
        popWindow = new PopupWindow(getContext());
        popWindow.setContentView(view);

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int height = windowManager.getDefaultDisplay().getHeight();
        int width = windowManager.getDefaultDisplay().getWidth();
        // The popup takes half the screen height and three quarters of its width, for example 960
        // by 810 pixels on a 1920 by 1080 display.
        popWindow.setHeight(height * 2 / 4);//设置窗口在屏幕上显示高度
        popWindow.setWidth(width * 3 / 4);
        popWindow.setOutsideTouchable(true);
        popWindow.setFocusable(true);
        // Undoes the 0.7 dimming that the department button applies when it opens the popup,
        // whether the popup closes by selection, outside touch or the button.
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });

        mTreeListView = view.findViewById(R.id.id_tree);
        mDptAdapter = new NodeTreeAdapter(getContext(), mTreeListView, mLinkedList);
        mDptAdapter.setOnItemSelectListener(new NodeTreeAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelected(Node node) {
                popWindow.dismiss();
                Toast.makeText(getContext(), node.get_label(), Toast.LENGTH_SHORT).show();
                buttonSelectDpt.setText("当前部门：" + node.get_label());
                // Stores the node id as the department code. on_device_filter matches codes by
                // prefix, so choosing a parent also keeps devices of its child departments.
                MyApplication.mCurrDptCode = (String) node.get_id();
                on_device_filter();
            }
        });
        mTreeListView.setAdapter(mDptAdapter);

        // user may change dpt:
        buttonSelectDpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popWindow.isShowing()) {
                    popWindow.dismiss();
                } else {
                    popWindow.showAsDropDown(buttonSelectDpt);
                    backgroundAlpha(0.7f);
                }
            }
        });

        set_dpt_button_text();
    }

    private void set_dpt_button_text() {
        // With no department chosen, the button shows the logged-in user's department. If the code
        // is set but missing from the list, the loop matches nothing and the text stays unchanged.
        if (TextUtils.isEmpty(MyApplication.mCurrDptCode)) {
            buttonSelectDpt.setText("当前部门：" + MyApplication.getLoginBean().getDptName());
        } else {
            for (Dept dept : MyApplication.getDptList()) {
                if (dept.getDptCode().equals(MyApplication.mCurrDptCode)) {
                    buttonSelectDpt.setText("当前部门：" + dept.getDptName());
                }
            }
        }
    }

    private void initData() {
        // Only the department list is requested here. The device adapter starts empty and is
        // filled by the first timer reload or by a pull refresh.
        MyHttp.callApi(API.URL_GET_DPT_LIST, null, new MyHttp.Callback() {
            @Override
            protected void onGood(String json) {
                DptResponse resp = JSON.parseObject(json, DptResponse.class);
                MyApplication.setDptList(resp.getDptList());
                changeDtpAdpaterData();
            }

            @Override
            protected void onFail(Exception e) {
                MyApplication.showToast("部门加载失败：" + e.getMessage());
            }
        });

        mDeviceAdapter = new DeviceListAdapter(getContext());
        mListView.setAdapter(mDeviceAdapter);
    }

    private void changeDtpAdpaterData() {
        List<Node> nodeList = new ArrayList<>();
        for (Dept dpt : MyApplication.getDptList()) {
            final String dptCode = dpt.getDptCode();
            final int len = dptCode.length();
            // Parent id is the code without its last four characters, so "00010002" gets parent
            // "0001" and "0001" gets "". NodeHelper builds the tree from these links, so codes
            // must be at least four characters long or substring throws.
            dpt.setParentId(dptCode.substring(0, len - 4));

            nodeList.add(dpt);
        }
        mLinkedList.clear();
        mLinkedList.addAll(NodeHelper.sortNodes(nodeList));
        mDptAdapter.notifyDataSetChanged();
    }

    /**
     * On connectivity changes it reloads almost at once (200 ms) when online and stops periodic
     * reloads when offline.
     */
    private BroadcastReceiver mConnChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = ConnUtil.isConnected(context);
            if (connected) {
                restart_timer(true);
            } else {
                stop_timer();
            }
        }
    };

    private Handler mHandler = new Handler();
    private String m_searchText = "";
    /**
     * Rebuilds the adapter data from mDevices by applying three filters in turn: department code
     * prefix (skipped when no department is chosen), description prefix (skipped for empty or
     * "全部"), and a search text that must appear in the name, description or IMEI. Every filter
     * change and every load ends here.
     */
    private void on_device_filter() {
        Set<String> desc_set = new HashSet<>();
        List<Device> devices = new ArrayList<>();

        for (Device device : mDevices) {
            if (!TextUtils.isEmpty(MyApplication.mCurrDptCode) && !device.getDptCode().startsWith(MyApplication.mCurrDptCode)) {
                continue;
            }
            if ((!TextUtils.isEmpty(mAddrFilter) && !mAddrFilter.equals("全部"))
                    && (TextUtils.isEmpty(mAddrFilter) || !device.getDesc().startsWith(mAddrFilter))) {
                continue;
            }

            if (!TextUtils.isEmpty(m_searchText)
                    && (!device.getName().contains(m_searchText)
                        && !device.getDesc().contains(m_searchText)
                        && !device.getImei().contains(m_searchText))
            ) {
                continue;
            }
            devices.add(device);
            // Devices with identical descriptions are counted once, so the second count shown can
            // be lower than the device count, for example 5 devices over 3 distinct descriptions.
            desc_set.add(device.getDesc());
        }
        mDeviceAdapter.setData(devices);
        final int deviceCount = mDeviceAdapter.getCount();
        mTextViewCount.setText(String.format("个数：%d\n户数：%d", deviceCount, desc_set.size()));
        mDeviceAdapter.notifyDataSetChanged();
    }

    /**
     * On-fire devices come first, then devices with an alarm, then case-insensitive name order.
     * For example an alarming "b" sorts before a quiet "A", but after an on-fire "z".
     */
    private Comparator<Device> mSortByStatusFunction = new Comparator<Device>() {
        @Override
        public int compare(Device o1, Device o2) {
            if (o1.isOnfire() && !o2.isOnfire()) {
                return -1;
            } else if (!o1.isOnfire() && o2.isOnfire()) {
                return 1;
            } else if (o1.hasAlarm() && !o2.hasAlarm()) {
                return -1;
            } else if (!o1.hasAlarm() && o2.hasAlarm()) {
                return 1;
            } else {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        }
    };

    private Comparator<Device> mSortByNameFunction = new Comparator<Device>() {
        @Override
        public int compare(Device o1, Device o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    };

    private void addOne(List<Node> nodeList) {
        nodeList.add(new Dept("0001", "一级部1"));
        nodeList.add(new Dept("00010001", "一级部门1.1"));
        nodeList.add(new Dept("00010002", "一级部门1.2"));

        nodeList.add(new Dept("0002", "一级部2"));
        nodeList.add(new Dept("00020001", "一级部门2.1"));
        nodeList.add(new Dept("00020002", "一级部门2.2"));
    }

    /**
     * set alpha for background
     * @param bgAlpha window alpha, 1.0 for opaque
     */
    public void backgroundAlpha(float bgAlpha) {
        // Dims or restores the whole activity window; the department popup calls it with 0.7 when
        // shown and 1 when dismissed.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getActivity().getWindow().setAttributes(lp);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The receiver is registered on every resume and unregistered on every pause, so each
            // registration has a matching unregistration.
            getActivity().registerReceiver(mConnChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            boolean connected = ConnUtil.isConnected(getContext());
            if (connected) {
                // When online, the first reload is scheduled 200 ms from now, so returning to the
                // page refreshes the list almost at once.
                restart_timer(true);
            }
            mDeviceAdapter.notifyDataSetChanged();

            ((MainActivity)getActivity()).addSearchListener(mOnSearchListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((MainActivity)getActivity()).onPageChanged(0);
    }

    private MainActivity.OnSearchListener mOnSearchListener;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_action_refresh:
                // A manual refresh from the menu reloads the list after 200 ms and restarts the 30
                // s cycle from that point.
                restart_timer(true);
                break;
            case R.id.menu_action_sort_setting:
                onActionSortSetting();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Order matters: the index of the chosen item is saved as MyApplication.mSortChoice and read
     * by sort_devices, where 0 sorts by status and 1 sorts by name.
     */
    private String[] sortItems = new String[] {"报警最前", "按名称排序"};

    private void onActionSortSetting() {
        final AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setTitle("选择排序方式");
        dlg.setSingleChoiceItems(sortItems, MyApplication.mSortChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int choice) {
                MyApplication.mSortChoice = choice;
                // The list is sorted again and then filtered so that the new order shows at once,
                // without waiting for the next reload.
                sort_devices();
                on_device_filter();
                dialogInterface.dismiss();
            }
        });
        dlg.setCancelable(true);
        dlg.create().show();
    }
}
