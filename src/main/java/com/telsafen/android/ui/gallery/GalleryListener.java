package com.telsafen.android.ui.gallery;

/**
 * Receives the image chosen in the gallery.
 */
public interface GalleryListener {
	void onImageSelected(String path);
}
