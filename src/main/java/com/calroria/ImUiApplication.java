/*
 * Sets up the app at process start. It stores the application context, then asks the IM manager to
 * initialize the SDK. Only inside the init callback does it initialize the UI context provider,
 * start invite listening and install a group-search listener. That listener searches on a new
 * thread: it pages through public groups from the server by cursor, keeps those whose name
 * contains the keyword, and returns them to the callback keyed by group id.
 */
package com.calroria;

import android.app.Application;
import android.text.TextUtils;

import com.calroria.chat.ImManagerHolder;
import com.calroria.model.IMGroupInfo;
import com.calroria.ui.UiContextProvider;
import com.calroria.util.InviteManager;
import com.sdk.SdkInitializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImUiApplication extends Application {
  @Override public void onCreate() {
    super.onCreate();
    AppContextHolder.init(this);
    ImManagerHolder.getInstance()
        .initLibrary(this, new SdkInitializer.InitCallback() {
          @Override public void onInitialized() {
            UiContextProvider.getInstance().init(ImUiApplication.this);
            InviteManager.getInstance().listen(ImUiApplication.this);
            UiContextProvider.getInstance().setGroupSearchListener(new UiContextProvider.GroupSearchListener() {
              @Override public void onSearch(final String keyword,
                  final UiContextProvider.SearchResultCallback callback) {
                /**
                 * 从服务器分页拉取公开群，按群名匹配关键字
                 * 直到找到 maxFindSize 个群或者已经没有下一页为止
                 */
                new Thread(new Runnable() {
                  @Override public void run() {
                    // A null or empty keyword makes no server request and gives the callback an
                    // empty map at once, on the worker thread.
                    if (TextUtils.isEmpty(keyword)) {
                      callback.onResult(new HashMap<String, IMGroupInfo>());
                      return;
                    }
                    boolean isEnd = false;
                    String cursor = null;
                    int pageSize = 3;
                    int foundSize = 0;
                    int maxFindSize = 8;
                    List<IMGroupInfo> groupList = new ArrayList<IMGroupInfo>();
                    List<IMGroupInfo> emGroupInfos = new ArrayList<IMGroupInfo>();
                    do {
                      emGroupInfos.clear();
                      cursor = ImManagerHolder.getInstance().loadPublicGroups(pageSize, cursor, emGroupInfos);
                      // A page shorter than pageSize is taken as the last one. If loadPublicGroups
                      // fails, it adds nothing and returns the same cursor, so the size of 0 also
                      // ends the loop instead of retrying.
                      isEnd = emGroupInfos.size() < pageSize;
                      for (IMGroupInfo info : emGroupInfos) {
                        // The match is a case-sensitive substring test on the group name.
                        if (info.getName().contains(keyword)) {
                          foundSize++;
                          groupList.add(info);
                        }
                      }
                      // The limit is checked once per page, so with pages of 3 the result can
                      // exceed 8. For example, 7 found plus a page of 3 matches gives 10.
                      if (foundSize >= maxFindSize) {
                        break;
                      }
                    } while (!isEnd);

                    // A group id seen twice keeps the later entry. The callback runs on the worker
                    // thread, not the main thread.
                    Map<String, IMGroupInfo> map = new HashMap<String, IMGroupInfo>();
                    for (IMGroupInfo info : groupList) {
                      map.put(info.getId(), info);
                    }
                    callback.onResult(map);
                  }
                }).start();
              }
            });
          }
        });
  }
}
