// Stand-in for the Motu crash SDK's runtime tweaks (not served by any registry): only JitCompiler.disable, plain
// (its caller, RuntimeCompatFixer, is never constructed).
package com.alibaba.motu.crashreporter;

public class RuntimeTweaks {
    public static class JitCompiler {
        public static void disable() {
        }
    }
}
