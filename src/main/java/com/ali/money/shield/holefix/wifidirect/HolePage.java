/*
 * Base for pages that take turns in one shared FrameLayout. setShown(true) inflates the view
 * lazily through createContentView, calls onShownChanged(true) and then makes the view the
 * container's only child; setShown(false) calls onShownChanged(false), clears the container and
 * drops the view, so the next show inflates a fresh one.
 */
package com.ali.money.shield.holefix.wifidirect;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class HolePage {
	
	private Activity activity;
	private FrameLayout container;
	private View contentView;
	
	public HolePage(Activity activity, FrameLayout container) {
		this.activity = activity;
		this.container = container;
	}
	
	public Activity getActivity() {
		return activity;
	}
	
	public View getContentView() {
		return contentView;
	}
	
	public boolean hasContentView() {
		return (contentView != null);
	}
	
	public void setShown(boolean shown) {
		if (container == null) {
			return;
		}
		
		if (shown) {
			ensureContentView();
			// Showing a page that is already in the container is a no-op, so subclass hooks are
			// not run twice.
			if (container.getChildAt(0) != contentView) {
				onShownChanged(true);
				container.removeAllViews();
				container.addView(contentView);
			}
			
		} else {
			if (contentView != null && container.getChildAt(0) == contentView) {
				onShownChanged(false);
				container.removeAllViews();
				contentView = null;
			}
		}
	}
	
	private void ensureContentView() {
		if (contentView == null) {
			contentView = createContentView(LayoutInflater.from(activity), container);
		}
	}
	
	protected void onShownChanged(boolean shown) {
	}
	
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return null;
	}
	
	public void setBannerColor(int colorResId) {
		Activity activity = getActivity();
		if (activity instanceof HolesMainActivity) {
			((HolesMainActivity) activity).setBannerBackground(colorResId);
		}
	}

}
