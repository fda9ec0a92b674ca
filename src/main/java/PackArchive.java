/*
 * Reads a packed resource archive. The constructor parses the header into the stored title and a
 * table from lowercased entry name to {start offset, length}. readEntry reopens the archive with
 * SkinLoader, skips to an entry's start and reads its bytes. extractFiles copies each entry into
 * files under the target path plus the title. If the resource cannot be opened, path, index and
 * title stay null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class PackArchive
{
	private String title;
	private String path;
	private Hashtable index;
	public final String getTitle()
	{
		return this.title;
	}
	public final byte[] readEntry(String fileName)
	{
		try
		{
			// A null name, an unknown name and any read failure all end as a RuntimeException
			// carrying the cause's text, so callers see no checked exception.
			if (fileName == null)
				throw new IOException();
			int[] offset;
			// Lookup uses the lowercased name, as parseHeader stored the keys that way.
			if ((offset = (int[])this.index.get(fileName.toLowerCase())) != null)
			{
				InputStream in = SkinLoader.openResource(this.path);
				try 
				{
					long n = offset[0], k;
					// skip may answer 0 before the end: a byte read then moves on, and the end fails.
					while (n > 0) {
						if ((k = in.skip(n)) <= 0 && (k = in.read()) >= 0) k = 1;
						if (k < 0) throw new IOException();
						n -= k;
					}
					byte[] bytes = new byte[offset[1]];
					new DataInputStream(in).readFully(bytes);
					return bytes;
				} catch(Exception e)
				{
					throw new IOException();
				} finally 
				{
					in.close();
				}
			}
			throw new IOException();
		} catch (Throwable t)
		{
			throw new RuntimeException(t.toString());
		}
	}

	public PackArchive(String path) throws IOException {
		this.title = null;
		this.path = null;
		this.index = null;
		InputStream fs;
		if((fs= SkinLoader.openResource(path)) == null)
			return;
		this.path = path;
		this.parseHeader(fs);
		fs.close();
	}
	
	private void parseHeader(final InputStream fs) throws IOException{
		// The whole header, name table included, must fit in these first 16784 bytes; the read
		// loop stops early only at end of stream.
		final byte[] buff = new byte[16784];
		int got = 0, n;
		while (got < buff.length && (n = fs.read(buff, got, buff.length - got)) > 0) got += n;
		// header must start with the bytes 'T' 'P' 'A' 'K'
		if (buff[0] != 84 || buff[1] != 80 ||buff[2] != 65  || buff[3] != 75) {
			throw new IOException("NOT TSK FORMATION");
		}
		// Fields are little-endian. The int at 16, plus 20, locates the offset table, and the
		// title's byte length sits at 20 with its bytes from 24.
		final int metaPos = readInt(buff, 16) + 20;
		this.title = BufferedInput.bytesToString(buff, 24, readInt(buff, 20));
		// The table's first int is its size in bytes, so >> 2 gives the number of ints that
		// follow.
		final int[] metaBlock = new int[readInt(buff, metaPos) >> 2];
		int pos = metaPos + 4;
		for (int i = 0; i < metaBlock.length; ++i) {
			metaBlock[i] = readInt(buff, pos);
			pos += 4;
		}
		this.index = new Hashtable();
		// Ints come in pairs whose second is an entry's data offset. Each length is the next
		// pair's offset minus its own, so the last pair only closes the one before. {0, 100, 12,
		// 160, 24, 400} gives offsets 100 and 160, lengths 60 and 240, and name records 12 bytes
		// apart.
		for (int j = 0; j < metaBlock.length - 2; j = j+2) {
			final int[] offset = { metaBlock[j + 1], metaBlock[j + 3] - metaBlock[j + 1] };
			int strLen; 
			// Names longer than 256 bytes are not indexed.
			if ((strLen= readInt(buff, pos)) <= 256) {
				final String resourcename = BufferedInput.bytesToString(buff, pos + 4, strLen);
				pos += metaBlock[j + 2] - metaBlock[j];
				if (resourcename != null) {
					this.index.put(resourcename.toLowerCase(), offset);
				}
			}
		}
	}
	
	/**
	 * Splits on both '/' and '\\' and flags any segment that is "..", plain or with either dot
	 * percent-encoded, so "pack/a/../b" gives true.
	 */
	private static boolean hasParentSegment(final String name) {
		final String lower = name.toLowerCase();
		final int len = lower.length();
		int start = 0;
		for (int i = 0; i <= len; ++i) {
			if (i == len || lower.charAt(i) == '/' || lower.charAt(i) == '\\') {
				final String seg = lower.substring(start, i);
				if (seg.equals("..") || seg.equals("%2e%2e") || seg.equals(".%2e") || seg.equals("%2e.")) {
					return true;
				}
				start = i + 1;
			}
		}
		return false;
	}
	
	/**
	 * Little-endian: the bytes 01 02 00 00 read as 513.
	 */
	private static int readInt(final byte[] buff, final int offset) {
		return (buff[offset] & 0xFF) | ((buff[offset + 1] & 0xFF) << 8) | ((buff[offset + 2] & 0xFF) << 16) | ((buff[offset + 3] & 0xFF) << 24);
	}
	
	public final int extractFiles(final String tgtPath) {
		final String tgtFile = new StringBuffer(String.valueOf(tgtPath)).append(this.title).toString();
		int result = 1;
		final Enumeration keys = this.index.keys();
		while (keys.hasMoreElements()) {
			final String resourceName = (String)keys.nextElement();
			final int[] offset = (int[])this.index.get(resourceName);
			// The title is checked together with the name, since both become part of the output
			// path.
			if (hasParentSegment(this.title + "/" + resourceName)) {
				continue;
			}
			// Every entry lands under the pack's folder; a name without a leading '/' gets one.
			String realFileName = resourceName;
			if (!resourceName.startsWith("/")) {
				realFileName = "/" + realFileName;
			}
			realFileName = new StringBuffer(String.valueOf(tgtFile)).append(realFileName).toString();
			try {
				final InputStream fs = Connector.openInputStream(this.path);
				final byte[] buff = new byte[16784];
				// The archive is reopened for each entry and read up to its start offset in
				// buffer-sized chunks; reaching the end first counts as a failure.
				int limit = offset[0], got;
				while (limit > 0) {
					if ((got = fs.read(buff, 0, (limit > 16784) ? 16784 : limit)) < 0) throw new IOException();
					limit -= got;
				}
				int fileSize = offset[1];
				FileUtil.makeParentDirs(realFileName);
				final FileConnection fc;
				// An existing file is deleted and recreated so no old bytes remain past the new
				// end.
				if ((fc = (FileConnection)Connector.open(realFileName)).exists()) {
					fc.delete();
				}
				fc.create();
				final OutputStream os = fc.openOutputStream();
				while (fileSize > 0) {
					final int len = fs.read(buff, 0, (fileSize > 16784) ? 16784 : fileSize);
					if (len <= 0) {
						break;
					}
					os.write(buff, 0, len);
					fileSize -= len;
				}
				fs.close();
				os.close();
				fc.close();
				// A stream that ends short of the entry's length counts as an I/O error.
				// Extraction stops at that entry and returns -3, and files already written are
				// kept; a full run returns 1.
				if (fileSize > 0) throw new IOException();
			}
			catch (IOException tsk) {
				result = -3;
				tsk.printStackTrace();
				return result;
			}
		}
		return result;
	}
}
