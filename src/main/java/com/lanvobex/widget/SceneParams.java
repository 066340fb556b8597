/*
 * Holds the transition settings for one view in one scene, read from a styled-attribute tag or
 * given in code. The main constructor resolves the target view, reads up to six scene ids and a
 * base scene, and reads the target visibility, alpha, scale, elevation and recalc mode. It packs
 * the recalc mode, the boolean options and a "present" bit for each optional value into flags.
 * deriveParamsFromBaseScene later fills in any value whose present bit is clear from another
 * instance's values, and the setters set the same bits.
 */
package com.lanvobex.widget;

import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.KeepMarker;
import unnamed.SceneViewGroupHelper;

public class SceneParams {
	/**
	 * Shared template of six -1 entries; instances point tempSceneIds at it until they need their
	 * own ids, and then clone it, since writing into it would change every instance that still
	 * refers to it.
	 */
	@NonNull static final int[]	unsetSceneIds	= new int[6];
	static {
		for (int i = 0; i < unsetSceneIds.length; i++) {
			unsetSceneIds[i] = -1;
		}
	}
	/**
	 * In flags, the low 3 bits hold the recalc mode, some bits mark that an optional value was
	 * given, and others hold the values of boolean attributes.
	 */
	public static class CapturedSceneParams implements KeepMarker {
		@NonNull public final Rect			fromRect			= new Rect();
		@NonNull public final Rect			toRect				= new Rect();
		@NonNull public final View			view;
		@Nullable public ViewGroup.LayoutParams fromLayoutParams;
		@Nullable public ViewGroup.LayoutParams toLayoutParams;
		public float						fromElevation;
		public float						fromScale;
		public float						fromAlpha;
		public int							fromVisibility;
		public int							toVisibility;
		public float						toScale;				// Optional
		public float						toAlpha;				// Optional
		public float						recalcRatio;			// Optional
		public float						toElevation;			// Optional
		public int							baseScene;				// -1 if not set, 0 if set to no specific scene
		public int							flags;
		/**
		 * Every constructor sets this to the instance itself; getZeroSceneParams returns it.
		 */
		@NonNull public CapturedSceneParams	zeroSceneParams;
		@NonNull
		public int[]		tempSceneIds		= unsetSceneIds;
		@Nullable public Object	perViewParams;
		@Nullable public SceneViewGroupHelper.SceneViewState viewSceneAndState;

		/**
		 * All to-values and flags stay at zero here, so baseScene reads as 0 rather than -1.
		 */
		public CapturedSceneParams(@NonNull View view) {
			this.view = view;
			zeroSceneParams = this;
		}

