// Stand-in for OkGo's a_2 (see com.lzy.okgo.OkGo), as AppContext calls it before OkGo's init.
package com.lzy.okgo.e;

public class a_2 {

    // Nothing in the project shows what this does.
    public static void a() {
    }
}
