/*
 * Runs the root-based fix while this page is visible, with progress that is simulated rather than
 * measured. Showing the page starts a FixTask; its background method starts a FixProgressThread
 * that attempts the fix, and meanwhile publishes a random increment every 200 ms until the thread
 * sets finished under its own lock. onResult then reports 1 for success or 2 for failure to
 * HolesMainActivity.startFix.
 */
package com.ali.money.shield.holefix.wifidirect;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Random;

/**
 * 修复页面
 *
 */
public class FixPage extends HolePage implements OnClickListener, CallbackAsyncTask.ResultCallback<Boolean> {
    /** 修复任务 */
    private FixTask task;

    public FixPage(Activity activity, FrameLayout container) {
        super(activity, container);
    }

	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.content_fix_layout, container, false);
		
        View progressCircleView = view.findViewById(R.id.content_hole_scan_progress_circle);
        Animation progressCircleAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.content_hole_scan_progress_circle_anim);
        progressCircleView.startAnimation(progressCircleAnim);
		
		return view;
	}

    public void onClick(View v) {
    }

    protected void onShownChanged(boolean shown) {
        super.onShownChanged(shown);
        if (shown) {
            setBannerColor(R.color.top_banner_bg_blue);
            startFixTask();
        } else {
            stopFixTask();
        }
    }
    
    /**
     * 开始修复
     */
    private void startFixTask() {
    	if(hasContentView()) {
    		// Cancels any running task first so showing the page again never leaves two tasks
    		// running.
    		stopFixTask();
	        task = new FixTask(getActivity(), this);
	        task.executeTask();
    	}
    }
    
    private void stopFixTask() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }
    
    private void updateProgress(int progress) {
    	View view = getContentView();
    	// At 5 to 19 per 200 ms tick the sum reaches 90 within 18 ticks at most, so the text stays
    	// at 90 until the fix thread finishes.
    	if(view != null) {
    		((TextView) view.findViewById(R.id.content_hole_scan_progress_msg)).setText(String.valueOf(Math.min(progress, 90)));
    	}
    }

	@Override
	public void onResult(
			CallbackAsyncTask<Boolean> task, Boolean result) {
		// 修复完成
		Activity activity = getActivity();
        // A null result counts as failure, so startFix receives 2.
        if (activity instanceof HolesMainActivity) {
        	((HolesMainActivity) activity).startFix(result != null && result ? 1 : 2);
        }
	}
	
	/**
	 * 后台修复任务
	 */
	private static class FixTask extends CallbackAsyncTask {
		
		private int progress;
		
		public FixTask(Context context, ResultCallback callback) {
			super(context, callback);
		}
		
		protected Boolean fixInBackground(Void... params) {
			FixProgressThread progressThread = new FixProgressThread();
			progressThread.start();
			
			Random random = new Random();
			while (true) {
				// Locks the thread object, the same monitor run() uses, so the write of finished
				// is seen here.
				synchronized (progressThread) {
					if (progressThread.finished) {
						break;
					}
				}
				SystemClock.sleep(200);
				
				// nextInt(15) returns 0 to 14, so each tick adds 5 to 19.
				publishProgress(random.nextInt(15) + 5);
			}
			
			// Read without the lock, but it was written in the same synchronized block as
			// finished, which this loop has already observed under the lock.
			return progressThread.result;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			if(values != null && values.length > 0 && values[0] instanceof Integer) {
				progress += (Integer) values[0];
			}
			ResultCallback<Boolean> callback = getCallback();
			if(callback instanceof FixPage) {
				((FixPage) callback).updateProgress(progress);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fixInBackground((Void[])params);
		}
		
		/**
		 * 修复WifiDirect漏洞
		 */
		private class FixProgressThread extends Thread {
			boolean finished;
			boolean result;
			
			public void run() {
				synchronized (this) {
					finished = false;
				}
				
				boolean fixed = false;
				// The fix is attempted only when getRootState reports a positive value; otherwise
				// fixed stays false and the page reports failure.
				if(RootShell.getRootState(getAppContext()) > 0) {
					// 先确认是否有ROOT权限
					fixed = WifiDirectFixer.removeWifiDirectPermission(getAppContext());
				}
				
				synchronized (this) {
					result = fixed;
					finished = true;
				}
			}
		}
    }
}
