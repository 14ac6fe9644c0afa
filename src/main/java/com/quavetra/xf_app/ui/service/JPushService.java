/*
 * Subclasses JPush's JCommonService unchanged, adding and overriding nothing.
 */
package com.quavetra.xf_app.ui.service;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
}
