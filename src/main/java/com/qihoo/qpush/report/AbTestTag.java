package com.qihoo.qpush.report;

/**
 * The A/B test group of the user.
 */
public enum AbTestTag {
    A, B, C
}
