/*
 * Checks a server file for a newer version number and, if the user agrees, downloads the new
 * package on a background thread and opens the system installer on it. checkUpdate does its
 * network read on the calling thread and throws on failure. Accepting the notice leads to
 * showDownloadDialog, which builds the progress dialog and then starts DownloadApkThread. That
 * thread writes the file and posts progress, finish or failure codes to mHandler on the main
 * looper, and the finish code dismisses the dialog and calls installApk. The two threads share
 * progress, apkFile and the cancelUpdate flag.
 */
package com.we.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.we.activity.R;

/**
 * Reads the update file at Config.updateUrl, <update><version>2</version></update>, and offers to
 * download and install Config.apkUrl when its version is newer than Config.versionCode.
 */
public class UpdateManager {

	/**
	 * Message codes the download thread sends to mHandler; each value selects one branch of
	 * handleMessage.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAILED = 3;

	private Context mContext;
	private Dialog mDownloadDialog;
	private ProgressBar mProgress;
	/**
	 * Percent from 0 to 100, written by the download thread and read by the handler when a
	 * DOWNLOAD message runs.
	 */
	private int progress;
	private File apkFile;
	/**
	 * Volatile so that the download loop sees a Cancel click made on the main thread at its next
	 * check.
	 */
	private volatile boolean cancelUpdate = false;

	// Download progress reaches the dialog on the main thread.
	private Handler mHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			case DOWNLOAD:
				// Reads the field when the message is handled, not when it was sent, so several
				// queued DOWNLOAD messages all show the latest percent.
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				// Dismissing first and installing second leaves no progress dialog over the
				// installer screen.
				mDownloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAILED:
				// A failed download only closes the dialog; the stack trace goes to the log from
				// the thread.
				mDownloadDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	public UpdateManager(Context context){
		this.mContext = context;
	}

	/**
	 * Offers the update when the server has a newer version; otherwise says so only when
	 * showNoUpdate is true. A failure to read the update file is thrown to the caller.
	 */
	public void checkUpdate(boolean showNoUpdate) throws IOException{
		// For example, a server version of 2 against a Config.versionCode of 1 shows the notice.
		// An equal or lower version shows nothing unless showNoUpdate asks for the toast.
		if(getServerVersionCode() > Config.versionCode){
			showNoticeDialog();
		}else if(showNoUpdate){
			Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_LONG).show();
		}
	}

	private int getServerVersionCode() throws IOException{
		// The body is read whole before parsing, so the version tags may fall anywhere in it.
		HttpURLConnection conn = (HttpURLConnection)new URL(Config.updateUrl).openConnection();
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		// read returns -1 at end of stream, which ends the loop.
		while((n = is.read(buf)) > 0){
			out.write(buf, 0, n);
		}
		is.close();
		String xml = out.toString("UTF-8");
		// For "<update><version>2</version></update>", "<version>" starts at 8, so the text begins
		// at 17 and ends at the "</version>" index 18, giving "2". If either tag is missing,
		// substring or parseInt throws an unchecked exception rather than IOException.
		return Integer.parseInt(xml.substring(xml.indexOf("<version>") + "<version>".length(), xml.indexOf("</version>")).trim());
	}

	private void showNoticeDialog(){
		new AlertDialog.Builder(mContext).setTitle(R.string.soft_update_title).setMessage(R.string.soft_update_info)
		.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDownloadDialog();
			}
		}).setNegativeButton(R.string.soft_update_later, null).create().show();
	}

	private void showDownloadDialog(){
		// mProgress and mDownloadDialog must be set here before the thread starts, because the
		// handler uses both.
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar)v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle(R.string.soft_updating).setView(v)
		.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only sets the flag; the button closes the dialog, and the thread stops at its
				// next loop check without sending a finish message.
				cancelUpdate = true;
			}
		}).create();
		mDownloadDialog.show();
		new DownloadApkThread().start();
	}

	private class DownloadApkThread extends Thread{
		@Override
		public void run(){
			try{
				HttpURLConnection conn = (HttpURLConnection)new URL(Config.apkUrl).openConnection();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				// The file takes the last path segment of apkUrl, so ".../App.apk" becomes App.apk
				// in the app's external files directory.
				apkFile = new File(mContext.getExternalFilesDir(null), Config.apkUrl.substring(Config.apkUrl.lastIndexOf('/') + 1));
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte[] buf = new byte[1024];
				int n;
				// The flag is checked before each read, so a cancel stops the loop after the
				// current 1024-byte chunk at most.
				while(!cancelUpdate && (n = is.read(buf)) > 0){
					fos.write(buf, 0, n);
					count += n;
					// For example, 512 of 1024 bytes gives 50. The long multiply keeps count times
					// 100 from overflowing int once count passes about 21 million bytes.
					progress = (int)(count * 100L / length);
					mHandler.sendEmptyMessage(DOWNLOAD);
				}
				fos.close();
				is.close();
				// A cancelled download closes its streams and then sends nothing more.
				if(!cancelUpdate){
					mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
				}
			}catch(Exception e){
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
			}
		}
	}

	private void installApk(){
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Gives the installer a file URI for the downloaded package, with the package archive MIME
		// type.
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}
}
