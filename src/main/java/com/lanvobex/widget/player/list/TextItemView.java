/*
 * Text-only list row built on AAItemView: onPlay fills the inherited title, subtitle and icon and
 * records the bound media id and position. Scene binding and item clicks are no-ops. The value
 * from onPositionChanged is kept in state and copied into secondarySceneHelper when present, and
 * into any scene helper created later.
 */
package com.lanvobex.widget.player.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.lanvobex.widget.FastTextView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.Arena;
import unnamed.PooledItemAdapter.TrackItemListener;
import unnamed.SceneHelper;

public class TextItemView extends AAItemView implements TrackItemListener {
	private int state;

	public TextItemView( Context context ){
		super( context );
	}

	public TextItemView( Context context, AttributeSet attrs ){
		super( context, attrs );
	}

	public TextItemView( Context context, AttributeSet attrs, int defStyle ){
		super( context, attrs, defStyle );
	}

	@Override
	public final void bindSceneData( Arena arena, int parenAAId, int sourceAAId ){
		// nothing
	}

	@Override
	public final void onItemClick( Arena arena, int pos, long id, long cursorOffset, int indexInGroup, String uri, String extra1, String extra2, int trackIndex, int trackDuration, boolean onCurrent, int flags, int genericFlags, String ac ){
	}

	@Override
	protected final void onSceneHelperCreated( @NonNull SceneHelper dst ){
		// A helper created after onPositionChanged starts with the current value instead of its
		// default.
		dst.state = state;
	}

	@Override
	public final void onPlay( long mediaId, int pos, @Nullable String title, @Nullable String subtitle, int iconResId ){
		boundId = mediaId;
		this.pos = pos;
		if( titleView != null ){
			titleView.setText( title );
		}
		FastTextView view = subtitleView;
		if( view != null ){
			view.setText( subtitle );
		}
		if( catImage != null ) catImage.setImage( iconResId, null );
		// Resetting the background level and then the check state keeps the previous item's look
		// from carrying over to this binding.
		Drawable bg = getBackground();
		if( bg != null ){
			bg.setLevel( 0 );
		}
		onCheckChanged( false, false );
	}

	@Override
	public final void onPositionChanged( int position ){
		// Kept both here and in secondarySceneHelper, when present, so the two stay in step.
		state = position;
		if( secondarySceneHelper != null ){
			secondarySceneHelper.state = position;
		}
	}

}
