package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's event handler (see README): a receives a response.
 */
public interface e {
    void a(b response);
}
