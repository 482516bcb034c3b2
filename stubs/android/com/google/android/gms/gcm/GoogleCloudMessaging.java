package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm is not served):
 * only the members com.SK.cfp.gcm.GcmIntentService calls.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    /** The message_type extra; a message without one is a plain message, as in the library. */
    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
