/*
 * Hosts one screen whose five pages share a single FrameLayout container, and the pages call this
 * activity's public methods to move on. showPage hides the current page before it shows the next.
 * A run goes from the message page to the scan, then to FixPage or the result page, with an
 * optional download that returns to the result page. startDownload saves the result state in
 * fixState so that resumeFix can show the same result again. The other methods start outside
 * activities: a URL, the companion app or a package installer.
 */
package com.ali.money.shield.holefix.wifidirect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.FrameLayout;

import java.io.File;

/**
 * 主界面：顶部横幅和页面容器，在各页面间切换
 *
 */
public class HolesMainActivity extends Activity {

	private MessagePage messagePage;
	private ScanPage scanPage;
	private FixPage fixPage;
	private ResultPage resultPage;
	private DownloadPage downloadPage;
	/** 当前显示的页面 */
	private HolePage currentPage;
	/** 结果页的状态，下载结束后返回结果页时使用 */
	private int fixState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_holes_main);

		FrameLayout container = (FrameLayout) findViewById(R.id.content_container);
		messagePage = new MessagePage(this, container);
		scanPage = new ScanPage(this, container);
		fixPage = new FixPage(this, container);
		resultPage = new ResultPage(this, container);
		downloadPage = new DownloadPage(this, container);

		showPage(messagePage);
	}

	/**
	 * 先隐藏当前页面（停止其任务），再显示新页面
	 */
	private void showPage(HolePage page) {
		// Showing the current page again skips the hide, so its task is not stopped, but
		// setShown(true) is still called.
		if (currentPage != null && currentPage != page) {
			currentPage.setShown(false);
		}
		currentPage = page;
		page.setShown(true);
	}

	public void startScan() {
		showPage(scanPage);
	}

	public void stopScan() {
		showPage(messagePage);
	}

	public void showMsgPage() {
		showPage(messagePage);
	}

	/**
	 * @param state 0：发现漏洞，开始修复；1：未发现漏洞或修复成功；2：修复失败
	 */
	public void startFix(int state) {
		if (state == 0) {
			showPage(fixPage);
		} else {
			showPage(resultPage);
			resultPage.showState(state);
		}
	}

	public void startDownload(int state) {
		// Kept so that resumeFix can show this result again. For example, startDownload(1)
		// followed by stopDownload shows result state 1.
		fixState = state;
		showPage(downloadPage);
	}

	public void stopDownload() {
		resumeFix();
	}

	public void resumeFix() {
		showPage(resultPage);
		resultPage.showState(fixState);
	}

	public void setBannerBackground(int colorResId) {
		findViewById(R.id.top_banner).setBackgroundResource(colorResId);
	}

	public void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void openMoneyShield() {
		Intent intent = getPackageManager().getLaunchIntentForPackage("com.ali.money.shield");
		// Null when the package is not installed or has no launcher activity, and then nothing
		// happens.
		if (intent != null) {
			startActivity(intent);
		}
	}

	public void installDownloadedApk(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * 安装扫描时复制到存储卡的默认安装包
	 */
	public void installBundledApk() {
		installDownloadedApk(Environment.getExternalStorageDirectory() + "/download/MoneyShield-default.apk");
	}
}
