/*
 * Shows a launch screen that gets storage permission, prepares app storage and then starts
 * MainActivity. On Android 6.0+ it asks for read and write storage permission; denial ends with a
 * toast and finish. Once permission is granted, FirstRun picks the storage directory and compares
 * the installed version code with the one saved in version.txt. If the installed one is newer,
 * SetDirectory copies the bundled asset folders into the resources directory, and the new version
 * is written only if every copy succeeded. Then MainActivity is started after a 1.5 second delay.
 * The chosen directory is kept in a static field that other code reads through
 * getStorageDirectory.
 */
package nl.dalvavia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class StartActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The handler and runnable are created before any branch posts startMainRunnable or the
        // permission callback uses them.
        handler = new Handler();
        // finish removes this screen from the back stack, so Back from MainActivity does not
        // return here.
        startMainRunnable = () ->
        {
            startActivity(new Intent(StartActivity.this, MainActivity.class));
            finish();
        };
        // only ask for these permissions on runtime when running Android 6.0 or higher
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            final String[] PERMISSIONS =
            {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
            };

            if (!hasPermissions(this, PERMISSIONS))
            {
                // No launch is posted in this branch; onRequestPermissionsResult carries on once
                // the user answers.
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
            }
            else
            {
                FirstRun();
                handler.postDelayed(startMainRunnable, 1500);
            }
        } else {
            FirstRun();
            handler.postDelayed(startMainRunnable, 1500);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results are matched by name, not position. A permission missing from the arrays, for
        // example when the request is interrupted and they come back empty, counts as denied.
        Map<String, Integer> perms = new HashMap<>();
        // Fill with results
        for (int i = 0; i < permissions.length; i++)
            perms.put(permissions[i], grantResults[i]);
        // Check for the storage permissions
        Integer write = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Integer read = perms.get(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (write != null && write == PackageManager.PERMISSION_GRANTED && read != null && read == PackageManager.PERMISSION_GRANTED)
        {
            FirstRun();
            handler.postDelayed(startMainRunnable, 1500);
        }
        else
        {
            Toast.makeText(this, "Permission error", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void FirstRun()
    {
        try
        {
            // get external storage directory
            ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
            // From Android 11 (API 30) the app-specific Documents folder is used; earlier versions
            // use the shared external root, but only when it is mounted.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
            {
                storageDirectory = contextWrapper.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            }
            else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                storageDirectory = Environment.getExternalStorageDirectory();
            }
            else
            {
                // The directory stays unset and nothing is copied, but the caller still posts the
                // launch of MainActivity.
                return;
            }

            PackageInfo info = contextWrapper.getPackageManager().getPackageInfo(contextWrapper.getPackageName(), 0);
            // readVersion gives 0 when no version file exists yet, so the first install always
            // copies. A failed copy leaves the old version recorded, and the copy is retried on
            // the next launch.
            if (PackageInfoCompat.getLongVersionCode(info) > readVersion())
                if (SetDirectory())
                    writeVersion(PackageInfoCompat.getLongVersionCode(info));
        }
        catch (Exception e)
        {
            Log.e("Exception", e.toString());
        }
    }

    private boolean SetDirectory()
    {
        boolean succeeded = true;
        // Each folder is created before its copy because FileOutputStream does not create missing
        // parent directories. Every folder is tried even after an earlier one fails.
        new File(storageDirectory, pathResources + "explanations").mkdirs();
        if (!copyFileOrDir("explanations"))
            succeeded = false;
        new File(storageDirectory, pathResources + "fonts").mkdirs();
        if (!copyFileOrDir("fonts"))
            succeeded = false;
        new File(storageDirectory, pathResources + "glyphs/device").mkdirs();
        if (!copyFileOrDir("glyphs/device"))
            succeeded = false;
        new File(storageDirectory, pathResources + "glyphs/display").mkdirs();
        if (!copyFileOrDir("glyphs/display"))
            succeeded = false;
        new File(storageDirectory, pathResources + "glyphs/language").mkdirs();
        if (!copyFileOrDir("glyphs/language"))
            succeeded = false;
        new File(storageDirectory, pathResources + "languages").mkdirs();
        if (!copyFileOrDir("languages"))
            succeeded = false;
        new File(storageDirectory, pathResources + "personalities").mkdirs();
        if (!copyFileOrDir("personalities"))
            succeeded = false;
        new File(storageDirectory, pathResources + "skin").mkdirs();
        if (!copyFileOrDir("skin"))
            succeeded = false;

        // Only created, not filled; its result does not affect the return value.
        new File(storageDirectory, pathAppData).mkdirs();

        return succeeded;
    }

    private boolean copyFileOrDir(String subDirectory)
    {
        AssetManager assetManager = getAssets();
        String assets[];
        try
        {
            // The listing is flat: each entry is opened as a file, so the copy works only for
            // folders that hold files directly.
            assets = assetManager.list(subDirectory);
            if (assets.length > 0)
            {
                boolean hasFailed = false;
                for (String asset : assets)
                {
                    if (!copyFile(asset, subDirectory))
                        hasFailed = true;
                }
                return !hasFailed;
            }
            else
            {
                // An empty or missing asset folder counts as a failure, so the version is not
                // written and the copy repeats on the next launch.
                return false;
            }
        }
        catch (Exception e)
        {
            Log.e("Exception", e.toString());
            return false;
        }
    }

    private boolean copyFile(String filename, String subDirectory)
    {
        AssetManager assetManager = getAssets();

        InputStream in = null;
        OutputStream out = null;
        try
        {
            // read file
            in = assetManager.open(subDirectory + "/" + filename);

            // open output stream
            String newFile = storageDirectory.toString() + pathResources + subDirectory + "/" + filename;
            out = new FileOutputStream(newFile);

            // copy file
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }

            // finalize file
            in.close();
            out.flush();
            out.close();
            // check if file exists
            File file = new File(newFile);
            // Success means only that the file now exists; the number of bytes copied is not
            // checked.
            return file.exists();
        }
        catch (Exception e)
        {
            Log.e("Exception", e.toString());
            return false;
        }
        finally
        {
            // After a failed open, read or write, this releases both streams; a second close does nothing.
            try
            {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }
            catch (Exception e)
            {
                Log.e("Exception", e.toString());
            }
        }
    }

    private Long readVersion()
    {
        Long version = 0L;
        Scanner file = null;
        try
        {
            // read file
            file = new Scanner(new File(storageDirectory.toString() + pathRoot + "version.txt"));
            // Only the first line is read, and it must be a plain long; a missing file or bad text
            // is logged and leaves the result at 0.
            version = Long.parseLong(file.nextLine());
            file.close();
        }
        catch (Exception e)
        {
            Log.e("Exception", e.toString());
        }
        finally
        {
            if (file != null)
                file.close();
        }
        return version;
    }

    private void writeVersion(Long version)
    {
        try
        {
            // open file
            FileWriter file = new FileWriter(storageDirectory.toString() + pathRoot + "version.txt", false);
            file.write(version.toString());
            // finalize file
            file.close();
        }
        catch(Exception e)
        {
            Log.e("Exception", e.toString());
        }
    }

    private boolean hasPermissions(Context context, String... permissions)
    {
        // Before Android 6.0, or with null arguments, this returns true; otherwise it returns
        // false at the first permission not granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null)
        {
            for (String permission : permissions)
            {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
        }
        return true;
    }

    // variables
    private static final int PERMISSION_ALL = 0;
    private Handler handler;
    private Runnable startMainRunnable;
    /**
     * The leading slash is needed because these paths are appended to the directory's string form,
     * not resolved as children of a File.
     */
    private static final String pathRoot = "/Visual Productions/Programmer/";
    private static final String pathAppData = pathRoot + "App_data/";
    private static final String pathResources = pathRoot + ".Resources/";
    /**
     * Static so that other classes can read it through getStorageDirectory; FirstRun must have set
     * it first, or the call there throws NullPointerException.
     */
    private static File storageDirectory;
    public static String getStorageDirectory()
    {
        return storageDirectory.toString();
    }
}
