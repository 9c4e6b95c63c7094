/*
 * Builds one list row per FsDirectoryEntry, with name, icon or thumbnail, size, and an optional
 * checkbox whose state lives in checked, indexed by position. Every getView call inflates a fresh
 * row and, for files, starts a thread that reads the size and posts it to sizeHandler so the text
 * is set on the handler's thread. Thumbnails are requested via DxtWiFi.sdCard.loadThumb; the
 * returned bitmaps come back through putBitmap into a static cache shared by all adapters, which
 * holds at most about 100 entries. The selectable mode controls which rows show a checkbox and
 * what checkAll marks.
 */
package com.peldenex.udriver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileListViewAdapter extends ArrayAdapter<FsDirectoryEntry>
		implements WiFiSDConfiguration {

	private final Context context;
	private final List<FsDirectoryEntry> fileList;
	
	/**
	 * Static and shared by every adapter; insertion order lets putBitmap evict the oldest entry.
	 */
	static final LinkedHashMap<FsDirectoryEntry, Bitmap> fsToBmp = new LinkedHashMap<FsDirectoryEntry, Bitmap>();

	// 0: read-only; 1: files only; 2: all entries; 3: folders only
	private int selectable;
	private DisplayMetrics displaymetrics;
	/**
	 * Picks the icon rule for files without a cached bitmap: 0 by file type, 1 loads a thumbnail,
	 * and 2 to 4 use fixed icons.
	 */
	private int page;
	
	// music play related
	private boolean playing;
	private int newplayingIndex;
	private boolean endPlay;
	@SuppressWarnings("unused")
	private int oldplayingIndex;
	
	private Handler sizeHandler;
	
	/**
	 * One flag per entry, allocated with the list's size at construction and only when type is
	 * above 0; otherwise it stays null.
	 */
	boolean[] checked;

	public FileListViewAdapter(Context context, List<FsDirectoryEntry> fileList, int type) {
		super(context, type > 0 ? R.layout.file_list_selectable
						: R.layout.file_list, fileList);

		selectable = type;
		this.context = context;
		this.fileList = fileList;
		DXTdebug.debug_autoConnect("fileList.size:"+ fileList.size());
		if (type > 0)
			checked = new boolean[fileList.size()];
		displaymetrics = DxtWiFi.sdCard.getDisplayMetrics();

		sizeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// arg1 is already whole kilobytes, so one more division gives megabytes: a
				// 2,621,440-byte file arrives as 2560 and shows "2.5MB".
				double kb = msg.arg1 / 1024.0;
				TextView sizeView = (TextView) msg.obj;
				DecimalFormat df = new DecimalFormat("#.##");
				sizeView.setText(df.format(kb) + "MB");
			}
		};
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DXTdebug.debug_autoConnect("fileList.size:"+ fileList.size());
		final FsDirectoryEntry entry = fileList.get(position);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is never reused, so every call builds a new row, starts a new size thread
		// and may request a thumbnail again.
		View rowView = inflater.inflate(selectable > 0 ? R.layout.file_list_selectable
				: R.layout.file_list, parent, false);
		TextView filename = (TextView) rowView.findViewById(R.id.filename);
		filename.setText(entry.getName());
		// While music is playing, the row at newplayingIndex is drawn red and all others black.
		if (playing) {
			if (newplayingIndex == position) {
				filename.setTextColor(Color.RED);
			} else {
				filename.setTextColor(Color.BLACK);
			}
		} else {
			filename.setTextColor(Color.BLACK);
		}

		final TextView textSize = (TextView) rowView.findViewById(R.id.filesize);
		final ImageView thumbView = (ImageView) rowView.findViewById(R.id.thumb);
		final ImageView newfileImg = (ImageView) rowView.findViewById(R.id.newfileImage);
		final long lastWriteDateTime = DxtWiFi.sdCard.getLastWriteDateTime(true);
	

		if (entry.isDirectory()) {
			DXTdebug.debug_brian("name:" + entry.getName());
			if (entry.isHidden())
				thumbView.setImageResource(R.drawable.lock_folders);
			else
				thumbView.setImageResource(R.drawable.browse_folders);
			textSize.setText("");
			// Files-only mode hides every directory checkbox; folders-only mode hides just the
			// "WiFi Copy" folder's checkbox, in any letter case.
			if (selectable == 1) {
				// hide checkbox
				CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.file_selected);
				checkbox.setVisibility(View.INVISIBLE);
			} else if (selectable == 3) {
				if(entry.getName().equalsIgnoreCase("WiFi Copy")){
					CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.file_selected);
					checkbox.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			// load file size
			if (selectable == 3) {
				CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.file_selected);
				checkbox.setVisibility(View.INVISIBLE);
				return rowView;
			} else {
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							// Size and creation time come from the card off the UI thread; in
							// read-only mode a file created at or after lastWriteDateTime shows
							// the new-file mark.
							FsFile file = entry.getFile();
							double kb = file.getLength() / 1024.0;
							long fileDateTime = file.getCreated();
							if(selectable == 0){
								final boolean isNew = fileDateTime >= lastWriteDateTime;
								// Views change on sizeHandler's thread, not on this one.
								sizeHandler.post(new Runnable() {
									public void run() {
										if(isNew){
											newfileImg.setVisibility(View.VISIBLE);
										}else{
											newfileImg.setVisibility(View.INVISIBLE);
										}
									}
								});
							}
							Message msg = sizeHandler.obtainMessage(
									0, (int) kb, 0, textSize);
							sizeHandler.sendMessage(msg);
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (IllegalArgumentException e) {
							DXTdebug.debug_exception("DXT: Corrupted file:" + entry.getName());
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				t.start();

			}

			// The tag lets Downloader's handler find this ImageView with findViewWithTag when the
			// thumbnail arrives.
			thumbView.setTag(entry);
			Bitmap bitmap = fsToBmp.get(entry);
			if (bitmap == null) {
				if(page == 0){
					// icon chosen by file type
					switch (SDBrowser.getFileType(entry.getName())) {
					case 1:
						if (DxtWiFi.isSupportedRAWType(entry.getName())) {
							thumbView.setImageResource(R.drawable.browse_btn_raw);
						} else {
							DxtWiFi.sdCard.loadThumb(entry);
						}
						break;
					case 2:
						thumbView.setImageResource(R.drawable.browse_btn2);
						break;
					case 3:
						thumbView.setImageResource(R.drawable.browse_btn3);
						break;
					case 4:
						thumbView.setImageResource(R.drawable.browse_btn5);
						break;
					}
				}else if (page == 1){
					if (DxtWiFi.isSupportedRAWType(entry.getName())) {
						thumbView.setImageResource(R.drawable.browse_btn_raw);
					} else {
						DxtWiFi.sdCard.loadThumb(entry);
					}
				}else if (page == 2){
					thumbView.setImageResource(R.drawable.browse_btn2);
				}else if (page == 3){
					thumbView.setImageResource(R.drawable.browse_btn3);
				}else if (page == 4){
					thumbView.setImageResource(R.drawable.browse_btn5);
				}
			} else
				if(page == 0 || page == 1)
					thumbView.setImageBitmap(Bitmap.createScaledBitmap(bitmap,context.getResources().getInteger(R.integer.thumb_width), context.getResources().getInteger(R.integer.thumb_height), false));
				else
					thumbView.setImageBitmap(bitmap);
		}

		if (selectable > 0) {
			CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.file_selected);
			// The position goes into the tag so the listener writes back to the right slot of
			// checked.
			checkbox.setChecked(checked[position]);
			checkbox.setTag(position);
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton checkbox,
						boolean isChecked) {
					int pos = (Integer) checkbox.getTag();
					checked[pos] = isChecked;
				}
			});
		}

		return rowView;
	}
	/**
	 * After insertion, a size above 100 removes exactly one entry, the earliest inserted, so the
	 * 101st distinct bitmap evicts the first; re-putting an existing key keeps its old place.
	 */
	void putBitmap(FsDirectoryEntry fs, Bitmap bmp){
		fsToBmp.put(fs, bmp);
		if(fsToBmp.size()>100){
			Iterator<Map.Entry<FsDirectoryEntry, Bitmap>> iter =  fsToBmp.entrySet().iterator();
			if(iter.hasNext()){
				Map.Entry<FsDirectoryEntry, Bitmap> entry = iter.next();
				fsToBmp.entrySet().remove(entry);
			}
		}
	}
	
	void updatePage(int page){
		this.page = page;
	}

	/**
	 * Stores playback state that getView reads, so only rows built after this call show the new
	 * highlight.
	 */
	void startPlayMusic(boolean playing,boolean endPlay, int playpos, int lastpos) {
		this.playing = playing;
		newplayingIndex = playpos;
		this.endPlay = endPlay;
		oldplayingIndex = lastpos;
	}

	/**
	 * Only sets flags and never clears any; in mode 0 no branch matches, so the null array is
	 * never touched.
	 */
	void checkAll() {
		FsDirectoryEntry file;
		for (int i = 0; i < fileList.size(); i++) {
			file = fileList.get(i);
			if (selectable == 2)
				checked[i] = true;
			else if (selectable == 1) {
				if (file.isFile())
					checked[i] = true;
			} else if (selectable == 3 && file.isDirectory()) {
				if(!file.getName().equalsIgnoreCase("WiFi Copy"))
					checked[i] = true;
			}
		}
	}
}
