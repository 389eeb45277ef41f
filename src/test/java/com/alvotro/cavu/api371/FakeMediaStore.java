package com.alvotro.cavu.api371;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The media store for the tests (authority "media"): video rows kept in memory, queried by table
 * or item URI with any projection; an insert notifies the table URI, as the media scanner's does.
 */
public class FakeMediaStore extends ContentProvider {
	/** When the tests' videos were taken: 2024-05-01 12:30:00 UTC. */
	static final long TAKEN = 1714566600000L;
	private final List<ContentValues> rows = new ArrayList<>();

	public static void install() {
		Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
	}

	/** Adds the video file as the media scanner would and answers its item URI. */
	public static Uri add(File file, long taken, long durationMs, String resolution) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Video.Media.DATA, file.getPath());
		v.put(MediaStore.Video.Media.DATE_TAKEN, taken);
		v.put(MediaStore.Video.Media.DURATION, durationMs);
		v.put(MediaStore.Video.Media.RESOLUTION, resolution);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
	}

	/** A video file of size random bytes in the test's folder. */
	static File video(TemporaryFolder tmp, String name, int size) throws IOException {
		File f = tmp.newFile(name);
		byte[] b = new byte[size];
		new java.util.Random(size).nextBytes(b);
		Files.write(f.toPath(), b);
		return f;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(projection);
		boolean item = uri.getLastPathSegment().matches("\\d+");
		for (ContentValues r : rows) {
			if (item && r.getAsLong("_id") != ContentUris.parseId(uri)) continue;
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++) row[i] = r.get(projection[i]);
			c.addRow(row);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues r = new ContentValues(values);
		r.put("_id", rows.size() + 1);
		rows.add(r);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
