/*
 * Downloads a channel-specific APK over HTTP into the external storage download folder while this
 * page is visible, and shows the percentage. Showing the page creates a DownloadTask whose
 * background loop streams the response to disk and publishes only rises in percent;
 * onProgressUpdate sums those deltas into the displayed value. Hiding the page sets
 * downloadCancelled and cancels the task. The page is the task's ResultCallback, so onResult
 * either hands the saved file to HolesMainActivity for install or asks it to resume the fix flow,
 * then reports the outcome to UsageTracker.
 */
package com.ali.money.shield.holefix.wifidirect;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 下载页面
 *
 */
public class DownloadPage extends HolePage implements OnClickListener, CallbackAsyncTask.ResultCallback<Boolean> {
	
	/**
	 * Shared with the background loop, which checks it after each written buffer; cancelDownload
	 * sets it, and the DownloadTask constructor resets it to false.
	 */
	private boolean downloadCancelled = false;
	/**
	 * Becomes true only when a read reports no more bytes; downloadApk returns it, so a cancelled
	 * or refused download yields false.
	 */
	private boolean downloadFinished = false;
    private DownloadTask task;
    private String channelName = SystemUtils.getChannel(MainApplication.getChannel());
    /**
     * onResult rebuilds the local file path from apkName, so the URL and the installed file always
     * share this one name.
     */
    private String apkName = "MoneyShield_" + channelName + ".apk";
    private String downloadUrl = "http://downloads.example/latest/" + apkName;

