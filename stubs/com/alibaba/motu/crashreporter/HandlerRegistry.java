// Stand-in for the Motu crash SDK's handler registry (not served by any registry): keeps the handlers added.
package com.alibaba.motu.crashreporter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HandlerRegistry {
    private final List<Object> handlers = new CopyOnWriteArrayList<Object>();

    public void add(Object handler) {
        handlers.add(handler);
    }
}
