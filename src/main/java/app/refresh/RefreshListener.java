package app.refresh;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

/** The pull-to-refresh listener handed to SmartRefreshLayout. */
public interface RefreshListener extends OnRefreshListener {
}