		/**
		 * v is cast to ViewGroup and is searched for the target view; every failure recycles the
		 * TypedArray before throwing InflateException.
		 */
		public CapturedSceneParams(@NonNull View v, int defStyle, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes, boolean isSetScene) {
			zeroSceneParams = this;
			final TypedArray a = v.getContext().obtainStyledAttributes(attrs, R.styleable.ap, defStyleAttr, defStyleRes);

			final ViewGroup parent = (ViewGroup)v;
			final View view;
			int forId = -1;
			// A resource id in attribute 5 finds a child through findSceneView; a plain integer 0
			// targets the parent and -1 the root view; without attribute 5, the lookup gets -1 and
			// defStyle instead.
			if(a.hasValue(5)){
				forId = a.getResourceId(5, -1);
				if(forId != -1){
					view = SceneViewGroupHelper.findSceneView(parent, forId, -1);
				}else {
					// The Integer.MIN_VALUE default can match neither accepted value, so an
					// unreadable integer ends in the throw branch.
					forId = a.getInteger(5, Integer.MIN_VALUE);
					if(forId == 0){ // parent itself
						view = parent;
					}
					else if(forId == -1){ // rootView is what is returned by View#getRootView
						view = v.getRootView();
					}else {
						a.recycle();
						throw new InflateException("bad forId value=" + forId + " parent=" + v);
					}
				}
			}
			else {
				view = SceneViewGroupHelper.findSceneView(parent, forId, defStyle);
			}
			if(view == null){
				// getResourceEntryName needs a real id, so -1 is printed literally.
				final String forName = forId != -1 ? a.getResources().getResourceEntryName(forId) : "-1";
				a.recycle();
				throw new InflateException("failed to attach SceneParams - no children view above this tag in parent=" + parent + " or bad forId=" + forName + " " + (attrs != null? attrs.getPositionDescription(): ""));
			}
			this.view = view;
			int flags = 0;
			// When isSetScene is true, attribute 6 is required, either as a resource id or as a
			// plain integer.
			if(isSetScene) {
				int sceneId = a.getResourceId(6, -1);
				if(sceneId == -1) {
					sceneId = a.getInteger(6, -1);
				}
				if (sceneId != -1) {
					int[] sceneIds = unsetSceneIds.clone();
					tempSceneIds = sceneIds;

					sceneIds[0] = sceneId;

					if (sceneId != -1) {
						// Attributes 7 to 11 are read in order, and the chain stops at the first
						// missing one. For example, with 7 and 8 set but 9 missing, the ids are
						// {scene, id7, id8, -1, -1, -1}. Bit 0x80 records that a second id exists.
						if ((sceneIds[1] = a.getResourceId(7, -1)) != -1) {
							flags|= 0x80;
							if((sceneIds[2] = a.getResourceId(8, -1)) != -1) {
								if((sceneIds[3] = a.getResourceId(9, -1)) != -1) {
									if((sceneIds[4] = a.getResourceId(10, -1)) != -1) {
										sceneIds[5] = a.getResourceId(11, -1);
									}
								}
							}
						}
					}
				} else {
					a.recycle();
					throw new InflateException("missing w:scene for SceneParams view=" + this.view);
				}
			}
			// baseScene is -1 when the attribute is absent, 0 when it is present but not a
			// resource id, and otherwise the id.
			if(a.hasValue(12)) {
				baseScene = a.getResourceId(12, -1);
				if(baseScene == -1) {
					baseScene = 0;
				}
			}else {
				baseScene = -1;
			}

			// An absent attribute (-1) also sets 0x2000000, marking visibility as not set, so
			// derivation may replace it. An explicit 0 gives VISIBLE without that bit.
			int toVis = a.getInteger(0, -1);
			switch (toVis) {
				case -1: flags|= 0x2000000; // toVisibility not set explicitly, falls through
				default: toVis = View.VISIBLE; break;
				case 1: toVis = View.INVISIBLE; break;
				case 2: toVis = View.GONE; break;
			}
			this.toVisibility = toVis;
			// For a hidden target, bit 0x100 stays clear, so deriveParamsFromBaseScene can still
			// replace this 0 with a base scene's explicit alpha.
			if(toVis != View.VISIBLE) {
				toAlpha = 0f;
			}
			else if(a.hasValue(2)){
				toAlpha = a.getFloat(2, 1);
				flags |= 0x100;
			}else {
				toAlpha = 1f;
			}
			int recalcChildren = 0;
			// A fraction selects mode 3 and stores the ratio with base 1, so "50%" gives 0.5. An
			// integer gives the mode directly, masked to 3 bits below, so 9 becomes mode 1.
			TypedValue tv = a.peekValue(13);
			if(tv != null){
				if(tv.type == TypedValue.TYPE_FRACTION) {
					recalcChildren = 3;
					recalcRatio = a.getFraction(13, 1, 1, 0);
				}else{
					recalcChildren = a.getInteger(13, 0);
				}
				flags|= 0x200;
			}
			flags |= (recalcChildren & 7);

			// Only the presence of attribute 1 is recorded; toLayoutParams is not filled here.
			if (a.hasValue(1)) {
				flags |= 0x800;
			}
			if (a.hasValue(4)) {
				toScale = a.getFloat(4, 1f);
				flags |= 0x400;
			}else {
				toScale = 1f;
			}
			if (a.hasValue(3)) {
				toElevation = a.getDimensionPixelOffset(3, 0);
				flags |= 0x8000;
			}else {
				toElevation = 0;
			}
			// Each boolean attribute sets a presence bit plus a value bit. Attribute 14 stores its
			// value inverted: false sets 0x1000000. Attributes 16, 15 and 17 set their value bit
			// when true.
			if (a.hasValue(14)) {
				if(!a.getBoolean(14, true)){
					flags |= 0x1000000;
				}
				flags|= 0x1000;
			}
			if (a.hasValue(16)) {
				if(a.getBoolean(16, false)){
					flags |= 0x8000000;
				}
				flags|= 0x4000;
			}
			if (a.hasValue(15)) {
				flags|= 0x2000;
				if(a.getBoolean(15, false)){
					flags |= 0x4000000;
				}
			}
			if (a.hasValue(17)) {
				flags|= 0x40;
				if(a.getBoolean(17, false)){
					flags |= 0x10000000;
				}
			}
			this.flags = flags;
			a.recycle();
		}

		/**
		 * All flags stay clear, so none of these neutral targets counts as explicitly given during
		 * derivation.
		 */
		public CapturedSceneParams(@NonNull View view, boolean usePerView) {
			this.view	= view;
			toScale		= 1;
			toAlpha		= 1;
			toElevation	= 0;
			toVisibility = View.VISIBLE;
			baseScene   = -1;
			zeroSceneParams = this;
		}

