/*
 * Serves one downloaded APK from the app cache directory to the package installer through a
 * content URI. file() gives the path that a download writes to, and uri() builds the address that
 * is handed out. openFile() opens that same file read-only. query, insert, delete and update do
 * nothing, so the provider exposes no table.
 */
package com.rensalin.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 把 Updater 下載好的那一個 APK 以唯讀方式交給系統安裝程式（content://，不公開，靠 read grant）。
 */
public class ApkProvider extends ContentProvider {
    private static final String NAME = "rensalin.apk";

    /** Updater 下載時寫入的位置。 */
    static File file(Context c) {
        return new File(c.getCacheDir(), NAME);
    }

    /** 交給 ACTION_VIEW 的位址；authority 與 manifest 相同（套件名稱 + ".apk"）。 */
    static Uri uri(Context c) {
        // The authority is the package name plus ".apk", and the single path segment is NAME,
        // which is the segment openFile accepts.
        return new Uri.Builder().scheme("content").authority(c.getPackageName() + ".apk").appendPath(NAME).build();
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri u) { return "application/vnd.android.package-archive"; }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        // Only the one APK is served, and only for reading.
        if (!NAME.equals(u.getLastPathSegment()) || !"r".equals(mode)) throw new FileNotFoundException(u.toString());
        // The file is opened again on each call, so a newer download is what gets served; if the
        // file is absent, ParcelFileDescriptor.open throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }

    @Override
    public Uri insert(Uri u, ContentValues v) { return null; }

    @Override
    public int delete(Uri u, String s, String[] a) { return 0; }

    @Override
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
