package com.unicom.sdklibrary;

/**
 * Receives each WuVerification answer, a JSON string.
 */
public interface ResultListener {
    void callBack(String result);
}
