// Stand-in for the Motu crash SDK's configuration (not served by any registry): a concurrent ConfigStore of
// named flags, read by RuntimeCompatFixer through getBoolean.
package com.alibaba.motu.crashreporter;

public class SdkConfiguration extends ConfigStore<ConfigStore.ConfigEntry> {
    public SdkConfiguration() {
        super(true);
    }
}
