/*
 * Reads a StateAnimParams XML tag into a record of target values for animating a view's scale,
 * rotation, translation and alpha, plus the ids of up to four view states tied to it. The full
 * constructor first finds which view the tag applies to inside the container passed as view. It
 * then peeks each animation attribute, storing a target value and setting one flag bit per
 * attribute found, so consumers can tell an explicit value from a default. Resolved state ids go
 * into one static four-slot array shared by every instance, and describeStates renders such id
 * arrays as resource names for diagnostics.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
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

public class StateAnimParams {

	/**
	 * Neither constructor fills the from* fields, so they start at zero; only the to* fields,
	 * flags, durationMS and the state ids are read from XML.
	 */
	public static final class CapturedStateAnimParams implements KeepMarker {

		@NonNull public final View view;
		public float fromScaleX;
		public float fromScaleY;
		public float toScaleX;
		public float toScaleY;
		public float fromRotation;
		public float toRotation;
		public float fromRotationX;
		public float toRotationX;
		public float fromRotationY;
		public float toRotationY;

		public float fromTranslationX;
		public float toTranslationX;

		public float fromTranslationY;
		public float toTranslationY;

		public float fromAlpha;
		public float toAlpha;

		@Nullable public SceneViewGroupHelper.SceneViewState activeStateAnim;

		public int flags;

		/** -1 for no xml defined duration */
		public int durationMS;

		public int statesBitset;

		/**
		 * Starts out referring to this instance itself, so it is never null.
		 */
		@NonNull public CapturedStateAnimParams zeroStateAnim = this;

		/* [<animState1>..<animState4>] */
		@Nullable public int[] tempStatesArray;

		@Override
		public final String toString() {
			// Example: a statesBitset of 5 prints as "0x5 101", hex then binary. The states part
			// gives "null" when tempStatesArray was never set, as after the one-argument
			// constructor.
			return super.toString()
					+ " view=" + view
					+ " flags=0x" + Integer.toHexString(flags)
					+ " statesBitset=0x" + Integer.toHexString(statesBitset)
					+ " " + Integer.toBinaryString(statesBitset)
					+ " statesArray=" + describeStates(view.getContext(), tempStatesArray)
					;
		}

		public CapturedStateAnimParams(@NonNull View view) {
			this.view = view;
		}

		/**
		 * Target resolution order: an explicit target is used as given; otherwise anim_for_id
		 * decides if present; otherwise the scene view is looked up by forId. Failing to find any
		 * target throws InflateException after the TypedArray is recycled.
		 */
		public CapturedStateAnimParams(@NonNull View view, int forId, @Nullable AttributeSet attrs, int defAttr, int defStyle, @Nullable View target) {
			Context c = view.getContext();

			TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.StateAnimParams, defAttr, defStyle);

			// The cast is unconditional, so a view that is not a ViewGroup ends here with
			// ClassCastException.
			ViewGroup container = (ViewGroup)view;

			int id = -1;
			if(target == null) {
				if(a.hasValue(R.styleable.StateAnimParams_anim_for_id)) {
					id = a.getResourceId(R.styleable.StateAnimParams_anim_for_id, -1);
					if(id != -1) {
						target = SceneViewGroupHelper.findSceneView(container, id, -1);
					} else {
						// Reached when anim_for_id is not a resource reference. The value is
						// reread as a plain integer: 0 selects the container, -1 the root view,
						// and anything else throws, including a non-integer value read as
						// Integer.MIN_VALUE.
						id = a.getInteger(R.styleable.StateAnimParams_anim_for_id, Integer.MIN_VALUE);
						if(id == 0) { // sceneContainer
							target = container;
						} else if(id == -1) { // rootView
							target = view.getRootView();
						} else {
							throw new InflateException("bad forId value=" + id + " parent=" + view);
						}
					}
				} else {
					target = SceneViewGroupHelper.findSceneView(container, -1, forId);
				}
			}

			if(target == null) {
				a.recycle();
				// The message names the id that was tried, the anim_for_id value when one was read
				// and forId otherwise, formatted through describeStates.
				throw new InflateException( "failed to attach StateAnimParams - no children view above this tag in parent=" + container + " or bad forId=" + describeStates(c, new int[] { id != -1 ? id : forId }) + " " + (attrs != null ? attrs.getPositionDescription() : "") );
			}

			// Peeked values are checked directly instead of a.hasValue

			this.view = target;

			// Alpha defaults to 1.0 when absent, but only an explicit float value sets bit 0x1000.
			TypedValue alpha = a.peekValue(R.styleable.StateAnimParams_anim_alpha);
			if(alpha != null && alpha.type == TypedValue.TYPE_FLOAT) {
				toAlpha = alpha.getFloat();
				flags |= 0x1000;
			} else {
				toAlpha = 1.0f;
			}

			TypedValue scale = a.peekValue(R.styleable.StateAnimParams_anim_scale);
			// A single anim_scale sets both axes and both bits: anim_scale="0.5" gives toScaleX =
			// toScaleY = 0.5 and flags |= 0x6000. anim_scalex and anim_scaley are read only when
			// anim_scale is absent or not a float.
			if(scale != null && scale.type == TypedValue.TYPE_FLOAT) {
				toScaleY = toScaleX = scale.getFloat();
				flags |= 0x2000 | 0x4000;
			} else {
				TypedValue s = a.peekValue(R.styleable.StateAnimParams_anim_scalex);
				if(s != null && s.type == TypedValue.TYPE_FLOAT) {
					toScaleX = s.getFloat();
					flags |= 0x2000;
				}

				s = a.peekValue(R.styleable.StateAnimParams_anim_scaley);
				if(s != null && s.type == TypedValue.TYPE_FLOAT) {
					toScaleY = s.getFloat();
					flags |= 0x4000;
				}
			}

			TypedValue p = a.peekValue(R.styleable.StateAnimParams_anim_offset_x);
			// Offsets accept any value that getDimensionPixelOffset converts, unlike the
			// float-only checks elsewhere; a present offset sets 0x8000 for x and 0x10000 for y.
			if(p != null) {
				toTranslationX = a.getDimensionPixelOffset(R.styleable.StateAnimParams_anim_offset_x, 0);
				flags |= 0x8000;
			}

			p = a.peekValue(R.styleable.StateAnimParams_anim_offset_y);
			if(p != null) {
				toTranslationY = a.getDimensionPixelOffset(R.styleable.StateAnimParams_anim_offset_y, 0);
				flags |= 0x10000;
			}

			// Rotations around z, x and y set bits 0x20000, 0x40000 and 0x80000, each only for a
			// float value.
			TypedValue t = a.peekValue(R.styleable.StateAnimParams_anim_rot_z);
			if(t != null && t.type == TypedValue.TYPE_FLOAT) {
				toRotation = t.getFloat();
				flags |= 0x20000;
			}
			t = a.peekValue(R.styleable.StateAnimParams_anim_rot_x);
			if(t != null && t.type == TypedValue.TYPE_FLOAT) {
				toRotationX = t.getFloat();
				flags |= 0x40000;
			}
			t = a.peekValue(R.styleable.StateAnimParams_anim_rot_y);
			if(t != null && t.type == TypedValue.TYPE_FLOAT) {
				toRotationY = t.getFloat();
				flags |= 0x80000;
			}

			durationMS = a.getInteger(R.styleable.StateAnimParams_android_duration, -1);

			// The four slots are overwritten on every construction, and the same array is assigned
			// to each instance. A consumer must therefore read tempStatesArray before the next
			// instance is built; 0 marks an unset state.
			int[] states = sharedStatesArray;
			states[0] = a.getResourceId(R.styleable.StateAnimParams_anim_state_pressed, 0);
			states[1] = a.getResourceId(R.styleable.StateAnimParams_anim_state_focused, 0);
			states[2] = a.getResourceId(R.styleable.StateAnimParams_anim_state_selected, 0);
			states[3] = a.getResourceId(R.styleable.StateAnimParams_anim_state_checked, 0);

			this.tempStatesArray = states;

			a.recycle();
		}

	}

	@NonNull static final int[] sharedStatesArray = new int[4];

	/**
	 * Formats each id as its resource entry name, falls back to hex when the lookup throws, and
	 * writes 0 for an unset slot. Example: {pressedId, 0} gives "[<entry name>, 0]", an empty
	 * array gives "[]" and null gives "null".
	 */
	public static StringBuilder describeStates(Context c, int[] states) {
		StringBuilder sb = new StringBuilder();
		if(states == null) {
			sb.append("null");
		} else {
			sb.append("[");
			Resources rr = c.getResources();
			for(int i = 0; i < states.length; i++) {
				if(states[i] != 0) {
					String rid;
					try {
						rid = rr.getResourceEntryName(states[i]);
					} catch (Exception e) {
						rid = "0x" + Integer.toHexString(states[i]);
					}
					sb.append(rid);
				} else {
					sb.append("0");
				}
				sb.append(", ");
			}
			// The length check leaves a lone "[" intact for an empty array, which has no trailing
			// separator.
			if(sb.length() > 2) sb.setLength(sb.length() - 2); // Remove last ", "
			sb.append("]");
		}
		return sb;
	}

}
