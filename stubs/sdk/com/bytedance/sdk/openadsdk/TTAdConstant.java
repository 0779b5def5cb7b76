package com.bytedance.sdk.openadsdk;

/**
 * Stand-in for the ad SDK's constants (see README).
 */
public interface TTAdConstant {
    int INTERACTION_TYPE_DOWNLOAD = 4;
}
