package org.cocos2dx.tests;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Robolectric starts a new Application for each test in one JVM, where a device starts a new
 * process. Before each app starts, this drops the process-wide collectors that the anti-spam part
 * built on the previous test's app (their timers would read its torn-down windows).
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Class<?> collector = Class.forName("com.qihoo.antispam.collector.DeviceCollector", false,
                    Thread.currentThread().getContextClassLoader());
            Field instance = collector.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
