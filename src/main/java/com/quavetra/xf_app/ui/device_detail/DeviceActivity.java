/*
 * Shows one device passed in the launching intent as a two-tab list: the device's property rows
 * and its alarm event history. Both tabs share one pull-to-refresh list, and mPageIndex records
 * which adapter is attached. Network callbacks check mPageIndex before notifying, so only the
 * visible adapter is redrawn. Editing a row opens a dialog and sends only the changed field with
 * the device id; on success it updates both the local device and the application's cached copy.
 * Alarm events load in pages keyed by the last alarm id seen, and the menu and row icons start map
 * navigation or a phone call.
 */
package com.quavetra.xf_app.ui.device_detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavetra.xf_app.MyApplication;
import com.quavetra.xf_app.R;
import com.quavetra.xf_app.api.API;
import com.quavetra.xf_app.api.AlarmParam;
import com.quavetra.xf_app.api.AlarmResponse;
import com.quavetra.xf_app.api.MyHttp;
import com.quavetra.xf_app.model.Device;
import com.quavetra.xf_app.ui.BaseActivity;
import com.quavetra.xf_app.ui.events.AlarmEvent;
import com.quavetra.xf_app.ui.login.MyUtil;
import com.quavetra.xf_app.util.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 显示设备详情
 */
public class DeviceActivity extends BaseActivity {

    /**
     * Cursor for paging alarms: after each non-empty load it holds the id of the last event in
     * mEvents, and a load-more request sends it as lessAlarmId. It starts at Integer.MAX_VALUE,
     * the same value a fresh load sends.
     */
    private long mLastAlarmId = Integer.MAX_VALUE;

    /**
     * Reused for every alarm request; reload_alarm_events rewrites alarmId, lessAlarmId and
     * deviceId before each call.
     */
    private AlarmParam mAlarmParam = new AlarmParam();
    /**
     * Backs the events adapter. A fresh load replaces this reference with the response list, so
     * the adapter is handed the list again through setData after every load.
     */
    private List<AlarmEvent> mEvents = new ArrayList<>();

    private Handler mHandler = new Handler();
    private SimpleEventsAdapter mAdapterEvents;


    /**
     * Callbacks that redraw check this value, because only the adapter for the current tab is
     * attached to the list.
     */
    private int mPageIndex = 0;  // 0: 详情  1: 事件记录
    private Button mBtnDetail;
    private Button mBtnEvents;

    private DeviceDetailAdapter mAdapter;
    private Device mDevice;

