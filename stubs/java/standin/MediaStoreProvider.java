package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media store under the test host, whose own provider refuses the _data
 * column that the tone screens insert. It keeps the inserted rows, hands back their Uris and
 * answers each row's MIME type (RingtoneManager asks for it). The tests register it for
 * MediaStore.AUTHORITY.
 */
public class MediaStoreProvider extends ContentProvider {
	public final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public String getType(Uri uri) {
		int row = (int) ContentUris.parseId(uri) - 1;
		return row >= 0 && row < rows.size() ? rows.get(row).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
