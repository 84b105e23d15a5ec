package com.cyvinex.akoncollectionalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An extension of ImageView that sizes itself to the aspect ratio of its
 * drawable.
 * With the width fit flag the height follows the available width, with the
 * height fit flag the width follows the available height, and with both the
 * image is scaled to fit the available space. Without any flag the ImageView
 * behaves just as a normal one.
 * An optional anchor view among the ancestors, scaled by its width and height
 * ratios, can further limit the available space.
 */
public class AspectRatioImageView extends ImageView {
/**
 * Fit Mode
 */
    private final boolean fitWidth;
    /**
     * Bit 1 of the fit flag attribute sets fitWidth and bit 2 sets fitHeight, so a flag value of 3
     * turns on both.
     */
    private final boolean fitHeight;
    private final double widthRatio;
    private final double heightRatio;
    /**
     * This is -1 when no anchor id is given, and the anchor lookup in onMeasure is then skipped.
     */
    private final int anchorViewId;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, 
                                int defStyle) {
        super (context, attrs, defStyle);

        final TypedArray a = 
            context.obtainStyledAttributes(attrs,
                                          R.styleable.AspectRatioImageView,
                                          defStyle, 
                                          0);

        final int fitFlag = a.getInt(R.styleable.AspectRatioImageView_fitFlags, 0);
        this.fitWidth = (1 == (fitFlag & 1));
        this.fitHeight = (2 == (fitFlag & 2));
        this.anchorViewId =
            a.getResourceId(R.styleable.AspectRatioImageView_anchorView, -1);
        // Both ratios default to 1.0, and when both are 1.0 the anchor view is ignored even if an
        // id is set.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray is recycled only after every value has been copied into a final field.
        a.recycle();

    }

    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int hpadding = getPaddingLeft() + getPaddingRight();
        final int vpadding = getPaddingTop() + getPaddingBottom();
        
        // Available space is the spec size minus padding, whatever the spec mode. A padding larger
        // than the spec size makes it negative.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec)
                                - hpadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec)
                                 - vpadding;
        
        // Check width/height ratio
        if( -1 != this.anchorViewId && 
            !(1.0 == this.widthRatio && 1.0 == this.heightRatio) ) {
            // We need to find the anchor view and use its width or height
            // to impose a limit on the image size.
            View anchorView;
            // The search walks up the ancestors only and stops at the first non-View parent, so an
            // anchor outside this view's parent chain is never found.
            ViewParent parent = this.getParent();
            while( null != parent && parent instanceof View ) {
                anchorView = (View) parent;
                if( anchorView.getId() == this.anchorViewId ) {
                    // Got it.
                    ViewGroup.LayoutParams anchorLp = anchorView.getLayoutParams();
                    if( null != anchorLp ) {
                        double anchorWidth, anchorHeight;
                        // A fixed positive layout width takes priority. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the last measured width,
                        // which may still be 0 before the anchor's first layout.
                        if(anchorLp.width > 0 ) {
                            anchorWidth = anchorLp.width;
                        } else {
                            anchorWidth = anchorView.getMeasuredWidth();
                        }
                        // For example, an anchor 1000 px wide with widthRatio 0.5 and 20 px of
                        // horizontal padding limits the content width to 480.
                        anchorWidth = anchorWidth*this.widthRatio - hpadding;
                        if(anchorLp.height > 0 ) {
                            anchorHeight = anchorLp.height;
                        } else {
                            anchorHeight = anchorView.getMeasuredHeight();
                        }
                        anchorHeight = anchorHeight*this.heightRatio - vpadding;
                        // Does the anchor view limit our size?
                        if( anchorWidth > 0 && availableWidth > anchorWidth ) {
                            availableWidth = anchorWidth;
                        }
                        if( anchorHeight > 0 && availableHeight > anchorHeight ) {
                            availableHeight = anchorHeight;
                        }
                    }
                    // The search stops at the first ancestor with a matching id, even when it has
                    // no layout params.
                    break;
                }
                parent = anchorView.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                // Scale both width and height to fit the frame.
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                // Drawables without an intrinsic size, such as a plain color which reports -1,
                // cannot supply a ratio, so normal measuring is used.
                if (dw > 0 && dh > 0) {
                    double fx = availableWidth / dw;
                    double fy = availableHeight / dh;
                    // The absolute value keeps the scale factor non-negative when the available
                    // size is negative. The smaller factor keeps the whole image inside the frame.
                    // For example, a 200x100 drawable in a 400x400 space gives fx 2 and fy 4, so
                    // it is drawn at 400x200.
                    double rf = Math.min(Math.abs(fx), Math.abs(fy));

                    // Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
                    // is added back onto the content size.
                    widthSize = (int) (dw * rf + 0.5) + hpadding;
                    heightSize = (int) (dh * rf + 0.5) + vpadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize,
                                             MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(heightSize,
                                             MeasureSpec.EXACTLY));
                } else {
                    // Need to call parent.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                // Scale the height from the width
                double dw = d.getIntrinsicWidth();
                if (dw > 0) {
                    double dh = d.getIntrinsicHeight();
                    // For example, a 300 px available width and a 600x400 drawable give a height
                    // of 200.
                    double newHeight = availableWidth * dh / dw;
                    heightSize = (int) (newHeight + 0.5) + vpadding;

                    // Only the computed dimension is forced EXACTLY; the other keeps the parent's
                    // original spec.
                    super.onMeasure(widthMeasureSpec,
                                     MeasureSpec.makeMeasureSpec(heightSize,
                                             MeasureSpec.EXACTLY));
                } else {
                    // Need to call parent.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                // Scale the width from the height
                double dh = d.getIntrinsicHeight();
                if (dh > 0) {
                    double dw = d.getIntrinsicWidth();
                    double newWidth = availableHeight * dw / dh;
                    widthSize = (int) (newWidth + 0.5) + hpadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize,
                                             MeasureSpec.EXACTLY),
                                     heightMeasureSpec);
                } else {
                    // Need to call parent.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Need to call parent.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Need to call parent.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
