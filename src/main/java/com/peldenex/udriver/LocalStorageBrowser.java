package com.peldenex.udriver;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the phone's storage, where downloads land, with a checkbox on each entry and the number
 * of checked files and folders, which the adapter sends to fileCntHandler.
 */
public class LocalStorageBrowser extends Activity {
	private LocalFileListViewAdapter adapter;
	/** The live activity, which the static fileCntHandler reaches. */
	private static LocalStorageBrowser browser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_storage);
		browser = this;
		File folder = Environment.getExternalStorageDirectory();
		setTitle(getString(R.string.title_activity_local_storage) + " " + folder.getPath());
		List<File> files = new ArrayList<File>();
		File[] list = folder.listFiles();
		if (list != null) {
			Arrays.sort(list);
			files.addAll(Arrays.asList(list));
		}
		adapter = new LocalFileListViewAdapter(this, files, true, false, 0, false);
		adapter.updatedLength(files.size());
		((ListView) findViewById(R.id.fileListView1)).setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.local_storage, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_select_all) {
			adapter.checkAll();
			// Rows are built again from adapter.checked.
			adapter.notifyDataSetChanged();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** what 0: arg1 checked files, arg2 checked folders. */
	static class fileCntHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0)
				((TextView) browser.findViewById(R.id.file_count)).setText(
						browser.getString(R.string.file_count, msg.arg1, msg.arg2));
		}
	}
}
