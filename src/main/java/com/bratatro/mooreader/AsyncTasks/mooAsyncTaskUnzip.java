/*
 * Extracts a book's zip archive from app storage into a book directory, reporting percent progress
 * to a TextView and a success flag to the delegate. doInBackground counts the entries with
 * ZipFile, then streams them with ZipInputStream, creating directories and writing each file.
 * publishProgress hands the percentage to onProgressUpdate on the UI thread. On any exception the
 * partly written book directory is removed and false is returned.
 */
package com.bratatro.mooreader.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponseUnzip;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Utils.Tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class mooAsyncTaskUnzip extends AsyncTask<Object, Integer, Boolean> {
	mooAsyncResponseUnzip delegate = null;
	private MooDefine define = MooDefine.getInstance();
	MooBookItem currentBook;
	TextView progressTextView;
	Context context;
    protected static final String TAG = "mooAsyncTaskUnzip";
	/**
	 * Counts file entries written so far; directory entries do not increase it.
	 */
	int progress;

	public mooAsyncTaskUnzip(mooAsyncResponseUnzip delegate) {
		this.delegate = delegate;
	}

	@Override
	protected Boolean doInBackground(Object... param) {
		context = (Context) (param[0]);
		currentBook = (MooBookItem) (param[1]);
		progressTextView = (TextView) (param[2]);

		Boolean Succeed;
		ZipInputStream zis = null;
		FileOutputStream fout = null;

		try {
            Log.d(TAG, "doInBackground: "+context.getFilesDir()+"/"+ currentBook.EpubFile);
            ZipFile zipFile = new ZipFile(context.getFilesDir()+"/"+ currentBook.EpubFile);
            // The total comes from a separate ZipFile pass because ZipInputStream cannot report
            // how many entries there are.
            int entryTotal = zipFile.size();
            zipFile.close();
            InputStream is = new FileInputStream(context.getFilesDir() + "/"+ currentBook.EpubFile);
            zis = new ZipInputStream(new BufferedInputStream(is));

            byte[] buffer = new byte[1024];

            Log.d(TAG, "doInBackground: "+context.getFilesDir()+"/"+ currentBook.BookFile);
            File epub = new File(context.getFilesDir() + "/"+ currentBook.BookFile);
            if(!epub.exists())
                epub.mkdirs();
            // This canonical path with a trailing separator is the prefix that every extracted
            // path must keep. An entry named ../x resolves outside it and aborts extraction
            // through the IOException below.
            String bookDirPath = epub.getCanonicalPath() + File.separator;

            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                File fmd;

                if (ze.isDirectory()) {
                    fmd = new File(context.getFilesDir() + "/"+currentBook.BookFile, filename);
                    if (!fmd.getCanonicalPath().startsWith(bookDirPath))
                        throw new IOException("Entry outside book directory: " + filename);
                    fmd.mkdirs();
                    continue;
                }
                fmd = new File(context.getFilesDir() + "/"+currentBook.BookFile, filename);
                if (!fmd.getCanonicalPath().startsWith(bookDirPath))
                    throw new IOException("Entry outside book directory: " + filename);
                if(MooDefine.DEBUG)Log.d(TAG, "Unzipping" + fmd.getParentFile().getPath());
                String parentDir = fmd.getParentFile().getPath();
                File newFile = new File(parentDir);
                // Creates parent folders for files whose directory entries are absent or appear
                // later in the archive.
                newFile.mkdirs();
                progress++;
                // Integer division happens before widening to double: the 3rd file of 8 entries
                // gives 300/8 = 37. entryTotal also counts directory entries, so the last value
                // can stay below 100.
                double d = progress * 100 / entryTotal;
                publishProgress((int) d);
                fout = new FileOutputStream(fmd);

                int count;
                while ((count = zis.read(buffer)) != -1){
                    fout.write(buffer, 0, count);
                }
                fout.close();
                zis.closeEntry();
            }
            zis.close();
            Succeed = true;
        } catch (Exception e) {
            Succeed = false;
            Tools.closeQuietly(fout);
            Tools.closeQuietly(zis);
            // remove the partially extracted book
            try{
                File epub = new File(context.getFilesDir(), currentBook.BookFile);
                if(epub.exists())
                    deleteRecursive(epub);
            }catch(Exception ee){
            }
        }
		return Succeed;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		delegate.onTaskComplete(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
        if(MooDefine.DEBUG)Log.d(TAG, "Unzip Progress"+values[0]);
		// Runs on the UI thread, so the TextView can be touched here; values[0] is the percentage
		// sent by publishProgress.
		progressTextView.setText("書籍初始中...("+values[0]+" %)");
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Deletes a file, or a directory with everything beneath it, without checking whether each
	 * delete succeeded. Each child is deleted before recursing into it. A non-empty child
	 * directory refuses that first delete and is removed by the recursive call once it is emptied.
	 */
	public void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				{
                    child.delete();
                    deleteRecursive(child);
                }
		fileOrDirectory.delete();
	}

}
