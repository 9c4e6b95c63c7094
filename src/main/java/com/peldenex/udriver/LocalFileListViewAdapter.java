/*
 * Builds one list row per local file, showing its name, a size in megabytes for files and an icon
 * picked by type, with a thumbnail for .jpg files taken from at most the first 512 KB. In
 * selectable mode it keeps a checked flag per position and separate file and folder check counts.
 * Each count change is posted to fileCntHandler as what 0, arg1 file count, arg2 folder count.
 * updatedLength has to run before rows are toggled or checkAll is called, because it sizes the
 * flag array and sets the caps on both counts. buildThumbImage walks the JPEG segments in the read
 * buffer and returns the embedded EXIF thumbnail when it finds one.
 */
package com.peldenex.udriver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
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
import com.peldenex.wifi.api.ImageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class LocalFileListViewAdapter extends ArrayAdapter<File>{
	private final Context context;
	private final List<File> fileList;
	private final boolean selectable;
	/**
	 * One flag per list position. The constructor allocates it at the list size, and updatedLength
	 * replaces it with a new all-false array.
	 */
	boolean checked[];
	public Handler fileCntHandler;
	private final boolean supportFolderUpload = true;
	/**
	 * Caps for folderCheckCnt and fileCheckCnt, set by updatedLength. While they are zero,
	 * checking a row cannot raise either count.
	 */
	private int maxFolderCnt;
	private int maxFileCnt;
	/**
	 * Position that is shown checked once, on its first render, when hasChecked is set; getView
	 * then clears hasChecked.
	 */
	public int chkIdx = 0;
	public boolean hasChecked = false;
	public int fileCheckCnt = 0;
	public int folderCheckCnt = 0;
	/**
	 * When selectable, seeds the counts with the one pre-checked item (a folder when isFolder is
	 * true) and posts them at once. The matching checked[] flag is only set later, by getView.
	 */
	public LocalFileListViewAdapter(Context context, List<File> list, boolean selectable, boolean checked, int checkedIdx,  boolean isFolder) {
		super(context, selectable ? R.layout.file_list_selectable : R.layout.file_list, list);
		this.selectable = selectable;
		this.context = context;
		this.fileList = list;
		if(selectable)
		{
			DXTdebug.debug_brian("fileList.size(): "+fileList.size()+", checkIdx:"+checkedIdx);
			this.checked = new boolean[fileList.size()];
			this.hasChecked = checked;
			this.chkIdx = checkedIdx;
			fileCntHandler = new LocalStorageBrowser.fileCntHandler();
			if(hasChecked)
			{
				
				if(isFolder)
				{
					fileCheckCnt = 0;
					folderCheckCnt = 1;
				}
				else
				{
					fileCheckCnt = 1;
					folderCheckCnt = 0;
				}
			}
			else
			{
				fileCheckCnt = 0;
				folderCheckCnt = 0;
			}
			Message m = fileCntHandler.obtainMessage(0, fileCheckCnt, folderCheckCnt);
			
			fileCntHandler.sendMessage(m);
		}
	}
	/**
	 * Clears every check by reallocating the array, then recounts folders and files. For example,
	 * 3 folders and 5 files give maxFolderCnt 3 and maxFileCnt 5. The check counts themselves are
	 * left as they are, and length has to cover every position getView and checkAll index.
	 */
	public void updatedLength(int length)
	{
		if(selectable)
		{
			checked = new boolean[length];
			maxFileCnt = maxFolderCnt = 0;
			for(int k=0;k< fileList.size();k++)
			{
				if(fileList.get(k).isDirectory()){
					maxFolderCnt++;
				}
				else{
					maxFileCnt++; 
				}
			}
		}
	}
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final File f = fileList.get(position);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(selectable ? R.layout.file_list_selectable : R.layout.file_list, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.filename);
		textView.setText(f.getName());
		TextView filesizeView = (TextView) rowView.findViewById(R.id.filesize);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.thumb);
		if(f.isDirectory())
		{
			imageView.setImageResource(R.drawable.browse_folders);
			filesizeView.setText("");
			if(!selectable){
				
			}
		}
		else
		{
			// Bytes divided by 1048576. A 1572864-byte file shows "1.5MB", and because "#.##"
			// drops trailing zeros a 2097152-byte file shows "2MB".
			double size = (double)f.length() / (1024 * 1024);
			DecimalFormat df = new DecimalFormat("#.##");
			filesizeView.setText(df.format(size) + "MB");
			imageView.setTag(f);
			if(DxtWiFi.isSupportedImageType(f.getName()))
			{
				boolean checkValidJPG = false;
				// Only a ".jpg" extension in any case gets a thumbnail attempt. dotIndex > 0
				// excludes a name whose only dot is its first character, and ".jpeg" falls through
				// to the RAW check.
				int dotIndex = f.getName().lastIndexOf(".");
				if (dotIndex > 0) {
					String extension = f.getName().substring(dotIndex + 1);
					if(extension.equalsIgnoreCase("jpg")){
						checkValidJPG = true;
					}
				}
				if(checkValidJPG)
				{
					try{
						int w = context.getResources().getInteger(R.integer.thumb_width);
						int h = context.getResources().getInteger(R.integer.thumb_height);

						DXTdebug.debug_brian("get thumbnail, entry Name:"+f.getName()+", len:"+f.length());
						// Reads at most 524288 bytes. A 2 MB file gets a 524288-byte buffer, and a
						// single read may fill less of it than its length.
						byte[] buffer = new byte[Math.min(512 * 1024, (int)f.length())];
						DXTdebug.debug_brian("buffer len:"+buffer.length);
						FileInputStream io = new FileInputStream(f);
						try {
							io.read(buffer);
						} finally {
							io.close();
						}
						Bitmap bmp = null;
						ThumbnailInfo ti = buildThumbImage(f, buffer, w, h);
						// null when the buffer holds no JPEG marker
						if(ti != null && ti.bmp != null)
						{
							bmp = ti.bmp;
						}
						if(bmp != null)
							imageView.setImageBitmap(Bitmap.createScaledBitmap(bmp, w, h, false));
						else{
							imageView.setImageResource(R.drawable.browse_btn4);
						}
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
				else if(DxtWiFi.isSupportedRAWType(f.getName()))
				{
					imageView.setImageResource(R.drawable.browse_btn_raw);
				}
				else
				{
					imageView.setImageResource(R.drawable.browse_btn4);
				}
			}
			else if(DxtWiFi.isSupportedMusicType(f.getName()))
			{
				imageView.setImageResource(R.drawable.browse_btn2);
			}
			else if(DxtWiFi.isSupportedVideoType(f.getName()))
			{
				imageView.setImageResource(R.drawable.browse_btn3);
			}
			else
			{
				imageView.setImageResource(R.drawable.browse_btn5);
			}
		}
		if(selectable)
		{
			final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.file_selected);
			try{
				// Consumes the pre-check on the first render of chkIdx and re-posts the counts
				// that the constructor already seeded.
				if(hasChecked && chkIdx == position)
				{
					hasChecked = false;
					checked[position] = true;

					Message m = fileCntHandler.obtainMessage(0, fileCheckCnt, folderCheckCnt);
					fileCntHandler.sendMessage(m);
				}

				// The state is set before the listener is attached, so restoring it fires no count
				// change.
				checkBox.setChecked(checked[position]);
				checkBox.setTag(position);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The tag, not the captured position, identifies the row whose flag and
						// count change.
						int cp = (Integer)buttonView.getTag();
						checked[cp] = isChecked;
						// Counts stay within 0 and their cap. For example, with maxFileCnt 5 and
						// fileCheckCnt 2, checking a file posts (0, 3, folderCheckCnt).
						if(isChecked)
						{
							if(fileList.get(cp).isDirectory()){
								if(folderCheckCnt < maxFolderCnt)
									folderCheckCnt++;
							}
							else{
								if(fileCheckCnt < maxFileCnt)
									fileCheckCnt++;
							}
						}
						else{
							if(fileList.get(cp).isDirectory()){
								if(folderCheckCnt != 0)
									folderCheckCnt--;
							}
							else{
								if(fileCheckCnt != 0)
									fileCheckCnt--;
							}
						}
						Message m = fileCntHandler.obtainMessage(0, fileCheckCnt, folderCheckCnt);

						fileCntHandler.sendMessage(m);
					}
				});
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return rowView;
	}

	/**
	 * Sets both counts to the caps from updatedLength and flags every position. Rows already drawn
	 * keep their checkboxes until getView runs for them again.
	 */
	void checkAll()
	{
		fileCheckCnt = maxFileCnt;
		folderCheckCnt = maxFolderCnt;
		DXTdebug.debug_brian("fileList size:"+fileList.size());
		for(int k=0;k< fileList.size();k++)
		{
			checked[k] = true;
		}
		Message m = fileCntHandler.obtainMessage(0, fileCheckCnt, folderCheckCnt);

		fileCntHandler.sendMessage(m);
	}

	/**
	 * Result of buildThumbImage: a decoded bitmap, which may be null, and a flag that getView does
	 * not read.
	 */
	private static class ThumbnailInfo
	{
		Bitmap bmp;
		boolean findDone;
		public ThumbnailInfo(Bitmap bitmap, boolean findIt)
		{
			bmp = bitmap;
			findDone = findIt;
		}
	}
	/**
	 * True when len bytes starting at pos lie inside data, for example length 10, pos 6, len 4. It
	 * is written as pos <= length - len so that pos + len cannot overflow.
	 */
	private static boolean inRange(byte[] data, int pos, int len)
	{
		return pos >= 0 && len >= 0 && pos <= data.length - len;
	}
	@SuppressWarnings("unused")
	private ThumbnailInfo buildThumbImage(File f, byte[]buffer, int width, int height) throws IOException
	{
		DXTdebug.debug_brian("entry!!");
		Bitmap bmp = null;
		boolean FindDone = true;
		int i = 0, mark, origLen;
		byte[] thumbnail;
		boolean intelAlign = true;
		boolean isJFIF = false;
		int bufLen = buffer.length;
		
		while(i < bufLen) {
			if(ImageHelper.searchJpgHeaderTag(buffer, i) < 0)
				return null;
			if(!inRange(buffer, i, 4))
				break;
			mark = buffer[i + 1] & 0xff;
			// JPEG segment lengths are big-endian whatever byte order the EXIF block uses.
			origLen = ((buffer[i + 2] &0xff) << 8) |  (buffer[i + 3] & 0xff);
			switch(buffer[i + 1] & 0xff) {
			case 0xd8: /*soi*/
				// SOI has no length field, so i moves on by 2 only.
				origLen = 0;
				break;
			case 0xe0: /*APP0 - JFIF*/
				isJFIF = true;
				DXTdebug.debug_brian("JFIF");
				break;
			case 0xe1: /*APP1 -- EXIF*/
				// 14 bytes covers marker, length, the six-byte EXIF identifier and the four-byte
				// TIFF byte-order mark.
				if(!inRange(buffer, i, 14))
					break;
				if(0x45 == (buffer[i+4] & 0xff) && 0x78 == (buffer[i+5] & 0xff) && 0x69 == (buffer[i+6] & 0xff) && 0x66 == (buffer[i+7] & 0xff))
				{
					/* the TIFF header follows "Exif\0\0" */
					if(0x49 == (buffer[i+10] & 0xff) && 0x49 == (buffer[i+11] & 0xff) && 0x2a == (buffer[i+12] & 0xff) && 0x00 == (buffer[i+13] & 0xff)){
						// A little-endian TIFF mark; the next branch matches the big-endian one,
						// and any other mark stops EXIF parsing for this segment.
						intelAlign = true;
					}
					else if(0x4d == (buffer[i+10] & 0xff) && 0x4d == (buffer[i+11] & 0xff) && 0x00 == (buffer[i+12] & 0xff) && 0x2a == (buffer[i+13] & 0xff)) {
						intelAlign = false;
					}
					else{
						break;
					}
					
					// The copy starts at the TIFF header, so index 0 of thumbnail is the base that
					// the IFD and thumbnail offsets are measured from.
					if((i+2+ origLen ) > buffer.length || !inRange(buffer, i + 10, origLen)) /*check data is complete */{
						break;
					}
					else
					{
						thumbnail = new byte[origLen];
						System.arraycopy(buffer, i+10, thumbnail, 0, origLen);
						int IFDOffset = 4, lowByte = 0, highByte = 2, thumbnailStart = 0, thumbnailLength = 0;
						int zeroIFDStart = 0, cntIFDStart = 0;
						if(!inRange(thumbnail, IFDOffset, 4))
							break;
						// Bytes 4 to 7 of the TIFF header hold the IFD0 offset. lowByte and
						// highByte are where a 16-bit field keeps its low and high byte in this
						// byte order; the count and tag reads below use them.
						if(intelAlign)
						{
							zeroIFDStart = ((thumbnail[IFDOffset + 3] & 0xff) << 24) | ((thumbnail[IFDOffset + 2] & 0xff) << 16) |((thumbnail[IFDOffset + 1] & 0xff) << 8) | ((thumbnail[IFDOffset] & 0xff));
							lowByte = 0;
							highByte = 1;
						}
						else
						{
							zeroIFDStart = ((thumbnail[IFDOffset] & 0xff) << 24) | ((thumbnail[IFDOffset + 1] & 0xff) << 16) |((thumbnail[IFDOffset + 2] & 0xff) << 8) | ((thumbnail[IFDOffset + 3] & 0xff));
							lowByte = 1;
							highByte = 0;
						}
						DXTdebug.debug_brian("zeroIFDStart:"+zeroIFDStart);
						
						cntIFDStart = zeroIFDStart;
						if(!inRange(thumbnail, cntIFDStart, 2))
							break;
						int cntIFD = ((thumbnail[cntIFDStart + highByte] & 0xff) << 8) | (thumbnail[cntIFDStart + lowByte] & 0xff);
						DXTdebug.debug_brian("zeroIFDCnt:"+cntIFD);
						/**
						 * set point to 1st IFD
						 * each field: TAG(2) + TYPE(2) + COUNT(4) + OFFSET(4): 12 bytes
						 * */
						int cnt12 = cntIFD * 12;
						DXTdebug.debug_brian("zeroIFDLen:"+cnt12);
						// The 4-byte link to IFD1 follows the 2-byte count and the 12-byte
						// entries. For example, IFD0 at 8 with 10 entries puts it at 8 + 2 + 120 =
						// 130.
						int nextIFDPos = cnt12 + (zeroIFDStart + 2);
						DXTdebug.debug_brian("zeroIFDLen:"+nextIFDPos);
						int firstIFDStart = 0, cntIFDTemp = 0;
						if(!inRange(thumbnail, nextIFDPos, 4))
							break;
						if(intelAlign)
						{
							firstIFDStart = ((thumbnail[nextIFDPos + 3] & 0xff) << 24) | ((thumbnail[nextIFDPos + 2] & 0xff) << 16) |((thumbnail[nextIFDPos + 1] & 0xff) << 8) | ((thumbnail[nextIFDPos + 0] & 0xff));
						}
						else
						{
							firstIFDStart = ((thumbnail[nextIFDPos + 0] & 0xff) << 24) | ((thumbnail[nextIFDPos + 1] & 0xff) << 16) |((thumbnail[nextIFDPos + 2] & 0xff) << 8) | ((thumbnail[nextIFDPos + 3] & 0xff));
						}
						DXTdebug.debug_brian("firstIFDStart:"+firstIFDStart);
						//no first IFD
						if(firstIFDStart == 0)
							break;
						if(!inRange(thumbnail, firstIFDStart, 2))
							break;
						DXTdebug.debug_brian("firstIFDStart:"+firstIFDStart);
						int cnt1IFD = ((thumbnail[firstIFDStart + highByte] & 0xff) << 8) | (thumbnail[firstIFDStart + lowByte] & 0xff);
						DXTdebug.debug_brian("firstIFDCnt:"+cnt1IFD);
						int entryPos = firstIFDStart + 2;
						// The inRange check against the copied block is what ends the walk at its
						// end.
						while(entryPos < bufLen) {
							if(!inRange(thumbnail, entryPos, 12))
								break;
							// Tags are matched byte by byte using the byte-order positions, so tag
							// 0x0201 means low byte 1 and high byte 2.
							if(((thumbnail[entryPos + lowByte] & 0xff) == 1) && (((thumbnail[entryPos + highByte] & 0xff) == 2) ))
							{
								/*tag 0x0201: offset of the thumbnail*/
								DXTdebug.debug_brian("1. i:"+entryPos+", cntIFDTemp:"+cntIFDTemp);
								// The value field follows tag (2), type (2) and count (4).
								int valuePos = entryPos + 8;
								if(intelAlign)
								{
									thumbnailStart = ((thumbnail[valuePos + 3] & 0xff) << 24) | ((thumbnail[valuePos + 2] & 0xff) << 16) |((thumbnail[valuePos + 1] & 0xff) << 8) | ((thumbnail[valuePos + 0] & 0xff));
								}
								else
								{
									thumbnailStart = ((thumbnail[valuePos + 0] & 0xff) << 24) | ((thumbnail[valuePos + 1] & 0xff) << 16) |((thumbnail[valuePos + 2] & 0xff) << 8) | ((thumbnail[valuePos + 3] & 0xff));
								}
								DXTdebug.debug_brian("1. thumbnailStart:"+thumbnailStart);
							}					
							else if (((thumbnail[entryPos + lowByte] & 0xff) == 2) && (((thumbnail[entryPos + highByte] & 0xff) == 2)))
							{
								/*tag 0x0202: length of the thumbnail, last search offset*/
								DXTdebug.debug_brian("2. i:"+entryPos+", cntIFDTemp:"+cntIFDTemp);
								entryPos += 8;
								if(intelAlign)
								{
									thumbnailLength = ((thumbnail[entryPos + 3] & 0xff) << 24) | ((thumbnail[entryPos + 2] & 0xff) << 16) |((thumbnail[entryPos + 1] & 0xff) << 8) | ((thumbnail[entryPos] & 0xff));
								}
								else
								{
									thumbnailLength = ((thumbnail[entryPos ] & 0xff) << 24) | ((thumbnail[entryPos + 1] & 0xff) << 16) |((thumbnail[entryPos + 2] & 0xff) << 8) | ((thumbnail[entryPos + 3] & 0xff));
								}
								DXTdebug.debug_brian("2. thumbnailLength:"+thumbnailLength);
								// Reading the length ends the walk, so the offset is only picked
								// up when tag 0x0201 comes before 0x0202.
								break;

							}		
							// Stops after cnt1IFD entries even if neither tag was seen.
							if(cnt1IFD == ++cntIFDTemp)
								break; //find done
							entryPos += 12; //take next field...
						}
						// Decodes only a positive length that lies inside the copied block.
						// Success returns at once, and any failed check falls to the break below,
						// so the scan moves on to the next segment.
						if(thumbnailLength > 0 && inRange(thumbnail, thumbnailStart, thumbnailLength))
						{
							bmp = BitmapFactory.decodeByteArray(thumbnail, thumbnailStart, thumbnailLength);
							FindDone = true;
							return new ThumbnailInfo(bmp, FindDone);
						}
					}
				}
				break;
			case 0xdb:		/*DQI*/
			case 0xc4:    	/*HUFF*/
			case 0xee:		/*ADOBE*/
			case 0xc0: /*SOF0*/
				break;
			case 0xda: /*sos*/
				
				// Scan data follows SOS, so setting i to bufLen ends the loop once the usual
				// advance below pushes i past it.
				i = bufLen; /*end of finding*/
				
				break;
			default:
				break;
			}
			DXTdebug.debug_brian("mark:"+mark+", len:"+origLen);
			i += origLen + 2;
		} // end of search total file
		if(isJFIF) /*JPEG file is JFIF format*/{
			// The whole-image fallback runs only when the buffer holds the entire file, that is
			// for files of 512 KB or less. Otherwise bmp stays null and getView shows the generic
			// icon.
			if(buffer.length >= f.length())
			{
				bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			}
		}
		return new ThumbnailInfo(bmp, FindDone);
	}
}
