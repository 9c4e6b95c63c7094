/*
 * Lets the user pick folders from the current card listing and either lock them or delete them.
 * Only directory entries from SDBrowser.currentEntries go into the adapter, so every checked index
 * refers to that filtered list. The Lock button gathers the checked folders into selected and
 * hands them to LockDialog. The Delete button gathers them, asks for confirmation, then hands them
 * to DeleteDialog. A ThumbnailHandler is registered with the card while the activity lives; it
 * reaches the list through the static locker reference.
 */
package com.peldenex.udriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Locker extends Activity implements View.OnClickListener{

	private FileListViewAdapter adapter;
	/**
	 * Static so it can be removed from the card in onDestroy; registered in onCreate.
	 */
	private static Handler thumbnailHandler;
	/**
	 * Delete sets this true before its check; deleteEntry sets it false while a directory listing
	 * is requested from the card.
	 */
	private boolean DirSearchDone;
	
	/**
	 * Directories that deleteEntry queued while a listing was pending; the delete confirmation
	 * only appears while this is empty.
	 */
	private ArrayList<FsDirectoryEntry> waitingEntries=new ArrayList<FsDirectoryEntry>();
	
	/**
	 * Rebuilt from adapter.checked on every button press and passed to LockDialog or DeleteDialog.
	 */
	private ArrayList<FsDirectoryEntry> selected=new ArrayList<FsDirectoryEntry>();
	/**
	 * The most recently created instance, read by the static ThumbnailHandler and by the delete
	 * confirmation listener.
	 */
	private static Locker locker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locker);
		// Assigned before the thumbnail handler is registered, so an early thumbnail message
		// already finds the list.
		locker=this;
		MainMenu.runningActivity=this;
		Intent intent=this.getIntent();
		// Defaults to page 0 when the caller sends none, and is handed to adapter.updatePage.
		int page=intent.getIntExtra("page", 0);
		setTitle(getString(R.string.title_activity_deleter)+" "+intent.getStringExtra("path"));
		findViewById(R.id.button_lock).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);
		findViewById(R.id.button_delete).setOnClickListener(this);
		ListView listview=(ListView)findViewById(R.id.fileListView1);
		
		// only folders can be locked
		List<FsDirectoryEntry> entries=new ArrayList<FsDirectoryEntry>();
		// Example: three entries, two of them folders, give the adapter two rows, and row 1 is the
		// second folder, not the second entry.
		for(int i=0;i<SDBrowser.currentEntries.size();i++)
		{
			FsDirectoryEntry entry=SDBrowser.currentEntries.get(i);
			if(entry.isDirectory())
				entries.add(entry);
		}
		adapter = new FileListViewAdapter(this,entries,3);
		adapter.updatePage(page);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new ItemClickListener());
		thumbnailHandler=new ThumbnailHandler();
		// Thumbnails arrive on this handler until onDestroy removes it.
		DxtWiFi.sdCard.addDirectoryHandler(thumbnailHandler);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.downloader, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		default:
			return super.onOptionsItemSelected(item);
		case R.id.action_select_all:
        	// The adapter keeps the checked state for every row. The loop below only reaches row
        	// views that currently exist, and it ticks only the boxes that are shown.
        	adapter.checkAll();
        	ListView filelist = (ListView)findViewById(R.id.fileListView1);
        	for (int i=0 ; i<filelist.getChildCount() ; i++) {
        		CheckBox checkBox = (CheckBox)filelist.getChildAt(i).findViewById(R.id.file_selected);
        		if (checkBox.getVisibility() == View.VISIBLE)
        			checkBox.setChecked(true);
        	}
        	return true;
		case R.id.action_menu:
			finish();
			return true;
		case R.id.action_about:
			new AboutDialog(Locker.this).show();
			return true;
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy()
	{
		if (thumbnailHandler != null) {
			DxtWiFi.sdCard.removeDirectoryHandler(thumbnailHandler);
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View btn) {
		switch(btn.getId())
		{
		case R.id.button_cancel:
			// Clears the adapter's state for every row, then unticks the boxes of the rows
			// currently on screen.
			selected.clear();
        	for (int i=0 ; i<adapter.checked.length ; i++) {
        		if (adapter.checked[i] == true)
        			adapter.checked[i] = false;
        	}
        	ListView filelist = (ListView)findViewById(R.id.fileListView1);
        	for (int i=0 ; i<filelist.getChildCount() ; i++) {
        		((CheckBox)filelist.getChildAt(i).findViewById(R.id.file_selected))
        			.setChecked(false);
        	}
			break;
		case R.id.button_lock:
			selected.clear();
			// Index i in checked matches getItem(i); only directories are kept.
			for(int i=0;i<adapter.checked.length;i++)
			{
				if(adapter.checked[i])
				{
					FsDirectoryEntry entry=adapter.getItem(i);
					if(entry.isDirectory())
						selected.add(entry);
				}
			}
			// With nothing checked, a toast asks the user to select instead of opening the dialog.
			if(selected.size()>0)
				new LockDialog(this,selected).show();
			else
				Toast.makeText(this, Locker.this.getString(R.string.prompt_select), Toast.LENGTH_LONG).show();
			break;
		case R.id.button_delete:
			selected.clear();
			// Set true here, so the dialog opens unless deleteEntry left directories waiting.
			DirSearchDone=true;
			for(int i=0;i<adapter.checked.length;i++)
			{
				if(adapter.checked[i])
				{
					FsDirectoryEntry entry=adapter.getItem(i);
					selected.add(entry);
				}
			}
			
			if(DirSearchDone&&(waitingEntries.size()==0))
			{
				if(selected.size()>0)
					this.showWarningDialog();
				else
					Toast.makeText(this, Locker.this.getString(R.string.prompt_select), Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
	
	/**
	 * The positive button opens DeleteDialog on the current selected list; the negative button
	 * just closes the prompt.
	 */
	private void showWarningDialog()
	{
		(new AlertDialog.Builder(this))
		.setMessage(R.string.warnning_delete)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DXTdebug.debug_brian("DXT: start delete "+selected.size()+" files");
				new DeleteDialog(locker, selected).show();
			}
			
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		})
		.create()
		.show();
	}
	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	}
	
		
	/**
	 * Skips names starting with ".". A directory triggers a card listing when none is pending and
	 * is queued otherwise; a file goes straight into selected.
	 */
	private void deleteEntry(FsDirectoryEntry entry)
	{
		if(!entry.getName().startsWith("."))
		{
			if(entry.isDirectory())
			{
				DXTdebug.debug_brian("directory:"+waitingEntries.size());
				if(DirSearchDone)
				{
					DirSearchDone=false;
					DxtWiFi.sdCard.getDirectory(entry);
				}
				else
				{
					waitingEntries.add(entry);
				}
			}
			else
			{
				selected.add(entry);
			}
		}
		
	}
	
	static class DirectoryHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case 1:
				
				break;
			}
		}
	}

	/**
	 * Handles message 1, whose obj maps "file" to the entry and "image" to its bitmap. The
	 * ImageView is found by its entry tag, so rows not on screen are skipped.
	 */
	static class ThumbnailHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			FsDirectoryEntry file;
			Bitmap bitmap;
			switch (msg.what)
			{
			case 1:
				file = (FsDirectoryEntry)
					((HashMap<String,Object>)msg.obj).get("file");
				bitmap = (Bitmap)
					((HashMap<String,Object>)msg.obj).get("image");
				ListView listview = (ListView)locker.findViewById(R.id.fileListView1);
				ImageView imageview = (ImageView)listview.findViewWithTag(file);
				
				if (imageview != null) {
					DXTdebug.debug_brian("Brian: file.getName:"+file.getName());
					// RAW files get a fixed icon. Other files have their bitmap cached in the
					// adapter and shown scaled to the thumb_width × thumb_height resources; a null
					// bitmap gets a placeholder.
					if (DxtWiFi.isSupportedRAWType(file.getName())) {
						//RAW
						imageview.setImageResource(R.drawable.browse_btn_raw);
					} else {
						if (bitmap != null) {
							locker.adapter.putBitmap(file, bitmap);
							imageview.setImageBitmap(
									Bitmap.createScaledBitmap(bitmap,
									locker.getResources() .getInteger(R.integer.thumb_width),
									locker.getResources().getInteger(R.integer.thumb_height), false));
						} else
						{
							// no thumbnail available
							imageview.setImageResource(R.drawable.browse_btn4);
						}
					}
				}
	
				break;
			}
			
		}
	}
}
