/*
 * Writes a stored playlist back to its file in the format its extension picks. savePlaylist reads
 * the playlist's path and stored mtime from the playlists table, opens the target either as a
 * plain File or as a descriptor from SafUtils, and calls writePlaylist only when the stored mtime
 * is newer than the target's time. writePlaylist queries the entries in sort order and hands the
 * cursor to one writer for m3u8, m3u, wpl or pls. Each writer turns entry paths under the
 * playlist's directory into relative ones. After a successful write, the file's new modified time
 * is stored back as mtime.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Locale;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.xmlpull.v1.XmlSerializer;

/**
 * Helper for writing playlists
 */
public final class PlaylistSavingHelper {

	/**
	 * Returns the path written, or null when the row has no path, the target can't be opened, the
	 * stored mtime is not newer, or writing fails.
	 */
	@Nullable
	public static String savePlaylist(Context ctx, @NonNull SQLiteDatabase db, long id) {
        String path = null;
        int currentMtime = 0;

        // A missing row leaves path null and currentMtime 0, so nothing is written.
        Cursor c = db.rawQuery("SELECT playlists.playlist_path, mtime FROM playlists WHERE _id=?", new String[] {Long.toString(id)});
        if (c != null) {
            try {
                if (c.moveToFirst()) {
					path = c.getString(0);
					currentMtime = c.getInt(1);
				}
            } finally {
                c.close();
            }
        }

        if (!UiUtils.isNullOrEmpty(path)) {
        	path = UiUtils.nonNull(path);

        	File file = null;
        	ParcelFileDescriptor pfd = null;
        	long[] modifiedAt = null;
        	// The value -1 stays only when a plain File is writable, so the mtime check below then
        	// passes for any stored mtime of zero or more.
        	int nowSec = -1;
        	// Relative paths are opened only through SafUtils, and the document's current modified
        	// time in milliseconds becomes nowSec in seconds.
        	if(SafUtils.isRelativePath(path)) {
        		pfd = SafUtils.openDescriptor(ctx, path, "w");
        		if(pfd == null) {
        			return null;
        		}
        		nowSec = (int)(SafUtils.getDocumentLastModified(ctx, path)/1000);
        	} else {
        		file = new File(path);
				if(!file.canWrite()) {
					file.setWritable(true); // try to get write perms
				}
       	    	// If the File still isn't writable, SafUtils opens the full path and reports its
       	    	// modified time in modifiedAt; file is cleared so the writers use the descriptor
       	    	// instead.
       	    	if(!file.canWrite()) { // fall back to SAF access even for full path
        	            modifiedAt = new long[1];
       	                pfd = SafUtils.openFileForWrite(ctx, path, "w", modifiedAt);
        	            nowSec = (int)(modifiedAt[0]/1000);
                        file = null;
       	    	}
        	}

			if(pfd == null && file == null) {
				Log.e("PlaylistSavingHelper", "savePlaylist can't open=" + path);
			} else {
				try {
					// Writes only when the stored mtime is newer than the target's time: stored
					// 1700 against a file at 1650 writes, while stored 1650 against 1700 skips and
					// returns null.
					if(currentMtime > nowSec) {
						if(writePlaylist(db, id, path, file, pfd)) {
							if(pfd != null) {
								// The time is read again after writing so the stored mtime matches
								// the file, and a later call without a newer stored mtime skips
								// the write.
								nowSec = (int)(SafUtils.getDocumentLastModified(ctx, path)/1000);
							} else if(file != null) {
								nowSec = (int)(file.lastModified()/1000);
							}
							db.execSQL("UPDATE playlists SET mtime=? WHERE _id=?", new String[] {Long.toString(nowSec), Long.toString(id)});
							return path;
						}
					}
				} finally {
					// The descriptor is closed on every path out of the try, including the early
					// return after a successful write.
					if(pfd != null) {
						try {
							pfd.close();
						} catch (IOException ignored) {
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Needs a File or a descriptor, or it throws IllegalArgumentException; any other failure,
	 * including an empty or unknown extension or an exception while writing, returns false.
	 */
	public static boolean writePlaylist(@NonNull SQLiteDatabase db, long id, @NonNull String path, @Nullable File file, @Nullable ParcelFileDescriptor pfd) {
		if(file == null && pfd == null) {
			throw new IllegalArgumentException();
		}
	    String ext = DataUtils.getExtensionWithoutDot(path);
		// Lowercasing with Locale.ROOT lets "LIST.M3U8" match the m3u8 case whatever the device
		// locale.
		ext = ext.toLowerCase(Locale.ROOT);
		if(ext.length() == 0) {
			return false;
		}
		boolean written = false;
		try {
			// Each row gives the full path (folder path joined to file name), the title tag and
			// the duration, ordered by the playlist's sort column.
			String query = "SELECT folders.path||folder_files.name, folder_files.title_tag, folder_files.duration FROM playlist_entries " +
					    		  "INNER JOIN folder_files ON folder_files._id=folder_file_id " +
					    		  "INNER JOIN folders ON folders._id=folder_files.folder_id " +
					    		  "WHERE playlist_id=? ORDER BY sort";
			Cursor c = db.rawQuery(query, new String[] {Long.toString(id)});
			if(c != null) {
				try {
					// Entries whose path starts with this directory are written relative to it by
					// every writer.
					String dirPrefix = UiUtils.assertNonNull(DataUtils.getDirectoryPart(path));
					switch (ext) {
						case "m3u8":
							// m3u8 is always written as UTF-8, while plain m3u uses the default
							// charset from Charsets.
							written = writeM3u(file, pfd, c, dirPrefix, true);
							break;
						case "m3u":
							written = writeM3u(file, pfd, c, dirPrefix, false);
							break;
						case "wpl":
							written = writeWpl(file, pfd, c, dirPrefix);
							break;
						case "pls":
							written = writePls(file, pfd, c, dirPrefix);
							break;
						default:
							Log.e("PlaylistSavingHelper", "invalid playlist ext=" + ext + " for=" + file);
							written = false;
							break;
					}
				} finally {
					c.close();
				}
			}
	    } catch (Exception e) {
	        Log.e("PlaylistSavingHelper", "", e);
	        written = false;
	    }
		return written;
	}

	/**
	 * Writes one path per line with CRLF endings and skips rows with a null or empty path. The
	 * prefix match ignores case, so with dirPrefix "/Music/" the entry "/music/a.mp3" becomes
	 * "a.mp3", while paths outside that directory are written in full.
	 */
	private static boolean writeM3u(@Nullable File file, @Nullable ParcelFileDescriptor pfd,
									@NonNull Cursor c, @NonNull String dirPrefix, boolean utf8) {
        OutputStreamWriter out = null;
		final int dirLen = dirPrefix.length();
        try {
        	Charset charset;
        	if(utf8) {
        		charset = Charsets.UTF8;
        	} else {
				charset = Charsets.getDefaultCharset();
			}
        	out = new OutputStreamWriter(file != null ? new FileOutputStream(file) : new FileOutputStream(UiUtils.assertNonNull(pfd).getFileDescriptor()), charset);
        	while(c.moveToNext()) {
				String p = c.getString(0);
				if(UiUtils.isNullOrEmpty(p)) {
					continue;
				}
				if(p.regionMatches(true, 0, dirPrefix, 0, dirLen)) {
					p = p.substring(dirLen, p.length());
				}
        	    out.write(p);
        	    out.write("\r\n");
        	}
        	out.close();
        	return true;
        } catch (IOException e) {
        	Log.e("PlaylistSavingHelper", "", e);
        } finally {
        	if(out != null) {
        		try {
					out.close();
        		} catch (IOException e) {
        			Log.e("PlaylistSavingHelper", "", e);
        		}
        	}
        }
        return false;
	}

	/**
	 * Writes a PLS file: a [playlist] header, then FileN, TitleN and LengthN lines per entry, then
	 * NumberOfEntries and Version=2.
	 */
	private static boolean writePls(@Nullable File file, @Nullable ParcelFileDescriptor pfd,
									@NonNull Cursor c, @NonNull String dirPrefix) {
	    OutputStreamWriter out = null;
		final int dirLen = dirPrefix.length();
	    try {
        	Charset charset = Charsets.UTF8;
	        String nOfM_name = "NumberOfEntries=";
	        out = new OutputStreamWriter(file != null? new FileOutputStream(file) : new FileOutputStream(UiUtils.assertNonNull(pfd).getFileDescriptor()), charset);
	        out.write("[playlist]\r\n");
	        int i = 0;
	        while(c.moveToNext()) {
				String p = c.getString(0);
				if(UiUtils.isNullOrEmpty(p)) {
					continue;
				}
				if(p.regionMatches(true, 0, dirPrefix, 0, dirLen)) {
					p = p.substring(dirLen, p.length());
				}
	            // i counts only entries actually written, so skipped rows leave no gaps in the
	            // numbering, and its final value becomes NumberOfEntries.
	            i++;
	            String idx = Integer.toString(i);
	            out.write("File");
	            out.write(idx);
	            out.write("=");
	            out.write(p);
	            out.write("\r\n");
	            out.write("Title");
	            out.write(idx);
	            out.write("=");
	            // A null title is written as an empty value.
	            out.write(c.isNull(1) ? "" : c.getString(1));
	            out.write("\r\n");
	            out.write("Length");
	            out.write(idx);
	            out.write("=");
	            // The duration is divided by 1000 and truncated, so 215500 gives 215.
	            int durationSec = c.getInt(2)/1000;
	            out.write(Integer.toString(durationSec));
	            out.write("\r\n");
	        }
	        out.write(nOfM_name);
	        out.write(Integer.toString(i));
	        out.write("\r\n");
	        out.write("Version=2\r\n");
	        out.close();
	        return true;
	    } catch (IOException e) {
	    	Log.e("PlaylistSavingHelper", "", e);
	    } finally {
	    	if(out != null) {
	    		try {
					out.close();
		    	} catch (IOException e) {
					Log.e("PlaylistSavingHelper", "", e);
		    	}
	    	}
	    }
		return false;
	}

    /** Writes the playlist as WPL (SMIL XML) */
	private static boolean writeWpl(@Nullable File file, @Nullable ParcelFileDescriptor pfd,
									@NonNull Cursor c, @NonNull String dirPrefix) {
	    OutputStreamWriter out = null;
		final int dirLen = dirPrefix.length();

	    Charset charset = Charsets.UTF8;
	    XmlSerializer serializer = Xml.newSerializer();
	    try {
	        out = new OutputStreamWriter(file != null? new FileOutputStream(file) : new FileOutputStream(UiUtils.assertNonNull(pfd).getFileDescriptor()), charset);

	        try {
	            // Indentation is optional; if the serializer rejects the feature, the error is
	            // logged and output continues unindented.
	            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	        } catch (Exception e) {
				Log.e("PlaylistSavingHelper", "", e);
			}
	        serializer.setOutput(out);
	        // The XML has a smil root, a head holding one meta tag, and a body whose seq lists one
	        // media element per entry with its relative or full path in src.
	        serializer.startDocument("UTF-8", true);
	        serializer.startTag("", "smil");
	        serializer.startTag("", "head");
	        serializer.startTag("", "meta");
	        serializer.attribute("", "IsNetworkFeed", "FALSE");
	        serializer.endTag("", "meta");
	        serializer.endTag("", "head");
	        serializer.startTag("", "body");
	        serializer.startTag("", "seq");
	        while(c.moveToNext()) {
				String p = c.getString(0);
				if(UiUtils.isNullOrEmpty(p)) {
					continue;
				}
				if(p.regionMatches(true, 0, dirPrefix, 0, dirLen)) {
					p = p.substring(dirLen, p.length());
				}
	            serializer.startTag("", "media");
	            serializer.attribute("", "src", p);
	            serializer.endTag("", "media");
	        }
	        serializer.endTag("", "seq");
	        serializer.endTag("", "body");
	        serializer.endTag("", "smil");
	        serializer.endDocument();
	        out.close();
	        return true;
	    } catch (IOException e) {
	    	Log.e("PlaylistSavingHelper", "", e);
	    } finally {
	    	if(out != null) {
	    		try {
					out.close();
		    	} catch (IOException e) {
					Log.e("PlaylistSavingHelper", "", e);
			    }
	    	}
	    }
		return false;
	}

}
