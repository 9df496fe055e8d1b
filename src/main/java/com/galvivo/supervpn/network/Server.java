/*
 * Saves a remote page to a fixed file in the app's external downloads folder by copying it in 1 KB
 * chunks, and returns that file.
 */
package com.galvivo.supervpn.network;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class Server {
	/**
	 * Copies the URL's content to myip.html in the app's own download folder and returns that
	 * file, or null when the copy failed. Failures are logged.
	 */
	public static File downloadFileByUrl(Context context, String fileUrl) {

		InputStream in = null;
		OutputStream out = null;
		// The name is fixed, so each call overwrites the previous download.
		File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "myip.html");

		try {
			URL url=new URL(fileUrl.replace(" ", "%20"));
			in = url.openStream();
			// The parent folder is created first because FileOutputStream fails when the folder is
			// missing.
			File dir = file.getParentFile();
			if (!dir.exists())
				dir.mkdirs();
			out = new FileOutputStream(file);

			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			while ((bytesRead = in.read(buffer, 0, buffer.length)) >= 0) {
				out.write(buffer, 0, bytesRead);
			}
			out.flush();
		} catch (Exception e) {
			Log.e("DownloadPdf->write", e.getMessage(), e);
			// After a failure, a partly written file stays on disk; callers see only the null.
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return file;
	}
}
