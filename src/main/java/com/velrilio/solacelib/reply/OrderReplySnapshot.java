/*
 * A subclass of OrderReply that OrderChain holds as its snapshot; it keeps OrderReply's behavior
 * unchanged.
 */
package com.velrilio.solacelib.reply;

import java.io.Serializable;

public class OrderReplySnapshot extends OrderReply implements Serializable {
    @Override
    public String toString() {
        return super.toString();
    }
}
