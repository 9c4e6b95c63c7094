package com.peldenex.udriver;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the given card files one after the other into the phone's storage and shows the
 * progress of each. The static handler reaches the dialog through workingDialog, so only the most
 * recently constructed instance receives the card's file events.
 */
public class LoadingDialog extends Dialog implements DialogInterface.OnDismissListener {
	private ArrayList<FsDirectoryEntry> files = new ArrayList<FsDirectoryEntry>();
	private Handler fileHandler;
	/** The file being downloaded. */
	private int loadingIndex = 0;
	public static LoadingDialog workingDialog;

	public LoadingDialog(Context context, List<FsDirectoryEntry> list) {
		super(context);
		this.files.addAll(list);
		workingDialog = this;
		this.fileHandler = new FileEventHandler();
		// Removed again in onDismiss, after which no card events reach this dialog.
		DxtWiFi.sdCard.addFileHandler(this.fileHandler);
		this.setOnDismissListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.dialog_loading);
		this.setTitle(R.string.title_activity_downloader);
		this.setCanceledOnTouchOutside(false);
		findViewById(R.id.thumb).setVisibility(View.INVISIBLE);
		findViewById(R.id.textLoadingIndicator).setVisibility(View.GONE);
		// Dismiss cancels: the handler goes, and no further file is started.
		findViewById(R.id.buttonDismiss).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		loadNext();
	}

	// starts the transfer of the file at loadingIndex, or says that all are done
	private void loadNext() {
		if (loadingIndex == files.size()) {
			showEnd(R.string.download_complete);
			return;
		}
		FsDirectoryEntry entry = files.get(loadingIndex);
		TextView textLoadingFile = (TextView) findViewById(R.id.textLoadingFile);
		textLoadingFile.setText(entry.getName() + " (" + (loadingIndex + 1) + "/" + files.size() + ")");
		DxtWiFi.sdCard.download(entry,
				new File(Environment.getExternalStorageDirectory(), entry.getName()));
	}

	private void loadFail() {
		showEnd(R.string.download_failed);
	}

	private void showEnd(int text) {
		((TextView) findViewById(R.id.textLoadingFile)).setText(text);
		findViewById(R.id.progressBar1).setVisibility(View.GONE);
		((Button) findViewById(R.id.buttonDismiss)).setText(R.string.confirm);
	}

	public void onDismiss(DialogInterface dialog) {
		DxtWiFi.sdCard.removeFileHandler(this.fileHandler);
		// Events already queued start no further file either.
		this.fileHandler.removeCallbacksAndMessages(null);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	static class FileEventHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			ProgressBar progressBar = (ProgressBar) workingDialog.findViewById(R.id.total_progressing);
			switch (msg.what) {
			case 100: /*begin*/
				progressBar.setMax(msg.arg1);
				progressBar.setProgress(0);
				break;
			case 1: /*progressing*/
				progressBar.setProgress((int) ((FsDirectoryEntry) msg.obj).getProgress());
				break;
			case 0: /*single file complete*/
				workingDialog.loadingIndex++;
				workingDialog.loadNext();
				break;
			case 3: /*fail*/
				workingDialog.loadFail();
				break;
			}
		}
	}
}
