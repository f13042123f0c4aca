/*
 * Stand-in for the cocos2d-x game engine's activity. Not the engine: it keeps the running
 * activity in g_context, hands the engine handler's messages to myhandleMessage, and, while its
 * view is resumed, calls myGlThread once a frame from the main looper in place of a GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public class Cocos2dxActivity extends Activity {
    private static final long FRAME_MS = 16;

    public static Context g_context;

    public static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (g_context instanceof Cocos2dxActivity) {
                ((Cocos2dxActivity) g_context).myhandleMessage(msg);
            }
        }
    };

    protected GameView mGLView;

    /** The game's view: between onResume and onPause it ticks a frame every FRAME_MS. */
    public class GameView extends View {
        private final Runnable frame = new Runnable() {
            @Override
            public void run() {
                myGlThread();
                handler.postDelayed(this, FRAME_MS);
            }
        };

        public GameView(Context context) {
            super(context);
        }

        public void onResume() {
            handler.removeCallbacks(frame);
            handler.postDelayed(frame, FRAME_MS);
        }

        public void onPause() {
            handler.removeCallbacks(frame);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g_context = this;
        mGLView = new GameView(this);
        setContentView(mGLView);
    }

    @Override
    protected void onDestroy() {
        mGLView.onPause();
        super.onDestroy();
    }

    protected void myhandleMessage(Message msg) {
    }

    public void myGlThread() {
    }

    protected void myDestroy() {
    }

    /** Ends the game; this stand-in never asks first. */
    public void exitMyApp(boolean ask) {
        myDestroy();
        finish();
    }

    public void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
