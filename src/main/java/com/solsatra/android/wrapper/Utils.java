/*
 * Opens bundled assets through a Context that setContext must store first; until then getContext
 * returns null, so getResourceAsStream and startTrace fail with a NullPointerException. Method
 * tracing is named after the package of that Context.
 */
package com.solsatra.android.wrapper;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Debug;

import java.io.IOException;
import java.io.InputStream;

public class Utils {
   
	public static final InputStream getResourceAsStream(String name)
    {

        AssetManager manager = getContext().getAssets();

        // Asset paths are relative, so a leading slash is stripped: "/data/a.bin" opens asset
        // "data/a.bin".
        if (name.startsWith("/")) 
        {
        	
            name = name.substring(1);
            
        }
        
        InputStream stream = null;
        
		try 
		{
			
			stream = manager.open(name);
			
		} 
		catch (IOException e) 
		{
			// a missing asset yields null
		}

        return stream;

    }
	
	public static Context getContext() {
		return mContext;
	}
	
	public static void setContext(Context context) {
    	mContext = context;
    }
    
	private static Context mContext = null;
	
	
	public final static void startTrace()
	{
		Debug.startMethodTracing(Utils.getContext().getPackageName());
	}
	
	public final static void stopTrace()
	{
		Debug.stopMethodTracing();
	}
	
	public static boolean debugEnabled = false;

}
