/*
 * Measures an ImageView so that its drawable keeps its intrinsic aspect ratio while filling the
 * room the layout allows. The constructor reads four styled attributes once into final fields.
 * onMeasure first turns the incoming measure specs into a maximum content width and height, and
 * can tighten them to a fraction of a chosen ancestor's size. Then, according to the fit bits, it
 * rewrites one or both specs as EXACTLY sizes before handing them to ImageView's own measuring.
 * When there is no drawable, no usable intrinsic size or no finite limit, the specs pass through
 * unchanged.
 */
package com.draderen.dayaofflinealbums;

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
    
    private final boolean useIntrinsicWidth;
    private final boolean useIntrinsicHeight;
    
    private final int parentViewId;
    /**
     * Fractions of the ancestor's size that act as extra caps. Both default to 1.0, and onMeasure
     * skips the ancestor lookup when both stay at 1.0.
     */
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        
        final TypedArray a = context.
            obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        
        // The fit attribute is a bit set: 1 sizes from the intrinsic width, 2 from the intrinsic
        // height, and 3 fits both.
        useIntrinsicWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        useIntrinsicHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        
        // NO_ID means no ancestor cap, and onMeasure tests for exactly this value.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
        a.recycle();
    }

    @Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);        
        final int heightSpecSize =  MeasureSpec.getSize(heightMeasureSpec);
        // Padding is taken off the limits here and added back to the exact specs below, so the
        // sizes computed in between are for the drawable content only.
        final int padding_h = getPaddingLeft() + getPaddingRight();
        final int padding_v = getPaddingTop() + getPaddingBottom();
        
        // An UNSPECIFIED side (as in a scrolling parent) sets no limit.
        double max_width = (widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSpecSize) - padding_h;
        double max_height = (heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSpecSize) - padding_v;
        
        if (parentViewId != View.NO_ID &&
               (widthRatio != 1.0 || heightRatio != 1.0))
        {
            ViewParent vp = getParent();
            // Climbs the parent chain to the nearest ancestor with the given id. The walk stops at
            // a parent that is not a View, such as the view root, and the limits stay unchanged
            // when no ancestor matches.
            while (vp != null && vp instanceof View)
            {
                final View v = (View)vp;
                if (v.getId() == parentViewId)
                {
                    final ViewGroup.LayoutParams vl = v.getLayoutParams();
                    if (vl != null)
                    {
                        // An explicit pixel size in the layout params wins. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the ancestor's last
                        // measured size.
                        final int pw = (vl.width > 0 ? vl.width : v.getMeasuredWidth());
                        final int ph = (vl.height > 0 ? vl.height: v.getMeasuredHeight());
                        final double w = widthRatio * pw - padding_h;
                        final double h = heightRatio * ph - padding_v;
                        
                        // The cap only tightens a limit, and it is ignored when it is not
                        // positive. Example: an ancestor 1000 px wide, widthRatio 0.5 and padding
                        // 20 give w = 480, which replaces a limit of 580.
                        if (w > 0 && max_width > w)
                            max_width = w;
                        if (h > 0 && max_height > h)
                            max_height = h;
                    }
                    break;
                }
                vp = v.getParent();
            }
        }
        
        final Drawable d = getDrawable();
        if (d != null)
        {
            if (useIntrinsicWidth && useIntrinsicHeight)
            {
                final double iw = d.getIntrinsicWidth();
                final double ih = d.getIntrinsicHeight();
                
                // Drawables without an intrinsic size report -1 and get default measuring, as
                // does a view that no side limits.
                if (iw > 0 && ih > 0 && Math.min(max_width, max_height) < Double.POSITIVE_INFINITY)
                {
                    // The smaller scale makes the drawable fit both sides, and an unlimited side
                    // gives an infinite scale, so it drops out. Example: a 200x100 drawable with
                    // limits of 400x300 gives scales of 2 and 3, so 2 is used and the content is
                    // measured as exactly 400x200.
                    final double max_scale_w = Math.abs(max_width / iw);
                    final double max_scale_h = Math.abs(max_height / ih);
                    final double max_scale = Math.min(max_scale_w, max_scale_h);
                    
                    // Adding 0.5 before the cast rounds to the nearest pixel for positive values.
                    final int w = (int)(iw * max_scale + 0.5);
                    final int h = (int)(ih * max_scale + 0.5);
                    
                    final int mw = MeasureSpec.makeMeasureSpec(w + padding_h, MeasureSpec.EXACTLY);
                    final int mh = MeasureSpec.makeMeasureSpec(h + padding_v, MeasureSpec.EXACTLY);
                    super.onMeasure(mw, mh);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useIntrinsicWidth)
            {
                // Scale to max width.
                final double iw = d.getIntrinsicWidth();
                final double ih = d.getIntrinsicHeight();
                
                // Avoid division by zero, and an unlimited width.
                if (iw > 0 && max_width < Double.POSITIVE_INFINITY)
                {
                    // The height follows from the full width at the drawable's ratio, and the
                    // width spec passes through unchanged. Example: a limit of 300 with a 600x400
                    // drawable gives h = 200.
                    final int h = (int)(0.5 + max_width * ih / iw);
                    final int mh = MeasureSpec.makeMeasureSpec(h + padding_v, MeasureSpec.EXACTLY);
                    
                    super.onMeasure(widthMeasureSpec, mh);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useIntrinsicHeight)
            {
                // Scale to max height.
                final double iw = d.getIntrinsicWidth();
                final double ih = d.getIntrinsicHeight();
                
                // Avoid division by zero, and an unlimited height.
                if (ih > 0 && max_height < Double.POSITIVE_INFINITY)
                {
                    // The width follows from the full height. Example: a limit of 150 with a
                    // 400x200 drawable gives w = 300.
                    final int w = (int)(0.5 + max_height * iw / ih);
                    final int mw = MeasureSpec.makeMeasureSpec(w + padding_h, MeasureSpec.EXACTLY);
                    
                    super.onMeasure(mw, heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
