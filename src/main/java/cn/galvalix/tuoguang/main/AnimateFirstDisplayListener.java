/*
 * Plays a 500 ms fade-in the first time each image URI finishes loading into an ImageView.
 */
package cn.galvalix.tuoguang.main;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 图片第一次显示时淡入，之后同一地址直接显示。
 */
public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
	// 已经显示过的图片地址，所有实例共用
	private static final Set<String> displayedImages = Collections
			.synchronizedSet(new HashSet<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (loadedImage != null && view instanceof ImageView) {
			// Set.add returns true only for a URI that is not yet present, so later loads of the
			// same URI skip the animation. Entries are never removed.
			if (displayedImages.add(imageUri)) {
				FadeInBitmapDisplayer.animate(view, 500);
			}
		}
	}
}
