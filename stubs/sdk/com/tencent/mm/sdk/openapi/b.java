package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's response (see README): a is the error code.
 */
public class b {
    public int a;
}
