package com.qihoo.gamecenter.sdk.protocols;

import android.content.Context;

public class CPCallBackMgr {

    /**
     * The game's side of a request that the SDK makes by itself, such as 258 (switch account).
     */
    public interface MatrixCallBack {
        void execute(Context context, int functionCode, String functionParams);
    }
}
