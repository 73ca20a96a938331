/*
 * Lays out a settings-style row. A single-line title on the left is sized to a fixed number of
 * characters, further child views flow left to right and wrap onto rows that line up past the
 * title, and an optional arrow is pinned to the right edge. The constructor adds the title first
 * and the arrow second, so both are measured before any later child, and their sizes set the
 * content width budget. onMeasure saves its specs for onLayout, which re-measures and repeats the
 * same cursor walk to place children. onDraw adds separator lines chosen by viewType and a
 * translucent overlay while pressed.
 */
package com.bradeno.manager1.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradeno.manager.R;
import com.bradeno.manager1.ResourceStyleables.Styleable;

public class WalletItemLayout extends ViewGroup{
	/**
	 * Both gaps are used as raw pixels in layout; horizontalSpacing is also scaled by density for
	 * the default titleSpacing.
	 */
	private float verticalSpacing = 10;
	private float horizontalSpacing = 10;
	
	private int viewType = -1;  //0 顶部  1 中间  2底部 3顶部与底部

	private TextView titleView;
	private int titleSpacing;   //标题与后续内容的距离
	private int titleGravity = 0; //文本位置  0-顶部 1-中间 2-底部
	private int iconGravity = 1; //内容位置  1-顶部 2-中间
	private Paint linePaint;
	private int lineHeight;
	/**
	 * These insets shorten the inset top line drawn for types 1 and 2. They come from the padding
	 * attributes (0 when absent) and apply only when lineStartEnabled or lineEndEnabled is set.
	 */
	private int lineStartInset = 0;
	private int lineEndInset = 0;
	
	private int iconMargin = 0 ;
	
	private boolean lineStartEnabled;
	private boolean lineEndEnabled;
	private boolean showArrow = false;
	private View arrowView = null;
	
