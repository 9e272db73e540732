/*
 * Runs the in-app update flow from a status map with status, url and info keys. It reports that
 * the app is current or that the check failed, asks the user to update, or hands control back
 * through a Handler. Choosing to update opens a progress dialog and starts DownLoadTask, which
 * streams the package from url into a fixed file on external storage and publishes percentages to
 * that dialog. When the task ends it opens the saved file through OpenFIleUtils; for a forced
 * update it then sends the user to the home screen and ends the process. One shared instance from
 * getUpdateClient holds the dialogs, context and flags between these steps.
 */
package com.prinero.treadmill.network;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinero.treadmill.R;
import com.prinero.treadmill.util.OpenFIleUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class UpdateCilent {
	private static final int DIALOG_TYPE_LATEST = 0;
	private static final int DIALOG_TYPE_FAIL = 1;
	/**
	 * The saved file is this directory plus bleweight.apk; the download task creates the directory
	 * on demand.
	 */
	private static final String UPDATE_APP_DIR = Environment
			.getExternalStorageDirectory() + "/bleweight/update/";

	private Context context;
	private Dialog latestOrFailDialog;
	private Dialog noticeDialog;

	private Dialog mDownloadDialog;
	private ProgressBar mProgress;
	private TextView progressTv;

	private String apkUrl = "";
	private String updateMsg = "";

	/**
	 * True for a recommended update and false for a forced one. It decides whether the dialogs can
	 * be dismissed, whether a later button appears, and whether the process exits after the file
	 * is opened.
	 */
	private boolean cancelFlag;
	/**
	 * Set when update is pressed and cleared only in onPostExecute, so repeated presses cannot
	 * start a second download while one runs.
	 */
	private boolean isFirst = false;
	/**
	 * Set by the download dialog's cancel button and read by the background loop before each chunk
	 * is written; reset in onPostExecute.
	 */
	private boolean cancelUpdate = false;
	private static UpdateCilent updateClient;
	// 无需提示时的回调消息处理
	private Handler handler;

	public static UpdateCilent getUpdateClient() {
		// Created on the first call; later calls return the same instance together with its state.
		if (updateClient == null) {
			updateClient = new UpdateCilent();
		}
		return updateClient;
	}

	public void showDialog(Context context, Map<String, String> map,
			boolean showToast, Handler h) {
		// The handler stays on the instance and is used by the overload below when no dialog is
		// shown.
		handler = h;
		showDialog(context, map, showToast);
	}

	public void showDialog(Context context, Map<String, String> map,
			boolean showToast) {
		if (context != null) {
			this.context = context;
			String status = map.get("status");
			apkUrl = map.get("url");
			updateMsg = map.get("info");

			// Status ok or fail shows a dialog only when showToast is true, while force and
			// recommend always show the update prompt. With showToast false, any other outcome
			// posts message 0, for example status ok. With showToast true and an unknown status,
			// nothing happens.
			if ("ok".equals(status) && showToast) {
				showLatestOrFailDialog(DIALOG_TYPE_LATEST);
			} else if ("force".equals(status)) {
				cancelFlag = false;
				showNoticeDialog();
			} else if ("recommend".equals(status)) {
				cancelFlag = true;
				showNoticeDialog();
			} else if ("fail".equals(status) && showToast) {
				showLatestOrFailDialog(DIALOG_TYPE_FAIL);
			} else if (!showToast) {
				handler.sendEmptyMessage(0);
			}
		}
	}

	private void showLatestOrFailDialog(int dialogType) {
		// Any earlier result dialog is dismissed first, so at most one is on screen; a failure
		// while dismissing is only logged.
		if (latestOrFailDialog != null) {
			try {
				latestOrFailDialog.dismiss();
			} catch (Exception e) {
				Log.e("UpdateCilent", e.toString());
			}
			latestOrFailDialog = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("系统提示");

		if (dialogType == DIALOG_TYPE_LATEST) {
			builder.setMessage("您当前已经是最新版本");
		} else if (dialogType == DIALOG_TYPE_FAIL) {
			builder.setMessage("无法获取版本更新信息");
		}
		builder.setPositiveButton("确定", null);
		latestOrFailDialog = builder.create();
		latestOrFailDialog.show();
	}

	private void showNoticeDialog() {
		// 构造对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("软件版本更新");
		// Each | in the info text starts a new line, so a|b shows as two lines.
		builder.setMessage(updateMsg.replaceAll("\\|", "\n"));
		builder.setCancelable(cancelFlag);
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!isFirst) {
					isFirst = true;
					dialog.dismiss();
					// 显示下载对话框
					showDownloadDialog();
				}
			}
		});
		// The later button exists only for recommended updates, so a forced prompt offers no way
		// to decline.
		if (cancelFlag) {
			builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 取消更新
					dialog.dismiss();
				}
			});
		}
		noticeDialog = builder.create();
		// 显示更新对话框
		noticeDialog.show();
	}

	private void showDownloadDialog() {
		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("正在下载");
		// 给下载对话框增加进度条
		View v = LayoutInflater.from(context).inflate(R.layout.update_download,
				null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		TextView nameTv = (TextView) v.findViewById(R.id.update_project_name);
		// Shows the last path segment of the url; for example, dir/app.apk gives app.apk.
		nameTv.setText(apkUrl.substring(apkUrl.lastIndexOf("/") + 1));
		progressTv = (TextView) v.findViewById(R.id.update_progress_txt);

		builder.setView(v);
		builder.setCancelable(cancelFlag);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;

				// For a forced update, cancelling brings the prompt back. isFirst stays set until
				// the running task reaches onPostExecute.
				if (!cancelFlag) {
					showNoticeDialog();
				}

			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();

		// 下载文件
		String filePath = UPDATE_APP_DIR + "bleweight.apk";
		new DownLoadTask().execute(apkUrl, filePath);
	}

	class DownLoadTask extends AsyncTask<String, Integer, String> {
		private static final String TAG = "DownLoadTask";
		private int compeleteSize;
		private int fileSize;
		private boolean isCompleted;
		private String filePath;

		@Override
		protected String doInBackground(String... params) {
			Log.d(TAG, "==========doInBackground()===========");
			URL url = null;
			HttpURLConnection httpConn = null;
			InputStream input = null;
			FileOutputStream fos = null;

			filePath = params[1];
			Log.d(TAG, "urlstr = " + params[0]);
			Log.d(TAG, "filePath = " + filePath);
			File file = new File(filePath);
			int byteLen = 1024000;
			byte[] bytes = new byte[byteLen];

			try {
				url = new URL(params[0]);
				httpConn = (HttpURLConnection) url.openConnection();
				// Any status other than 200 skips the download and leaves isCompleted false, so
				// onPostExecute shows the failure toast.
				if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

					// 如果不存在，创建上级父目录文件
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}

					if (!file.exists()) {
						file.createNewFile();
					}

					fos = new FileOutputStream(file);

					fileSize = httpConn.getContentLength();

					// 获取输入流
					input = httpConn.getInputStream();

					// 分流程下载，将下载的内容写入本地
					int readLen;

					while ((readLen = input.read(bytes)) != -1) {
						// Cancellation is noticed only after the next read returns, and the chunk
						// just read is dropped.
						if (cancelUpdate) {
							break;
						}
						fos.write(bytes, 0, readLen);
						// Progress is the percentage of Content-Length received; 512000 of 2048000
						// bytes publishes 25.
						compeleteSize += readLen;

						// 将下载进程显示进度条
						publishProgress((int) (((float) compeleteSize / fileSize) * 100));
						// Completion counts only when the byte total equals Content-Length
						// exactly.
						if (compeleteSize == fileSize) {
							isCompleted = true;
						}
						// Each chunk is followed by a half-second pause on the background thread.
						Thread.sleep(500);
					}
					// 服务器没有给出长度时, 读到结尾即下载完成
					if (fileSize < 0 && !cancelUpdate) {
						isCompleted = true;
					}
				}
			} catch (Exception e) {
				// Any exception, including one raised while closing in finally, marks the download
				// as failed.
				isCompleted = false;
				e.printStackTrace();
			} finally {
				try {
					if (input != null) {
						input.close();
					}
					if (httpConn != null) {
						httpConn.disconnect();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e) {
					isCompleted = false;
					e.printStackTrace();
				}
			}

			// The result travels through isCompleted and filePath rather than through the return
			// value.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Log.d(TAG, "==========onProgressUpdate()===========");
			mProgress.setProgress(values[0]);
			progressTv.setText("已下载：" + values[0] + "%");
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "==========onPostExecute()===========");
			// Both flags are reset so a later update press can start a new download.
			isFirst = false;
			cancelUpdate = false;
			mDownloadDialog.dismiss();
			if (isCompleted) {
				// The saved file goes to whatever activity accepts the intent built by
				// OpenFIleUtils.openFile.
				context.startActivity(OpenFIleUtils.openFile(filePath));

				if (!cancelFlag) {
					// 退出程序
					exit();
				}
			} else {
				Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void exit() {
		// Brings the home screen forward, then ends the whole process.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		context.startActivity(intent);
		System.exit(0);
	}
}