		@Override
		public String toString() {
			return super.toString() + " view=" + view + " flags=0x" + Integer.toHexString(flags) + " baseScene=0x" + Integer.toHexString(baseScene) + " recalcRatio=" + recalcRatio + " toVis=" + toVisibility + " fromVis=" + fromVisibility  + " toScale=" + toScale + " fromScale=" + fromScale  + " toAlpha=" + toAlpha  + " fromAlpha=" +fromAlpha + " fromRect=" + fromRect + " toRect=" + toRect + " toElevation" + toElevation + " fromElevation" + fromElevation + " toLP=" + toLayoutParams + " fromLP=" + fromLayoutParams + " perViewParams=" + perViewParams;
		}

		/**
		 * Overwrites the target's flags and to-values entirely; the view, from-values, scene ids
		 * and perViewParams are left as they are.
		 */
		public void forceCopyParams(@NonNull CapturedSceneParams target) {
			target.flags				= flags;
			target.toVisibility			= toVisibility;
			target.toAlpha				= toAlpha;
			target.toScale				= toScale;
			target.recalcRatio	= recalcRatio;
			target.toLayoutParams		= toLayoutParams;
			target.baseScene			= baseScene;
			target.toElevation			= toElevation;
		}

		// Derive params from base scene params where child doesn't have values for particular params
		public void deriveParamsFromBaseScene(@NonNull CapturedSceneParams baseParams) {
			// A value is taken from the base only when this instance's bit is clear and the base's
			// is set, and then the bit is set here. Visibility is the reverse case, keyed on the
			// not-set bit. Example: this.flags=0x2000000 and base flags=0x100 with alpha 0.5. The
			// result is toAlpha=0.5, the base's visibility, and flags=0x100.
			final int baseFlags = baseParams.flags;
			int flags = this.flags;
			if((flags & 0x100) == 0 && (baseFlags & 0x100) != 0) {
				toAlpha = baseParams.toAlpha;
				flags |= 0x100;
			}
			if((flags & 0x200) == 0 && (baseFlags & 0x200) != 0) {
				// The base's 3-bit mode replaces this one, together with its ratio.
				flags = flags & ~7 | baseFlags & 7 | 0x200;
				recalcRatio = baseParams.recalcRatio;
			}
			if((flags & 0x400) == 0 && (baseFlags & 0x400) != 0) {
				toScale = baseParams.toScale;
				flags|= 0x400;
			}
			if((flags & 0x800) == 0 && (baseFlags & 0x800) != 0) {
				toLayoutParams = baseParams.toLayoutParams;
				flags|= 0x800;
			}
			if((flags & 0x1000) == 0 && (baseFlags & 0x1000) != 0) {
				// The value bit is copied along with its presence bit, so a base's false option
				// carries over intact.
				flags = flags & ~0x1000000 | baseFlags & 0x1000000 | 0x1000;
			}
			if((flags & 0x2000000) != 0 && (baseFlags & 0x2000000) == 0) {
				flags= flags & ~0x2000000;
				toVisibility = baseParams.toVisibility;
			}
			if((flags & 0x2000) == 0 && (baseFlags & 0x2000) != 0) {
				flags = flags & ~0x4000000 | baseFlags & 0x4000000 | 0x2000;
			}
			if((flags & 0x4000) == 0 && (baseFlags & 0x4000) != 0) {
				flags = flags & ~0x8000000 | baseFlags & 0x8000000 | 0x4000;
			}
			if((flags & 0x8000) == 0 && (baseFlags & 0x8000) != 0) {
				toElevation = baseParams.toElevation;
				flags|= 0x8000;
			}
			if((flags & 0x40) == 0 && (baseFlags & 0x40) != 0) {
				flags = flags & ~0x10000000 | baseFlags & 0x10000000 | 0x40;
			}
			this.flags = flags;
		}

		@NonNull
		public final CapturedSceneParams getZeroSceneParams() {
			return zeroSceneParams;
		}

		/**
		 * Alpha follows visibility, and both count as explicit afterwards: 0x100 is set and the
		 * not-set bit is cleared.
		 */
		public void setToVisibility(int toVisibility) {
			this.toVisibility = toVisibility;
			if(toVisibility == View.VISIBLE){
				toAlpha = 1f;
			}
			else if(toVisibility != View.VISIBLE){
				toAlpha = 0f;
			}
			flags = flags & ~(0x2000000) | 0x100;
		}

		public void setElevation(float elevation) {
			this.toElevation = elevation;
			flags |= 0x8000;
		}

		public void setAlpha(float alpha) {
			this.toAlpha = alpha;
			flags |= 0x100;
		}

		public void setRecalcChildren(int mode, float ratio) {
			// The mode is masked to 3 bits; the ratio is stored only for mode 3, as in the
			// attribute constructor.
			flags = flags & ~7 | 0x200 | mode & 7;
			if(mode == 3) {
				this.recalcRatio = ratio;
			}
		}

		public void setScale(float scale) {
			this.toScale = scale;
			flags|= 0x400;
		}

		public ViewGroup.LayoutParams getToLayoutParams() {
			return toLayoutParams;
		}
	}
}
