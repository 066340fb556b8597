package com.lanvobex.widget;

import android.view.View;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import proguard.annotation.KeepImplementations;

import unnamed.KeepMarker;

@KeepImplementations
public interface Behavior extends KeepMarker {

	public static final class TagHelper {
		
		/**
		 * A View.NO_ID tag means no tag: nothing is stored, and get returns null.
		 */
		public static void setBehaviorTag(@NonNull Behavior me, @NonNull View view, int tag) {
			if(tag != View.NO_ID) {
				view.setTag(tag, me);
			}
		}

		@Nullable
		public static Behavior getBehaviorTag(@NonNull View view, int tag) {
			// The cast throws if another object is stored under this tag.
			return tag == View.NO_ID ? null : (Behavior)view.getTag(tag);
		}
	}

}
