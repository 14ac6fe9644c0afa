/*
 * Runs the main screen: a ViewPager with two pages, the device list (HomeFragment) and the alarm
 * events (EventsFragment), switched by two tab buttons. onCreate sends the user to the login
 * screen if no one is logged in. Otherwise it registers this activity in MyApplication, subscribes
 * to the device observable so every device load reloads the events, asks for READ_SMS and starts
 * SmsService if it is not running. Pages report the shown page through onPageChanged, which
 * decides which menu items are visible. Text typed in the search box goes to every registered
 * OnSearchListener, and the logout and change-name items go through MyHttp.
 */
package com.quavetra.xf_app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quavetra.xf_app.api.API;
import com.quavetra.xf_app.api.MyHttp;
import com.quavetra.xf_app.ui.events.EventsFragment;
import com.quavetra.xf_app.ui.home.HomeFragment;
import com.quavetra.xf_app.ui.login.LoginUtil;
import com.quavetra.xf_app.ui.service.SmsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Main screen: page 0 the device list, page 1 the alarm events.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Callback for the pages: onTextChanged gets every change of the search text, and onClose is
     * called when the search view closes.
     */
    public interface OnSearchListener {
        void onTextChanged(String text);

        void onClose();
    }

    /**
     * Listeners kept in the order they were added; the same listener added twice gets each
     * callback twice, and remove takes out only the first copy.
     */
    private final List<OnSearchListener> mSearchListeners = new ArrayList<>();
    /**
     * Index of the shown page as last reported to onPageChanged: 0 for devices, 1 for events;
     * onPrepareOptionsMenu reads it.
     */
    private int mPage = 0;
    private ViewPager mViewPager;
    private Button mTabEvents;
    /**
     * Set in onAttachFragment when the pager attaches the events page; while it is still null,
     * reloadEvents does nothing.
     */
    private EventsFragment mEventsFragment;

    /**
     * Each load of the device list reloads the events too, so their device names are known.
     */
    private final Observer mDeviceObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            reloadEvents();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so no views are bound and no observer is registered;
        // onDestroy still runs after finish, and deleteObserver on an observer that was never
        // added does nothing.
        if (!MyApplication.isLogined()) {
            MyApplication.openLoginActivity();
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // Lets MyApplication.set_events_changed and show_unread_count reach this screen; onDestroy
        // clears it again.
        MyApplication.g_mainActivity = this;
        getSupportActionBar().setSubtitle(MyApplication.getLoginBean().getName());

        mViewPager = findViewById(R.id.view_pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed. getItem is
        // called only when the adapter has to create a page: position 0 gets the device list and
        // any other position gets the events.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new HomeFragment() : new EventsFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        findViewById(R.id.tab_devices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
            }
        });
        mTabEvents = findViewById(R.id.tab_events);
        mTabEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });
        // The observable is static and outlives this activity, so onDestroy has to remove this
        // observer again.
        MyApplication.mDeviceObservable.addObserver(mDeviceObserver);

        // The request is asynchronous, with request code 1; the service is started right after it
        // without waiting for the user's answer.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, 1);
        if (!SmsService.isServiceRunning(this)) {
            SmsService.start();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // HomeFragment attaches here too, but only the events page is kept. When the activity is
        // recreated, the restored fragment attaches again and the field points to the live page.
        if (fragment instanceof EventsFragment) {
            mEventsFragment = (EventsFragment) fragment;
        }
    }

    @Override
    protected void onDestroy() {
        MyApplication.mDeviceObservable.deleteObserver(mDeviceObserver);
        // A newer MainActivity may already have registered itself before this one is destroyed;
        // clearing the field without this check would drop that newer one.
        if (MyApplication.g_mainActivity == this) {
            MyApplication.g_mainActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the device observer and by MyApplication.set_events_changed; it does nothing until
     * the events page has been attached.
     */
    void reloadEvents() {
        if (mEventsFragment != null) {
            mEventsFragment.reload();
        }
    }

    void showUnreadCount(int count) {
        // For a count of 3 the tab shows the label followed by "(3)". For 0 or a negative count it
        // shows the plain label.
        mTabEvents.setText(getString(R.string.tab_events) + (count > 0 ? "(" + count + ")" : ""));
    }

    /**
     * invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the menu follows the new
     * value of mPage.
     */
    public void onPageChanged(int page) {
        mPage = page;
        invalidateOptionsMenu();
    }

    public void addSearchListener(OnSearchListener listener) {
        mSearchListeners.add(listener);
    }

    public void removeSearchListener(OnSearchListener listener) {
        mSearchListeners.remove(listener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The menu resource has to give menu_action_search a SearchView as its action view; the
        // cast fails otherwise.
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The loop runs over a copy, so a listener can add or remove listeners during its
                // callback without a ConcurrentModificationException.
                for (OnSearchListener listener : new ArrayList<>(mSearchListeners)) {
                    listener.onTextChanged(newText);
                }
                // Returning true marks each text change as handled. Submit returns false, so the
                // SearchView keeps its default submit behaviour.
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                for (OnSearchListener listener : new ArrayList<>(mSearchListeners)) {
                    listener.onClose();
                }
                // Returning false lets the SearchView also clear and collapse itself as it does by
                // default.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Search, refresh and sort are shown only on the device page, and mark-all-read only on
        // the events page. Their clicks are not handled in onOptionsItemSelected below.
        menu.findItem(R.id.menu_action_search).setVisible(mPage == 0);
        menu.findItem(R.id.menu_action_refresh).setVisible(mPage == 0);
        menu.findItem(R.id.menu_action_sort_setting).setVisible(mPage == 0);
        menu.findItem(R.id.menu_action_make_all_read).setVisible(mPage == 1);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_logout) {
            // The local logout runs whether or not the server call succeeds, so a logout also
            // works with no network.
            MyHttp.callApi(API.URL_LOGOUT, null, new MyHttp.Callback() {
                @Override
                protected void onGood(String result) {
                    onLoggedOut();
                }

                @Override
                protected void onFail(Exception e) {
                    onLoggedOut();
                }
            });
            return true;
        } else if (item.getItemId() == R.id.menu_action_change_my_name) {
            changeMyName();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Order: the local login is cleared first, then the login screen opens in a fresh task, then
     * this screen closes.
     */
    private void onLoggedOut() {
        MyApplication.logout();
        MyApplication.openLoginActivity();
        finish();
    }

    /**
     * Opens a dialog with the current name filled in. The local name, the saved name and the
     * subtitle change only after the server answers with success; on failure a toast shows the
     * exception message.
     */
    private void changeMyName() {
        final EditText et = new EditText(this);
        et.setText(MyApplication.getLoginBean().getName());
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_change_my_name)
                .setView(et)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is trimmed: "  abc  " is sent as "abc". A name that is empty
                        // after trimming is still sent.
                        final String name = et.getText().toString().trim();
                        MyHttp.callApi(API.URL_CHANGE_MY_INFO, Collections.singletonMap("name", name), new MyHttp.Callback() {
                            @Override
                            protected void onGood(String result) {
                                LoginUtil.saveMyName(name);
                                MyApplication.getLoginBean().setName(name);
                                getSupportActionBar().setSubtitle(name);
                                MyApplication.showToast("名字修改成功");
                            }

                            @Override
                            protected void onFail(Exception e) {
                                MyApplication.showToast("名字修改失败：" + e.getMessage());
                            }
                        });
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