	public DownloadPage(Activity activity, FrameLayout container) {
		super(activity, container);
	}
	
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.content_download_layout, container, false);
		
		view.findViewById(R.id.content_hole_download_stop).setOnClickListener(this);
		
        View progressCircleView = view.findViewById(R.id.content_hole_download_progress_circle);
        Animation progressCircleAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.content_hole_scan_progress_circle_anim);
        progressCircleView.startAnimation(progressCircleAnim);
		
		return view;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.content_hole_download_stop:
			// Stopping is handed to HolesMainActivity; under any other host activity the click
			// does nothing.
			requestStopDownload();
			break;
		}
	}

	/**
	 * 停止下载
	 */
	private void requestStopDownload() {
		Activity activity = getActivity();
		if (activity instanceof HolesMainActivity) {
			((HolesMainActivity) activity).stopDownload();
		}
    }
	
	/**
	 * HolePage.setShown calls this after inflating the view and before attaching it, so
	 * hasContentView is already true when startDownload checks it.
	 */
	protected void onShownChanged(boolean shown) {
		super.onShownChanged(shown);
		if (shown) {
			setBannerColor(R.color.top_banner_bg_blue);
			startDownload();
		} else {
			cancelDownload();
		}
	}
	
	private void startDownload() {
		if(hasContentView()) {
			// Cancels any earlier task so only one task writes the file; the
			// downloadCancelled=true this leaves behind is undone by the new task's constructor.
			cancelDownload();
			task = new DownloadTask(getActivity(), this);
			task.executeTask();
		}
	}
	
	private void cancelDownload() {
		downloadCancelled = true;
		
		if(task != null) {
			task.cancel(true);
			task = null;
		}
	}
	
	private void updateProgress(int progress) {
		View view = getContentView();
		if(view != null) {
			TextView progressTextView = (TextView) view.findViewById(R.id.content_hole_download_progress_msg);
			progressTextView.setText(String.valueOf(Math.min(progress, 100)));
		}
	}
	
	/**
	 * 后台下载APK
	 */
	private class DownloadTask extends CallbackAsyncTask {
		
		private Context context;
		/**
		 * Partial wake lock keeps the CPU running during the download; it is acquired at the start
		 * of downloadApk and released in the outer finally on every path, including the early
		 * storage-check return.
		 */
		private PowerManager.WakeLock wakeLock;
		/**
		 * Highest percent already published; only rises above it are sent, as deltas.
		 */
		private int lastProgress = 0;
		private int shownProgress = 0;

		public DownloadTask(Context context, ResultCallback<Boolean> callback) {
			super(context, callback);
			this.context = context;
			
			// 开始
			downloadCancelled = false;
			downloadFinished = false;
			PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WifiDirectHole");
		}

		protected Boolean downloadApk(Void... params) {
			wakeLock.acquire();
			try {
				// Requires mounted external storage and more than 15728640 available bytes;
				// otherwise a toast is shown and false is returned, because the constructor reset
				// downloadFinished.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || SystemUtils.getAvailableStorageBytes() <= 15728640L) {
					// 存储卡不可用或空间不足
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, R.string.content_hole_download_no_space, Toast.LENGTH_SHORT).show();
						}
					});
					return downloadFinished;
				}
	            
	            HttpURLConnection c = null;
	            InputStream inStream = null;
	            FileOutputStream outputStream = null;
	            // 从网上下载
	            try {
	                String storagePath = Environment.getExternalStorageDirectory() + "/download";
	                URL url = new URL(downloadUrl);
	                c = (HttpURLConnection) url.openConnection();
	                c.connect();
	                int contentLength = c.getContentLength();
	                inStream = c.getInputStream();
	                // 创建一个Directory保存已下载的程序
	                File file = new File(storagePath);
	                File outputFile = new File(storagePath, apkName);
	                // mkdir creates only the last folder level; when the folder already exists an
	                // old copy of the APK is deleted so the stream starts a fresh file.
	                if(!file.exists()) {
	                	file.mkdir();
	                } else if(outputFile.exists()){
	                	outputFile.delete();
	                }
	                outputStream = new FileOutputStream(outputFile);
	                byte buffer[] = new byte[1024];
	                int byteCount;
	                int totalReadBytes = 0;
	                int downloadProgress = 0;
	                
	                // 循环写入到本地，读完才算下载完成
	                while (true) {
	                	byteCount = inStream.read(buffer);
	                	totalReadBytes += byteCount;
	                	if (byteCount <= 0) {
	                		downloadFinished = true;
	                		break;
	                	}
	                	// Example: 51200 of 1024000 bytes gives (51200/1024000)*100 = 5; with
	                	// lastProgress at 3 the loop publishes 2 and stores 5.
	                	downloadProgress = (int) (((float) totalReadBytes / contentLength) * 100);
	                	if(downloadProgress > lastProgress) {
	                		publishProgress(downloadProgress - lastProgress);
	                		lastProgress = downloadProgress;
	                	}
	                    outputStream.write(buffer, 0, byteCount);
	                    // Checked after the write, so the current buffer stays on disk and the
	                    // loop ends with downloadFinished still false.
	                    if(downloadCancelled) {
	                    	break;
	                    }
	                }
	                outputStream.close();
	                inStream.close();
	            } catch (Exception e) {
	            	// 下载失败
	            	getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, R.string.content_hole_download_failure, Toast.LENGTH_SHORT).show();
						}
					});
	            } finally {
	            	// 出错时也关闭文件、输入流和连接
	            	try {
	            		if (outputStream != null) {
	            			outputStream.close();
	            		}
	            		if (inStream != null) {
	            			inStream.close();
	            		}
	            	} catch (Exception e) {
	            	}
	            	if (c != null) {
	            		// The connection is released whether the download finished, was cancelled
	            		// or threw.
	            		c.disconnect();
	            	}
	            }
			} finally {
				wakeLock.release();
			}
			return downloadFinished;
		}

		protected void onProgressUpdate(Object... progress) {
			if (progress != null && progress.length > 0 && progress[0] instanceof Integer) {
				// Example: deltas 2, 3 and 5 arrive and shownProgress becomes 10, which is the
				// value the page displays.
				shownProgress += (Integer) progress[0];
			}
			ResultCallback callback = getCallback();
			if (callback instanceof DownloadPage) {
				((DownloadPage) callback).updateProgress(shownProgress);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return downloadApk((Void[]) params);
		}
	}

	@Override
	public void onResult(
			CallbackAsyncTask<Boolean> task, Boolean result) {
		
		Activity activity = getActivity();
		if (activity instanceof HolesMainActivity) {
			// Null or false resumes the fix flow; true installs the file from the same folder and
			// apkName the task wrote to, then shows the message page.
			if(result == null || !result) {
				((HolesMainActivity) activity).resumeFix();
			} else {
				String storagePath = Environment.getExternalStorageDirectory() + "/download";
				((HolesMainActivity) activity).installDownloadedApk(storagePath + "/" + apkName);
				
				((HolesMainActivity) activity).showMsgPage();
			}
			
			// The usage event is sent only when the host is HolesMainActivity, with a null result
			// counted as failure.
			HashMap<String, String> props = new HashMap<String, String>();
			if (result != null && result) {
				props.put("download_result", "success");
			} else {
				props.put("download_result", "failure");
			}
			UsageTracker.trackEventWithProperties("download_result_report", props);
		}
	}
}