    private PullToRefreshListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mListView = findViewById(R.id.listview);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mPageIndex != 0) {
                    return;  // 只有详情可以点击
                }
                // The list reports positions with one leading row ahead of the adapter data, so
                // position 1 maps to adapter item 0.
                StringPair item = (StringPair) mAdapter.getItem(position - 1);
                String key = item.getKey();
                // A fire row acts only when it shows its button. Other rows open the editor only
                // when they show a button and Device.isEditable accepts the key.
                if (key.equals("火警")) {
                    if (item.isShowButton()) {
                        do_fire_reset();
                    }
                } else {   // 点击其他可编辑参数，进行编辑
                    if (item.isShowButton() && Device.isEditable(key)) {
                        int edit_type = 0;
                        // Device.m_keys maps edit-type ids to row labels, so this searches for the
                        // id whose label equals the clicked key. The dialog title is "修改" followed
                        // by that label, and the break stops after the first match.
                        for (Map.Entry<Integer, String> entry : Device.m_keys.entrySet()) {
                            if (entry.getValue().equals(item.getKey())) {
                                edit_type = entry.getKey();
                                do_edit(edit_type, "修改" + entry.getValue(), item.getValue());
                                break;
                            }
                        }
                    }
                }
            }
        });

        // A missing or unreadable device extra leaves mDevice null; the adapter then shows a
        // single placeholder row.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("device")) {
            try {
                mDevice = (Device) intent.getSerializableExtra("device");
                if (actionBar != null) {
                    actionBar.setSubtitle(mDevice.getNameAddr());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(this, "传入参数有误!", Toast.LENGTH_LONG).show();
            }
        }

        mAdapter = new DeviceDetailAdapter(this);
        mAdapter.setDevice(mDevice);
        mListView.setAdapter(mAdapter);

        mBtnDetail = findViewById(R.id.btn_detail_1);
        mBtnEvents = findViewById(R.id.btn_detail_2);

        // The details tab only allows pulling from the top. The events tab switches to BOTH so
        // that pulling from the bottom loads older alarms.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        mBtnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPageIndex = 0;
                mListView.setAdapter(mAdapter);
                mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                Log.d("xxx", "1");
                mBtnDetail.setBackgroundResource(R.drawable.button_checked_left);
                mBtnDetail.setTextColor(Color.WHITE);
                mBtnEvents.setBackgroundResource(R.drawable.button_unchecked_right);
                mBtnEvents.setTextColor(Color.BLACK);
            }
        });

        mBtnEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swapping the adapter replaces the list's rows. The labels set below apply only
                // to the bottom pull.
                mPageIndex = 1;
                mListView.setAdapter(mAdapterEvents);
                Log.d("xxx", "2");
                mListView.setMode(PullToRefreshBase.Mode.BOTH);
                mListView.setPullLabel("上拉加载", PullToRefreshBase.Mode.PULL_FROM_END);
                mListView.setReleaseLabel("放开以加载更多", PullToRefreshBase.Mode.PULL_FROM_END);

                mBtnDetail.setBackgroundResource(R.drawable.button_unchecked_left);
                mBtnDetail.setTextColor(Color.BLACK);
                mBtnEvents.setBackgroundResource(R.drawable.button_checked_right);
                mBtnEvents.setTextColor(Color.WHITE);
            }
        });

        // Created after the tab listeners that refer to it; those listeners only run on user
        // clicks, once onCreate has finished.
        mAdapterEvents = new SimpleEventsAdapter(this);
        mAdapterEvents.setData(mEvents);

        // Both pulls are posted to mHandler rather than run inside the callback. A pull-down
        // refreshes whichever tab is shown, and a pull-up loads older alarms.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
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

        // Alarms load at once with a fresh request, so the events tab already has data when it is
        // first opened.
        reload_alarm_events(false);
    }

    /**
     * Only administrators get the editor; everyone else sees a toast and nothing is sent. The
     * field starts with the current value fully selected, so typing replaces it.
     */
    private void do_edit(final int edit_type, String title, String value) {
        if(!MyApplication.getLoginBean().isAdmin()){
            MyApplication.showToast("您不是管理员，无法修改设备信息，请联系后台管理员");
            return;
        }

        final EditText et = new EditText(this);
        et.setText(value);
        et.selectAll();

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setIcon(R.mipmap.ic_launcher_round)
                .setView(et)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        save_device_info(edit_type, et.getText().toString());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * An empty entry is sent as a single space; for example, clearing the SIM field sends " ". The
     * request carries a new Device holding only the id and the one edited field. An edit_type
     * outside the five cases sends just the id.
     */
    private void save_device_info(final int edit_type, String temp_text) {
        if (temp_text.equals("")) {
            temp_text = " ";
        }
        Device device = new Device();
        device.setId(mDevice.getId());
        switch (edit_type) {
            case Device.EDIT_NAME: device.setName(temp_text);break;
            case Device.EDIT_DESC: device.setDesc(temp_text);break;
            case Device.EDIT_IMEI: device.setImei(temp_text);break;
            case Device.EDIT_SMS_RECEIVER: device.setSmsReceiver(temp_text);break;
            case Device.EDIT_SIM: device.setSim(temp_text);break;
        }
        final String newValue = temp_text;
        MyHttp.callApi(API.URL_CHANGE_DEVICE_INFO, device, new MyHttp.Callback() {
            @Override
            protected void onGood(String result) throws Exception {
                // The new value is written both to mDevice and to the application's cached device
                // with the same id, when one exists, so the two copies stay in step.
                Device deviceInList = MyApplication.getDeviceById(mDevice.getId());
                switch (edit_type) {
                    case Device.EDIT_NAME:
                        mDevice.setName(newValue);
                        if(deviceInList != null) {
                            deviceInList.setName(newValue);
                        }
                        break;
                    case Device.EDIT_DESC:
                        if(deviceInList != null) {
                            deviceInList.setDesc(newValue);
                        }
                        mDevice.setDesc(newValue);
                        break;
                    case Device.EDIT_IMEI:
                        if(deviceInList != null) {
                            deviceInList.setImei(newValue);
                        }
                        mDevice.setImei(newValue);
                        break;
                    case Device.EDIT_SMS_RECEIVER:
                        if(deviceInList != null) {
                            deviceInList.setSmsReceiver(newValue);
                        }
                        mDevice.setSmsReceiver(newValue);
                        break;
                    case Device.EDIT_SIM:
                        if(deviceInList != null) {
                            deviceInList.setSim(newValue);
                        }
                        mDevice.setSim(newValue);
                        break;
                }
                // Rows are rebuilt from mDevice, but the list is notified only while the details
                // tab is attached. Otherwise the new rows appear when that tab's adapter is set
                // again.
                mAdapter.setData(mDevice.getPropList());
                if (mPageIndex == 0) {
                    mAdapter.notifyDataSetChanged();
                }

                // Device.m_keys supplies the field label for both the success and the failure
                // message.
                MyApplication.showToast(Device.m_keys.get(edit_type) +"修改成功。");
            }

            @Override
            protected void onFail(Exception ex) {
                MyApplication.showToast( Device.m_keys.get(edit_type) +"修改失败：" + ex.getMessage() );
            }
        });
    }

    private void on_load_more() {
        reload_alarm_events(true);
        mListView.onRefreshComplete();
    }

    /**
     * On the details tab this refetches the whole device by id. On the events tab it restarts
     * alarm paging from lessAlarmId Integer.MAX_VALUE.
     */
    private void on_refresh_data() {
        if (mPageIndex == 0) {  // 刷新设备
            Device dp = new Device();
            dp.setId(mDevice.getId());
            MyHttp.callApi(API.URL_GET_DEVICE_INFO, dp, new MyHttp.Callback(){

                @Override
                protected void onGood(String result) throws Exception {
                    Device dev = JSON.parseObject(result, Device.class);
                    // mDevice is replaced by the parsed object, and the application's list entry,
                    // if there is one, copies its fields.
                    mDevice = dev;
                    mAdapter.setDevice(dev);
                    mAdapter.notifyDataSetChanged();

                    Device deviceInList = MyApplication.getDeviceById(mDevice.getId());
                    if (deviceInList != null) {
                        deviceInList.copyFrom(dev);
                    }

                    MyApplication.showToast("设备详情更新成功");
                }

                @Override
                protected void onFail(Exception ex) {
                    MyApplication.showToast("设备详情更新失败：" + ex.getMessage() );
                }
            });
        } else {
            reload_alarm_events(false);
        }
        mListView.onRefreshComplete();
    }

    /**
     * Builds the request from the paging cursor: a fresh load sends lessAlarmId Integer.MAX_VALUE,
     * and a load-more sends mLastAlarmId. For example, if the last loaded event has id 120, the
     * next load-more sends lessAlarmId 120.
     */
    private void reload_alarm_events(final boolean is_more){
        mAlarmParam.alarmId = 0;
        if(is_more){
            mAlarmParam.lessAlarmId = mLastAlarmId;
        }
        else{
            mAlarmParam.lessAlarmId = Integer.MAX_VALUE;
        }
        mAlarmParam.deviceId = mDevice.getId();

        MyUtil.log.i("reload_alarm_events: "+ (is_more?"更多":"从头") +": " + mLastAlarmId);
        MyHttp.callApi(API.URL_GET_ALARMS, mAlarmParam, new MyHttp.Callback() {
            @Override
            protected void onGood(String result) throws Exception {
                AlarmResponse resp = JSON.parseObject(result, AlarmResponse.class);
                // Load-more appends to the current list, or shows a toast and keeps the list when
                // the page is empty. A fresh load swaps in the response list.
                if(is_more){
                    if(resp.getAlarmList().size()==0){
                        MyApplication.showToast("没有更多报警消息了。");
                    }
                    else{
                        mEvents.addAll(resp.getAlarmList());
                    }
                }
                else{
                    mEvents = resp.getAlarmList();
                }
                // The cursor moves only when the list is non-empty, so an empty fresh load keeps
                // the previous cursor.
                if(mEvents.size()>0){
                    mLastAlarmId = mEvents.get(mEvents.size()- 1).getAlarmId();
                }
                // setData is needed because a fresh load replaced mEvents. The redraw, and after a
                // load-more the scroll to the last loaded event, happen only while the events tab
                // is attached.
                mAdapterEvents.setData(mEvents);
                if(mPageIndex == 1){
                    mAdapterEvents.notifyDataSetChanged();
                    if(mEvents.size()>0 && is_more){
                        mListView.getRefreshableView().setSelection(mEvents.size()-1);
                    }
                }
            }

            @Override
            protected void onFail(Exception ex) {
                MyApplication.showToast("报警消息加载失败：" + ex.getMessage());
            }
        });

    }

    private void do_fire_reset() {
        // TODO: 火情复位
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.device_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions fall through to the superclass call, which still receives every item.
        if(item.getItemId() == R.id.action_goto_map){
            gotoMap();
        }
        else if(item.getItemId() == R.id.action_call){
            callPhone();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 判断是否安装目标应用
     *
     * @param packageName 目标应用安装后的包名
     * @return 是否已安装目标应用
     */
    private static boolean isAppAvilible(Context context, String packageName) {
        // Collects the package names of all installed apps and checks whether the target is among
        // them; a null package list counts as not installed.
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        List<String> pName = new ArrayList<>();// 用于存储所有已安装程序的包名
        // 从pinfo中将包名字逐一取出，压入pName list中
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);// 判断pName中是否有目标程序的包名，有TRUE，没有FALSE
    }

    public void gotoMap() {
        // A latitude and longitude of both 0 is treated as unset, and no map app is tried.
        if(mDevice.getLng() == 0 && mDevice.getLat() == 0){
            MyApplication.showToast("未设置设备的经纬度，请联系后台管理员");
            return;
        }
        boolean showBaiduMap = isAppAvilible(this, "com.baidu.BaiduMap");
        boolean showGaodeMap = isAppAvilible(this, "com.autonavi.minimap");   // 高德
        // With both apps installed, a chooser is shown whose index follows mapName: 0 opens Baidu
        // and any other index opens Gaode. With one app installed it opens directly; with neither,
        // a toast asks the user to install one.
        if (showBaiduMap && showGaodeMap) {
            final CharSequence[] mapName = {"百度地图", "高德地图"};

            MyUtil.log.i("current device position: " + mDevice.getLat() + ", " + mDevice.getLng());

            new AlertDialog.Builder(this)
                    .setTitle("显示设备位置")
                    .setItems(mapName, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The map helpers show a toast and rethrow when starting the app
                            // fails; the exception is printed here instead of leaving the click
                            // handler.
                            try {
                                if (which == 0) {
                                    gotoMap_baidu();
                                } else {
                                    gotoMap_gaode();
                                }
                                dialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
        } else if (showBaiduMap) {
            gotoMap_baidu();
        } else if (showGaodeMap) {
            gotoMap_gaode();
        } else {
            MyApplication.showToastLong("请安装百度地图或高德地图");
        }
    }


    /**
     * Baidu receives converted coordinates, while gotoMap_gaode passes the stored ones unchanged.
     * Any exception shows a toast and is rethrown to the caller.
     */
    private void gotoMap_baidu() {
        try {
            // 百度地图使用百度坐标，需要从高德坐标转换
            Map d = MapUtils.gaode2Baidu(mDevice.getLat(), mDevice.getLng());
            // The lat and lon keys come from the map returned by gaode2Baidu. The description is
            // percent-encoded into the URI.
            String intentStr = "baidumap://map/direction?destination=name:" + Uri.encode(mDevice.getDesc()) + "|latlng:" +
                    d.get("lat") + "," + d.get("lon") + "&mode=driving";

            Uri uri = Uri.parse(intentStr);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception ex) {
            MyApplication.showToast("未安装百度地图App！");
            throw ex;
        }
    }


    /**
     * The stored latitude and longitude go straight into the amapuri route URI, with the
     * percent-encoded device description as the destination name.
     */
    private void gotoMap_gaode() {
        try{
            String intentStr = "amapuri://route/plan/?dlat="+mDevice.getLat()+"&dlon="+mDevice.getLng()+
                    "&dname="+Uri.encode(mDevice.getDesc())+"&dev=0&t=0";
            Uri uri = Uri.parse(intentStr);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        catch(Exception ex){
            MyApplication.showToast("未安装高德地图App");
            throw ex;
        }

    }

    /**
     * Requires a non-empty alarm contact string. Full-width commas are turned into ASCII commas
     * first, so "a，b,c" splits into three choices. Each choice is trimmed before dialing.
     */
    public void callPhone(){
        String phone = mDevice.getSmsReceiver();
        if(TextUtils.isEmpty(phone)){
            MyApplication.showToast("未设置报警通知人号码！");
            return;
        }

        // 有可能 有多个电话号码，中间以逗号、中文逗号隔开。
        final String[] phones = phone.replace("，",",").split(",");

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.call_phone_label) + "：" + mDevice.getName())
                .setCancelable(true)
                .setItems(phones, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        call_phone(phones[which].trim());
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Passes the chosen number on to the inherited call method.
     */
    private void call_phone(String phone){
        call(phone);
    }
}
