/*
 * Holds one shared instance, created once when the class is first loaded.
 */
package com.bravino.sdk;

public final class ImageCacheManager {
	
	static ImageCacheManager imageManager;
	
	static {
		if(imageManager == null)
			imageManager = new ImageCacheManager();
	}
}
