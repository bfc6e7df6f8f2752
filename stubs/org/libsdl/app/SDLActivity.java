package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for SDL's Java half, which no package registry serves; SDL's and the native program's
 * libraries can't load here. It holds only the members that MainActivity uses. Like SDL, it asks
 * the activity for its libraries and main shared object when it starts; it logs them and loads
 * nothing.
 */
public abstract class SDLActivity extends Activity
{
    protected static SDLActivity mSingleton;

    protected abstract String[] getLibraries();

    protected abstract String getMainSharedObject();

    public static Context getContext()
    {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        for (String library : getLibraries())
            Log.v("SDL", "load library " + library);
        Log.v("SDL", "main shared object " + getMainSharedObject());
    }
}
