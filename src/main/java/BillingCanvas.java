/*
 * Shows a scrollable list of billing records on a full-screen canvas, keeps the list in an RMS
 * record store, and mirrors it to a CheckList.db file. prepareView loads the list once through
 * loadRecords, works out how many entries fit on a page, and makes the canvas current. paint draws
 * the header and entries into an off-screen buffer starting at scrollOffset. Keys and drags scroll
 * by one entry. addItem appends a record to memory and to RMS and sets dirty, which saveToFile
 * later uses to rewrite the whole file. When RMS is missing or empty, loadRecords restores from
 * the file and rebuilds RMS.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * One shared instance, reached through getInstance, whose list, flags and buffer live across
 * visits to the screen.
 */
public final class BillingCanvas extends Canvas {
	/**
	 * Opened and closed inside each method that uses it, so it is not held open between calls.
	 */
	private static RecordStore recordStore = null;
	/**
	 * Set once by loadRecords even when loading fails, so later calls reuse entries and never read
	 * storage again.
	 */
	private boolean loaded = false;

	//计费记录列表
	private Vector entries = new Vector();
	private static BillingCanvas instance = null;
	/**
	 * Set by addItem and cleared by saveToFile, so the file is rewritten only after new records
	 * were added.
	 */
	private boolean dirty = false;

	/**
	 * Index of the first entry drawn; scrollUp and scrollDown keep it between 0 and itemCount
	 * minus visibleRows.
	 */
	private int scrollOffset = 0;
	private int visibleRows = 0;
	/**
	 * Captured in prepareView; paint stops at this count, so entries added afterwards appear only
	 * after prepareView runs again.
	 */
	private int itemCount = 0; // 目录项总数

	// 指针拖动初始位置记录, 判断滚动操作
	private int[] pointerStart = null;

	// 以下是在离屏缓冲区绘制所需的变量
	private int backgroundColor = 0xEEEEEE; // 背景颜色
	private int textColor = 0x222222;// 文本颜色
	private int lightLineColor = 0xCCCCCC; // 亮线颜色
	private int darkLineColor = 0xC0C0C0; // 暗线颜色
	private int headerColor = 0x115522; // 标题条颜色
	private int titleColor = 0xFF0000; // 标题文字颜色

	// 定义字体
	private final Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private final Font itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// 离屏缓冲区
	private Image buffer = null;
	private Graphics bufferGraphics = null;

	public static BillingCanvas getInstance() {
		if (instance == null) {
			instance = new BillingCanvas();
		}
		return instance;
	}

	private BillingCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * Drops the buffer while hidden; paint creates a new one on the next show.
	 */
	public final void hideNotify() {
		// 释放离屏缓冲区
		buffer = null;
		bufferGraphics = null;
	}

	/**
	 * Example with a 320-pixel canvas, a 16-pixel title font and a 14-pixel item font: (320 - 16 -
	 * 3 - 20) / (4 * 14 + 3) = 281 / 59 = 4 rows. Both branches agree because the buffer is the
	 * canvas height minus the 20-pixel bar.
	 */
	public final void prepareView() {
		loadRecords(); //加载目录项

		if (entries != null) {
			itemCount = entries.size();
		}
		if (buffer != null) {
			// 计算每page要显示的目录项数
			visibleRows = (buffer.getHeight() - titleFont.getHeight() - 3) / (4 * itemFont.getHeight() + 3);
		} else {
			// 计算每page要显示的目录项数
			visibleRows = (getHeight() - titleFont.getHeight() - 3 - 20) / (4 * itemFont.getHeight() + 3);
		}
		Display2.getInstance().setDisplayable(instance);
	}

	/**
	 * All key handling happens on release in keyReleased.
	 */
	public final void keyPressed(int code) {
	}

	/**
	 * Stops once the last entry is on the page; serviceRepaints makes the new position paint
	 * before returning.
	 */
	private void scrollDown() {
		if (scrollOffset + visibleRows < itemCount) {
			scrollOffset++;
			repaint();
			serviceRepaints();
		}
	}

