/*
 * A text view that can pin its text layout position while its parent's scene and the incoming
 * scene form a base/active pair. onSceneChanged sets highlighted before the base class handles the
 * change, and the next onSceneLayout clears it. cachedPosition holds the first position given to
 * layoutText since the last reset. New text, detaching, and any scene layout that is not
 * highlighted all reset it.
 */
package com.lanvobex.widget.player.list;

import shared.BusMessageTarget;
import shared.RippleStateHandler;
import shared.SceneLayoutHost;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.util.AttributeSet;
import android.view.ViewParent;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.base.FastTextView;
import com.lanvobex.widget.base.SceneFastLayout;

public final class LyricsFastTextView extends FastTextView {
	public boolean highlighted;
	/**
	 * Integer.MIN_VALUE means nothing is cached, so a layoutText call with that value leaves the
	 * cache empty.
	 */
	public int cachedPosition = Integer.MIN_VALUE;
	
	public LyricsFastTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override public final void onSceneChanged(BusMessageTarget source, int sceneId, boolean animate) {
		ViewParent p = getParent();
		SceneLayoutHost hostView = p instanceof SceneLayoutHost ? (SceneLayoutHost)p : null;
		// With no host parent or no delegate, delegateId is 0, which pairs only with scene_active
		// below.
		RippleStateHandler sceneDelegate = hostView != null ? ((SceneFastLayout)hostView).sceneDelegate : null;
		int delegateId = sceneDelegate != null ? sceneDelegate.sceneId : 0;
		
		// Highlighted only when the two ids form one base/active pair in either order, e.g.
		// delegate scene_zoomed with incoming scene_zoomed_active; equal ids or mismatched pairs
		// clear the flag.
		if((delegateId == 0 && sceneId == R.id.scene_active) 
				||
			(sceneId == 0 && delegateId == R.id.scene_active) 
				||
			(delegateId == R.id.scene_zoomed && sceneId == R.id.scene_zoomed_active) 
				||
			(sceneId == R.id.scene_zoomed && delegateId == R.id.scene_zoomed_active)
				||
			(delegateId == R.id.scene_small && sceneId == R.id.scene_small_active) 
				||
			(sceneId == R.id.scene_small && delegateId == R.id.scene_small_active)
		) {
			highlighted = true;
		} else {
			highlighted = false;
		}
		
		// highlighted is set first, so any layoutText reached through the base call uses the
		// cached position.
		super.onSceneChanged(source, sceneId, animate);
	}
	
	@Override public final void onSceneLayout(BusMessageTarget source, boolean animate, int w, int h) {
		super.onSceneLayout(source, animate, w, h);
		if(highlighted) {
			// keep the cached position once after a highlighting scene change
			highlighted = false;
		} else {
			cachedPosition = Integer.MIN_VALUE;
		}
	}
	
	@Override public final void setTextBuffer(CharArrayBuffer textBuffer, int textBufferWidth) {
		// mark as not cached 
		cachedPosition = Integer.MIN_VALUE;
		super.setTextBuffer(textBuffer, textBufferWidth);
	}


	/**
	 * After a reset, layoutText(40) caches 40; a later layoutText(55) lays out at 40 while
	 * highlighted, otherwise at 55.
	 */
	@Override public final void layoutText(int position) {
		if(cachedPosition == Integer.MIN_VALUE) {
			// remember the first position since the last reset
			cachedPosition = position;
		}
		
		int pos = highlighted ? cachedPosition : position;
		super.layoutText(pos);
	}
	
	/**
	 * The view starts over uncached and unhighlighted if it is attached again.
	 */
	@Override public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		highlighted = false;
		cachedPosition = Integer.MIN_VALUE;
	}

}
