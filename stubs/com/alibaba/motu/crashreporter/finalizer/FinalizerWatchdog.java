// Stand-in for the Motu crash SDK's finalizer watchdog (not served by any registry). The real one reaches into
// the Android runtime's finalizer daemons; this plain stand-in installs nothing.
package com.alibaba.motu.crashreporter.finalizer;

public class FinalizerWatchdog {
    public void install() {
    }
}
