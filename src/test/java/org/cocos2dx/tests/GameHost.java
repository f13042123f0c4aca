package org.cocos2dx.tests;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo360.qos.OaidService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Hosts the game in Robolectric as a device would: TestsDemo from the manifest, the main looper
 * and the engine's frame tick, every SDK screen that the app starts, and the binding to the
 * app's OAID service. What the game's native side prints (through System.out) is kept in
 * output().
 */
public class GameHost {
    final ActivityController<TestsDemo> game;
    final Deque<ActivityController<ContainerActivity>> screens = new ArrayDeque<>();
    /** Started intents that name no activity of this app. */
    final List<Intent> outside = new ArrayList<>();
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    GameHost() {
        System.setOut(new PrintStream(new TeeStream(console, output), true));
        Intent oaid = new Intent("com.qihoo360.qos.QosService").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(oaid,
                new ComponentName(RuntimeEnvironment.getApplication(), OaidService.class),
                Robolectric.setupService(OaidService.class).onBind(oaid));
        game = Robolectric.buildActivity(TestsDemo.class).setup();
        settle();
    }

    /** Runs each service that the app started (the host's part of startService). */
    public static void runStartedServices() {
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent() == null) {
                continue; // a binding, which the host answers with the bound service itself
            }
            try {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper for a few frames, then opens what was started and drops what finished. */
    GameHost settle() {
        for (int round = 0; round < 4; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runStartedServices();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null
                        && ContainerActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    screens.push(Robolectric.buildActivity(ContainerActivity.class, intent).setup());
                } else {
                    outside.add(intent);
                }
            }
            screens.removeIf(screen -> {
                if (screen.get().isFinishing()) {
                    screen.pause().stop().destroy();
                    return true;
                }
                return false;
            });
        }
        return this;
    }

    ContainerActivity screen() {
        return screens.isEmpty() ? null : screens.peek().get();
    }

    int screenCode() {
        return screen().getIntent().getIntExtra("function_code", 0);
    }

    GameHost type(String text) {
        find(screen().getWindow().getDecorView(), EditText.class, null).setText(text);
        return this;
    }

    GameHost click(String label) {
        find(screen().getWindow().getDecorView(), Button.class, label).performClick();
        return settle();
    }

    String output() {
        return output.toString();
    }

    void close() {
        System.setOut(console);
    }

    /** The screen's texts, field and buttons, one line. */
    static String describe(Activity screen) {
        StringBuilder line = new StringBuilder();
        describe(screen.findViewById(android.R.id.content), line);
        return line.toString().trim();
    }

    private static void describe(View view, StringBuilder line) {
        if (view instanceof Button) {
            line.append(" [").append(((Button) view).getText()).append(']');
        } else if (view instanceof EditText) {
            line.append(" {").append(((EditText) view).getHint()).append(": ")
                    .append(((EditText) view).getText()).append('}');
        } else if (view instanceof TextView) {
            line.append(' ').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream first;
        private final java.io.OutputStream second;

        TeeStream(java.io.OutputStream first, java.io.OutputStream second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void write(int b) throws java.io.IOException {
            first.write(b);
            second.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws java.io.IOException {
            first.write(b, off, len);
            second.write(b, off, len);
        }
    }
}
