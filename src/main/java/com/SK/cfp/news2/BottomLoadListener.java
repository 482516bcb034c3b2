/*
 * Turns reaching the list bottom into a LOAD_BOTTOM fetch, but only while the fragment is idle;
 * when offline it posts a network-error message instead.
 */
package com.SK.cfp.news2;

import com.SK.cfp.news.AppUtils;

class BottomLoadListener extends NewsListFragment.ScrollLoadListener {

	final NewsListFragment fragment;

	BottomLoadListener(NewsListFragment fragment) {
		fragment.super();
		this.fragment = fragment;
	}

	@Override
	public void onLoadMore() {
		if (AppUtils.isNetworkAvailable(fragment.getActivity())) {
			if (fragment.dataReady) {
				fragment.loadMode = NewsListFragment.LOAD_BOTTOM;
				fragment.loadNews();
			}
		} else {
			fragment.handler.sendMessage(fragment.handler.obtainMessage(NewsListFragment.MSG_NETWORK_ERROR));
		}
	}
}
