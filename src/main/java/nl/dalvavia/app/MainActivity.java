/*
 * Hosts the native program in an SDL activity and lets it import files into, and share files out
 * of, app storage. An import starts with importFile, which stores the target directory in a static
 * field and opens a file picker. When the picker returns, onActivityResult keeps the chosen Uri in
 * a second static field and calls openFile, which checks the extension, makes sure the directory
 * exists and, if needed, asks before overwriting. saveFile then copies the content into place.
 * Both static fields must be set, in that order, before openFile or saveFile run.
 */
package nl.dalvavia.app;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.libsdl.app.SDLActivity;

public class MainActivity extends SDLActivity
{
    @Override
    protected String[] getLibraries()
    {
        // The names have no lib prefix or .so suffix; getMainSharedObject gives the full path of
        // the same main-lib.
        return new String[]{
            "SDL2",
            "SDL2_image",
            "SDL2_mixer",
            "SDL2_net",
            "SDL2_ttf",
            "main-lib"
        };
    }

    @Override
    protected String getMainSharedObject()
    {
        return getContext().getApplicationInfo().nativeLibraryDir + "/libmain-lib.so";
    }

    public void importFile(String destination)
    {
        // Must be stored before the picker opens, since openFile and resolveImportTarget read it
        // only after the result comes back.
        importDestination = destination;
        runOnUiThread(() -> startActivityForResult(Intent.createChooser(new Intent().setAction(Intent.ACTION_GET_CONTENT).setType("*/*"), "Select a file"), requestImport));
    }

    public void exportFile(String filePath)
    {
        runOnUiThread(() ->
        {
            File fileReference = new File(filePath);
            // The authority string has to match a FileProvider set up for this app, and the file
            // must lie inside one of that provider's configured paths; otherwise getUriForFile
            // throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(getContext(), "org.dalvavia.cuety.fileprovider", fileReference);
            // The grant flags let whichever app the user picks open the content Uri without
            // needing storage permission of its own.
            startActivity(Intent.createChooser(new Intent()
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, uri.normalizeScheme())
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                .setType("*/*"), "Export to..."));
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or any other request code is ignored, so nothing is imported and
        // importSource keeps its previous value.
        if (requestCode == requestImport && resultCode == RESULT_OK)
        {
            importSource = data.getData();
            openFile();
        }
    }

    private void openFile()
    {
        try
        {
            // get file information
            String fileName = getFileName(importSource);
            File fileReference = new File(importDestination);
            boolean isDirectory;
            // isDirectory is true only if mkdirs creates the path or the path already is a
            // directory; a failed mkdirs, or an existing plain file at that path, skips the import
            // without a message.
            if (!fileReference.exists())
                isDirectory = fileReference.mkdirs();
            else
                isDirectory = fileReference.isDirectory();

            // unsupported file extension
            if (!checkExtension(fileName))
            {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Unsupported file extension", Toast.LENGTH_SHORT).show());
            }
            // check file and directory
            else if (isDirectory)
            {
                // Throws IOException when the name would resolve outside the destination; the
                // catch below shows that as a "Failed" toast.
                fileReference = resolveImportTarget(fileName);
                // ask the user to overwrite if file exists
                if (fileReference.exists())
                {
                    // The lambdas need an effectively final copy, since fileReference is
                    // reassigned above.
                    File finalFileReference = fileReference;
                    runOnUiThread(() ->
                    {
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                        alert.setMessage("File exists!\nOverwrite \"" + fileName + "\"?\n")
                            .setCancelable(false)
                            .setPositiveButton("Ok", (dialog, which) ->
                            {
                                // Deleting first means saveFile writes a fresh file; if the delete
                                // fails, the existing file is left as it was. Cancel leaves it
                                // untouched too.
                                if (finalFileReference.delete())
                                {
                                    saveFile();
                                }
                                else
                                    Toast.makeText(MainActivity.this, "Delete failed", Toast.LENGTH_LONG).show();
                            })
                            .setNegativeButton("Cancel", (dialog, which) -> {})
                            .setOnCancelListener(dialog -> {});
                        alert.create().show();
                    });
                }
                // save the file
                else
                {
                    saveFile();
                }
            }
        }
        catch (Exception e)
        {
            Log.e("Exception", e.toString());
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Failed\n" + e.toString(), Toast.LENGTH_SHORT).show());
        }
    }

    private void saveFile()
    {
        BufferedOutputStream outputStream = null;
        InputStream inputStream = null;
        try
        {
            ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
            String fileName = getFileName(importSource);
            if (isVirtualFile(contextWrapper, importSource))
                inputStream = getInputStreamForVirtualFile(contextWrapper, importSource, getMimeType(fileName));
            else
                inputStream = contextWrapper.getContentResolver().openInputStream(importSource);

            // input stream
            int availableBytes = inputStream.available();
            // The buffer is at least 1024 bytes and grows to the size reported as available, e.g.
            // 0 available gives 1024, 5000 gives 5000; available is only an estimate, so the loop
            // still reads until -1.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            byte[] buffer = new byte[Math.max(availableBytes, 1024)];

            // output stream
            outputStream = new BufferedOutputStream(new FileOutputStream(resolveImportTarget(fileName)));
            int bytesRead;
            while ((bytesRead = bufferedInputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        catch (Exception e)
        {
            Log.e("Exception", e.toString());
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Failed\n" + e.toString(), Toast.LENGTH_SHORT).show());
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    // Flushing before close pushes the last buffered bytes to disk; any error here
                    // is only logged, so the user sees no failure for it.
                    outputStream.flush();
                    outputStream.close();
                }
                catch (Exception e)
                {
                    Log.e("Exception", e.toString());
                }
            }
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e)
                {
                    Log.e("Exception", e.toString());
                }
            }
        }
    }

