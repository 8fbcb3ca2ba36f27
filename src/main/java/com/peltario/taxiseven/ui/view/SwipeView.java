/*
 * Implements a list row whose foreground text panel can be dragged left to uncover a background
 * action area, then snaps open or closed on release. Touches enter through dispatchTouchEvent,
 * which feeds a GestureDetector whose scroll callback moves the foreground; on finger up or cancel
 * the panel snaps to the nearer end and the listener hears of any state change. Dragging is
 * enabled only after setForegroundText. Tapping the opened background asks the listener to act
 * and, if it agrees, restores the default text and closes the row. mSwipeState, read by the click
 * handlers, changes as soon as a snap starts, not when its animation ends.
 */
package com.peltario.taxiseven.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import androidx.core.widget.TextViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltario.taxiseven.R;

public class SwipeView extends RelativeLayout {

    /**
     * Every call site checks this for null, so the row works without a listener.
     */
    private SwipeViewListener mSwipeListener;

    /**
     * Text restored after a confirmed action; it stays empty until an attribute or setDefaultText
     * supplies one.
     */
    private String mDefaultText = "";

    /**
     * Colour of the default text, while mForegroundTextColor colours text from setForegroundText;
     * both stay 0, which is transparent, when there are no attributes and setColorScheme is not
     * called.
     */
    private int mDefaultTextColor;
    private int mForegroundTextColor;

    private GestureDetector mGestureDetector;

    /**
     * IDLE when the foreground rests at 0, SWIPING during a drag, SWIPED once a snap targets minus
     * the background width.
     */
    private SwipeState mSwipeState = SwipeState.SWIPE_STATE_IDLE;

    private View mBackgroundContainer;
    private ImageView mBackgroundImageView;
    private TextView mForegroundTextView;
    private View mForegroundContainer;
    private View mHeaderDivider;
    private View mFooterDivider;

    /**
     * True until setForegroundText is called, and again after a confirmed action; while true,
     * scroll gestures are ignored, so the row cannot be dragged.
     */
    private boolean mDefaultState = true;

    public interface SwipeViewListener {
        void onSwipeStateChanged(SwipeView swipeView, boolean swiped);
        boolean onActionRequested(SwipeView swipeView);
        void onForegroundClick(SwipeView swipeView);
    }

    private enum SwipeState{
        SWIPE_STATE_IDLE,
        SWIPE_STATE_SWIPING,
        SWIPE_STATE_SWIPED
    }

    /**
     * NEAREST picks the closer end from the current offset, DEFAULT forces the closed position and
     * SWIPED forces the open one.
     */
    private enum ForegroundReturnPosition {
        RETURN_POSITION_NEAREST,
        RETURN_POSITION_DEFAULT,
        RETURN_POSITION_SWIPED
    }

