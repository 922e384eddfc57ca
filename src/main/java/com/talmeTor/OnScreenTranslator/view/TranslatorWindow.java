/*
 * Adds the translator view to the window manager as a floating overlay anchored at the top-left,
 * and removes it again. layoutParams keeps the parameters passed to addView, so that other code
 * can change x and y and pass them to updateViewLayout.
 */
package com.talmeTor.OnScreenTranslator.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.talmeTor.OnScreenTranslator.TranslatorView;

// This class contains window manager related operations.
public class TranslatorWindow {
	/**
	 * Stays null until showWindow has run, so showWindow must be called before anything reads x or
	 * y.
	 */
	public WindowManager.LayoutParams layoutParams = null;
	private TranslatorView view;

	public TranslatorWindow(TranslatorView view) {
		this.view = view;
	}

	public void showWindow() {
		WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
		layout.type = WindowManager.LayoutParams.TYPE_PHONE;
		layout.format = PixelFormat.RGBA_8888;
		// The not-touch-modal flag lets touches outside the overlay reach the windows behind it,
		// and the watch-outside-touch flag delivers them here as ACTION_OUTSIDE.
		layout.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		layout.gravity = Gravity.LEFT | Gravity.TOP;

		layout.x = 0;
		layout.y = 0;
		layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		WindowManager windowManager = getWindowManager();
		windowManager.addView(view.view, layout);

		layoutParams = layout;
	}

	public void hideWindow() {
		WindowManager windowManager = getWindowManager();
		windowManager.removeView(view.view);
	}

	private WindowManager getWindowManager() {
		return (WindowManager) view.view.getContext().getSystemService(Context.WINDOW_SERVICE);
	}
}
