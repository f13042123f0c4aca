package com.qihoo.sdk.report.config;

import com.qihoo.sdk.report.header.CommonUtil;

/**
 * The data-gathering switches ("LimitItems"): bit n enables item n (0 model, 1 operator,
 * 6 user id, 8 tags, 11 pages, 16 custom events, ...).
 */
public final class ControlFlag {
    private final long flags;

    public ControlFlag(long flags) {
        this.flags = flags;
    }

    public boolean isEnabled(int bit) {
        return CommonUtil.hasFlag(flags, bit);
    }
}