	private boolean highlightOnPress = false;
	private boolean pressed = false;
	public WalletItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A ViewGroup skips onDraw by default; clearing this flag lets the separators and press
		// overlay draw.
		setWillNotDraw(false);
		titleView = new TextView(context);
		titleView.setText("");
		titleView.setSingleLine();
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		addView(titleView);
		arrowView = new ImageView(context);
		((ImageView)arrowView).setImageResource(R.drawable.wt_ic_go_child);
		arrowView.setVisibility(View.GONE);
		addView(arrowView);
		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				Styleable.WalletItemLayout);
		String titleText = typedArray.getString(Styleable.WalletItemLayout_wil_lefttext);
		lineStartEnabled = typedArray.getBoolean(Styleable.WalletItemLayout_wil_linealignpadding_left, false);
		lineEndEnabled = typedArray.getBoolean(Styleable.WalletItemLayout_wil_linealignpadding_right, false);
		highlightOnPress = typedArray.getBoolean(Styleable.WalletItemLayout_wil_change_bg, false);
		final int fontMinChars = typedArray.getInt(Styleable.WalletItemLayout_wil_lefttextcount, 4);
		final int titleTextColor = typedArray.getColor(Styleable.WalletItemLayout_wil_lefttextColor, getResources().getColor(R.color.wt_textcolor_main_black));
		 final int titleTextPixelSize = typedArray.getDimensionPixelSize(
	                Styleable.WalletItemLayout_wil_lefttextSize,
	                getResources().getDimensionPixelSize(R.dimen.wt_text_size_normal));
		 // The default gap after the title is 10 dp in pixels, e.g. 30 px at density 3.
		 this.titleSpacing = typedArray.getDimensionPixelOffset(
	               Styleable.WalletItemLayout_wil_leftmarginRight,(int)(getResources().getDisplayMetrics().density * horizontalSpacing));
		viewType = typedArray.getInt(Styleable.WalletItemLayout_wil_Type, -1);
		titleGravity = typedArray.getInt(Styleable.WalletItemLayout_wil_leftItemType, 0);
		iconGravity = typedArray.getInt(Styleable.WalletItemLayout_wil_othItemType, 1);
		showArrow = typedArray.getBoolean(Styleable.WalletItemLayout_wil_showArrow, false);
		iconMargin = typedArray.getDimensionPixelSize(Styleable.WalletItemLayout_wil_arrowMargin, (int) (10 * getResources().getDisplayMetrics().density));
		// hasValue tells an explicit padding from an absent one, so a side set to 0 keeps 0 while
		// an absent side falls back to the common padding below.
		final boolean hasLeftPadding = typedArray.hasValue(Styleable.WalletItemLayout_android_paddingLeft);
        final boolean hasRightPadding = typedArray.hasValue(Styleable.WalletItemLayout_android_paddingRight);
        final boolean hasTopPadding = typedArray.hasValue(Styleable.WalletItemLayout_android_paddingTop);
        final boolean hasBottomPadding = typedArray.hasValue(Styleable.WalletItemLayout_android_paddingBottom);
        final int paddingTop = typedArray.getDimensionPixelSize(
                Styleable.WalletItemLayout_android_paddingTop, 0);
        final int paddingBottom = typedArray.getDimensionPixelSize(
                Styleable.WalletItemLayout_android_paddingBottom, 0);
        final int paddingLeft = typedArray.getDimensionPixelSize(
                Styleable.WalletItemLayout_android_paddingLeft, 0);
        final int paddingRight = typedArray.getDimensionPixelSize(
                Styleable.WalletItemLayout_android_paddingRight, 0);
		typedArray.recycle();
		if(showArrow){
			arrowView.setVisibility(View.VISIBLE);
		}
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextPixelSize);
		titleView.setTextColor(titleTextColor);		 
		TextPaint paint = titleView.getPaint();
		// The title width is the measured width of one reference character times fontMinChars, so
		// titles in a column line up whatever their text; e.g. 14 px times the default 4 gives 56
		// px. A count of 0 hides the title and drops its space from layout.
		if (fontMinChars != 0) {
			final float fitTextWidth = paint.measureText("一");	
			titleView.setWidth((int) (fitTextWidth * fontMinChars));
		}else {
			titleView.setVisibility(View.GONE);
		}
		
		// The text is set after the width is fixed, so a longer title is cut with an ellipsis
		// instead of widening the column.
		titleView.setText(titleText);
		
		
		linePaint = new Paint();
		linePaint.setColor(getContext().getResources().getColor(R.color.wt_seperator));
		linePaint.setAntiAlias(true);
		lineHeight = 1;
		lineStartInset = paddingLeft;
		lineEndInset = paddingRight;
		int commonPadding = getResources().getDimensionPixelSize(R.dimen.wt_item_common_padding);
		// Each side uses its attribute when present and the common item padding otherwise; the
		// line insets above keep the raw attribute values, not this fallback.
		setPadding((!hasLeftPadding)?commonPadding:paddingLeft, 
				(!hasTopPadding)?commonPadding:paddingTop, 
				(hasRightPadding)?paddingRight:commonPadding, 
				(!hasBottomPadding)?commonPadding:paddingBottom);
	}

	public WalletItemLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WalletItemLayout(Context context) {
		this(context, null);
	}

	/**
	 * These hold the specs from the last onMeasure, which onLayout reuses to re-measure children,
	 * so onLayout relies on onMeasure having run first.
	 */
	private int measureWidthSpec;
	private int measureHeightSpec;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureWidthSpec = widthMeasureSpec;
		measureHeightSpec = heightMeasureSpec;
		// With a desired size of 0, resolveSize yields the spec size only for an EXACTLY width;
		// under AT_MOST or UNSPECIFIED the row measures 0 wide, so it needs a fixed or
		// match_parent width.
		int selfWidth = resolveSize(0, widthMeasureSpec);
		final int paddingLeft = getPaddingLeft();
		final int paddingTop = getPaddingTop();
		final int paddingRight = getPaddingRight();
		final int paddingBottom = getPaddingBottom();
		int parentLeft = paddingLeft;
		int parentTop = paddingTop;
		int currentLineMaxHeight = 0;
		int titleHeight = 0;
		int extraSpaceWidth = 0;
		int extraViewWidth = 0;
		final int count = getChildCount();
		
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;

			int childWidth = 0;

			int childWidthSpec;
			final LayoutParams params = child.getLayoutParams();
			// On the title's own pass this reads its previous measured width, which is 0 on the
			// first measure; every later child sees the fresh value.
			final int titleW = titleView.getVisibility() == View.GONE? 0:titleView.getMeasuredWidth() + titleSpacing;
			if(titleView.getVisibility() != View.GONE){
				// This is the width reserved left of the content: title width plus titleSpacing,
				// plus 20 px when the arrow shows. For example, a 56 px title and 30 px spacing
				// give 86, or 106 with the arrow.
				extraSpaceWidth = titleW;
				if(showArrow){
					extraSpaceWidth += horizontalSpacing *2;
				}
			}
			if (child != titleView) {
				if(!showArrow){
					// Without the arrow, a content child's width budget excludes both paddings and
					// the title space; e.g. exact width 1080, padding 45 a side and title space 86
					// leave 904 for match_parent.
					childWidthSpec = getChildMeasureSpec(widthMeasureSpec, paddingLeft + paddingRight + extraSpaceWidth, params.width);
					child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, paddingTop + paddingBottom, params.height));
				}else{
					// With the arrow, the budget excludes the left padding, the title space, and
					// the arrow plus a margin on each side, but not the right padding.
					extraViewWidth = extraSpaceWidth + iconMargin* 2 + arrowView.getMeasuredWidth();
					childWidth = paddingLeft + extraViewWidth;
					childWidthSpec = getChildMeasureSpec(widthMeasureSpec, childWidth, params.width);
					child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, paddingTop + paddingBottom, params.height));
				}
				
			} else {
				child.measure(getChildMeasureSpec(widthMeasureSpec, paddingLeft + paddingRight, params.width), 
						getChildMeasureSpec(heightMeasureSpec, paddingTop + paddingBottom, params.height));
			}

			final int measuredWidth = child.getMeasuredWidth();
			final int measuredHeight = child.getMeasuredHeight();
			childWidth = measuredWidth;

			// the title and the arrow do not count toward the row height
			if (child != titleView && arrowView != child) {
				currentLineMaxHeight = Math.max(measuredHeight,
						currentLineMaxHeight);
			} else if (child == titleView) {
				// The title's bottom is measured from the top padding and is used only to keep the
				// row at least as tall as the title.
				titleHeight = measuredHeight + paddingTop;
			}

			if(showArrow){
				// with the arrow shown the title and the content views move the cursor, the arrow does not
				if (child != arrowView) {
					// Overflow is judged against room for the arrow and its two margins instead of
					// the right padding. On overflow the cursor moves to the new row already
					// advanced past this child, since measuring only tracks heights.
					if (childWidth + parentLeft + iconMargin *2+ arrowView.getMeasuredWidth() > selfWidth) {
						parentLeft = (int) (paddingLeft + childWidth + extraSpaceWidth + horizontalSpacing);
						parentTop += currentLineMaxHeight + verticalSpacing;
						currentLineMaxHeight = measuredHeight;
					} else {
						if(child == titleView){
							parentLeft += (childWidth + titleSpacing);
						}else if(child != arrowView){
							parentLeft += (childWidth + horizontalSpacing);
						}
					}
				}
			}else{
				if ((childWidth + parentLeft + paddingRight > selfWidth) ) {
					parentLeft = (int) (paddingLeft + childWidth + extraSpaceWidth + horizontalSpacing);
					// A wrapped row starts verticalSpacing below the tallest content view of the
					// previous row, and the wrapping child sets the new row's first height.
					parentTop += currentLineMaxHeight + verticalSpacing;
					currentLineMaxHeight = measuredHeight;
				} else {
					if(child == titleView){
						parentLeft += (childWidth + titleSpacing);
					}else if(child != arrowView){
						parentLeft += (childWidth + horizontalSpacing);
					}
				}
			}
			

			
		}
		// Height is the larger of the title bottom and the last row's bottom, each plus bottom
		// padding, fitted to the height spec. Example: top padding 45, a 42 px title and bottom
		// padding 45 give 132; one 60 px content row gives 150, so 150 is used.
		int measuredHeight = resolveSize(Math.max(titleHeight + paddingBottom, parentTop+currentLineMaxHeight+paddingBottom), heightMeasureSpec);
		setMeasuredDimension(selfWidth, measuredHeight);
		
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Re-measures each child with the saved specs and repeats the cursor walk from onMeasure.
		// On overflow the new row starts at left padding plus the title space, so wrapped content
		// lines up under the first content view.
		int selfWidth = (r-l );
		final int paddingLeft = getPaddingLeft();
		final int paddingTop = getPaddingTop();
		final int paddingRight = getPaddingRight();
		final int paddingBottom = getPaddingBottom();
		int parentLeft = paddingLeft;
		int parentTop = paddingTop;
		int currentLineMaxHeight = 0;
		final int count = getChildCount();
		int extraSpaceWidth = 0;
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			final LayoutParams params = child.getLayoutParams();
			if (child.getVisibility() == View.GONE)
				continue;
		
			final int titleW = titleView.getVisibility() == View.GONE? 0:titleView.getMeasuredWidth() + titleSpacing;
			if(titleView.getVisibility() != View.GONE){
				extraSpaceWidth = titleW;
				if(showArrow){
					extraSpaceWidth += horizontalSpacing *2;
				}
			}
			if (child != titleView) {
				if(!showArrow){
					child.measure(getChildMeasureSpec(measureWidthSpec, paddingLeft + paddingRight + extraSpaceWidth, params.width), 
							getChildMeasureSpec(measureHeightSpec, paddingTop + paddingBottom, params.height));
				}else{
					child.measure(getChildMeasureSpec(measureWidthSpec, paddingLeft + extraSpaceWidth+iconMargin*2+arrowView.getMeasuredWidth(), params.width), 
							getChildMeasureSpec(measureHeightSpec, paddingTop + paddingBottom, params.height));
				}
				
			} else {
				child.measure(getChildMeasureSpec(measureWidthSpec, paddingLeft + paddingRight, params.width), 
						getChildMeasureSpec(measureHeightSpec, paddingTop + paddingBottom, params.height));
			}

			final int measuredWidth = child.getMeasuredWidth();
			final int measuredHeight = child.getMeasuredHeight();

			if (child != titleView && arrowView != child) {
				currentLineMaxHeight = Math.max(measuredHeight,
						currentLineMaxHeight);
			}
			if(showArrow){
				if ((parentLeft + measuredWidth + iconMargin *2+ arrowView.getMeasuredWidth() > selfWidth) && child!= arrowView) {
					parentLeft = paddingLeft + extraSpaceWidth;
					parentTop += currentLineMaxHeight + verticalSpacing;
					currentLineMaxHeight = measuredHeight;
				} 
			}else{
				if ((parentLeft + measuredWidth + paddingRight > selfWidth) ) {
					parentLeft = paddingLeft + extraSpaceWidth;
					parentTop += currentLineMaxHeight + verticalSpacing;
					currentLineMaxHeight = measuredHeight;
				}
			}
			
			if(child!=arrowView){
				if(child == titleView){
					int top = parentTop;
					// titleGravity 1 centers the title in the whole view height, 2 aligns its
					// bottom to the bottom padding, and 0 or any other value keeps the row top;
					// e.g. height 150 and a 42 px title give a centered top of 54.
					if(titleGravity == 0){
						top = parentTop;
					}else if(titleGravity == 1){
						top = (getHeight()-child.getMeasuredHeight()) /2;
					}else if(titleGravity == 2){
						top = getHeight()-child.getMeasuredHeight() - paddingBottom;
					}
					child.layout(parentLeft, top, parentLeft+measuredWidth,
							top+measuredHeight);
				}else{
					int top = parentTop;
					// iconGravity 2 centers a content view in the whole view height; 1 or any
					// other value uses the row top.
					if(iconGravity == 1){
						top = parentTop;
					}else if(iconGravity == 2){
						top = (getHeight()-child.getMeasuredHeight()) /2;
					}
					child.layout(parentLeft, top, parentLeft+measuredWidth,
							top+measuredHeight);
				}
			}else{
				// The arrow's right edge sits iconMargin in from the view's right edge, ignoring
				// padding, and the arrow is centered vertically; it never moves the cursor.
				child.layout(selfWidth-(iconMargin + arrowView.getMeasuredWidth()), (getHeight()-arrowView.getMeasuredHeight())/2,
						selfWidth-iconMargin, (getHeight()-arrowView.getMeasuredHeight())/2+arrowView.getMeasuredHeight());
			}

			if(child == titleView){
				parentLeft += (measuredWidth + titleSpacing);
			}else if(child != arrowView){
				parentLeft += (measuredWidth + horizontalSpacing);
			}

		}
	}
	
	@Override
	protected void dispatchSetPressed(boolean pressed) {
		super.dispatchSetPressed(pressed);
		// Stores the state and posts a redraw, so onDraw can add the translucent overlay when
		// highlightOnPress is set.
		this.pressed = pressed;
		postInvalidate();
	}

	public void  setViewType(int type){
		this.viewType = type;
		// The type only affects drawing, so a redraw is enough to show the new separators.
		invalidate();
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(highlightOnPress && pressed ){
			canvas.drawColor(Color.parseColor("#50c5c5c5"));
		}
		final int lineStartInset = lineStartEnabled ? this.lineStartInset : 0;
		final int lineEndInset = lineEndEnabled ? this.lineEndInset : 0;
		// Types 0 and 3 draw a full-width top line, and types 2 and 3 draw a full-width bottom
		// line. Types 1 and 2 also draw a top line between the insets, so type 2 gets both. The
		// default -1 draws none. Example: type 1 with line start enabled and a left padding of 45
		// draws the top line from x 45.
		if(viewType == 0 || viewType == 3){
			canvas.drawRect(0, 0,  getWidth(), lineHeight, linePaint);
		}
		if(viewType == 2 || viewType == 3){
			canvas.drawRect(0, getHeight() -  lineHeight, getWidth(), getHeight(), linePaint);
		}
		if(viewType == 2){
			canvas.drawRect(lineStartInset, 0, getWidth() - lineEndInset, lineHeight, linePaint);
		}
		if(viewType == 1){
			canvas.drawRect(lineStartInset, 0, getWidth() - lineEndInset, lineHeight, linePaint);
		}
	}
}
