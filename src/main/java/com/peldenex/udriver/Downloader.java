/*
 * Shows the SD card's current listing as a checkbox list in which only files can be picked, and
 * starts a LoadingDialog for the checked files when Download is pressed. Thumbnail and
 * directory-listing results from DxtWiFi.sdCard arrive on a static ThumbnailHandler, which reaches
 * the live activity through the static downloader field. A second flow walks directories for
 * deletion: deleteEntry sorts each child, queued directories are requested one per message, and
 * once the queue is empty a DeleteDialog gets every collected entry.
 */
package com.peldenex.udriver;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class Downloader extends Activity implements View.OnClickListener {

	private FileListViewAdapter adapter;
	/**
	 * Files checked for download; the delete walk also collects files and directories here before
	 * handing the list to DeleteDialog.
	 */
	private ArrayList<FsDirectoryEntry> selected = new ArrayList<FsDirectoryEntry>();

	/**
	 * Directories found during the delete walk, requested from the card one at a time in FIFO
	 * order by ThumbnailHandler case 0.
	 */
	private ArrayList<FsDirectoryEntry> waitingEntries = new ArrayList<FsDirectoryEntry>();
	/**
	 * When true, the next directory met in deleteEntry is requested at once instead of queued, and
	 * the flag is cleared.
	 */
	private boolean firstDir;
	/**
	 * The most recently created instance, which the static handler needs in order to reach the
	 * adapter, views and lists.
	 */
	private static Downloader downloader;
	private static Handler thumbnailHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloader);

		// Must be set before the handler is registered below, because handler messages dereference
		// downloader.
		downloader = this;

		MainMenu.runningActivity = this;
		setTitle(getString(R.string.title_activity_downloader) + " " + DxtWiFi.sdCard.getFolder());

		Intent intent = getIntent();
		
		// Defaults to 0; passed to the adapter, where it selects how file icons are chosen.
		int page = intent.getIntExtra("page", 0);

		Button button = (Button) findViewById(R.id.button_download);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.button_cancel);
		button.setOnClickListener(this);

		ListView listView = (ListView) findViewById(R.id.fileListView1);

		// Type 1 makes only files selectable; because the adapter wraps SDBrowser.currentEntries,
		// checked[i] refers to currentEntries.get(i).
		adapter = new FileListViewAdapter(this, SDBrowser.currentEntries, 1);
		adapter.updatePage(page);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}

		});
		
		// Registered so thumbnails and directory listings are delivered here; onDestroy removes it
		// again.
		thumbnailHandler = new ThumbnailHandler();
		DxtWiFi.sdCard.addDirectoryHandler(thumbnailHandler);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.downloader, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_menu:
			finish();
			return true;
		case R.id.action_select_all:
			adapter.checkAll();
			ListView listView = (ListView) findViewById(R.id.fileListView1);
			CheckBox checkbox;
			// Only rows currently on screen exist as child views; rows built later read their
			// state from adapter.checked, and hidden directory checkboxes are skipped.
			for (int i = 0; i < listView.getChildCount(); i++) {
				checkbox = (CheckBox) listView.getChildAt(i).findViewById(
						R.id.file_selected);
				if (checkbox.getVisibility() == View.VISIBLE)
					checkbox.setChecked(true);
			}
			return true;
		case R.id.action_about:
			AboutDialog about = new AboutDialog(this);
			about.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		if (thumbnailHandler != null)
			DxtWiFi.sdCard.removeDirectoryHandler(thumbnailHandler);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_download: {
			selected.clear();
			FsDirectoryEntry entry;
			// Checked directories are ignored because only entries with isFile() are added.
			for (int i = 0; i < adapter.checked.length; i++) {
				if (adapter.checked[i]) {
					entry = SDBrowser.currentEntries.get(i);
					if (entry.isFile()) {
						selected.add(entry);
					}
				}
			}
			// An empty selection shows a prompt toast instead of opening the dialog.
			if (selected.size() > 0) {
				DXTdebug.debug_read("DXT: start download " + selected.size()
						+ " files");
				LoadingDialog dialog = new LoadingDialog(this, selected);
				dialog.show();
			} else
				Toast.makeText(this, getString(R.string.prompt_select),
						Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.button_cancel: {
			// Clears the adapter flags first, then the visible checkboxes so the screen matches
			// them.
			selected.clear();
			for (int i = 0; i < adapter.checked.length; i++)
				adapter.checked[i] = false;
			ListView listView = (ListView) findViewById(R.id.fileListView1);
			for (int i = 0; i < listView.getChildCount(); i++) {
				CheckBox checkbox = (CheckBox) listView.getChildAt(i)
						.findViewById(R.id.file_selected);
				checkbox.setChecked(false);
			}
			break;
		}
		}
	}

	/**
	 * Sorts one child from a directory listing: names starting with "." are skipped, files go into
	 * selected, and directories are either requested now or queued.
	 */
	private void deleteEntry(FsDirectoryEntry entry) {
		if (!entry.getName().startsWith(".")) {
			if (entry.isDirectory()) {
				DXTdebug.debug_brian("directory:" + waitingEntries.size());
				if (firstDir) {
					firstDir = false;
					DxtWiFi.sdCard.getDirectory(entry);
				} else {
					waitingEntries.add(entry);
				}
			} else {
				selected.add(entry);
			}
		}
	}

	static class DirectoryHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
		}
	}

	/**
	 * Message what 0 means a directory listing is ready; what 1 means a thumbnail loaded, with obj
	 * a HashMap holding "file" and "image".
	 */
	static class ThumbnailHandler extends Handler {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			FsDirectoryEntry entry;
			switch (msg.what) {
			case 0: // directory for delete
				try {
					DXTdebug.debug_brian("directory ready");
					FsDirectoryEntry dir = (FsDirectoryEntry) msg.obj;
					// Children are sorted before the directory itself is added, so in selected a
					// directory follows the files of its own listing.
					if (dir.isDirectory()) {
						for (FsDirectoryEntry e : dir.getDirectory()) {
							downloader.deleteEntry(e);
						}
						downloader.selected.add(dir);
					}
					// Requests one queued directory per message; its result re-enters this case,
					// and only an empty queue opens the DeleteDialog.
					if (downloader.waitingEntries.size() > 0) {
						dir = downloader.waitingEntries.get(0);
						downloader.waitingEntries.remove(0);
						DXTdebug.debug_brian("get dir:" + dir.getName());
						DxtWiFi.sdCard.getDirectory(dir);
					} else {
						DXTdebug.debug_brian("DXT: start delete "
								+ downloader.selected.size() + " files");
						DeleteDialog dialog = new DeleteDialog(downloader,
								downloader.selected);
						dialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1: { // thumbnail loaded
				entry = (FsDirectoryEntry) ((HashMap) msg.obj).get("file");
				Bitmap bitmap = (Bitmap) ((HashMap) msg.obj).get("image");
				ListView listView = (ListView) downloader
						.findViewById(R.id.fileListView1);
				// Finds the thumbnail by the tag getView set; null when that row is not on screen,
				// and the bitmap is then neither shown nor cached.
				ImageView iv = (ImageView) listView.findViewWithTag(entry);
				if (iv != null) {
					DXTdebug.debug_brian("Brian: file.getName:"
							+ entry.getName());
					// RAW files always get the fixed RAW icon, and the loaded bitmap is dropped.
					if (DxtWiFi.isSupportedRAWType(entry.getName())) {
						iv.setImageResource(R.drawable.browse_btn_raw);
						break;
					}
					if (bitmap == null) {
						iv.setImageResource(R.drawable.browse_btn4);
					} else {
						// Cached so rows rebuilt later show it without reloading; displayed scaled
						// to thumb_width by thumb_height.
						downloader.adapter.putBitmap(entry, bitmap);
						iv.setImageBitmap(Bitmap.createScaledBitmap(bitmap,
								downloader.getResources().getInteger(
										R.integer.thumb_width),
								downloader.getResources().getInteger(
										R.integer.thumb_height), false));
					}

				}
				break;
			}
			}
		}
	}
}
