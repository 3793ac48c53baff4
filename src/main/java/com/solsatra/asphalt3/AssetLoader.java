/*
 * Opens packaged assets as data streams through a static AssetManager, which setAssetManager must
 * set before any open call.
 */
package com.solsatra.asphalt3;

import android.content.res.AssetManager;

import java.io.DataInputStream;

class AssetLoader {
	public static AssetManager assetManager;
		
	public static void report(Object resources) {

	}

	public static void setAssetManager(AssetManager assetManager) {
		
AssetLoader.assetManager = assetManager;
	}

	public static DataInputStream open(String filename) {		

		// Drop the leading path separator
		StringBuffer strbuff=  new StringBuffer(filename);
		// Asset names are relative, so the first character is dropped; an empty name throws here,
		// outside the try.
		strbuff.deleteCharAt(0);
		String name = new String(strbuff);

		try {
			DataInputStream dis = new DataInputStream(assetManager.open(name));
			
			return dis;
		} catch (Exception e) {
			GLContext.logException(e);
		}

		// A missing asset or an unset manager is logged and yields null.
		return null;
	}
}
