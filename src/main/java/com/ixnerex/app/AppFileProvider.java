/*
 * Serves files from the apk subfolder of the app's external files directory as read-only
 * descriptors, and reports the Android package MIME type for any Uri. Query, insert, delete and
 * update do nothing and return null or 0.
 */
package com.ixnerex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** 只读提供外部文件目录 apk/ 下的安装包文件。 */
public class AppFileProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment is used, so a Uri whose path is /x/y.apk opens y.apk.
        String name = uri.getLastPathSegment();
        // 文件名不得跳出 apk 目录
        if (name != null && (name.contains("/") || name.contains("\\") || name.equals(".."))) {
            throw new FileNotFoundException(name);
        }
        File dir = new File(getContext().getExternalFilesDir(null), "apk");
        // A Uri without a path segment opens update.apk. The mode argument is ignored, so writers
        // also get a read-only descriptor.
        File f = new File(dir, (name == null || name.length() == 0) ? "update.apk" : name);
        if (!f.exists()) throw new FileNotFoundException(f.getAbsolutePath());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] p, String sel, String[] sa, String so) { return null; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String sel, String[] sa) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String sel, String[] sa) { return 0; }
}
