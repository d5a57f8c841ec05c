/*
 * Scans for the Wi-Fi Direct vulnerability while this page is visible, counting the device as
 * affected when WifiDirectChecker reports Wi-Fi Direct support. Showing the page starts a
 * ScanTask, which runs a ScanProgressThread for the check and publishes random increments every
 * 200 ms until the thread sets finished under its own lock. Before returning it copies a bundled
 * default APK from assets to the external download folder and records whether that worked through
 * SystemUtils.setDefaultApkReady. onResult turns the result into state 0 (found) or 1 (not found)
 * for HolesMainActivity.startFix and reports it to UsageTracker.
 */
package com.ali.money.shield.holefix.wifidirect;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

/**
 * 扫描页面
 *
 */
public class ScanPage extends HolePage implements OnClickListener, CallbackAsyncTask.ResultCallback<Boolean> {
    /** 扫描任务 */
    private ScanTask task;

    public ScanPage(Activity activity, FrameLayout container) {
        super(activity, container);
    }

	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.content_scan_layout, container, false);
		
		view.findViewById(R.id.content_hole_scan_stop).setOnClickListener(this);
		
        View progressCircleView = view.findViewById(R.id.content_hole_scan_progress_circle);
        Animation progressCircleAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.content_hole_scan_progress_circle_anim);
        progressCircleView.startAnimation(progressCircleAnim);
		
		return view;
	}

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.content_hole_scan_stop:
            	// stop
            	requestStopScan();
                break;
        }
    }

    /**
     * 停止扫描
     */
    private void requestStopScan() {
        Activity activity = getActivity();
        if (activity instanceof HolesMainActivity) {
            ((HolesMainActivity) activity).stopScan();
        }
    }

    protected void onShownChanged(boolean shown) {
        super.onShownChanged(shown);
        if (shown) {
        	setBannerColor(R.color.top_banner_bg_blue);
        	startScan();
        } else {
            stopScan();
        }
    }
    
    /**
     * 开始扫描
     */
    private void startScan() {
    	if(hasContentView()) {
	    	// Cancels any earlier task so only one scan runs at a time.
	    	stopScan();
	        task = new ScanTask(getActivity(), this);
	        task.executeTask();
    	}
    }
    
    private void stopScan() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }
    
    private void updateProgress(int progress) {
    	View view = getContentView();
    	// About 15 ticks of 5 to 19 happen during the thread's 3-second wait, giving roughly 75 to
    	// 285, so the text usually holds at 95 until the result arrives.
    	if(view != null) {
    		((TextView) view.findViewById(R.id.content_hole_scan_progress_msg)).setText(String.valueOf(Math.min(progress, 95)));
    	}
    }

	@Override
	public void onResult(
			CallbackAsyncTask<Boolean> task, Boolean result) {
		// 扫描完成
        Activity activity = getActivity();
        if (activity instanceof HolesMainActivity) {
        	int state;
        	// A null result counts as not found, state 1.
        	if(result != null && result) {
        		state = 0;
        	} else {
        		state = 1;
        	}
        	((HolesMainActivity) activity).startFix(state);
        	
        	HashMap<String, String> props = new HashMap<String, String>();
        	if (result != null && result) {
        		props.put("scanning_result", "found");
        	} else {
        		props.put("scanning_result", "not found");
        	}
            UsageTracker.trackEventWithProperties("scanning_result_report", props);
        }
	}
	
	/**
	 * 后台扫描任务
	 */
	private static class ScanTask extends CallbackAsyncTask {
		
		private int progress;
		
		public ScanTask(Context context, ResultCallback callback) {
			super(context, callback);
		}
		
		protected Boolean scanInBackground(Void... params) {
			ScanProgressThread progressThread = new ScanProgressThread();
			progressThread.start();
			
			Random random = new Random();
			while (true) {
				synchronized (progressThread) {
					// Same monitor as run() uses, so the write of finished is seen here.
					if (progressThread.finished) {
						break;
					}
				}
				SystemClock.sleep(200);
				publishProgress(random.nextInt(15) + 5);
			}
			
			// 默认安装包尚未准备好
			SystemUtils.setDefaultApkReady(false);
			// 将默认apk安装包复制到存储卡里
			Context context = getAppContext();
			// An IOException from listing or copying is ignored: readiness stays false and the
			// scan result is still returned.
			try {
				boolean hasDefaultApk = false;
	            // 查找assets目录下是否有apk文件
				String[] files = context.getAssets().list("");
				for(String file : files) {
					if(file != null && file.equals("MoneyShield-default.apk")) {
						hasDefaultApk = true;
						break;
					}
				}
				
				if(hasDefaultApk && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	                String path = Environment.getExternalStorageDirectory() + "/download";
	                File file = new File(path);
	                File outputFile = new File(path, "MoneyShield-default.apk");
	                // mkdir creates only the last folder level; an old copy is deleted first, so
	                // the space check below counts its bytes as free.
	                if(!file.exists()) {
	                	file.mkdir();
	                } else if(outputFile.exists()){
	                	outputFile.delete();
	                }
	                // The copy runs only with more than 15728640 bytes available, the same
	                // threshold DownloadPage checks.
	                if(SystemUtils.getAvailableStorageBytes() > 15728640L) {
	                	SystemUtils.copyAsset(context, "MoneyShield-default.apk", "MoneyShield-default.apk", path);
	                	// 设置默认安装包准备好了
	                	SystemUtils.setDefaultApkReady(true);
	                }
	            }
			} catch (IOException e) {
			}
			
			return progressThread.result;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			if(values != null && values.length > 0 && values[0] instanceof Integer) {
				progress += (Integer) values[0];
			}
			ResultCallback<Boolean> callback = getCallback();
			if(callback instanceof ScanPage) {
				((ScanPage) callback).updateProgress(progress);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return scanInBackground((Void[])params);
		}
		
		/**
		 * 扫描是否存在WifiDirect漏洞
		 */
		private class ScanProgressThread extends Thread {
			boolean finished;
			boolean result;
			
			public void run() {
				synchronized (this) {
					finished = false;
				}
				
				// The extra wait after this check keeps the scan on screen for at least 3 seconds
				// even when the check returns at once.
				boolean wdSupported = WifiDirectChecker.isWifiDirectSupported(getAppContext());
				
				// 多等待3秒
				SystemClock.sleep(3000);
				
				synchronized (this) {
					result = wdSupported;
					finished = true;
				}
			}
		}
    }
}
