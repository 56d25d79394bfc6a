// Stand-in for SmartRefreshLayout 1.0's RefreshLayout: what a refresh listener is handed to end the refresh or load-more.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    void finishRefresh();

    void finishLoadmore();
}
