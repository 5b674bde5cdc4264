package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging): no push
 * service is reached. register hands out a token made from the sender id and the app's package;
 * getMessageType reads the message type that the delivering intent carries.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context _context;

    private GoogleCloudMessaging(Context context) {
        _context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** A token for this app and sender; the same pair always gets the same token. */
    public String register(String sender) throws IOException {
        if (sender == null || sender.length() == 0) {
            throw new IOException("MISSING_SENDER");
        }
        return sender + ":" + _context.getPackageName() + ":"
                + Integer.toHexString((sender + "/" + _context.getPackageName()).hashCode());
    }

    /** The intent's "message_type" extra; a message without one is a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
