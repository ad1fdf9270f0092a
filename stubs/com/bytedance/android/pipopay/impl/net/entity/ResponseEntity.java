// Stand-in for the PipoPay SDK: the pay server's answer, a code (0 for success) and a message.
package com.bytedance.android.pipopay.impl.net.entity;

public class ResponseEntity {
    public int code;
    public String message;
}
