/*
 * Base class for Robolectric tests. One static ApiServer is created on the first test, its URL is
 * put in the system property xfmgr.api, and it is reset before every test along with the static
 * state in MyApplication. Helpers log in through the server, start activities whose controllers
 * are closed after each test, and wait while running the main looper. Other helpers read, tap and
 * pull the pull-to-refresh lists and search a view tree.
 */
package com.quavetra.xf_app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavetra.xf_app.ui.login.LoginBean;
import com.quavetra.xf_app.ui.login.LoginUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import xfmgr.ApiServer;

/**
 * Shared test helper: the API stand-in server, log in, activities that are closed after each test,
 * and a wait that runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Phone numbers of the admin and non-admin users that the tests log in with.
     */
    static final String ADMIN = "13800000001";
    static final String NOT_ADMIN = "13800000002";
    /**
     * Static, so one server is shared by every test in the JVM; startServer creates it only when
     * it is still null.
     */
    static ApiServer server;
    /**
     * Each activity started through start() is recorded here, so closeActivities can close it.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new ApiServer(0);
            System.setProperty("xfmgr.api", server.getUrl());
        }
        // Static MyApplication state survives between tests, so it is reset here: logged out, no
        // chosen department, sort choice 0, no events.
        server.reset();
        MyApplication.setLogined(false);
        MyApplication.mCurrDptCode = "";
        MyApplication.mSortChoice = 0;
        MyApplication.getEvents().clear();
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : controllers) {
            controller.close();
        }
    }

    /** Logs in at the server and stores the login as LoginActivity does. */
    static LoginBean login(String phone) throws Exception {
        // Posts a login body for the phone, parses the answer into a LoginBean and stores it with
        // LoginUtil.saveLoginInfo. The test fails if checkLogined does not then accept it. The
        // returned bean supplies the headers for post().
        LoginBean bean = JSON.parseObject(post("login/", "{\"phone\":\"" + phone + "\",\"password\":\"123456\"}", null), LoginBean.class);
        LoginUtil.saveLoginInfo(bean);
        assertTrue(LoginUtil.checkLogined(new LoginBean()));
        return bean;
    }

    static String post(String path, String body, LoginBean login) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // With a login given, phone and token go as request headers; with null, the request
        // carries neither.
        if (login != null) {
            c.setRequestProperty("phone", login.getPhone());
            c.setRequestProperty("token", login.getToken());
        }
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reads the whole body as UTF-8. getInputStream throws an IOException for an error status,
        // so a failed call fails the test.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        // setup() runs the activity through create, start and resume before it is returned.
        return controller.setup().get();
    }

    /** The main screen with its device list loaded. */
    MainActivity main() {
        MainActivity main = start(MainActivity.class, null);
        // Waits until the device list has at least one row, so the main screen is returned only
        // after its first load; it times out after 20 seconds.
        waitFor(() -> rows(main, R.id.id_device_list).size() > 0);
        return main;
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void waitFor(BooleanSupplier condition) {
        // Each round runs the pending main-looper tasks, then checks the condition, then sleeps 20
        // ms. After 20 s the assertion fails with "timed out".
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static PullToRefreshListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The rows of a pull-to-refresh list, without its header. */
    @SuppressWarnings("unchecked")
    static <T> List<T> rows(Activity activity, int id) {
        Adapter adapter = list(activity, id).getRefreshableView().getAdapter();
        // A list with a header wraps its adapter in a HeaderViewListAdapter; unwrapping it leaves
        // out the header row.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<T> rows = new ArrayList<>();
        // With no adapter yet, the result is an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add((T) adapter.getItem(i));
        }
        return rows;
    }

    /** A tap on adapter row i, as the list reports it: one past, for the header. */
    static void tapRow(Activity activity, int id, int i) {
        ListView view = list(activity, id).getRefreshableView();
        // Adapter row 0 is list position 1, because the header takes position 0.
        view.performItemClick(null, i + 1, 0);
    }

    /** What the list's pull gesture calls. */
    @SuppressWarnings("unchecked")
    static void pull(Activity activity, int id, boolean down) {
        PullToRefreshListView view = list(activity, id);
        Object listener2 = ReflectionHelpers.getField(view, "mOnRefreshListener2");
        // A list with only a plain OnRefreshListener gets onRefresh, and down is then ignored;
        // with an OnRefreshListener2, down chooses pull-down or pull-up.
        if (listener2 == null) {
            ((PullToRefreshBase.OnRefreshListener<ListView>) ReflectionHelpers.getField(view, "mOnRefreshListener")).onRefresh(view);
        } else if (down) {
            ((PullToRefreshBase.OnRefreshListener2<ListView>) listener2).onPullDownToRefresh(view);
        } else {
            ((PullToRefreshBase.OnRefreshListener2<ListView>) listener2).onPullUpToRefresh(view);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that checks the root itself first and then its children in order. It
        // returns the first match, or null if there is none.
        if (type.isInstance(root)) {
            return (T) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
