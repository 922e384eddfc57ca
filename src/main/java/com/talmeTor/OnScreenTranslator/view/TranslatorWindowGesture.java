/*
 * A touch listener on the whole overlay that drags it and toggles its collapsed state. A down
 * event resets the MoveDetector and prepares the mover, and a move event forwards any detected
 * movement. An up event with no detected movement expands a collapsed overlay, and a touch outside
 * collapses it and clears the input.
 */
package com.talmeTor.OnScreenTranslator.view;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.talmeTor.OnScreenTranslator.TranslatorView;
import com.talmeTor.OnScreenTranslator.util.MoveDetector;

public class TranslatorWindowGesture implements View.OnTouchListener {
	private TranslatorView view;
	private MoveDetector moveDetector;
	private TranslatorMover mover;

	public TranslatorWindowGesture(TranslatorView view) {
		this.view = view;
		this.view.view.setOnTouchListener(this);

		Context context = this.view.view.getContext();
		moveDetector = new MoveDetector(context);

		mover = new TranslatorMover(this.view);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				moveDetector.actionDown(event);
				mover.prepareMove();
				break;
			case MotionEvent.ACTION_UP:
				tryExpand();
				break;
			case MotionEvent.ACTION_MOVE:
				moveDetector.actionMove(event);
				tryMove(event);
				break;
			case MotionEvent.ACTION_OUTSIDE:
				tryCollapse();
				break;
		}

		// Returning true consumes every event, so the later move and up events keep arriving.
		return true;
	}

	private void tryMove(MotionEvent event) {
		Point movement = moveDetector.getMovement();
		if (movement != null) {
			mover.setMove(movement);
		}
	}

	private void tryExpand() {
		Point movement = moveDetector.getMovement();
		// The overlay expands only when the detector reports no movement, so finishing a drag does
		// not expand it.
		if (movement == null && view.layout.isCollapsed()) {
			view.layout.setCollapsed(false);
		}
	}

	private void tryCollapse() {
		if (!view.layout.isCollapsed()) {
			view.layout.setCollapsed(true);
			view.inputOutput.setInput("");
		}
	}
}
