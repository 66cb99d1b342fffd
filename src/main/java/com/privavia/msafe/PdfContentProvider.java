/*
 * Content provider that hands out read-only descriptors for files in the app's files directory,
 * naming each file by the request URI's path, and reports application/pdf for URIs ending in .pdf.
 * openFile resolves the path, rejects anything outside that directory, and calls
 * SessionManager.clearFilesDir when the named file does not exist. Query, insert, update and
 * delete all throw. The Companion only forwards to the two static URI getters.
 */
package com.privavia.msafe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.privavia.msafe.core.SessionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PdfContentProvider extends ContentProvider {

   private static final String TAG = PdfContentProvider.class.getSimpleName();

   /**
    * Suffix-to-type table filled in the static block; getType scans it in HashMap order.
    */
   private static final HashMap<String, String> MIME_TYPES = new HashMap<>();
   private static final Uri PRO_CONTENT_URI = Uri.parse("content://com.privavia.msafe.pro/");
   private static final Uri CONTENT_URI = Uri.parse("content://com.privavia.msafe/");
   private static final String lastRequestedPath = null;

   public static final Companion Companion = new Companion(null);

   public static final Uri getProContentUri() {
      return PRO_CONTENT_URI;
   }

   public static final Uri getContentUri() {
      return CONTENT_URI;
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      throw new RuntimeException("Operation not supported");
   }

   /**
    * Returns the type for the first key in MIME_TYPES that the URI string ends with, or null
    * when none does.
    */
   @Override
   public String getType(Uri uri) {
      String path = uri.toString();
      for (String extension : MIME_TYPES.keySet()) {
         // The false argument makes the match case-sensitive, so a URI ending in .PDF gets null.
         if (StringsKt.endsWith(path, extension, false)) {
            return MIME_TYPES.get(extension);
         }
      }
      return null;
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      throw new RuntimeException("Operation not supported");
   }

   @Override
   public boolean onCreate() {
      return true;
   }

   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      ParcelFileDescriptor result = null;
      String token = uri.getPath();
      Log.d(TAG, "Token requested");
      File filesDir = getContext().getFilesDir();
      // A path such as /doc.pdf is resolved as a child of filesDir.
      File pdfFile = new File(filesDir, token);
      // Checked before the existence test, so a path such as /../x is refused before exists or
      // open runs.
      if(!isInsideDir(filesDir, pdfFile)) {
         throw new FileNotFoundException(uri.getPath());
      }
      if(pdfFile.exists()) {
         if(!Intrinsics.areEqual(token, lastRequestedPath)) {
            // Opened read-only whatever mode the caller asked for.
            result = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
         } else {
            Log.e(TAG, "Double request? Ignore!");
         }
      } else {
         Log.e(TAG, "Possible security breach! Deleting all files!");
         SessionManager.clearFilesDir();
      }

      // Every case that leaves result null, including the missing-file case after clearing, ends
      // in FileNotFoundException.
      if(result == null) {
         throw new FileNotFoundException(uri.getPath());
      } else {
         return result;
      }
   }

   /**
    * Compares canonical paths, so .. segments and symbolic links are resolved first; the appended
    * separator stops a sibling such as files2 from passing for files, and the directory itself
    * does not count as inside. A failed resolution counts as outside.
    */
   private static boolean isInsideDir(File baseDir, File file) {
      try {
         String basePath = baseDir.getCanonicalPath();
         String filePath = file.getCanonicalPath();
         return filePath.startsWith(basePath + File.separator);
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      throw new RuntimeException("Operation not supported");
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      throw new RuntimeException("Operation not supported");
   }

   static {
      MIME_TYPES.put(".pdf", "application/pdf");
   }

   public static final class Companion {
      public final Uri getProContentUri() {
         return PdfContentProvider.getProContentUri();
      }

      public final Uri getContentUri() {
         return PdfContentProvider.getContentUri();
      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