    private static File resolveImportTarget(String fileName) throws IOException
    {
        // Both paths are made canonical so that ".." parts and symbolic links are resolved before
        // comparing.
        File base = new File(importDestination).getCanonicalFile();
        File target = new File(importDestination + File.separator + fileName).getCanonicalFile();
        // Adding the separator stops a sibling such as "/a/bc" from matching a base "/a/b".
        // Example: base "/a/b" with name "../c.show" resolves to "/a/c.show", which does not start
        // with "/a/b/", so it throws.
        if (!target.getPath().startsWith(base.getPath() + File.separator))
            throw new IOException("Invalid file name: " + fileName);
        return target;
    }

    private static boolean isVirtualFile(Context context, Uri uri)
    {
        // Virtual documents exist only from Android 7.0 (API 24); on older versions every Uri is
        // opened directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            if (!DocumentsContract.isDocumentUri(context, uri))
                return false;

            Cursor cursor = context.getContentResolver().query(uri, new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null, null);
            int flags = 0;
            // When the query returns no row, flags stays 0 and the Uri counts as not virtual.
            if (cursor.moveToFirst())
                flags = cursor.getInt(0);
            cursor.close();
            return (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
        }
        return false;
    }

    private static InputStream getInputStreamForVirtualFile(Context context, Uri uri, String mimeTypeFilter) throws IOException
    {
        ContentResolver resolver = context.getContentResolver();
        // A virtual document has no raw bytes of its own, so the provider is asked which stream
        // types matching the filter it can convert to, and the first of them is used.
        String[] openableMimeTypes = resolver.getStreamTypes(uri, mimeTypeFilter);
        if (openableMimeTypes == null || openableMimeTypes.length < 1)
            throw new FileNotFoundException();

        return resolver
            .openTypedAssetFileDescriptor(uri, openableMimeTypes[0], null)
            .createInputStream();
    }

    private static String getMimeType(String url)
    {
        // The extension comes from the display name, so getMimeType("cue.show") looks up "show"; a
        // null result here returns null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null)
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getMimeTypeFromExtension(extension);
        }
        return null;
    }

    private String getFileName(Uri uri)
    {
        String result = null;
        // For content Uris the provider's display name is used; other schemes, or a query with no
        // row, fall back to the last path segment.
        if (uri.getScheme().equals("content"))
        {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null))
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (result == null)
        {
            result = uri.getPath();
            // Example: a path "/docs/set1.show" gives "set1.show"; a path with no slash is used
            // whole.
            int cut = result.lastIndexOf('/');
            if (cut != -1)
            {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    private Boolean checkExtension(String fileName)
    {
        try
        {
            String extension = fileName;
            // Only the text after the last dot counts and the match is case-sensitive: "cue.show"
            // passes, "cue.SHOW" does not, and a name with no dot is compared whole.
            int index = extension.lastIndexOf('.');
            if (index != -1)
            {
                extension = extension.substring(index + 1);
            }
            for (String string : supportedFileExtensions)
            {
                if (extension.equals(string))
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            // A null or unreadable name ends up here and is treated as unsupported.
            Log.e("Exception", e.toString());
        }
        return false;
    }

    // variables
    final int requestImport = 1;
    /**
     * Static so that the static resolveImportTarget can use them and they are shared by all
     * instances; importFile and onActivityResult set them.
     */
    static Uri importSource;
    static String importDestination;
    final String[] supportedFileExtensions = { "show", "personality" };
}
