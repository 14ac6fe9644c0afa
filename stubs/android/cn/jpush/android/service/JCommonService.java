/*
 * Stand-in for the JPush push SDK's JCommonService, which no registry serves: a Service that does
 * nothing, so that the app's JPushService builds and can be declared. It is not the push service.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
