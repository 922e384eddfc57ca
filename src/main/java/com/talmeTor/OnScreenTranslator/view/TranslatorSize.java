/*
 * Resizes the floating overlay by a scale factor while keeping the point that was its centre in
 * place. trySetSize records the current centre, scales the frame width, output height and button
 * padding from dimension resources, saves the factor in Preference, and posts itself to the
 * Handler. When run executes later, it reads the view's new width and height. If an enlarged
 * overlay no longer fits the visible display frame, run falls back to factor 1.0 and posts again;
 * otherwise it clamps the window position around the saved centre.
 */
package com.talmeTor.OnScreenTranslator.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.talmeTor.OnScreenTranslator.Preference;
import com.talmeTor.OnScreenTranslator.R;
import com.talmeTor.OnScreenTranslator.TranslatorView;

// This class sets the overlay's size.
public class TranslatorSize implements Runnable {
	private Handler handler = new Handler();
	private Point centre = new Point(0, 0);

	private TranslatorView view;

	public TranslatorSize(TranslatorView view) {
		this.view = view;
	}

	public void trySetSize(float factor) {
		// These calculations fix the centre of the overlay during zoom actions.
		int centreX = view.window.layoutParams.x + view.view.getWidth() / 2;
		int centreY = view.window.layoutParams.y + view.view.getHeight() / 2;
		// The centre comes from the old width and height, before setSize runs. For example, layout
		// x 100 and width 400 give centre x 300, and locateCentre later subtracts half the new
		// width from it.
		centre = new Point(centreX, centreY);

		setSize(factor);

		Context context = view.view.getContext();
		Preference preference = new Preference(context);
		preference.setSizeFactor(factor);

		// Deferred so that run sees the resized view rather than the old dimensions.
		handler.post(this);
	}

	// Sets the size of the overlay's specific members and components.
	public void setSize(float factor) {
		Context context = view.view.getContext();
		Resources resources = context.getResources();

		float baseFrameWidth = resources.getDimension(R.dimen.frame_width);
		// Example: a 200-pixel base width at factor 1.5 rounds to 300.
		int frameWidth = Math.round(baseFrameWidth * factor);
		setFrameWidth(frameWidth);

		float baseOutputHeight = resources.getDimension(R.dimen.output_height);
		int outputHeight = Math.round(baseOutputHeight * factor);
		setOutputHeight(outputHeight);

		float baseButtonPadding = resources.getDimension(R.dimen.button_padding);
		int buttonPadding = Math.round(baseButtonPadding * factor);
		setButtonPadding(buttonPadding);
	}

	/**
	 * The window's visible display frame, used both as the size limit and as the position limit.
	 */
	private Rect getBoundary() {
		Rect boundary = new Rect();
		view.view.getWindowVisibleDisplayFrame(boundary);
		return boundary;
	}

	private void setFrameWidth(int width) {
		View frameView = view.view.findViewById(R.id.frameLayout);

		ViewGroup.LayoutParams layout = frameView.getLayoutParams();
		layout.width = width;
		frameView.setLayoutParams(layout);
	}

	private void setOutputHeight(int height) {
		View outputView = view.view.findViewById(R.id.outputScrollView);

		ViewGroup.LayoutParams layout = outputView.getLayoutParams();
		layout.height = height;
		outputView.setLayoutParams(layout);
	}

	private void setButtonPadding(int padding) {
		setButtonPadding(R.id.submitImageView, padding);
		setButtonPadding(R.id.pasteImageView, padding);
		setButtonPadding(R.id.resizeImageView, padding);
		setButtonPadding(R.id.moveImageView, padding);
		setButtonPadding(R.id.closeImageView, padding);
	}

	private void setButtonPadding(int id, int padding) {
		View buttonView = view.view.findViewById(id);
		buttonView.setPadding(padding, padding, padding, padding);
	}

	@Override
	public void run() {
		Context context = view.view.getContext();
		Preference preference = new Preference(context);

		// Only bigger-than-100% overlay sizes potentially overflow the boundary.
		// If this is the case, reset the size and calculate it again without overflow potential.
		if (preference.getSizeFactor() > 1.0f && !isValidSize()) {
			// Storing 1.0 as well makes the reposted run fail the factor check and go straight to
			// locateCentre.
			setSize(1.0f);
			preference.setSizeFactor(1.0f);

			handler.post(this);
		} else {
			locateCentre();
		}
	}

	private boolean isValidSize() {
		// The larger side of the overlay must fit within the smaller side of the frame, so a valid
		// overlay fits in either orientation. For example, 500x300 against 1080x1920 compares 500
		// with 1080.
		int viewDimension = Math.max(view.view.getWidth(), view.view.getHeight());
		Rect boundary = getBoundary();
		int boundaryDimension = Math.min(boundary.width(), boundary.height());

		return viewDimension <= boundaryDimension;
	}

	// Position the overlay around the zoom fixpoint respecting the boundary.
	private void locateCentre() {
		int x = centre.x - view.view.getWidth() / 2;
		int y = centre.y - view.view.getHeight() / 2;

		Rect boundary = getBoundary();
		// These are the largest x and y that keep the right and bottom edges inside the boundary.
		int xBoundary = boundary.width() - view.view.getWidth();
		int yBoundary = boundary.height() - view.view.getHeight();

		// The upper bound is applied first and 0 second, so an overlay wider than the boundary
		// ends up at 0. For example, x -50 becomes 0, and x 900 with xBoundary 680 becomes 680.
		view.window.layoutParams.x = Math.max(Math.min(x, xBoundary), 0);
		view.window.layoutParams.y = Math.max(Math.min(y, yBoundary), 0);

		WindowManager windowManager = (WindowManager) view.view.getContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.updateViewLayout(view.view, view.window.layoutParams);
	}
}
