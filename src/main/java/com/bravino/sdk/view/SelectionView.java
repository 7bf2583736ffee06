/*
 * Shows the options of one question either on up to three buttons or on a tomato or star rating
 * bar, and keeps the chosen option as a 0-based index. Button clicks and rating bar touches store
 * the choice first and then go on to the controller, if one is set. setSelectionType picks the
 * design and fills in the options. setSelected repaints the buttons, the rating bar and the choice
 * text from the one stored index, so the setters that change the look call it again with the
 * current choice.
 */
package com.bravino.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravino.sdk.Controller;
import com.bravino.sdk.utils.MyResources;

/**
 * Shows a question's options, either on buttons or on a rating bar, and records the user's
 * choice as a 0-based option index (-1 for none).
 */
public class SelectionView extends LinearLayout {

	public static final int DESIGN_RATING_TOMATOES = 1;
	public static final int DESIGN_RATING_STARS = 2;

	private View mButtons;
	private View mRatings;
	private Button[] mOptionButtons;
	private RatingBar mTomatoes;
	private RatingBar mStars;
	/**
	 * The bar used by the current design, either mTomatoes or mStars, or null when the options
	 * show on buttons.
	 */
	private RatingBar mRatingBar;
	private TextView mChoice;
	private String[] mOptions;
	private int[] mButtonColors;
	/**
	 * -1 means nothing is chosen; setSelectionType keeps this value, so a choice made earlier is
	 * shown again against the new options.
	 */
	private int mSelected = -1;
	private Controller mController;

	public SelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(MyResources.getLayout(context, "selection_view"), this, true);
		mButtons = findViewById(MyResources.getId(context, "selectionButtons"));
		mRatings = findViewById(MyResources.getId(context, "selectionRatingBar"));
		mOptionButtons = new Button[] {
				(Button) findViewById(MyResources.getId(context, "btnOne")),
				(Button) findViewById(MyResources.getId(context, "btnTwo")),
				(Button) findViewById(MyResources.getId(context, "btnThree")) };
		mTomatoes = (RatingBar) findViewById(MyResources.getId(context, "ratingBarTomatoes"));
		mStars = (RatingBar) findViewById(MyResources.getId(context, "ratingBarStars"));
		mChoice = (TextView) findViewById(MyResources.getId(context, "txtChoice"));

		// Each button reports its fixed index 0, 1 or 2, and the choice is stored before the
		// controller's onClick runs, so getSelected already holds the new index there.
		for (int i = 0; i < mOptionButtons.length; i++) {
			final int option = i;
			mOptionButtons[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelected(option);
					if (mController != null)
						mController.onClick(v);
				}
			});
		}
		OnTouchListener ratingTouch = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The bar's progress counts from 1, so on release progress 4 becomes option 3 and
				// progress 0 becomes -1, no choice.
				if (event.getAction() == MotionEvent.ACTION_UP)
					setSelected(((RatingBar) v).getProgress() - 1);
				// Returning false without a controller, or when the controller declines, leaves
				// the event to the RatingBar itself, so the bar still follows the finger.
				return mController != null && mController.onTouch(v, event);
			}
		};
		mTomatoes.setOnTouchListener(ratingTouch);
		mStars.setOnTouchListener(ratingTouch);
	}

	public void setController(Controller controller) {
		mController = controller;
	}

	public void setSelectionType(int designId, String[] options) {
		mOptions = options;
		// A null options array counts as zero options: every button hides and a rating bar gets
		// zero stars.
		int count = options == null ? 0 : options.length;
		mRatingBar = null;
		// Any design id other than the two rating ids shows the options on buttons.
		if (designId == DESIGN_RATING_TOMATOES)
			mRatingBar = mTomatoes;
		else if (designId == DESIGN_RATING_STARS)
			mRatingBar = mStars;

		mButtons.setVisibility(mRatingBar == null ? View.VISIBLE : View.GONE);
		mRatings.setVisibility(mRatingBar == null ? View.GONE : View.VISIBLE);
		mTomatoes.setVisibility(mRatingBar == mTomatoes ? View.VISIBLE : View.GONE);
		mStars.setVisibility(mRatingBar == mStars ? View.VISIBLE : View.GONE);
		if (mRatingBar != null) {
			// With count stars, max count and step 1, progress k stands for option k-1; five
			// options give progress 1 to 5.
			mRatingBar.setNumStars(count);
			mRatingBar.setMax(count);
			mRatingBar.setStepSize(1);
		}
		// There are only three buttons, so on the button design options past the third get no
		// button.
		for (int i = 0; i < mOptionButtons.length; i++) {
			if (i < count) {
				mOptionButtons[i].setText(options[i]);
				mOptionButtons[i].setVisibility(View.VISIBLE);
			} else {
				mOptionButtons[i].setVisibility(View.GONE);
			}
		}
		setSelected(mSelected);
	}

	public void setAnswerColor(int color) {
		for (Button button : mOptionButtons)
			button.setTextColor(color);
		mChoice.setTextColor(color);
	}

	/**
	 * colors holds {normal, selected}; the chosen button takes the selected colour.
	 */
	public void setButtonColors(int[] colors) {
		mButtonColors = colors;
		setSelected(mSelected);
	}

	public int getSelected() {
		return mSelected;
	}

	public void setSelected(int selected) {
		mSelected = selected;
		// Until colours are set, the buttons keep their own backgrounds. Index 1 paints the chosen
		// button and index 0 the others, so with -1 every button takes the normal colour.
		if (mButtonColors != null) {
			for (int i = 0; i < mOptionButtons.length; i++)
				mOptionButtons[i].setBackgroundColor(mButtonColors[i == selected ? 1 : 0]);
		}
		// Progress is written only when it differs, so a bar the touch already moved is left as it
		// is.
		if (mRatingBar != null && mRatingBar.getProgress() != selected + 1)
			mRatingBar.setProgress(selected + 1);
		// An index outside the options, such as -1 or one past the end, clears the choice text.
		boolean chosen = mOptions != null && selected >= 0 && selected < mOptions.length;
		mChoice.setText(chosen ? mOptions[selected] : "");
	}
}
