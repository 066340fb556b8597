/*
 * Wraps another Drawable and tints it. Drawing, bounds, level, state and size queries are
 * forwarded to the wrapped drawable, and the wrapper sets itself as that drawable's callback so
 * its invalidate and schedule requests are passed on as the wrapper's own. The tint is a
 * ColorStateList plus a PorterDuff mode, SRC_IN by default; each tint or state change resolves the
 * color for the current state and sets a color filter, which reaches the wrapped drawable through
 * the overridden setColorFilter.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

class TintedDrawable extends Drawable implements Drawable.Callback, TintableDrawable{
	
	/**
	 * With colorFilterColor and colorFilterMode, records the last filter set so an identical one
	 * is not set again.
	 */
	private boolean colorFilterApplied;
	private int colorFilterColor;
	private ColorStateList tintList;
	private PorterDuff.Mode colorFilterMode;
	static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;
	private PorterDuff.Mode tintMode = TintedDrawable.DEFAULT_TINT_MODE;
	Drawable drawable;
	
	TintedDrawable(Drawable drawable){
		super();
		setDrawable(drawable);
	}
	
	@Override
	public void draw(Canvas canvas){
		drawable.draw(canvas);
	}
	
	@Override
	protected void onBoundsChange(Rect bounds){
		drawable.setBounds(bounds);
	}
	
	@Override
	public void setChangingConfigurations(int configs){
		drawable.setChangingConfigurations(configs);
	}
	@Override
	public int getChangingConfigurations(){
		return drawable.getChangingConfigurations();
	}
	
	@Override
	public void setDither(boolean dither){
		drawable.setDither(dither);
	}
	@Override
	public void setFilterBitmap(boolean filter){
		drawable.setFilterBitmap(filter);
	}
	
	@Override
	public void setAlpha(int alpha){
		drawable.setAlpha(alpha);
	}
	
	@Override
	public void setColorFilter(ColorFilter colorFilter){
		drawable.setColorFilter(colorFilter);
	}
	
	@Override
	public boolean isStateful(){
		// A state-dependent tint makes the wrapper stateful even when the wrapped drawable is not,
		// so callers that check isStateful still send the state changes the tint needs.
		return (tintList != null && tintList.isStateful()) || drawable.isStateful();
	}
	
	@Override
	public boolean setState(int[] stateSet){
		// The tint update always runs; the result is true if either the wrapped drawable or the
		// filter changed.
		boolean result = drawable.setState(stateSet);
		return updateTintFilter(stateSet) || result;
	}
	
	@Override
	public int[] getState(){
		return drawable.getState();
	}
	
	@Override
	public Drawable getCurrent(){
		return drawable.getCurrent();
	}
	
	@Override
	public boolean setVisible(boolean visible, boolean restart){
		// Non-short-circuit | so the wrapped drawable is always told too.
		return super.setVisible(visible, restart) | drawable.setVisible(visible, restart);
	}
	
	@Override
	public int getOpacity(){
		return drawable.getOpacity();
	}
	
	@Override
	public Region getTransparentRegion(){
		return drawable.getTransparentRegion();
	}
	
	@Override
	public int getIntrinsicWidth(){
		return drawable.getIntrinsicWidth();
	}
	@Override
	public int getIntrinsicHeight(){
		return drawable.getIntrinsicHeight();
	}
	
	@Override
	public int getMinimumWidth(){
		return drawable.getMinimumWidth();
	}
	@Override
	public int getMinimumHeight(){
		return drawable.getMinimumHeight();
	}
	
	@Override
	public boolean getPadding(Rect padding){
		return drawable.getPadding(padding);
	}
	
	@Override
	public Drawable mutate(){
		final Drawable d = drawable;
		final Drawable mutated = d.mutate();
		// A new instance from mutate replaces the wrapped one so callbacks move to it; the wrapper
		// is returned either way.
		if(mutated != d){
			setDrawable(mutated);
		}
		
		return this;
	}
	
	@Override
	public void invalidateDrawable(Drawable who){
		invalidateSelf();
	}
	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when){
		scheduleSelf(what, when);
	}
	@Override
	public void unscheduleDrawable(Drawable who, Runnable what){
		unscheduleSelf(what);
	}
	
	@Override
	protected boolean onLevelChange(int level){
		return drawable.setLevel(level);
	}
	
	@Override
	public void setTint(int tint){
		setTintList(ColorStateList.valueOf(tint));
	}
	@Override
	public void setTintList(ColorStateList tint){
		tintList = tint;
		updateTintFilter(getState());
	}
	@Override
	public void setTintMode(PorterDuff.Mode tintMode){
		this.tintMode = tintMode;
		updateTintFilter(getState());
	}
	
	/**
	 * Returns true only when a new filter is set; a null list or mode clears the filter. Example:
	 * a list with red for pressed and blue as default gives blue in an unpressed state; calling
	 * again in that state finds the same color and mode and returns false.
	 */
	private boolean updateTintFilter(int[] state){
		final ColorStateList tintList = this.tintList;
		final PorterDuff.Mode tintMode = this.tintMode;
		if(tintList == null || tintMode == null){
			colorFilterApplied = false;
			clearColorFilter();
			return false;
		}
		
		int color = tintList.getColorForState(state, tintList.getDefaultColor());
		PorterDuff.Mode mode = tintMode;
		if(!colorFilterApplied || color != colorFilterColor || mode != colorFilterMode){
			setColorFilter(color, mode);
			colorFilterColor = color;
			colorFilterMode = mode;
			colorFilterApplied = true;
			return true;
		}
		return false;
	}
	
	@Override
	public final Drawable getDrawable(){
		return drawable;
	}
	@Override
	public final void setDrawable(Drawable drawable){
		// The old drawable's callback is cleared so it stops invalidating this wrapper.
		if(this.drawable != null){
			this.drawable.setCallback(null);
		}
		
		this.drawable = drawable;
		if(drawable != null){
			drawable.setCallback(this);
		}
		
		invalidateSelf();
	}
}
