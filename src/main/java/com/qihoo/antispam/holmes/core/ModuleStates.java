package com.qihoo.antispam.holmes.core;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import com.qihoo.antispam.security.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The permission-gated modules that collection uses, and which of them were granted when the
 * states were last saved (the "pms" preference).
 */
public class ModuleStates {
    private static final String[] MODULES = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final Set<String> saved = new HashSet<>();
    private static Context context;

    public static void init(Context context) {
        ModuleStates.context = context.getApplicationContext();
    }

    /** Takes the saved states, as toStateString gave them. */
    public static synchronized void setModuleStates(String states) {
        saved.clear();
        if (!TextUtils.isEmpty(states)) {
            saved.addAll(Arrays.asList(states.split(",")));
        }
    }

    /** The modules granted now that were not granted in the saved states. */
    public static synchronized List<String> getEnabledModules() {
        List<String> enabled = new ArrayList<>();
        for (String module : granted()) {
            if (!saved.contains(module)) {
                enabled.add(module);
            }
        }
        return enabled;
    }

    /** The modules granted now, for saving. */
    public static String toStateString() {
        return TextUtils.join(",", granted());
    }

    private static List<String> granted() {
        List<String> granted = new ArrayList<>();
        for (String module : MODULES) {
            if (PermissionUtils.hasSelfPermission(context, module)) {
                granted.add(module);
            }
        }
        return granted;
    }
}
