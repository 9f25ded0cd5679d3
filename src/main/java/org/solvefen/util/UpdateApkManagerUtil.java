/*
 * Downloads an APK over HTTP on a background thread, reports progress and outcome to the Cocos2d-x
 * JavaScript scene, then opens the system package installer. downloadApk sets the URL and file
 * paths that the download runnable and installApk later read. The worker thread writes the shared
 * progress field and posts messages to mHandler, which forwards them through callJS to the GL
 * thread. setContex must be called first, because callJS and installApk both use mContext.
 */
package org.solvefen.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calvemex.diandiandian.Launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class UpdateApkManagerUtil {

	static private final int DOWN_UPDATE = 1;// 下载apk中
	static private final int DOWN_OVER = 2;// 下载apk完成
	static private final int DOWN_EXIT = 3;// 下载apk 错误

	static private Activity mContext = null;// 上下文
	static private int progress = 0;// 下载进度
	static private boolean interceptFlag = false;// 用户取消下载
	/**
	 * This is the external storage root with a trailing separator, and both the temporary file and
	 * the final APK are placed here.
	 */
	static private final String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;// 存储的的文件路径

	static private String apkDownloadUrl = null;// apk下载地址
	static private String saveFileName = null;// 覆盖更新apk路径
	static private String installApkName = null;// 安装包名字
	/**
	 * Holds the last percentage sent to JavaScript, so the handler can skip progress updates that
	 * show no change.
	 */
	private static int oldProgress = 0;// 下载进度

	// 外部接口让主Activity调用
	// ------------------------------------------------------------------------
	public static void setContex(Launcher context) {
		mContext = context; 
	}

	private static void callJS(final String param) {
		// param is pasted in as the second argument of emit, so it must be a valid JavaScript
		// expression, such as the object literals built in the handler.
		final String codeStr = "cc.director.getScene().getChildByName('Canvas').emit('apkUpdateProcessCb'," + param + ");";
		((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString(codeStr);
			}
		});
	}

	/** 主界面Handler,用于修改下载进度条数值以及下载完成后的串口提示和apk自动安装 */
	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				// A message is posted after every read, so many arrive for each percent; only
				// changed values reach JavaScript as states '1'. Completion is sent as '2' and
				// failure as '3'.
				if(oldProgress!=progress){
					oldProgress = progress;
					callJS("{progress:'"+progress+"',states:'1'}");
				}
				break;
			case DOWN_OVER:
				Log.e("-----apk下载结束：", "----开始安装");
				callJS("{progress:'"+progress+"',states:'2'}");
				// JavaScript is notified before the installer is opened.
				installApk();
				break;
			case DOWN_EXIT:
				Log.e("-----apk下载失败：", "----退出游戏");
				callJS("{progress:'"+progress+"',states:'3'}");
				break;
			default:
				break;
			}
		};
	};

	/** 下载apk */
	private static void downloadApk(String apkUrl, String apkName) {
		UpdateApkManagerUtil.apkDownloadUrl = apkUrl + apkName;
		// A timestamped temporary name keeps a partial download from ever sitting at the final
		// name; the file is renamed only after the stream ends.
		UpdateApkManagerUtil.saveFileName = savePath + System.currentTimeMillis() + ".apk";
		UpdateApkManagerUtil.installApkName = savePath + apkName;
		Log.e("---------java downloadApk", "apkUrl:" + apkUrl+"--apkName:" + apkName);
		Log.e("---------java downloadApk", "saveFileName:" + saveFileName);
		// 判断文件是否已存在 start
		final File apk = new File(installApkName);
		// A file already at the final name counts as a finished download, so the network is
		// skipped and progress keeps its previous value.
		if (apk.exists()) {
			Log.e("----apkfile已经存在直接安装----", apk.getName());
			mHandler.sendEmptyMessage(DOWN_OVER); 
		} else {
			// 判断文件是否已存在 end
			UpdateApkManagerUtil.progress = 0;
			// 下载apk
			new Thread(UpdateApkManagerUtil.mdownApkRunnable).start();
		}
	}

	/** 下载apk的线程，先存为临时文件，完成后重命名为安装包名字 */
	private static Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			File apkFile = null;
			HttpURLConnection conn = null;
			InputStream ins = null;
			FileOutputStream outStream = null;
			try {
				URL url = new URL(apkDownloadUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.connect();
				int length = conn.getContentLength();

				ins = conn.getInputStream();
				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdir();
				}

				apkFile = new File(saveFileName);
				outStream = new FileOutputStream(apkFile);
				int count = 0;
				byte buf[] = new byte[1024];
				// For HTTP 400 or above, the empty file is deleted and failure is reported without
				// reading the body.
				if (conn.getResponseCode() >= 400) {
					apkFile.delete();
					mHandler.sendEmptyMessage(DOWN_EXIT);
					outStream.close();
					ins.close();
					return;
				}
				do {
					int numread = ins.read(buf);
					// read returns -1 at end of stream, so max keeps count from going down. For
					// example, 1024000 of 2048000 bytes gives progress 50. When the length is
					// unknown (-1), progress stays 0.
					count += Math.max(numread, 0);
					// 用来记录下载进度，不能用来更新用户界面
					progress = length > 0 ? (int) (((float) count / length) * 100) : 0;

					// 通知主线程更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);

					// A read of zero or fewer bytes ends the loop: the temporary file is renamed
					// to the install name and completion is posted.
					if (numread <= 0) {
						apkFile.renameTo(new File(installApkName));
						// 下载完成，通知安装
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					outStream.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消停止下载
				outStream.close();
				ins.close();
			} catch (Exception e) {
				// On any exception, the partial file is removed and JavaScript is told the
				// download failed.
				if (apkFile != null) {
					apkFile.delete();
				}
				mHandler.sendEmptyMessage(DOWN_EXIT);
				e.printStackTrace();
			} finally {
				try {
					// Close errors are ignored here, and the streams may already have been closed
					// on the normal path.
					if (outStream != null) outStream.close();
					if (ins != null) ins.close();
				} catch (Exception e) {
				}
				if (conn != null) conn.disconnect();
			}

		}
	};

	/** 清除升级残留文件 */
	public static int removeDirectory(String dirStr) {
		Log.e("----removeDirectory----", dirStr);
		File dir = new File(dirStr);
		// Deletes files and recurses into subdirectories before deleting the directory itself. It
		// returns 1 whenever the directory existed, even if a delete fails, and 0 otherwise.
		if (dir != null && dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isFile()) {
					Log.e("----removeDirectory----file.name:", file.getAbsolutePath());
					file.delete();
				} else if (file.isDirectory()) {
					removeDirectory(file.getAbsolutePath());
				}
			}
			dir.delete();
			return 1;
		} else {
			Log.e("----removeDirectory----", "目录不存在");
			return 0;
		}
	}

	/** 安装apk */
	protected static void installApk() {
		Log.e("---------installApk", "saveFileName:" + installApkName);
		File apkfile = new File(installApkName);
		// The installer opens only when the final file exists, addressed by a file Uri.
		if (apkfile.exists()) {
			Intent intent = new Intent();
			// The new-task flag is set on the intent before the installer activity is started from
			// mContext.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 为Intent设置Flag
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive"); 
			mContext.startActivity(intent);
		}
	}
}
