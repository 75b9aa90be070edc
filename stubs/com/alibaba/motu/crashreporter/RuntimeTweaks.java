// Stand-in for the Motu crash SDK's runtime tweaks (not served by any registry): only JitCompiler.disable, which
// asks Dalvik's VMRuntime (below API 21) to stop JIT compilation, and does nothing where there is none.
package com.alibaba.motu.crashreporter;

public class RuntimeTweaks {
    public static class JitCompiler {
        public static void disable() {
            try {
                Class<?> vmRuntime = Class.forName("dalvik.system.VMRuntime");
                Object runtime = vmRuntime.getMethod("getRuntime").invoke(null);
                vmRuntime.getMethod("disableJitCompilation").invoke(runtime);
            } catch (Exception e) {
                SdkLog.w("JIT compilation not disabled", e);
            }
        }
    }
}
