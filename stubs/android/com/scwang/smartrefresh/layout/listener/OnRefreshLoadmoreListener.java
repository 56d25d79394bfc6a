// Stand-in for SmartRefreshLayout 1.0's OnRefreshLoadmoreListener: told of a pull down (refresh) or a pull up (load more).
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshLoadmoreListener {
    void onRefresh(RefreshLayout refreshlayout);

    void onLoadmore(RefreshLayout refreshlayout);
}
