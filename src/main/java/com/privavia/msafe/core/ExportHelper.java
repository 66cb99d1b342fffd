/*
 * Writes credentials into an app-private file named after the current time. TXT writes labelled
 * readable lines, and MSAFE writes one version-2 encoded line per credential. The helper can also
 * read a picked document back as lines, and it launches the picker (request code 2) and the share
 * chooser (request code 1) whose results the calling activity receives.
 */
package com.privavia.msafe.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import com.privavia.msafe.credentials.Credential;
import com.privavia.msafe.pro.R;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ExportHelper {
	/**
	 * The pattern uses hyphens so the name is a valid file name. Two exports within the same
	 * second get the same name, and the later one replaces the earlier file.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
	
	/**
	 * The filename is assigned before the file is opened, so it is returned even if opening or
	 * writing failed. In that case the error is shown as a toast instead of being thrown.
	 */
	public static String exportToFile(Activity activity,
			List<Credential> credentials, ExportFormat format) {
		PrintStream out = null;
		String filename = null;
		try {
			switch (format) {
			case TXT:
				filename = dateFormat.format(new Date()) + ".txt";
				out = new PrintStream(activity.openFileOutput(filename,
						Activity.MODE_PRIVATE));
				// The labels come from string resources, so TXT output follows the app language.
				// The notes label is printed next to getUrl().
				String service = activity.getString(R.string.service);
				String username = activity.getString(R.string.username);
				String password = activity.getString(R.string.password);
				String notes = activity.getString(R.string.notes);
	
				for (Credential c : credentials) {
					out.print(service + ": ");
					out.print(c.getTitle());
					out.print(" - ");
					out.print(username + ": ");
					out.print(c.getUsername());
					out.print(" - ");
					out.print(password + ": ");
					out.print(c.getPassword());
					out.print(" - ");
					out.print(notes + ": ");
					out.print(c.getUrl());
					out.print("\r\n");
				}
				break;
			case MSAFE:
				filename = dateFormat.format(new Date()) + ".msafe";
				out = new PrintStream(activity.openFileOutput(filename,
						Activity.MODE_PRIVATE));
	
				for (Credential c : credentials) {
					// Passing false for includeUrl leaves the url out of MSAFE lines. Each
					// encoding is a single NO_WRAP line, so the file holds exactly one credential
					// per line.
					String encoded = CredentialCodec.encodeVersion2(c, false);
					out.print(encoded);
					out.print("\r\n");
				}
	
				break;
			}
		} catch (Exception ex) {
			Toast.makeText(activity, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		} finally {
			// Closing the stream in finally releases the file whether or not writing threw.
			if (out != null) {
				out.close();
			}
		}
		return filename;
	}
	
	/**
	 * readLine strips the "\r\n" endings that exportToFile writes, so each list entry is one
	 * encoded credential. Bytes are read with the platform default charset.
	 */
	public static List<String> readLinesFromUri(Activity activity, Uri uri) throws IOException  {
		List<String> lines = new ArrayList<String>();
		InputStream inputStream = activity.getContentResolver().openInputStream(uri);
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		while((line = reader.readLine()) != null) {
			lines.add(line);
		}
		inputStream.close();
		return lines;
	}
	
	public static void pickFile(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		activity.startActivityForResult(intent, 2);
	}
	
	public static void shareFile(Activity activity, Uri fileUri, String mimeType) {
    	// A one-element list is sent through ACTION_SEND_MULTIPLE. The read-permission flag lets
    	// the receiving app open the content URI.
    	Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    	intent.setType(mimeType);
    	intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Parcelable>(Collections.singletonList(fileUri)));
    	intent.putExtra(Intent.EXTRA_SUBJECT, "MSafe");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.export)), 1);
	}
}