    public SwipeView(Context context) {
        super(context);
        init(context, null);
    }

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Inflates the row layout into this view and wires the drag, click and layout listeners; the
     * attribute block runs only when attrs is present, so a view built in code gets no text and
     * colour 0 until the setters are called.
     */
    private void init(final Context context, AttributeSet attrs) {
        // inflate layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_swipe, this, true);

        mBackgroundImageView = findViewById(R.id.view_swipe_background_image_view);

        mForegroundTextView = findViewById(R.id.view_swipe_foreground_text_view);
        mForegroundTextView.setEllipsize(TextUtils.TruncateAt.END);
        mForegroundTextView.setLines(1);

        // keep the background height equal to the foreground height on every layout change
        mForegroundContainer = findViewById(R.id.view_swipe_foreground_container);
        mForegroundContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                RelativeLayout.LayoutParams bgLayoutParams = (LayoutParams) mBackgroundContainer.getLayoutParams();
                bgLayoutParams.height = bottom - top;
                mBackgroundContainer.setLayoutParams(bgLayoutParams);
            }
        });

        mBackgroundContainer = findViewById(R.id.view_swipe_background_container);

        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Returning false leaves the gesture unclaimed, so dispatchTouchEvent does not
                // block parent interception for rows that cannot be dragged.
                if (!mDefaultState) {
                    // distanceX is the previous x minus the current x, so subtracting it moves the
                    // panel with the finger. With a 200 px background, offset -50 and a 30 px move
                    // left give -80; a 100 px move right from -50 gives 50, which is clamped to 0.
                    float foregroundTranX = mForegroundContainer.getTranslationX() - distanceX;
                    if (foregroundTranX > 0)
                        foregroundTranX = 0;
                    if (foregroundTranX < -mBackgroundContainer.getWidth())
                        foregroundTranX = -mBackgroundContainer.getWidth();

                    mForegroundContainer.setTranslationX(foregroundTranX);

                    // Marks the drag so the finger-up in dispatchTouchEvent is turned into a
                    // cancel and no click fires on release.
                    mSwipeState = SwipeState.SWIPE_STATE_SWIPING;
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        mBackgroundContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only an opened row accepts the action; taps on the background while closed or
                // mid-drag do nothing.
                if (mSwipeListener != null && mSwipeState == SwipeState.SWIPE_STATE_SWIPED) {
                    // On true the row reverts to its default text and colour and closes without an
                    // onSwipeStateChanged call, since fromEnd is false, and dragging is disabled
                    // again.
                    if(mSwipeListener.onActionRequested(SwipeView.this)) {
                        mForegroundTextView.setText(mDefaultText);
                        mForegroundTextView.setTextColor(mDefaultTextColor);
                        returnForegroundToPosition(ForegroundReturnPosition.RETURN_POSITION_DEFAULT, false);
                        mDefaultState = true;
                    }
                }
            }
        });

        mForegroundTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mSwipeListener != null) {
                    // Taps count only on a closed row; the release of a drag never gets here
                    // because it is turned into a cancel.
                    if(mSwipeState == SwipeState.SWIPE_STATE_IDLE) {
                        mSwipeListener.onForegroundClick(SwipeView.this);
                    }
                }
            }
        });

        mHeaderDivider = findViewById(R.id.view_swipe_header_divider);
        mFooterDivider = findViewById(R.id.view_swipe_footer_divider);

        // Custom attributes
        if (attrs != null) {
            // Unset colours default to 0, the line limit to 1 and both dividers to visible; -1
            // marks an unset appearance or size, so those steps are skipped.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeView);

            String foregroundText = a.getString(R.styleable.SwipeView_swipeViewDefaultText);
            int backgroundColor = a.getColor(R.styleable.SwipeView_swipeViewBackgroundColor, 0);
            Drawable backgroundImage = a.getDrawable(R.styleable.SwipeView_swipeViewBackgroundImage);
            Drawable textLeftDrawable = a.getDrawable(R.styleable.SwipeView_swipeViewLeftDrawable);
            mDefaultTextColor = a.getColor(R.styleable.SwipeView_swipeViewDefaultTextColor, 0);
            mForegroundTextColor = a.getColor(R.styleable.SwipeView_swipeViewForegroundTextColor, 0);
            boolean swipeViewHeaderDividerIsEnabled = a.getBoolean(R.styleable.SwipeView_swipeViewHeaderDividerIsEnabled, true);
            boolean swipeViewFooterDividerIsEnabled = a.getBoolean(R.styleable.SwipeView_swipeViewFooterDividerIsEnabled, true);
            int swipeViewDividerColor = a.getColor(R.styleable.SwipeView_swipeViewDividerColor, 0);
            int foregroundTextMaxLines = a.getInteger(R.styleable.SwipeView_swipeViewTextMaxLines, 1);
            int foregroundTextAppearance = a.getResourceId(R.styleable.SwipeView_swipeViewTextAppearance, -1);
            // The dimension is already in pixels.
            float foregroundTextSize = a.getDimension(R.styleable.SwipeView_swipeViewTextSize, -1f);

            a.recycle();

            // A missing text attribute keeps the empty default.
            if (foregroundText != null)
                mDefaultText = foregroundText;

            // text appearance
            if(foregroundTextAppearance != -1)
                TextViewCompat.setTextAppearance(mForegroundTextView, foregroundTextAppearance);

            // text size
            if(foregroundTextSize != -1f)
                mForegroundTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, foregroundTextSize);

            // text lines
            mForegroundTextView.setMaxLines(foregroundTextMaxLines);

            // text
            mForegroundTextView.setText(mDefaultText);

            // bg
            setBackgroundImageAndColor(backgroundImage, backgroundColor);

            // compound drawables
            setLeftCompoundDrawable(textLeftDrawable);

            // The appearance is applied first, so this colour and the explicit text size above
            // override whatever the appearance sets.
            mForegroundTextView.setTextColor(mDefaultTextColor);

            // dividers color
            setDividersColor(swipeViewDividerColor);
            // dividers visible
            setDividersVisible(swipeViewHeaderDividerIsEnabled, swipeViewFooterDividerIsEnabled);
        }
    }

    /**
     * Replaces the limit set in init, which starts at one line with an ending ellipsis.
     */
    public void setTextMaxLines(int maxLines){
        mForegroundTextView.setMaxLines(maxLines);
    }

    public void setTextAppearance(int resId){
        TextViewCompat.setTextAppearance(mForegroundTextView, resId);
    }

    /**
     * A null drawable keeps the current image, while the colour always replaces the container's
     * fill, so 0 makes it transparent.
     */
    public void setBackgroundImageAndColor(Drawable backgroundDrawable, int backgroundColor) {

        if (backgroundDrawable != null)
            mBackgroundImageView.setImageDrawable(backgroundDrawable);

        mBackgroundContainer.setBackground(new ColorDrawable(backgroundColor));
    }

    /**
     * Stores the colours only; the shown text keeps its colour until setForegroundText or a
     * confirmed action applies one of these.
     */
    public void setColorScheme(int defaultColor, int swipedColor) {
        this.mDefaultTextColor = defaultColor;
        this.mForegroundTextColor = swipedColor;
    }

    /**
     * Shows the text in the swiped colour and enables dragging; the row's offset and state are
     * left as they are.
     */
    public void setForegroundText(String text) {
        mForegroundTextView.setText(text);
        mForegroundTextView.setTextColor(mForegroundTextColor);
        mDefaultState = false;
    }

    public void setLeftCompoundDrawable(Drawable textLeftDrawable) {
        mForegroundTextView.setCompoundDrawablesWithIntrinsicBounds(textLeftDrawable, null, null, null);
    }

    /**
     * Shows the new text right away only when nothing is displayed, so text from setForegroundText
     * is not overwritten.
     */
    public void setDefaultText(String defaultText) {
        this.mDefaultText = defaultText;
        if(mForegroundTextView.getText().toString().isEmpty())
            mForegroundTextView.setText(defaultText);
    }

    public void setDividersColor(int color) {
        mHeaderDivider.setBackgroundColor(color);
        mFooterDivider.setBackgroundColor(color);
    }

    public void setDividersVisible(boolean headerDivider, boolean footerDivider) {
        mHeaderDivider.setVisibility(headerDivider ? VISIBLE : GONE);
        mFooterDivider.setVisibility(footerDivider ? VISIBLE : GONE);
    }

    public void setSwipeListener(SwipeViewListener swipeListener) {
        this.mSwipeListener = swipeListener;
    }

    /**
     * Returns true for every event, so this view claims each gesture that reaches it, and the
     * event is always passed on to the children after the swipe handling.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // let the GestureDetector interpret this event
        boolean result = mGestureDetector.onTouchEvent(ev);

        if (result) {
            // while swiping, keep the parents from intercepting the touch events
            requestDisallowInterceptTouchEvent(true);
        }

        // The panel snaps on every release, even after a plain tap, and with fromEnd true the
        // listener hears of a new state; interception is allowed again for the next gesture.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if(mSwipeState == SwipeState.SWIPE_STATE_SWIPING) {
                // Turning a drag's finger-up into a cancel keeps children such as the foreground
                // text from treating the release as a click.
                ev.setAction(MotionEvent.ACTION_CANCEL);
            }
            returnForegroundToPosition(ForegroundReturnPosition.RETURN_POSITION_NEAREST, true);
            requestDisallowInterceptTouchEvent(false);
        }

        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * Picks a target offset, sets mSwipeState from it at once and then animates there, so the
     * state shows the destination while the animation still runs. The listener is told only for
     * calls ending a drag (fromEnd) and only when the state really changes.
     */
    private void returnForegroundToPosition(ForegroundReturnPosition returnPosition, boolean fromEnd) {
        SwipeState oldState = mSwipeState;
        float finalTranslation = 0;
        float curTranslation = mForegroundContainer.getTranslationX();

        if (returnPosition == ForegroundReturnPosition.RETURN_POSITION_NEAREST) {
            // Half the background width is the cut-off: with a 200 px background, -120 is past
            // -100 and snaps open to -200 (SWIPED), while -80 snaps back to 0 (IDLE).
            if (curTranslation < -mBackgroundContainer.getWidth() / 2.0f) {
                finalTranslation = -mBackgroundContainer.getWidth();
            }
        }
        else if(returnPosition == ForegroundReturnPosition.RETURN_POSITION_DEFAULT) {
            finalTranslation = 0;
        } else {
            finalTranslation = -mBackgroundContainer.getWidth();
        }

        // State follows the target, not the request: before the background has a width the open
        // target is 0, so a SWIPED request leaves the row IDLE.
        mSwipeState = finalTranslation == 0 ? SwipeState.SWIPE_STATE_IDLE : SwipeState.SWIPE_STATE_SWIPED;

        mForegroundContainer.animate().translationX(finalTranslation).start();

        // inform listener
        if (oldState != mSwipeState && mSwipeListener != null && fromEnd) {
            mSwipeListener.onSwipeStateChanged(this, mSwipeState == SwipeState.SWIPE_STATE_SWIPED);
        }
    }

    public boolean isSwiped() {
        return mSwipeState == SwipeState.SWIPE_STATE_SWIPED;
    }

    /**
     * Opens or closes the row in code with animation and no onSwipeStateChanged call, since
     * fromEnd is false.
     */
    public void setSwipeState(boolean swiped) {
        ForegroundReturnPosition position = swiped ? ForegroundReturnPosition.RETURN_POSITION_SWIPED : ForegroundReturnPosition.RETURN_POSITION_DEFAULT;
        returnForegroundToPosition(position, false);
    }
}
