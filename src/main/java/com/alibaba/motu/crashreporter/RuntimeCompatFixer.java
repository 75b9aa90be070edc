/*
 * Applies runtime workarounds chosen by SDK configuration in two steps. The constructor, when
 * enableFinalizeFake is on (default true), creates a FinalizerWatchdog and adds a FinalizeHook to
 * the shared handler registry. Then enable installs that watchdog and, below API 21, disables JIT
 * when disableJitCompilation is on.
 */
package com.alibaba.motu.crashreporter;

import android.content.Context;
import android.os.Build;

import com.alibaba.motu.crashreporter.handler.FinalizeHook;
import com.alibaba.motu.crashreporter.finalizer.FinalizerWatchdog;

class RuntimeCompatFixer {

    SdkConfiguration configuration;
    HandlerRegistry handlers;
    Context mContext;
    FinalizerWatchdog finalizerWatchdog;

    RuntimeCompatFixer(Context context, SdkConfiguration config, HandlerRegistry handlers) {
        mContext = context;
        configuration = config;
        this.handlers = handlers;

        if (config.getBoolean("Configuration.enableFinalizeFake", true)) {
            finalizerWatchdog = new FinalizerWatchdog();
            handlers.add(new FinalizeHook());
        }
    }

    void enable() {

        // JIT compilation can only be switched off below API 21
        if (configuration.getBoolean("Configuration.disableJitCompilation", true)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                RuntimeTweaks.JitCompiler.disable();
            }
        }

        if (configuration.getBoolean("Configuration.enableFinalizeFake", true)) {
            // Relies on the watchdog built in the constructor under the same flag.
            finalizerWatchdog.install();
        }

    }

}
