/*
 * A button gesture for the submit image: a click starts translating the current input, and drag
 * movement is ignored.
 */
package com.talmeTor.OnScreenTranslator.view;

import android.graphics.Point;

import com.talmeTor.OnScreenTranslator.R;
import com.talmeTor.OnScreenTranslator.TranslatorView;

public class TranslatorSubmitGesture extends TranslatorButtonGesture {

	public TranslatorSubmitGesture(TranslatorView view) {
		super(view, R.id.submitImageView);
	}

	@Override
	public void onMove(Point movement) {
	}

	@Override
	public void onClick() {
		view.inputOutput.tryTranslate();
	}
}
