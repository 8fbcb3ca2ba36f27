/*
 * Row of star images where the first mCurrentRating stars use the rated drawable and the rest the
 * unrated one. addRatingStars builds the child images and adjustRating paints them. Setup comes
 * either from XML attributes or from initRatingBar, and both start at full rating. A touch down or
 * move sets the rating to the star under the finger.
 */
package com.peltario.taxiseven.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peltario.taxiseven.R;

public class RatingBar extends LinearLayout {

	private LinearLayout mRatingBarStarContainer;
	private Drawable mRatedStarDrawable;
	private Drawable mNotRatedStarDrawable;
	private int mStarsPadding;
	private int mCurrentRating;
	private int mMaxStarCount;

	public RatingBar(Context context) {
		super(context);
		init(context, null);
	}

	public RatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.rating_bar, this, true);
		mRatingBarStarContainer = findViewById(R.id.rating_bar_star_container);
		// Built from code without attributes, the bar has no stars until initRatingBar is called.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatingBar);
			mRatedStarDrawable = a.getDrawable(R.styleable.RatingBar_ratedStar);
			mNotRatedStarDrawable = a.getDrawable(R.styleable.RatingBar_notRatedStar);
			mStarsPadding = (int) a.getDimension(R.styleable.RatingBar_paddingStars, 0);
			// Defaults to ten stars; the rating then starts at the maximum, so a fresh bar is
			// fully rated.
			mMaxStarCount = a.getInteger(R.styleable.RatingBar_countStars, 10);
			a.recycle();
			mCurrentRating = mMaxStarCount;
			addRatingStars();
			adjustRating();
		}
	}

	/**
	 * Rebuilds the children for the new count and drawables; star spacing keeps the XML value, or
	 * 0 if none was set.
	 */
	public void initRatingBar(Drawable selected, Drawable unselected, int countStars) {
		mCurrentRating = countStars;
		mMaxStarCount = countStars;
		mRatedStarDrawable = selected;
		mNotRatedStarDrawable = unselected;
		addRatingStars();
		adjustRating();
	}

	private void addRatingStars() {
		// Clearing first keeps repeated setup from appending extra stars.
		mRatingBarStarContainer.removeAllViews();
		for (int i = 0; i < mMaxStarCount; i++) {
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Margins go only before stars after the first, so five stars with padding 8 give four
			// gaps of 8.
			if (i > 0) {
				params.setMargins(mStarsPadding, 0, 0, 0);
			}
			imageView.setLayoutParams(params);
			mRatingBarStarContainer.addView(imageView);
		}
	}

	private void adjustRating() {
		for (int i = 0; i < mRatingBarStarContainer.getChildCount(); i++) {
			ImageView imageView = (ImageView) mRatingBarStarContainer.getChildAt(i);
			// Rating 3 of 5 paints indices 0 to 2 rated and 3 to 4 unrated.
			imageView.setImageDrawable(i < mCurrentRating ? mRatedStarDrawable : mNotRatedStarDrawable);
		}
	}

	public void setCurrentRating(int rating) {
		// The value is stored unclamped: anything above the star count shows all rated, and 0 or
		// less shows none.
		mCurrentRating = rating;
		adjustRating();
	}

	public int getCurrentRating() {
		return mCurrentRating;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// On down, parents such as a scroll view are asked not to steal the drag, and this
				// is released on up.
				requestDisallowInterceptTouchEvent(true);
			}
			for (int i = 0; i < mRatingBarStarContainer.getChildCount(); i++) {
				View childView = mRatingBarStarContainer.getChildAt(i);
				Rect rect = new Rect();
				childView.getHitRect(rect);
				// Only the x position is checked; stars at 0 to 40 and 48 to 88 put x = 60 on
				// index 1, giving rating 2, while an x in a gap matches nothing and keeps the
				// rating.
				if (rect.left <= event.getX() && rect.right >= event.getX()) {
					mCurrentRating = (i + 1);
					adjustRating();
					break;
				}
			}
			// Consuming down is what keeps the following move events coming to this view.
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			requestDisallowInterceptTouchEvent(false);
		}
		return super.onTouchEvent(event);
	}
}
