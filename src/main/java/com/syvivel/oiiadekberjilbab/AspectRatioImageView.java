/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio inside the room its parent
 * offers, optionally limited further by a chosen ancestor's size scaled by two ratios. The
 * constructor reads the settings once from XML attributes. onMeasure works out the content box,
 * caps it against the ancestor, and hands ImageView.onMeasure EXACTLY specs derived from the
 * drawable; when that cannot be computed it passes the incoming specs through.
 */
package com.syvivel.oiiadekberjilbab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Bit 1 alone keeps the incoming width spec and forces the height from the available width;
     * adjust = 3 sets both flags and scales both sides to fit.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height; when both stay at the default 1 the ancestor
     * walk is skipped even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;
    
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
        this(context, attrs, 0);
	}

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // The adjust flags: bit 1 adjusts width, bit 2 adjusts height
        adjustWidth = ((array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        
        adjustHeight = ((array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        
        // The ancestor id. NO_ID means none, and the ancestor cap below is skipped.
        parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // The TypedArray must be recycled once all attributes are read.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        int modeWidth = MeasureSpec.getMode(widthSpec);
        
        int modeHeight = MeasureSpec.getMode(heightSpec);

        int widthSpecSize = MeasureSpec.getSize(widthSpec);

        int heightSpecSize = MeasureSpec.getSize(heightSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();

        int paddingHeight = getPaddingTop() + getPaddingBottom();
        
        // Content room is the spec size less padding, taken whatever the spec's mode.
        double adjustedParentWidth = widthSpecSize - paddingWidth;
        
        double adjustedParentHeight = heightSpecSize - paddingHeight;
        
        if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
        {
            ViewParent parent = getParent();

            // Walk up the hierarchy to the ancestor whose size limits this view
            while (parent instanceof View)
            {
                final View v = (View)parent;

                if (v.getId() == parentId)
                {
                    final ViewGroup.LayoutParams lp = v.getLayoutParams();

                    if (lp != null)
                    {
                        double pw = 0.0; 
                        double ph = 0.0;
                        
                        // A positive layout width is an explicit pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so they fall back to the ancestor's
                        // last measured width.
                        if (lp.width > 0)
                            pw = lp.width; 
                        else
                            pw = v.getMeasuredWidth(); 
                            
                        // Example: ancestor 1000 px wide, widthRatio 0.5, padding 20 gives pw =
                        // 480; with a spec size of 700 the content width of 680 is capped to 480.
                        pw = (pw * widthRatio) - paddingWidth;
                        
                        if (lp.height > 0)
                            ph = lp.height; 
                        else
                            ph = v.getMeasuredHeight();
                            
                        ph = (ph * heightRatio) - paddingHeight;

                        // The cap only shrinks; a non-positive result, as from an ancestor not yet
                        // measured, leaves the spec-based value.
                        if ((pw > 0.0) && (adjustedParentWidth > pw))
                            adjustedParentWidth = pw;
                        
                        if ((ph > 0.0) && (adjustedParentHeight > ph))
                            adjustedParentHeight = ph;
                    }
                    
                    // Only the nearest ancestor with the id counts; if none matches, the walk ends
                    // at the root with no cap.
                    break;
                }

                parent = parent.getParent();
            }
        }

        Drawable drawable = getDrawable();
        
        if (drawable != null)
        {
            // Drawables without an intrinsic size report -1, which routes to the plain
            // super.onMeasure branches.
            final double desiredWidth = drawable.getIntrinsicWidth();
            
            final double desiredHeight = drawable.getIntrinsicHeight();

            if (adjustWidth && adjustHeight)
            {
                if (desiredWidth > 0 && desiredHeight > 0)
                {
                    // The smaller scale fits both sides: a 200x100 drawable in 480x300 of room
                    // gives min(2.4, 3.0) = 2.4, so 480x240 plus padding; adding 0.5 before the
                    // int cast rounds to nearest.
                    double multiplier = Math.min(Math.abs(adjustedParentWidth / desiredWidth), Math.abs(adjustedParentHeight / desiredHeight));

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(desiredWidth * multiplier + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                    		MeasureSpec.makeMeasureSpec((int)(desiredHeight * multiplier + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthSpec, heightSpec);
                }
            }
            else if (adjustWidth)
            {
                if (desiredWidth > 0)
                {
                    // Height follows from the available width: 480 of room and a 200x100 drawable
                    // give 480 * 100 / 200 = 240, plus vertical padding.
                    super.onMeasure(widthSpec,
                    		MeasureSpec.makeMeasureSpec((int)(adjustedParentWidth * desiredHeight / desiredWidth + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthSpec, heightSpec);
                }
            }
            else if (adjustHeight)
            {
                if (desiredHeight > 0)
                {
                    // Mirror of the width case: the width is the available height times the
                    // drawable's width-to-height ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(adjustedParentHeight * desiredWidth / desiredHeight + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                    		heightSpec);
                }
                else
                {
                    super.onMeasure(widthSpec, heightSpec);
                }
            }
            else
            {
                super.onMeasure(widthSpec, heightSpec);
            }
        }
        else
        {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
