/*
 * Single text view used as a separator row: it stores its list position and shows the title passed
 * to onTextChanged. Unlike SeparatorItemView, it has no subtitle, no padding switch and no icon.
 */
package com.lanvobex.widget.player.list;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.widget.FastTextView;

import unnamed.PooledItemAdapter.PositionOwner;

// simpler variant of SeparatorItemView, view is just the TextView
public class SimpleSeparatorItemView extends FastTextView implements PositionOwner{
	private int pos;
	
	public SimpleSeparatorItemView( Context context ){
		// Both shorter constructors funnel into the four-argument one with zero default style
		// attribute and resource.
		this( context, null, 0, 0 );
	}

	public SimpleSeparatorItemView( Context context, AttributeSet attrs ){
		this( context, attrs, 0, 0 );
	}

	public SimpleSeparatorItemView( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes ){
		super( context, attrs, defStyleAttr, defStyleRes );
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
		setText( title );
	}

}
