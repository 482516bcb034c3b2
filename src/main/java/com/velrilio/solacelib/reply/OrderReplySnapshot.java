package com.velrilio.solacelib.reply;

import java.io.Serializable;

/**
 * When present, it is used in place of the first reply for hashing and sorting.
 */
public class OrderReplySnapshot extends OrderReply implements Serializable {
    // Always fails with a NullPointerException
    @Override
    public String toString() {
        throw new NullPointerException();
    }
}
