package unnamed;

import android.util.AttributeSet;
import android.view.View;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface ViewBinder {
	/**
	 * index and attrs may be null. view and layoutResource must not be.
	 */
	void bindAttributes(@NonNull View view, @NonNull KeepMarker layoutResource, @Nullable IndexSource index, @Nullable AttributeSet attrs);
}
