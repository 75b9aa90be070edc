// Stand-in for the Motu crash SDK's finalizer-timeout handler (not served by any registry): a plain marker that
// RuntimeCompatFixer registers; the SDK's crash handling is not rebuilt.
package com.alibaba.motu.crashreporter.handler;

public class FinalizeHook {
}
