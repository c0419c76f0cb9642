/*
 * A ScrollView whose height is capped by the optional maxHeight layout attribute. initView reads
 * that dimension, and onMeasure passes it on as an AT_MOST spec, so the view grows with its
 * content up to the cap and scrolls beyond it.
 */
package com.belnenex.update;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SmartScrollView extends ScrollView {
	private int mMaxHeight;

	public SmartScrollView(Context context) {
		super(context);
	}

	public SmartScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(attrs);
	}

	public SmartScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(attrs);
	}

	private void initView(AttributeSet attrs) {
		TypedArray array = getResources().obtainAttributes(attrs, R.styleable.SmartScrollView);
		for (int i = 0; i < array.getIndexCount(); i++) {
			int index = array.getIndex(i);
			if (index == R.styleable.SmartScrollView_maxHeight) {
				// If the attribute is absent the value stays 0, which means no cap. The
				// one-argument constructor never reads attributes.
				mMaxHeight = array.getDimensionPixelSize(index, 0);
			}
		}
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// For example, a maxHeight of 300px replaces the parent's height spec with AT_MOST 300,
		// even when the parent offered more room.
		int height = mMaxHeight > 0
				? MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST)
				: heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, height);
	}
}
