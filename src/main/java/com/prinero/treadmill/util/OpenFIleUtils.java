package com.prinero.treadmill.util;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

public class OpenFIleUtils {

	/**
	 * The Intent that opens the file with the type its extension gives; an .apk opens the installer.
	 */
	public static Intent openFile(String filePath) {
		File file = new File(filePath);
		String name = file.getName();
		// With no dot, lastIndexOf gives -1 and the whole name becomes the extension. "Report.PDF"
		// gives "pdf".
		String end = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
		String type = end.equals("apk") ? "application/vnd.android.package-archive"
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Lets callers start it from a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type);
		return intent;
	}
}
