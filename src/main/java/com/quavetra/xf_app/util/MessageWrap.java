package com.quavetra.xf_app.util;

/**
 * EventBus event: a DialogActivity that is open stops the alarm sound when one is posted.
 */
public class MessageWrap {
}