	private void scrollUp() {
		if (scrollOffset - 1 >= 0) {
			scrollOffset--;
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * A release in the bottom-left 40 by 30 pixel area counts as pressing the OK label drawn in
	 * the bottom bar.
	 */
	public final void pointerReleased(int x, int y) {
		//在此做ok触屏判断
		Logger.log("x:" + x + "y:" + y, false);
		if (x >= 0 && x <= 40 && y >= getHeight() - 30) {
			Logger.log("confirmControlsView()", false);
			Display2.getInstance().ensureDisplayCurrent();
		}

		pointerStart = null;
	}

	protected final void pointerPressed(int x, int y) {
		pointerStart = new int[] {x, y};
	}

	/**
	 * Distance is measured from the press point, which is not reset after a scroll, so each
	 * further drag event beyond 40 pixels scrolls one more entry. Moving down scrolls up, so the
	 * list follows the finger.
	 */
	protected final void pointerDragged(int x, int y) {
		if (y - pointerStart[1] >= 40) {
			// 向上滚动一项
			scrollUp();
		} else if (y - pointerStart[1] <= -40) {
			// 向下滚动一项
			scrollDown();
		}
	}

	/**
	 * Soft key codes differ by platform, so they are mapped to -6 for left and -7 for right. For
	 * example, on platform 2 a code of -21 becomes -6 and leaves the screen.
	 */
	public final void keyReleased(int keyCode) {
		int key = keyCode;

		// 按机型把软键键值映射为统一的键值
		switch (Display2.getPlatform()) {
			case 1:
				switch (keyCode) {
					case -4:
						key = -7;
						break;
					case -1:
						key = -6;
						break;
				}
				break;
			case 2:
				switch (keyCode) {
					case -22:
						key = -7;
						break;
					case -21:
						key = -6;
						break;
				}
				break;
			case 4:
				switch (keyCode) {
					case -4:
						key = -7;
						break;
					case -1:
						key = -6;
						break;
				}
				break;
			case 5:
				switch (keyCode) {
					case -21:
						key = -7;
						break;
					case -20:
						key = -6;
						break;
				}
				break;
		}

		switch (getGameAction(key)) {
			case Canvas.UP:
				// getGameAction may also report UP for KEY_NUM2 (50) and DOWN for KEY_NUM8 (56);
				// those keys are skipped so they do not scroll.
				if (key != 50) {
					scrollUp();
				}
				break;
			case Canvas.DOWN:
				if (key != 56) {
					scrollDown();
				}
				break;
		}

		if (key == -6) {
			//左软键
			Display2.getInstance().ensureDisplayCurrent();
		}
	}

	/**
	 * Each entry takes four text lines, each one item-font height plus 1 pixel, followed by a
	 * 2-pixel divider.
	 */
	protected final void paint(Graphics display) {
		// 创建离屏缓冲区
		if (buffer == null) {
			try {
				// The buffer leaves out the bottom 20 pixels, which hold the option bar drawn
				// directly on the canvas.
				buffer = Image.createImage(getWidth(), getHeight() - 20);
			} catch (Exception ex) {}
		}
		if (bufferGraphics == null) {
			bufferGraphics = buffer.getGraphics();
		}

		// 判断graphics对象是否创建成功
		if (bufferGraphics != null) {
			int bufferWidth = buffer.getWidth();
			int bufferHeight = buffer.getHeight();

			int headerHeight = 3 + titleFont.getHeight();
			int itemHeight = itemFont.getHeight();

			// 清屏
			bufferGraphics.setColor(backgroundColor);
			bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);

			// 绘制标题
			int yOffset = 0;
			bufferGraphics.setColor(headerColor);
			bufferGraphics.fillRect(0, yOffset, bufferWidth, headerHeight);
			bufferGraphics.setFont(titleFont);
			bufferGraphics.setColor(titleColor);
			bufferGraphics.drawString("Billing Details", bufferWidth / 2, yOffset + 1, Graphics.HCENTER | Graphics.TOP);
			yOffset += headerHeight;

			bufferGraphics.setFont(itemFont);

			if (entries != null && entries.size() > 0) {
				// 在离屏缓冲区上绘制所有目录项
				for (int i = scrollOffset; i < itemCount; i++) {
					// 绘制ID和歌曲标题
					bufferGraphics.setColor(textColor);
					// Draws from scrollOffset onward; the break below ends the loop, not
					// visibleRows.
					ItemInfo info = (ItemInfo) entries.elementAt(i);
					// The number shown is 1-based: i = 0 is shown as Directory1.
					String text = "Directory" + (i + 1) + ":  ID:" + info.name;
					bufferGraphics.drawString(text, 10, yOffset, 0);
					yOffset += itemHeight + 1;

					// Long titles are shortened to fit 30 pixels less than the buffer width.
					text = TextUtils.ellipsize("Song Title:" + info.url, new Font2(itemFont), buffer.getWidth() - 30);
					bufferGraphics.drawString(text, 10, yOffset, 0);
					yOffset += itemHeight + 1;

					//显示价格
					text = "Price:" + info.rank + "Element";
					bufferGraphics.drawString(text, 10, yOffset, 0);
					yOffset += itemHeight + 1;

					//显示时间
					text = "Time:" + info.format;
					bufferGraphics.drawString(text, 10, yOffset, 0);
					yOffset += itemHeight + 1;

					// 绘制分隔线
					bufferGraphics.setColor(lightLineColor);
					bufferGraphics.drawLine(2, yOffset, bufferWidth - 4, yOffset);
					bufferGraphics.setColor(darkLineColor);
					bufferGraphics.drawLine(2, yOffset + 1, bufferWidth - 4, yOffset + 1);
					yOffset += 2;

					// 超出屏幕显示范围
					if (yOffset > bufferHeight) {
						// Stops after the entry whose bottom goes past the buffer, so the last
						// entry may be cut off.
						break;
					}
				}
			} else {
				// 显示计费记录为空
				bufferGraphics.setColor(textColor);
				bufferGraphics.setFont(itemFont);
				bufferGraphics.drawString("No billing records", 10, yOffset, 0);
			}
		}

		// Clears the whole canvas, including the bar area, before the buffer is copied over it.
		display.setColor(0x000000);
		display.fillRect(0, 0, getWidth(), getHeight());
		
		// 将离屏缓冲区内容画到画布上
		if (buffer != null) {
			display.drawImage(buffer, 0, 0, 0);
		}

		// 绘制底部选项条
		int barTop = getHeight() - 20;
		// The bar covers the 20 pixels below the buffer, with OK at its left edge.
		display.setColor(0x2222222);
		display.fillRect(0, barTop, getWidth(), 20);
		display.setColor(0xEEEEEE);
		display.setFont(itemFont);
		// 绘制OK字符(底部最左侧)
		display.drawString("OK", 4, barTop, 0);
	}

	/**
	 * Loads records first if needed, then compares each entry's name, which holds the task id; a
	 * null id gives false.
	 */
	public final boolean containsId(String id) {
		if (id == null) {
			return false;
		}
		loadRecords();
		if (entries != null && entries.size() > 0) {
			for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
				ItemInfo info = (ItemInfo) e.nextElement();
				if (id.equals(info.name)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The entry stays in memory even if the RMS write fails, and dirty is set either way, so
	 * saveToFile still writes it to the file. The record layout is UTF name, UTF url, short rank,
	 * UTF date, the same order loadRecords reads.
	 */
	public final synchronized void addItem(DownloadTask task) {		
		ItemInfo info = new ItemInfo(this);
		info.name = task.getId();
		info.url = task.getTitle();
		info.rank=task.getPrice();
		// The time column is the current date formatted with "-" separators.
		info.format=TextUtils.formatDate("-", false);
		entries.addElement(info);
		
		try {
			recordStore = RecordStore.openRecordStore("TTPod_CHECK", true);
			// 将目录项转换为bytes
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(info.name);
			dos.writeUTF(info.url);
			dos.writeShort(info.rank);
			dos.writeUTF(info.format);
			
			byte[] itemData = baos.toByteArray();
			
			// Appends a new record; this class never deletes any, so record ids stay 1 to n.
			recordStore.addRecord(itemData, 0, itemData.length);
			dos.close();
			baos.close();
			
		} catch (Exception ex) {
			Logger.log("addCheckItem:" + ex.getMessage(), false);
			ex.printStackTrace();
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex) {}
			dirty = true;
		}
	}
	
	// 加载计费记录列表, RMS为空时从文件恢复并重建RMS
	private void loadRecords() {
		if (loaded) return;

		try {
			// Opened without create, so a missing store throws RecordStoreNotFoundException and
			// leaves entries empty for the file restore below.
			recordStore = RecordStore.openRecordStore("TTPod_CHECK", false);
			int recordNumber = recordStore.getNumRecords();

			// Cleared before reading so the records are not added to entries twice.
			entries.removeAllElements();

			// Records are read by id from 1 to getNumRecords, which relies on ids being
			// contiguous.
			for (int i = 1; i <= recordNumber; i++) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(i)));

				ItemInfo info = new ItemInfo(this);
				info.name = dis.readUTF();
				info.url = dis.readUTF();
				info.rank = dis.readShort();
				info.format = dis.readUTF();

				entries.addElement(info);
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreNotFoundException ex) {
			ex.printStackTrace();
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreNotOpenException ex2) {
			} catch (RecordStoreException ex2) {}
		} catch (Exception ex) {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreNotOpenException ex2) {
			} catch (RecordStoreException ex2) {}
		} finally {
			// An empty list after reading RMS triggers a restore from the file; restored entries
			// are written back in the RMS layout so the next load reads them from RMS.
			if (entries == null || entries.size() == 0) {
				loadFromFile();
				if (entries != null && entries.size() > 0) {
					try {
						recordStore = RecordStore.openRecordStore("TTPod_CHECK", true);

						for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
							// 将目录项转换为bytes
							ItemInfo info = (ItemInfo) e.nextElement();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							dos.writeUTF(info.name);
							dos.writeUTF(info.url);
							dos.writeShort(info.rank);
							dos.writeUTF(info.format);

							byte[] itemData = baos.toByteArray();
							recordStore.addRecord(itemData, 0, itemData.length);
							dos.close();
							baos.close();
						}

						recordStore.closeRecordStore();
					} catch (Exception ex) {
						Logger.log("rebuild CheckManage to RMS:" + ex.getMessage(), false);
						ex.printStackTrace();
						try {
							recordStore.closeRecordStore();
						} catch (RecordStoreNotOpenException ex2) {
						} catch (RecordStoreException ex2) {}
					}
				}
			}
			loaded = true;
		}
	}

	// 从文件读取计费记录列表
	private void loadFromFile() {
		// File layout: an int header that must equal the value saveToFile writes, an int count,
		// then per entry three encoded UTF strings and a short. A missing file or wrong header
		// leaves entries unchanged; an IOException partway keeps the entries read so far.
		FileConnection fc = null;
		DataInputStream dis = null;
		try {
			fc = (FileConnection) Connector.open(Settings.rootPath + "data/" + "CheckList.db");
			if (fc.exists()) {
				dis = fc.openDataInputStream();
				if (dis.readInt() == 1123089) {
					int count = dis.readInt();
					if (entries == null) {
						entries = new Vector();
					}

					entries.removeAllElements();
					for (int i = 0; i < count; ++i) {
						ItemInfo info = new ItemInfo(this);
						info.name = TextUtils.shiftDecode(dis.readUTF());
						info.url = TextUtils.shiftDecode(dis.readUTF());
						info.rank = dis.readShort();
						info.format = TextUtils.shiftDecode(dis.readUTF());
						entries.addElement(info);
					}
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception ex) {}
			}
			if (fc != null) {
				try {
					fc.close();
				} catch (Exception ex) {}
			}
		}
	}

	// 保存计费记录列表
	public final void saveToFile() {
		// Writes only when new records exist and the list is non-empty. If makeDirs fails, dirty
		// stays set for a later try; after an IOException, dirty is still cleared.
		if (dirty && entries != null && entries.size() > 0) {
			if (!FileUtil.makeDirs(Settings.rootPath + "data/")) {
				return;
			}

			FileConnection fc = null;
			DataOutputStream dos = null;
			int size = entries.size();
			try {
				fc = (FileConnection) Connector.open(Settings.rootPath + "data/" + "CheckList.db");
				// An existing file is truncated so the whole list replaces its old contents.
				if (!fc.exists()) {
					fc.create();
				} else {
					fc.truncate(0);
				}

				dos = fc.openDataOutputStream();
				dos.writeInt(1123089);
				dos.writeInt(size);

				for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
					final ItemInfo info = (ItemInfo) e.nextElement();
					// Strings are encoded with shiftEncode here and reversed by shiftDecode in
					// loadFromFile; RMS records stay plain.
					dos.writeUTF(TextUtils.shiftEncode(info.name));
					dos.writeUTF(TextUtils.shiftEncode(info.url));
					dos.writeShort(info.rank);
					dos.writeUTF(TextUtils.shiftEncode(info.format));
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				if (dos != null) {
					try {
						dos.close();
					} catch (Exception ex) {}
				}
				if (fc != null) {
					try {
						fc.close();
					} catch (Exception ex) {}
				}
			}
			dirty = false;
		}
	}
}
