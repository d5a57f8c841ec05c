/*
 * Final message page with two buttons: one asks HolesMainActivity to start a new scan, the other
 * asks it to open a web page; both do nothing under another host activity. Showing it only sets
 * the banner color, and it runs no background work.
 */
package com.ali.money.shield.holefix.wifidirect;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 结果消息页面
 *
 */
public class MessagePage extends HolePage implements OnClickListener {
    public MessagePage(Activity activity, FrameLayout container) {
        super(activity, container);
    }

	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.content_msg_layout, container, false);
		
		view.findViewById(R.id.content_hole_msg_scan).setOnClickListener(this);
		view.findViewById(R.id.content_hole_msg_more).setOnClickListener(this);
		
		return view;
	}

    /**
     * Dispatches by view id; only the two ids wired in createContentView have an effect.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.content_hole_msg_scan:
            	// scan
            	requestScan();
                break;
            case R.id.content_hole_msg_more:
            	// more
                Activity activity = getActivity();
                if (activity instanceof HolesMainActivity) {
                    ((HolesMainActivity) activity).openUrl("http://events.example/hd/dfeb.html");
                }
                break;
        }
    }
    
    /**
     * 开始扫描
     */
    private void requestScan() {
        Activity activity = getActivity();
        if (activity instanceof HolesMainActivity) {
            ((HolesMainActivity) activity).startScan();
        }
    }

	protected void onShownChanged(boolean shown) {
        super.onShownChanged(shown);
        if (shown) {
        	setBannerColor(R.color.top_banner_bg_blue);
        }
	}
}
