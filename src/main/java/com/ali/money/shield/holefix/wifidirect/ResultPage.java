/*
 * Shows one of three result states and handles its action button. showState restyles the inflated
 * view for state 0 (vulnerability found), 1 (none found or fix succeeded) or 2 (fix failed) and
 * remembers it; performAction then opens the installed app for the checked package, else installs
 * a bundled APK, else asks HolesMainActivity to download, passing the state along.
 */
package com.ali.money.shield.holefix.wifidirect;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 结果消息页面
 *
 */
public class ResultPage extends HolePage implements OnClickListener {
	
	/**
	 * -1 means nothing shown yet; it is reset on inflation too, so a state set while no view
	 * existed is drawn on the next showState.
	 */
	private int state = -1;
	
    public ResultPage(Activity activity, FrameLayout container) {
        super(activity, container);
    }

	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.content_result_layout, container, false);
		
		view.findViewById(R.id.content_hole_msg_more).setOnClickListener(this);
		view.findViewById(R.id.content_hole_result_action).setOnClickListener(this);
		state = -1;
		
		return view;
	}

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.content_hole_msg_more:
            	// more
                Activity activity = getActivity();
                if (activity instanceof HolesMainActivity) {
                    ((HolesMainActivity) activity).openUrl("http://events.example/hd/67ca.html");
                }
                break;
            case R.id.content_hole_result_action:
            	// 结果页按钮的点击事件
            	performAction();
            	break;
        }
    }

    /**
     * 显示结果页的按钮点击事件，多种操作
     * 1、已安装时直接打开应用
     * 2、安装打包的APK
     * 3、下载并安装APK
     */
	private void performAction() {
		// Without a view no state has been drawn, so the click is ignored; a state outside 0 to 2
		// also does nothing.
		if(hasContentView()) {
	    	// The three cases follow the same installed, bundled, download order and differ only
	    	// in the value passed to startDownload.
	    	switch(state) {
		    	case 0:
		    		// 发现漏洞
		    		Activity activity = getActivity();
		            // Nothing happens when the page is hosted by an activity other than
		            // HolesMainActivity.
		            if (activity instanceof HolesMainActivity) {
		            	if(SystemUtils.isPackageInstalled(activity, "com.ali.money.shield")) {
		            		((HolesMainActivity) activity).openMoneyShield();
		            	} else if(SystemUtils.hasLocalApk()) {
		            		((HolesMainActivity) activity).installBundledApk();
		            	} else {
		            		((HolesMainActivity) activity).startDownload(0);
		            	}
		            }
		    		break;
		    	case 1:
		    		// 未发现漏洞或修复成功
		    		Activity activity1 = getActivity();
		            if (activity1 instanceof HolesMainActivity) {
		            	if(SystemUtils.isPackageInstalled(activity1, "com.ali.money.shield")) {
		            		((HolesMainActivity) activity1).openMoneyShield();
		            	} else if(SystemUtils.hasLocalApk()) {
		            		((HolesMainActivity) activity1).installBundledApk();
		            	} else {
		            		((HolesMainActivity) activity1).startDownload(1);
		            	}
		            }
		    		break;
		    	case 2:
		    		// 修复失败
		    		Activity activity2 = getActivity();
		            if (activity2 instanceof HolesMainActivity) {
		            	if(SystemUtils.isPackageInstalled(activity2, "com.ali.money.shield")) {
		            		((HolesMainActivity) activity2).openMoneyShield();
		            	} else if(SystemUtils.hasLocalApk()) {
		            		((HolesMainActivity) activity2).installBundledApk();
		            	} else {
		            		((HolesMainActivity) activity2).startDownload(2);
		            	}
		            }
		    		break;
	    	}
		}
    }

    public void showState(int state) {
    	// Repeating the current state returns early, so callers can call showState again without
    	// redoing the views.
    	if(this.state == state) {
    		return;
    	}
    	this.state = state;
    	View view = getContentView();
    	if(view != null) {
    		ImageView mainIcon = (ImageView) view.findViewById(R.id.content_hole_result_icon);
    		TextView title = (TextView) view.findViewById(R.id.content_hole_result_title);
    		TextView msg = (TextView) view.findViewById(R.id.content_hole_result_msg);
    		TextView action = (TextView) view.findViewById(R.id.content_hole_result_action);
    		// Each case sets banner, background, icon, title text and color, message and button
    		// text together, so switching states fully overwrites the previous look.
    		switch(state) {
    		    // 扫描结果页
    			case 0:
    				setBannerColor(R.color.top_banner_bg_orange);
    				view.setBackgroundResource(R.color.main_bg_orange);
    				mainIcon.setImageResource(R.drawable.content_hole_result_scan_success_icon);
    				title.setText(R.string.content_hole_result_scan_title);
    				title.setTextColor(getActivity().getResources().getColor(R.color.top_banner_bg_orange));
    				msg.setText(null);
    				msg.setVisibility(View.GONE);
    				// The button label depends only on whether a local APK exists, matching the
    				// second choice in performAction.
    				if(SystemUtils.hasLocalApk()) {
    					action.setText(R.string.content_hole_result_scan_action_title2);
    				} else {
    					action.setText(R.string.content_hole_result_scan_action_title1);
    				}
    				break;
    			case 1:
    				setBannerColor(R.color.top_banner_bg_blue);
    				view.setBackgroundResource(R.color.main_bg_blue);
    				mainIcon.setImageResource(R.drawable.content_hole_result_fix_success_icon);
    				title.setText(R.string.content_hole_result_fix_success_title);
    				title.setTextColor(getActivity().getResources().getColor(R.color.top_banner_bg_blue));
    				msg.setText(null);
    				msg.setVisibility(View.GONE);
    				if(SystemUtils.hasLocalApk()) {
    					action.setText(R.string.content_hole_result_fix_fail_action_title2);
    				} else {
    					action.setText(R.string.content_hole_result_fix_fail_action_title1);
    				}
    				break;
    			case 2:
    				setBannerColor(R.color.top_banner_bg_orange);
    				view.setBackgroundResource(R.color.main_bg_orange);
    				mainIcon.setImageResource(R.drawable.content_hole_result_fix_fail_icon);
    				title.setText(R.string.content_hole_result_fix_fail_title);
    				title.setTextColor(getActivity().getResources().getColor(R.color.top_banner_bg_orange));
    				// Only state 2 shows an extra message; states 0 and 1 use GONE so the empty
    				// message takes no space.
    				msg.setText(R.string.content_hole_result_fix_fail_msg);
    				msg.setVisibility(View.VISIBLE);
    				if(SystemUtils.hasLocalApk()) {
    					action.setText(R.string.content_hole_result_fix_fail_action_title2);
    				} else {
    					action.setText(R.string.content_hole_result_fix_fail_action_title1);
    				}
    				break;
    		}
    	}
    }
}
