/*
 * Shows a like and an unlike checkbox that mirror a numeric rating and post a new rating when one
 * is clicked. onFinishInflate picks up the boxes, and setRating maps rating 5 to "like checked"
 * and 1 to "unlike checked"; any other value leaves both unchecked. onChildViewClicked keeps at
 * most one box checked and turns the click into 5, 1 or 0. It then posts that rating on the player
 * message bus along with the item id from the nearest ancestor item listener.
 */
package com.lanvobex.widget.player.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastCheckBox;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.SceneParams;

import org.eclipse.jdt.annotation.Nullable;

import unnamed.ClickActions;
import unnamed.PooledItemAdapter.BoundIdListener;
import unnamed.PooledItemAdapter.ItemListener;
import unnamed.MessageBus.MessageBusHelper;
import unnamed.RatingSink;
import unnamed.Scene.InflateListener;
import unnamed.UiUtils;

public class LikeUnlikeLayout extends FastLayout implements ClickActions, RatingSink, InflateListener{
	
	private @Nullable   FastCheckBox unlikeCheckBox;
	private @Nullable   FastCheckBox likeCheckBox;
	
	public LikeUnlikeLayout( Context context, AttributeSet attrs ){
		super( context, attrs );
	}

	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		int count = getChildCount();
		for( int i = 0; i < count; i++ ){
			View c = getChildAt( i );
			int id = c.getId();
			// Only enabled children are captured, so a disabled like or unlike child leaves its
			// field null and setRating skips it.
			if( c.isEnabled() ){
				switch( id ){
					case R.id.like:
						likeCheckBox = (FastCheckBox)c;
						break;
					case R.id.unlike:
						unlikeCheckBox = (FastCheckBox)c;
						break;
				}
			}
		}
	}
	
	@Override
	public void setRating( int rating ){
		FastCheckBox likeCheckBox = this.likeCheckBox;
		FastCheckBox unlikeCheckBox = this.unlikeCheckBox;
		
		if( rating == 5 ){
			if( likeCheckBox != null ){
				likeCheckBox.setEnabled( true, false );
				likeCheckBox.setChecked( true );
			}
			if( unlikeCheckBox != null ){
				unlikeCheckBox.setEnabled( true, false );
				unlikeCheckBox.setChecked( false );
			}
		}else if( rating == 1 ){
			setEnabled( true );
			if( likeCheckBox != null ){
				likeCheckBox.setEnabled( true, false );
				likeCheckBox.setChecked( false );
			}
			if( unlikeCheckBox != null ){
				unlikeCheckBox.setEnabled( true, false );
				unlikeCheckBox.setChecked( true );
			}
		}else{
			if( likeCheckBox != null ){
				// The enabled flag is rating >= 0, so 0 leaves both boxes usable while a negative
				// rating such as -1 passes false.
				likeCheckBox.setEnabled( rating >= 0, false );
				likeCheckBox.setChecked( false );
			}
			if( unlikeCheckBox != null ){
				unlikeCheckBox.setEnabled( rating >= 0, false );
				unlikeCheckBox.setChecked( false );
			}
		}
	}

	@Override
	public final void onInflated( SceneParams.CapturedSceneParams sceneParams, AttributeSet attrs, int index, SceneParams.CapturedSceneParams dem ){
		// empty
	}

	@Override
	public boolean onChildViewClicked( View v ){
		// MIN_VALUE means "no rating"; only a click on a Checkable child replaces it, so other
		// clicks fall through to return false.
		int rating = Integer.MIN_VALUE;
		if( v instanceof Checkable ){
			Checkable checkable = (Checkable)v;
			boolean isChecked = checkable.isChecked();
			// checking one box unchecks the other one
			for( int i = 0, count = getChildCount(); i < count; i++ ){
				View c = getChildAt( i );
				if( c instanceof Checkable ){
					Checkable cb = (Checkable)c;
					// Only a newly checked box clears its siblings; unchecking a box leaves the
					// others as they are.
					if( cb != v && isChecked ){
						cb.setChecked( !isChecked );
					}
				}
			}
			// Checking like gives 5, checking unlike gives 1, and unchecking either gives 0.
			rating = isChecked ? (v.getId() == R.id.like ? 5 : 1) : 0;
		}
		if( rating != Integer.MIN_VALUE ){
			BoundIdListener bindListener = (BoundIdListener)UiUtils.findAncestor( v, BoundIdListener.class, null );
			if( bindListener instanceof ItemListener ){
				long itemId = ((ItemListener)bindListener).getBoundAAId();
				// A zero bound id posts nothing, and the click is reported as unhandled.
				if( itemId != 0 ){
					MessageBusHelper.getBus( getContext(), R.id.messagebus_audioplayer ).postNow( this, R.id.toplevel_set_rating, rating, 0, itemId );
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onChildViewLongClicked( View v ){
		return false;
	}

}
