/*
 * Exercises MainActivity's import and export of show files under Robolectric, with each test
 * starting from StartActivityTest.startApp so the activity and a fresh storage directory come from
 * a real launch. Imports are driven by calling importFile, taking the chooser it started for a
 * result and answering it with receiveResult, passing a content URI that either FileProvider or
 * PickerProvider resolves. The fields main, storage and destination are set in the @Before method,
 * and every helper and test reads them, so they must be set before any other call. Exports are
 * checked by reading the shared stream back through the content resolver.
 */
package nl.dalvavia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Both document() and the export test use this authority, so getUriForFile only succeeds if
     * the app's FileProvider is registered under it.
     */
    static final String AUTHORITY = "org.dalvavia.cuety.fileprovider";

    /** A document provider as the system picker hands one in, naming each document by its path. */
    public static class PickerProvider extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // The single row carries only the display name, and getLastPathSegment decodes it, so
            // an encoded "../x.show" comes back as the literal name "../x.show".
            MatrixCursor cursor = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME });
            cursor.addRow(new Object[]{ uri.getLastPathSegment() });
            return cursor;
        }
        /**
         * The remaining operations answer nothing; the rejection test needs only the name that
         * query supplies.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /**
     * All three are reassigned before each test, so no state carries from one test to the next
     * except what lives in static caches.
     */
    MainActivity main;
    File storage;
    File destination;

    @Before
    public void startApp() throws Exception
    {
        // FileProvider caches its roots for the process, but each test gets new storage folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The map is static, hence get(null); clearing it makes getUriForFile rebuild its roots
        // against this test's storage directory instead of an earlier test's.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        main = StartActivityTest.startApp();
        storage = new File(StartActivity.getStorageDirectory());
        // Only the path of this folder is handed to importFile; the setup does not create it.
        destination = new File(storage, "imports");
    }

    /** A document under the storage directory, offered as a content URI the way a picker offers one. */
    Uri document(String name, String text) throws Exception
    {
        // Sources live under "picked", apart from the import folder, so assertions on destination
        // see only what the import wrote. A second call with the same name overwrites the same
        // source file.
        File file = new File(storage, "picked/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return FileProvider.getUriForFile(main, AUTHORITY, file);
    }

    /** Runs importFile as the native program calls it and answers the picker. */
    void pick(int resultCode, Uri picked)
    {
        main.importFile(destination.getPath());
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // A null pick sends no data Intent, which is how a cancelled picker answers.
        shadowOf(main).receiveResult(chooser, resultCode, picked == null ? null : new Intent().setData(picked));
    }

    @Test
    public void importCopiesPickedDocument() throws Exception
    {
        main.importFile(destination.getPath());
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("*/*", inner.getType());

        // The document's display name "x.show" becomes the file name under destination, and its
        // bytes are copied unchanged.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(document("x.show", "show bytes")));
        assertEquals("show bytes", Files.readString(new File(destination, "x.show").toPath()));
    }

    @Test
    public void exportSharesThroughFileProvider() throws Exception
    {
        File file = new File(storage, "out.show");
        Files.writeString(file.toPath(), "exported");
        main.exportFile(file.getPath());

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Export to...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Masking with both flags checks that read and write grants are both set, whatever other
        // flags the intent carries.
        assertEquals(grants, send.getFlags() & grants);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(AUTHORITY, uri.getAuthority());
        // Opening the stream through the resolver proves the shared URI resolves back to the
        // exported file.
        try (InputStream in = main.getContentResolver().openInputStream(uri))
        {
            assertEquals("exported", new String(in.readAllBytes()));
        }
    }

    @Test
    public void importRejectsUnsupportedEscapingAndCancelledPicks() throws Exception
    {
        // A ".txt" document is refused by its extension with a toast, and nothing reaches
        // destination.
        pick(Activity.RESULT_OK, document("notes.txt", "text"));
        assertEquals("Unsupported file extension", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(destination, "notes.txt").exists());

        Robolectric.setupContentProvider(PickerProvider.class, "picker");
        // Resolving "../x.show" against destination would land on storage/x.show, so the test
        // expects a failure toast and no file there.
        pick(Activity.RESULT_OK, Uri.parse("content://picker/" + Uri.encode("../x.show")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed"));
        assertFalse(new File(storage, "x.show").exists());

        // Resetting first makes the null check mean the cancelled pick showed no toast of its own.
        ShadowToast.reset();
        pick(Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());
        // File.list returns null for a missing directory, so this requires destination to exist
        // and be empty after all three rejected picks.
        assertArrayEquals(new String[0], destination.list());
    }

    @Test
    public void existingFileAsksBeforeReplacing() throws Exception
    {
        pick(Activity.RESULT_OK, document("x.show", "old"));
        File imported = new File(destination, "x.show");
        // Rewriting the same source leaves the name "x.show" unchanged, so the next import
        // collides with the file already imported.
        Uri newer = document("x.show", "new");

        pick(Activity.RESULT_OK, newer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("File exists!"));
        // Declining the dialog and running the posted main-looper work must leave the first
        // import's "old" contents in place.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("old", Files.readString(imported.toPath()));

        pick(Activity.RESULT_OK, newer);
        // Confirming replaces the imported copy with the newer document's contents.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("new", Files.readString(imported.toPath()));
    }
}
