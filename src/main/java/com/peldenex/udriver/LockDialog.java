/*
 * A progress dialog that toggles the hidden flag of each given FAT directory entry on
 * DxtWiFi.sdCard; a subclass can replace changeEntry and the two text ids. onCreate sends what 100
 * to FileEventHandler, whose setTotalLength wires the dismiss button and starts a worker thread
 * running lockDir. The worker posts per-entry, completion and busy messages to DeleteEventHandler,
 * which updates the views. Both handlers are static and reach the dialog through workingDialog,
 * which each constructor overwrites, so only the most recently built dialog receives their
 * messages.
 */
package com.peldenex.udriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class LockDialog  extends Dialog  implements DialogInterface.OnDismissListener, WiFiSDConfiguration {
	private ArrayList<FsDirectoryEntry> files = new ArrayList<FsDirectoryEntry>();
	private FsDirectory directory;
	private long loadingLength;
	private Context context;
	private Handler fileHandler;
	private long accumulativeData = 0;
	private boolean completed = false;
	private boolean download_fail = false;
	/**
	 * Set on the UI thread by the back key or the dismiss button, and read by the worker after
	 * each entry.
	 */
	private volatile boolean canceled = false;
	private boolean DirSearchDone ;
	/**
	 * Filled by loadFail(String). uploadComplete shows it instead of the generic failure text when
	 * it is not empty.
	 */
	private String Error_str = "";
	private WifiManager wifiManager;
	private ArrayList<FsDirectoryEntry> waitingEntries = new ArrayList<FsDirectoryEntry>();
	/**
	 * Codes for deleteHandler. MSG_DELETE_FILE has the same value as the start code that
	 * FileEventHandler handles as case 100.
	 */
	private static final int MSG_DELETE_FILE = 100;
	private static final int MSG_DELETE_PROGRESS = 101;
	private static final int MSG_DELETE_COMPLETE = 102;
	private static final int MSG_DELETE_FAILED_BUSY = 203;
	/** The title and the completion text; DeleteDialog sets its own. */
	int titleId = R.string.folder_lock_button;
	int completeId = R.string.folder_lock_complete;
	/**
	 * Registers fileHandler with sdCard so that card events reach this dialog until onDismiss
	 * removes it.
	 */
	public LockDialog(Context context, List<FsDirectoryEntry> list) { 
		super(context);
		this.context = context;
		this.files.addAll(list);
		workingDialog = this;
		this.fileHandler = new FileEventHandler();
		DxtWiFi.sdCard.addFileHandler(this.fileHandler);
		this.setOnDismissListener(this);
		wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
		// Created on the constructing thread, so the worker's messages are handled there rather
		// than on the worker.
		deleteHandler = new DeleteEventHandler();
	}
	public static LockDialog workingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		View layout = inflater.inflate(R.layout.dialog_loading, null);
		this.setContentView(layout);
		this.setTitle(context.getString(titleId));
		this.setCanceledOnTouchOutside(false);
		((TextView)findViewById(R.id.textLoadingFile)).setText(R.string.search_delete_count);
		workingDialog.findViewById(R.id.thumb).setVisibility(View.INVISIBLE);
		findViewById(R.id.textLoadingIndicator).setVisibility(View.GONE);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.total_progressing);
		progressBar.setVisibility(View.GONE);
		ProgressBar progressBar2 = (ProgressBar) workingDialog.findViewById(R.id.progressBar1);
		progressBar2.setVisibility(View.GONE);
		
		// starts the work through FileEventHandler (what 100)
		fileHandler.sendEmptyMessage(MSG_DELETE_FILE);
		
	}
	static class DeleteEventHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case MSG_DELETE_FILE:
				// arg1 carries the index of the entry the worker is about to change.
				workingDialog.lockingDir(msg.arg1);
				break;
			case MSG_DELETE_COMPLETE:
				workingDialog.uploadComplete();
				break;
			case MSG_DELETE_FAILED_BUSY:
				workingDialog.showBusyDialog();
				break;
			}
		}
	}
	/**
	 * Returns null when StatFs cannot be built for the path.
	 */
	private StatFs getStatFs(String path){
		try{
			return new StatFs(path);
		}
		catch( Exception ex){
			ex.printStackTrace();
		}
		return null;
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The worker stops after the entry it is on, and no completion message is sent.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			canceled = true;
			dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void showBusyDialog()
	{
		String msg = context.getString(R.string.write_busy);
		AlertDialog msgBusy = new AlertDialog.Builder(context)
				.setTitle(R.string.shared_disc_connection_title)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();
		msgBusy.show();
		// Dismissing also unregisters fileHandler through onDismiss.
		workingDialog.dismiss();
	}
	// changes every selected entry: toggles its hidden flag here, DeleteDialog removes it
	private void lockDir()
	{
		DXTdebug.debug_brian("enter");
		
		// A false result leaves every entry unchanged.
		if(!DxtWiFi.sdCard.writeDataStart())
		{
			DXTdebug.debug_brian("busy");
			// Dialogs are built on the handler's thread, not on this worker thread.
			deleteHandler.sendEmptyMessage(MSG_DELETE_FAILED_BUSY);
			return;
		}
		DXTdebug.debug_brian("size:" + files.size());
		for (int i = 0; i < files.size(); i++){
			FsDirectoryEntry entry = files.get(i);
			// Posted before the change, so the text names the entry being worked on.
			Message m = deleteHandler.obtainMessage(MSG_DELETE_FILE, i, 0);
			deleteHandler.sendMessage(m);
			DXTdebug.debug_brian("name:"+ entry.getName());
			try {
				changeEntry(entry);
				// Flushed per entry so each change is written before the next one. A failed flush
				// marks the run failed and the loop goes on.
				entry.getParent().flush();
			} catch (IOException e) {
				download_fail = true;
				e.printStackTrace();
			}
			if(canceled)
				break;
		}
		// Runs on both the cancelled and the finished path, so the card is released either way.
		DxtWiFi.sdCard.clearBuffer();
		if(!canceled)
		{
			completed = true;
			deleteHandler.sendEmptyMessage(MSG_DELETE_COMPLETE);
		}
		DxtWiFi.sdCard.writeDataStop();
	}
	
	
	/**
	 * Flips the current flag, so running twice over the same entry restores it.
	 */
	void changeEntry(FsDirectoryEntry entry) throws IOException {
		entry.setHiddenFlag(!entry.isHidden());
	}

	private void loadFail() {
		DXTdebug.debug_brian("loadFail");
		download_fail = true;
		((TextView) findViewById(R.id.textLoadingFile)).setText(R.string.download_failed);
		((Button) findViewById(R.id.buttonDismiss)).setText(R.string.confirm);
	}

	private void progressIndicator(long progress, int progressTotal) {
	}

	private void progressIndicator(String msg) {
		TextView speedText = ((TextView) findViewById(R.id.textLoadingIndicator));
		speedText.setText(msg);
	}

	// when the dialog is dismissed, mark the task as complete
	public void onDismiss(DialogInterface dialog) {
		if (!completed) {
			completed = true;
		}
		DxtWiFi.sdCard.removeFileHandler(this.fileHandler);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public void loadFail(String msg) {
		download_fail = true;
		Error_str = context.getString(R.string.download_failed) + " " + msg;
		DXTdebug.debug_brian("loadFail:"+Error_str);
		((TextView) findViewById(R.id.textLoadingFile)).setText(Error_str);
	}
	/**
	 * Codes 0, 1 and 3 come from sdCard, while 100 and 900 come from this class. For a failure,
	 * arg1 1002 means obj carries a message string.
	 */
	static class FileEventHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			DXTdebug.debug_brian("filehandle:"+msg.what);
			switch(msg.what)
			{
			case 100: /*begin*/
				workingDialog.setTotalLength(msg.arg1);
				break;
			case 3: /*fail*/
				if(msg.arg1 == 1002 )
					workingDialog.loadFail((String)msg.obj);
				else
					workingDialog.loadFail(); 
				break;
			case 0: /*single file complete*/
				workingDialog.accumulativeData += workingDialog.loadingLength;
				break;
			case 1: /*progressing*/
				long dataSize = ((FsDirectoryEntry) msg.obj).getProgress();
				workingDialog.progressIndicator(workingDialog.accumulativeData + dataSize, msg.arg2);
				break;
			case 900: /*status text*/
				workingDialog.progressIndicator((String)msg.obj);
			}
		}
	}
	/**
	 * Runs once for the single start message that onCreate sends, so each dialog starts one
	 * worker. The bar is set to 0 of 100 but stays hidden.
	 */
	private void setTotalLength(int total) {
		
		DXTdebug.debug_brian("enter");
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.total_progressing);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		(findViewById(R.id.buttonDismiss)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				canceled = true;
				dismiss();
				// The button also finishes MainMenu.runningActivity, not only this dialog.
				MainMenu.runningActivity.finish();
			}
		});
		Thread t = new Thread() {
			public void run() {
				lockDir();
			}
		};
		t.start();
	}
	private Handler deleteHandler;
	private void lockingDir(int i)
	{
		FsDirectoryEntry entry = files.get(i);
		String fileName = entry.getName();
		// Keeps the text after the last slash. For example, "photos/a.jpg" at index 1 of 3 shows
		// "a.jpg (2/3)".
		fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
		TextView textLoadingFile = (TextView) findViewById(R.id.textLoadingFile);
		textLoadingFile.setText(fileName + " (" + (i + 1) + "/" + files.size() + ")");
	}
	
	private void uploadComplete()
	{
		TextView textLoadingFile = (TextView) findViewById(R.id.textLoadingFile);

		// download_fail is set by a failed flush in lockDir or by either loadFail.
		if(download_fail)
		{
			textLoadingFile.setText(Error_str.length() > 0 ? Error_str : context.getString(R.string.download_failed));
		}
		else
		{
			textLoadingFile.setText(completeId);
		}
		ProgressBar progressBar2 = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar2.setVisibility(View.GONE);
		Button btnDismiss = (Button) findViewById(R.id.buttonDismiss);
		btnDismiss.setText(R.string.confirm);
	}
	private String getExternalMemoryPath()
	{
		return "/mnt/sdcard";
	}
	/**
	 * Keeps the indicator text before its first space and appends the RSSI, for example "42%
	 * 1.2MB/s" becomes "42% wifi strength:-55". The result is posted as code 900 so the view is
	 * set on the handler's thread.
	 */
	class WifiMonitor extends TimerTask
	{
		@Override
		public void run() {
			String progressStr = ((TextView) findViewById(R.id.textLoadingIndicator)).getText().toString();
			int b = progressStr.indexOf(" ");
			if(b != -1)
				progressStr = progressStr.substring(0, b);
			progressStr  += ( " wifi strength:"+ wifiManager.getConnectionInfo().getRssi() );

			
			Message m = fileHandler.obtainMessage(900, 0, 0,  progressStr);
			fileHandler.sendMessage(m);
		}
	}
	
	
}
