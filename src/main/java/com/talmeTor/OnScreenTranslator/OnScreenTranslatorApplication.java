/*
 * Owns at most one floating translation box, an overlay view added directly to the window manager.
 * NewBox releases the old box, then builds a TranslationView and wraps it in an Aperture that
 * attaches it. Main points at the live box, and Release clears it.
 */
package com.talmeTor.OnScreenTranslator;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.WindowManager;

public class OnScreenTranslatorApplication extends Application {

	/**
	 * One LayoutParams object is reused for every box; ResetLayout overwrites every field the box
	 * uses each time.
	 */
	private WindowManager.LayoutParams Layout = new WindowManager.LayoutParams() ;
	private Aperture Main = null ;
	
	/**
	 * Same order as the activity's language columns, so a spinner index picks the code directly.
	 */
	public static final String[] LanguageCodes = { "en", "zh-CHT", "zh-CHS", "ja", "ko" } ;
	public static final String[] DefaultLanguageSentences =
		{ "Translate.", "翻譯。", "翻译。", "翻訳。", "번역하기."  } ;

	/**
	 * Returns whether a box existed, not whether removing it succeeded.
	 */
	public boolean ClearBox () {
		boolean result = false ;
		if (Main != null) {
			Main.Release() ;
			result = true ;
		}
		return result ;
	}
	
	public Aperture NewBox (int FromLanguageIndex, int ToLanguageIndex, int Width, int Height) {
		ClearBox() ;
		Context Context = getApplicationContext() ;
		WindowManager Desktop = (WindowManager) Context
				.getSystemService(Context.WINDOW_SERVICE) ;
		ClipboardManager Clip = (ClipboardManager) Context
				.getSystemService(Context.CLIPBOARD_SERVICE) ;
		WindowManager.LayoutParams Layout = ResetLayout(Width) ;
		return (Main = new Aperture(Desktop
				,new TranslationView(FromLanguageIndex,ToLanguageIndex
					,this
					,Height,Desktop,Layout,Clip)
				,Layout)) ;
	}
	
	private WindowManager.LayoutParams ResetLayout (int Width) {
		Layout.type = WindowManager.LayoutParams.TYPE_PHONE ;
		Layout.format = PixelFormat.RGBA_8888 ;
		// Not touch-modal, so touches outside the box reach the windows below, while the box is
		// still told about them.
		Layout.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH ;
		Layout.gravity = Gravity.TOP | Gravity.LEFT ;
		Layout.x = 0 ;
		Layout.y = 0 ;
		Layout.width = Width ;
		Layout.height = WindowManager.LayoutParams.WRAP_CONTENT ;
		return Layout ;
	}
	
	public class Aperture {
		
		public WindowManager Desktop ;
		public TranslationView Window ;
		public boolean Released ;

		public Aperture (WindowManager Desktop
						,TranslationView Window
						,WindowManager.LayoutParams Layout) {
			this.Desktop = Desktop ;
			this.Window = Window ;
			this.Window.Control = this ;
			Desktop.addView(Window, Layout) ;
			Released = false ;
		}
		
		/**
		 * Marks itself released before removing the view; if removeView throws, the result becomes
		 * false but Released stays true.
		 */
		public boolean Release () {
			boolean result = Released = true ;
			try {
				if (Main == this)
					Main = null ;
				Desktop.removeView(Window) ;
			} catch (Exception E) {
				result = false ;
			}
			return result ;
		}
	}
}
