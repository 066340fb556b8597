/*
 * FrameLayout that inflates its inner layout into itself the first time it is attached to a window
 * and keeps the bars view found there. It also holds an attached-listener that its owning
 * preference sets.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.lanvobex.audioplayer.R;

import unnamed.BarsRectSetter;

/**
 * A wrapper that inflates its inner content when attached to a window.
 */
public class PreferenceMilkViewWrapper extends FrameLayout{
	private BarsRectSetter milkView;
	private OnWrapperAttachedListener wrapperAttachedListener;

	public PreferenceMilkViewWrapper(Context context){
		super(context);
	}

	public PreferenceMilkViewWrapper(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public PreferenceMilkViewWrapper(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	public PreferenceMilkViewWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Null until the wrapper has been attached to a window at least once.
	 */
	public BarsRectSetter getMilk(){
		return milkView;
	}
	
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The null check means inflation happens once, so detaching and reattaching does not add a
		// second copy of the inner layout.
		if(milkView == null){
			inflater.inflate(R.layout.powerampier_preference_inner, this);
			milkView = (BarsRectSetter)findViewById(R.id.bars);
		}
	}

	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
	}

	public void setOnWrapperAttachedListener(OnWrapperAttachedListener wrapperAttachedListener){
		this.wrapperAttachedListener = wrapperAttachedListener;
	}

	public interface OnWrapperAttachedListener{
	}
}
