/*
 * Separator row in a track list with a title and a subtitle, which remembers its list position.
 * The constructor reads a special top padding from attributes and saves the padding the view
 * started with. onTextChanged uses the special padding only for position -101 and hides the
 * subtitle. onPlay restores the default padding, sets the title icon and shows the subtitle.
 */
package com.lanvobex.widget.player.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.FastTextView;

import org.eclipse.jdt.annotation.Nullable;

import unnamed.PooledItemAdapter.TrackItemListener;

public class SeparatorItemView extends FastLayout implements TrackItemListener{
	private int pos;
	private int specialPaddingTop;
	private int defaultPaddingTop;

	private @Nullable FastTextView  titleView, subtitleView;

	public SeparatorItemView( Context context ){
		this( context, null );
	}

	public SeparatorItemView( Context context, AttributeSet attrs ){
		this( context, attrs, 0 );
	}

	public SeparatorItemView( Context context, AttributeSet attrs, int defStyleAttr ){
		super( context, attrs, defStyleAttr, 0 );

		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.SeparatorItemView, defStyleAttr, 0 );
		specialPaddingTop = a.getDimensionPixelSize( 0, 0 );
		// Saved once at construction so later setPadding calls can switch back to it after the
		// special padding was applied.
		defaultPaddingTop = getPaddingTop();
		a.recycle();
	}

	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		int count = getChildCount();
		for( int i = 0; i < count; i++ ){
			View c = getChildAt( i );
			int id = c.getId();
			// Children with other ids are ignored; a missing title or subtitle leaves its field
			// null, and the binders skip it.
			switch( id ){
				case R.id.title:
					titleView = (FastTextView)c;
					break;
				case R.id.subtitle:
					subtitleView = (FastTextView)c;
					break;
			}
		}
	}

	@Override
	public void setPos( int pos ){
		this.pos = pos;
	}

	public int getPos(){
		return pos;
	}

	@Override
	public final void onTextChanged( int pos, String title ){
		this.pos = pos;

		if( pos == -101 ){
			// this position uses its own top padding
			setPadding( getPaddingLeft(), specialPaddingTop, getPaddingRight(), getPaddingBottom() );
		}else{
			setPadding( getPaddingLeft(), defaultPaddingTop, getPaddingRight(), getPaddingBottom() );
		}

		if( titleView != null ){
			titleView.setText( title );
		}
		if( subtitleView != null ){
			subtitleView.setVisibility( GONE );
		}

	}

	@Override
	public final void onPlay( long mediaId, int pos, String title, String subtitle, int iconResId ){
		this.pos = pos;

		// Without this reset, a view last bound at position -101 would keep the special top
		// padding.
		setPadding( getPaddingLeft(), defaultPaddingTop, getPaddingRight(), getPaddingBottom() );

		FastTextView tv = titleView;
		if( tv != null ){
			tv.setText( title );
			tv.setDrawable( iconResId );
		}
		// The subtitle is made visible again because onTextChanged may have set it to GONE.
		tv = subtitleView;
		if( tv != null ){
			tv.setText( subtitle );
			tv.setVisibility( VISIBLE );
		}
	}
	
}
