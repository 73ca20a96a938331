/*
 * Builds a title bar from an inflated layout with left, center and right boxes, fills its text,
 * colors, sizes and icons from styled attributes, and can draw a separator along its bottom edge.
 * The public setters write straight through to the child views, so they work any time after
 * construction. Clicking the left box finishes the hosting Activity. When PluginManager reports
 * host support, the title moves to a left-aligned container with a fixed blue look.
 */
package com.bradeno.manager1.component;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradeno.manager.R;
import com.bradeno.manager1.util.PluginManager;
import com.bradeno.manager1.ResourceStyleables.Styleable;

public class TopBarView extends RelativeLayout {
	public enum CenterTextType {
		TypeCenter,
		TypeLeft
	}

	private boolean drawLine = false;

	private RelativeLayout leftBox = null;
	private RelativeLayout rightBox = null;
	private RelativeLayout centerBox = null;

	private ImageView leftImage = null;
	private TextView leftText = null;

	private ImageView rightImage = null;
	private TextView rightText = null;

	private TextView centerText = null;

	private float separatorHeight = 0;

	private Paint linePaint;

	public TopBarView(Context context) {
		this(context, null);
	}

	public TopBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TopBarView(Context context, AttributeSet attrs, int defAttr) {
		super(context, attrs, defAttr);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with attachToRoot true puts the layout's views under this view, which is why
		// the findViewById calls below resolve.
		inflater.inflate(R.layout.wt_view_topbar, this, true);
		leftBox = (RelativeLayout) findViewById(R.id.rLeft);
		rightBox = (RelativeLayout) findViewById(R.id.rRight);
		centerBox = (RelativeLayout) findViewById(R.id.rCenter);
		leftImage = (ImageView) findViewById(R.id.iv_left);
		rightImage = (ImageView) findViewById(R.id.iv_right);
		centerText = (TextView) findViewById(R.id.tv_center_title);
		leftText = (TextView) findViewById(R.id.tv_left);
		rightText = (TextView) findViewById(R.id.tv_right);

		TypedArray a = context.obtainStyledAttributes(attrs,
				Styleable.TopBarView);
		String slText = a.getString(Styleable.TopBarView_tbv_leftText);
		int slColor = a.getColor(
				Styleable.TopBarView_tbv_leftTextColor,
				getContext().getResources().getColor(
						R.color.wt_textcolor_main_black));
		int stColor = a.getColor(
				Styleable.TopBarView_tbv_centerTextColor,
				getContext().getResources().getColor(
						R.color.wt_textcolor_main_black));
		int srColor = a.getColor(
				Styleable.TopBarView_tbv_rightTextColor,
				getContext().getResources().getColor(
						R.color.wt_textcolor_main_black));
		String srText = a.getString(Styleable.TopBarView_tbv_rightText);
		String stText = a.getString(Styleable.TopBarView_tbv_centerText);
		// The separator is on unless the attribute turns it off, and this value replaces the false
		// field default at the assignment below.
		boolean drawLine = a.getBoolean(Styleable.TopBarView_tbv_showLine,
				true);
		Drawable slImage = a.getDrawable(Styleable.TopBarView_tbv_leftIcon);
		Drawable srImage = a.getDrawable(Styleable.TopBarView_tbv_rightIcon);
		int backcolor = a.getColor(
				Styleable.TopBarView_tbv_tbBgColor,
				getContext().getResources().getColor(R.color.wt_transparent));
		// getDimension returns pixels, and the fallback of 14 is used as 14 raw pixels, not
		// scaled; the size setters use COMPLEX_UNIT_PX, so the value is applied unchanged.
		int defaultTextSize = 14;
		int slSize = (int) a.getDimension(
				Styleable.TopBarView_tbv_leftTextSize,
				defaultTextSize);
		int stSize = (int) a.getDimension(
				Styleable.TopBarView_tbv_centerTextSize,
				defaultTextSize);
		int srSize = (int) a.getDimension(
				Styleable.TopBarView_tbv_rifhtTextSize,
				defaultTextSize);
		a.recycle();

		this.drawLine = drawLine;
		this.setBackgroundColor(backcolor);
		setLeftText(slText);
		setLeftImage(slImage);
		setLeftTextColor(slColor);
		setRightImage(srImage);
		setRightText(srText);
		setRightTextColor(srColor);
		setCenterText(stText);
		setCenterTextColor(stColor);
		setLeftTextSize(slSize);
		setRightTextSize(srSize);
		setCenterTextSize(stSize);
		// Half a density-independent pixel: at density 2 the line is 1 px tall, at density 3 it is
		// 1.5 px.
		separatorHeight = (float) (0.5 * getResources().getDisplayMetrics().density);
		linePaint = new Paint();
		linePaint
				.setColor(getContext().getResources().getColor(R.color.wt_seperator));
		linePaint.setAntiAlias(true);
		getLeftBox().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any exception, such as a ClassCastException when the context is not an Activity,
				// is printed and swallowed, so the click then does nothing.
				try {
					((Activity) getContext()).finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// This runs after the attribute values are applied, so in the left style the white text,
		// back icon and blue background replace them.
		if (PluginManager.isHostSupported(context)) {
			setCenterTextType(CenterTextType.TypeLeft);
		}
	}

	public RelativeLayout getLeftBox() {
		return leftBox;
	}

	public RelativeLayout getRightBox() {
		return rightBox;
	}

	public RelativeLayout getCenterBox() {
		return centerBox;
	}

	public void setLeftTextSize(int size) {
		leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public void setRightTextSize(int size) {
		rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public void setCenterTextSize(int size) {
		centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	/**
	 * Moves the title TextView between the two center containers and repoints centerBox, so
	 * getCenterBox afterwards returns whichever container holds it. Removing it first is required
	 * because a view can have only one parent. Adding it at index 0 puts it under the container's
	 * other children, and it keeps its existing layout params with vertical centering added.
	 */
	public void setCenterTextType(CenterTextType type) {
		switch (type) {
		case TypeCenter: {
			centerBox.removeView(centerText);
			centerBox = (RelativeLayout) findViewById(R.id.rCenter);
			((RelativeLayout.LayoutParams) centerText.getLayoutParams())
					.addRule(RelativeLayout.CENTER_VERTICAL);
			centerBox.addView(centerText, 0, centerText.getLayoutParams());
			break;
		}
		case TypeLeft: {
			centerBox.removeView(centerText);
			centerBox = (RelativeLayout) findViewById(R.id.rCenter1);
			((RelativeLayout.LayoutParams) centerText.getLayoutParams())
					.addRule(RelativeLayout.CENTER_VERTICAL);
			centerBox.addView(centerText, 0, centerText.getLayoutParams());
			// TypeLeft also replaces the text color, left icon and background set earlier;
			// TypeCenter leaves them as they are.
			setCenterTextColor(Color.WHITE);
			setLeftImage(getResources().getDrawable(R.drawable.icon_back_white));
			setBackgroundColor(Color.parseColor("#0093ff"));
			break;
		}
		}
	}

	public void setLeftText(String text) {
		leftText.setText(text);
	}

	public void setRightText(String text) {
		rightText.setText(text);
	}

	public void setCenterText(String text) {
		centerText.setText(text);
	}

	public void setLeftImage(Drawable d) {
		leftImage.setImageDrawable(d);
	}

	public void setRightImage(Drawable d) {
		rightImage.setImageDrawable(d);
	}

	public void setLeftTextColor(int color) {
		leftText.setTextColor(color);
	}

	public void setRightTextColor(int color) {
		rightText.setTextColor(color);
	}

	public void setCenterTextColor(int color) {
		centerText.setTextColor(color);
	}

	/**
	 * Only records the flag; the change shows from the next onDraw.
	 */
	public void setDrawLine(boolean draw) {
		drawLine = draw;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Fills a rectangle separatorHeight tall, flush with the bottom edge and across the full
		// width.
		if (drawLine) {
			canvas.drawRect(0, this.getHeight() - separatorHeight,
					this.getWidth(), this.getHeight(), linePaint);
		}
	}
}
