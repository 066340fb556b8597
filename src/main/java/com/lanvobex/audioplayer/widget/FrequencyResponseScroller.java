package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.UiUtils;
import com.lanvobex.audioplayer.R;

/**
 * A {@link View} that displays a graph whose values can be set by code and scrolled left/right.
 * Optional "presetName" and custom info text can be displayed
 * Touches scroll the linked {@link KnobsScrollView}
 */
public class FrequencyResponseScroller extends View {

	private final Path path = new Path();

	/** Holds the list of points, as values from 0-1 relative to the graph size */
	private float[] points = null;

	/** If path should be recomputed before drawing */
	private boolean pathDirty = true;

	/** Paints used to draw the various part of the scroller */
	private final Paint linePaint = new Paint();
	private final Paint glowPaint = new Paint();
	private final Paint gridPaint = new Paint();

	private Paint presetPaint = new Paint();
	private Paint infoPaint = new Paint();

	private StringBuilder textBuilder = new StringBuilder();

	/** Stores the current visible range, in device pixels */
	private final Rect boundsRect = new Rect();

	/** If set, touches get the default View handling. Otherwise, touches scroll the linked KnobsScrollView */
	private boolean passThroughTouch;

	/** Horizontal/vertical margin around the graph, in device pixels */
	private int margin;
	/** Padding around text, in device pixels */
	private int textPadding;

	/** Orientation of the graph (1 is vertical, anything else horizontal) */
	private int orientation;

	/** Whether the curve control points get an extra offset for smoothing */
	private boolean smooth;

	/** The background {@link Drawable} to show over selection. Not used
	 * if using the scroller as passthrough for touch events */
	private Drawable background;

	private boolean dragDisallowed;
	private float touchDownX;
	private float touchDownY;
	private int touchStartScroll;
	/** Maximum vertical move in pixels while dragging. Beyond it the parent view may intercept touch events again */
	private float dragSlop;

	/** Position in value scroll units, used to drawn values */
	private int scrollValue;
	/** Total scrollable width */
	private int scrollWidth;
	/** Window to display in scroller. Must be same units as the scrollValue unit */
	private int scrollWindow;

	/** Pixels per scroll unit */
	private float pixelsPerStep;

	/** Text of the "Preset Name" display */
	private String presetName;

	/** Text of the info display */
	private String infoText;

	/** If info should be displayed */
	private boolean showInfo = true;

	/** KnobsScrollView whose scrolling this scroller can control */
	private KnobsScrollView knobsView;

	public FrequencyResponseScroller(final Context context, final AttributeSet attrs) {
		this(context, attrs, 2130772149);
	}

	public FrequencyResponseScroller(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		if(Build.VERSION.SDK_INT >= 11) {
			// BlurMaskFilter on glowPaint is not drawn by hardware-accelerated canvases, so the
			// view renders through a software layer. The call only exists from API 11.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Load the view attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FrequencyResponseScroller, defStyle, 0);

		background = a.getDrawable(1);
		passThroughTouch = a.getBoolean(2, false);

		int lineColor = a.getColor(3, 0xffc6e4ff);
		int glowColor = a.getColor(4, 0xbf7a87ff);
		int lineWidth = a.getDimensionPixelSize(5, 1);
		int glowWidth = a.getDimensionPixelSize(6, 5);
		float glowRadius = a.getFloat(7, 5);

		int gridColor = a.getColor(8, 0xff777777);

		smooth = a.getBoolean(9, false);
		orientation = a.getInt(0, 0);

		final int infoTextSize = a.getDimensionPixelSize(10, 16);
		final int infoTextColor = a.getColor(11, 0xffffffff);
		
		final int shadowColor = a.getColor(12, 0xff000000);
		final float shadowRadius = a.getFloat(13, 0);

		a.recycle();

		a = context.obtainStyledAttributes(attrs, R.styleable.PresetTextStyle, defStyle, 0);
		final int presetTextSize = a.getDimensionPixelSize(1, 20); // Default is 20px
		final int presetTextColor = a.getColor(4, 0xffffffff); // Default is white
		a.recycle();

		if (background != null) {
			// Lets the background drawable invalidate this view when it changes.
			background.setCallback(this);
		}

		linePaint.setAntiAlias(true);
		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeWidth(lineWidth);
		linePaint.setColor(lineColor);

		glowPaint.setAntiAlias(true);
		glowPaint.setStyle(Style.STROKE);
		glowPaint.setMaskFilter(new BlurMaskFilter(glowRadius, Blur.NORMAL));
		glowPaint.setStrokeWidth(glowWidth);
		glowPaint.setColor(glowColor);
		glowPaint.setStrokeCap(Cap.ROUND); // To make line ends round

		gridPaint.setStyle(Style.STROKE);
		gridPaint.setStrokeWidth(1);
		gridPaint.setColor(gridColor);

		setClickable(true);

		if (passThroughTouch) {
			setFocusable(true);
		}
		
		presetPaint.setAntiAlias(true);
		presetPaint.setTypeface(Typeface.DEFAULT_BOLD);
		presetPaint.setTextSize(presetTextSize);
		presetPaint.setColor(presetTextColor);
		presetPaint.setTextAlign(Align.RIGHT);

		infoPaint.setAntiAlias(true);
		infoPaint.setTypeface(Typeface.DEFAULT);
		infoPaint.setTextSize(infoTextSize);
		infoPaint.setColor(infoTextColor);
		infoPaint.setTextAlign(Align.LEFT);

		if(shadowColor != 0 && shadowRadius > 0){
			float offset = 2 * UiUtils.density;
			// shadowRadius only switches the shadow on. The blur radius is always 2 * density with
			// no x/y offset, for example 4 px at density 2.
			presetPaint.setShadowLayer(offset, 0, 0, shadowColor);
			infoPaint.setShadowLayer(offset, 0, 0, shadowColor);
		}

		// Rounded to the nearest pixel. For example, density 2 gives a 5 px margin and 4 px of
		// textPadding.
		margin = (int) (2.66f * UiUtils.density + 0.5f);
		textPadding = (int)(2 * UiUtils.density + 0.5f);

		dragSlop = 32 * UiUtils.density + 0.5f;
	}

	/**
	 * Links a {@link KnobsScrollView} to this scroller. It allows to handle touches
	 * on the scroller and scroll the {@link KnobsScrollView} accordingly
	 * 
	 * @param kv 			The {@link KnobsScrollView} to bind
	 */
	public void setKnobsScrollView( KnobsScrollView kv ) {
		// A null argument leaves any previously linked view in place.
		if (kv != null) {
			knobsView = kv;

			knobsView.setOnKnobsScrollViewChanged( new KnobsScrollView.OnScrollChangedListener() {
				@Override
				public final void onScrolled( int cur ) {
					setScrollValue( cur );
				}
				@Override
				public final void onLaidOut( KnobsScrollView v, int pageWidth ) {
					// The first child's width becomes the scroll width and the page width becomes
					// the visible window. The layout is ignored when there are no children.
					if (v.getChildCount() != 0) {
						View scrollkid = v.getChildAt( 0 );

						setScrollWindow( pageWidth );
						setScrollWidth( scrollkid.getWidth() );
					}
				}
			});
		}
	}

	/**
	 * Sets the current scroll value
	 */
	public void setScrollValue( int v ) {
		// clip v into [0, scrollWidth-scrollWindow]
		int maxSWSW = scrollWidth - scrollWindow;

		// For example, with a width of 1200 and a window of 400, values clip to 0..800.
		v = Math.min( maxSWSW, Math.max( 0 , v ) );

		if (scrollValue != v) {
			scrollValue = v;
			invalidate();
		}
	}

	public void setScrollWidth( int w ) {
		if (w < 0)	return;

		if (scrollWidth == w)	return;

		scrollWidth = w;
		updateScale();

		invalidate();
	}

	public void setScrollWindow( int w ) {
		if (w < 0)	return;

		if (scrollWindow == w)	return;

		scrollWindow = w;

		invalidate();
	}

	/** Sets the graph point count */
	public void setPointCount( final int count ) {
		if( count < 0 || (points != null && points.length == count) ){ return; }

		if( count < 0 ){ return; }
		
		// A fresh array is zero-filled, which after the inversion draws every point at the top. An
		// unchanged count keeps the existing array and its values.
		points = new float[count];
		pathDirty = true;
	}

	/** Sets a new point mapped to the specified position */
	public void setPointValue( final int idx, final float v ) {
		if(points == null || idx < 0 || idx >= points.length){ return; }

		// Stored inverted like in setValues, since y grows downwards. Out-of-range indexes are
		// ignored.
		points[idx] = 1 - v;
		pathDirty = true;
		invalidate();
	}

	/**
	 * Loads a new set of points value into the scroller. Note that this method copies the value, so the array
	 * can be modified after calling this method
	 * @param values	The new values to display, all in the range 0/1
	 * @param len		How many points from the values array to copy. Clamped to values.length
	 */
	public void setValues(final float[] values, final int len){
		setValues(values, len, false, false, false, false, null);
	}

	/**
	 * Loads a new set of points value into the scroller. Note that this method copies the value, so the array
	 * can be modified after calling this method
	 * @param values	The new values to display, all in the range 0/1
	 * @param len		How many points from the values array to copy. Clamped to values.length
	 * @param dvc		If "DVC" should be shown in the info text
	 * @param lmt		If "LMT" should be shown in the info text
	 * @param stx		If "STX" should be shown in the info text
	 * @param mon		If "MON" should be shown in the info text
	 * @param pluginName Text appended to the info text, if not empty
	 */
	public void setValues(final float[] values, final int len, final boolean dvc, final boolean lmt, final boolean stx, final boolean mon, final String pluginName){
		if(values != null){
			final int count = len > values.length ? values.length : len;
			// len is clamped to values.length. For example, len 20 with 10 values copies 10.
			setPointCount(count);
			
			for(int i = 0; i < count; i++){
				// Inverted, as y grows downwards
				points[i] = 1 - values[i];
			}
		} else {
			setPointCount(0);
		}
		
		if(dvc) textBuilder.append("DVC ");
		if(lmt) textBuilder.append("LMT ");
		if(stx) textBuilder.append("STX ");
		if(mon) textBuilder.append("MON ");
		if(!TextUtils.isEmpty(pluginName)) textBuilder.append(pluginName);
		// The builder is reused across calls and emptied right after. With no flags and no
		// pluginName, infoText becomes an empty string, so the short overload always clears it.
		infoText = textBuilder.toString();
		textBuilder.setLength(0);
		
		pathDirty = true;
		invalidate();
	}

	/** Sets the same value to all scroller points. */
	public void setAllValues(float value){
		if(points == null){ return; }
		for(int i = 0, l = points.length; i < l; i++){
			points[i] = 1 - value;
		}

		pathDirty = true;
		
		invalidate();
	}

	/**
	 * Loads a new set of equalizer gain values into the scroller.
	 * @param values	The new values to display as an array of floats from -1.00 to 1.00.
	 */
	public void setEquValues(final float[] values) {
		if (values != null) {
			final int len = values.length;
			setPointCount(len);
			
			// A gain of -1 maps to 1 (bottom), 0 maps to 0.5, and 1 maps to 0 (top).
			for(int i = 0; i < len; i++){
				// Inverted, as y grows downwards.
				// Also we pass from the -1,1 range to the 0,1 range of the values.
				points[i] = 1 - (values[i] + 1) / 2;
			}
		} else {
			setPointCount(0);
		}

		pathDirty = true;
		invalidate();
	}
	
	/**
	 * Sets the string to show at the bottom of the graph.
	 * @param name	The new string to draw
	 */
	public void setPresetName(String name){
		// Redraws only when the name actually changes, null included.
		if((name != null && !name.equals(presetName)) || (name == null && presetName != null)) {
			presetName = name;
			invalidate();
		}
	}
	
	/**
	 * Sets the string to show at the bottom left of the graph.
	 * @param s	The new string to draw
	 */
	public void setInfoText(String s){
		if((s != null && !s.equals(infoText)) || (s == null && infoText != null)){
			infoText = s;
			invalidate();
		}
	}
	

	@Override 
	protected void drawableStateChanged () {
		super.drawableStateChanged ();
		if (background != null && background.isStateful()) {
			// Keeps the selection drawable in step with the pressed state set during drags.
			background.setState(getDrawableState());
		}
	}

	@Override
	protected void onMeasure( int widthSpec, int heightSpec ) {
		int w = 0 + getPaddingLeft() + getPaddingRight();
		int h = 0 + getPaddingTop() + getPaddingBottom();

		// Only padding is requested, so the size comes from the parent's spec. With UNSPECIFIED
		// the view is padding-sized.
		setMeasuredDimension( resolveSize(w, widthSpec), resolveSize(h, heightSpec) );
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
		super.onSizeChanged(w, h, oldw, oldh);

		pathDirty = true;
		updateScale();
	}

	private void updateScale() {
		int availWidth = getWidth() - getPaddingLeft() - getPaddingRight();

		// Make sure we don't divide by 0
		if (scrollWidth == 0) scrollWidth = 1;

		// For example, 300 px of content width over a scrollWidth of 1200 gives 0.25 px per scroll
		// unit. Only scrollWidth affects the scale, which is why setScrollWindow does not call
		// this.
		pixelsPerStep = (float) availWidth / (float) scrollWidth;
	}

	/**
	 * Compute the bounds of current visible area
	 * @param rect Rect object to store the bounds in
	 * @return true if the values in the rect are valid
	 */
	private boolean computeBounds( Rect rect ) {
		if (scrollWidth == 0)	return false;

		int availWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int availHeight = getHeight() - getPaddingTop() - getPaddingBottom();

		float percent = (float)scrollWindow / (float)scrollWidth;

		// A window covering the whole scroll width draws no selection and accepts no drag.
		if (percent >= 1.0f)	return false;

		// For example, a window of 400 out of 1200 on 300 px gives a 100 px wide rectangle. A
		// scrollValue of 600 puts its left edge at 150 px.
		rect.left = Math.round(scrollValue * pixelsPerStep);
		rect.top = 0;
		rect.right = rect.left + (int)(availWidth * percent);
		rect.bottom = availHeight;

		return true;
	} 

	public void setShowInfo( boolean show ) {
		showInfo = show;
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		super.onDraw( canvas );

		if( pathDirty && points != null ){
			path.reset();
			
			final int len = points.length;
			
			if(len >= 2){
				final float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * margin;
				final float height = getHeight() - getPaddingTop() - getPaddingBottom() - 2 * margin;
	
				final float smoothnessAmount = -4f;
	
				float px = 0, py = 0, prevPx = 0, prevPy = 0;
	
				if (orientation != 1) {
					final float step = width / (len - 1);
	
					py = height * points[0];
					prevPy = py;
					// Moves the starting point
					path.moveTo( px, py );
					px += step;
	
					// Creates the successive cubic bezier curves
					float smoothing = smooth ? smoothnessAmount : 0;
	
					for (int i = 1; i < len; i++){
						py = height * points[i];
						// Both control points sit halfway between the two samples. The first keeps
						// the previous y and the second takes the new y, so each segment leaves
						// and arrives flat. With smoothing at -4, the first control point moves 4
						// px past the midpoint and the second 4 px before it.
						path.cubicTo( px - step / 2 - smoothing, prevPy, px - step / 2 + smoothing, py, px, py );
						px += step;
						prevPy = py;
					}
				} else {
					final float step = height / (len - 1);
					int i;
					
					px = width - width * points[0];
					prevPx = px;
					// Moves the starting point
					path.moveTo( px, py );
					py += step;
					
					// Creates the successive cubic bezier curves
					float smoothing = smooth ? smoothnessAmount : 0;
	
					for (i = 1; i < len; i++){
						px = width - width * points[i];
						// This is the horizontal curve with the axes swapped. Since points hold 1
						// - value, x works out to width * value, so a value of 1 lands on the
						// right edge.
						path.cubicTo( prevPx, py - step / 2 - smoothing, px, py - step / 2 + smoothing, px, py );
						py += step;
						prevPx = px;
					}
				}
	
				// The flag is only cleared once a path was built. With 0 or 1 points the path
				// stays empty and is rebuilt on every draw.
				pathDirty = false;
			}
		}

		int saveCount = canvas.save();

		canvas.translate( getPaddingLeft(), getPaddingTop() );

		if (!passThroughTouch && background != null && computeBounds( boundsRect ) ) {
			background.setBounds(boundsRect);
			background.draw(canvas);
		}

		int availWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int availHeight = getHeight() - getPaddingTop() - getPaddingBottom();

		// Draw the grid
		if (orientation != 1) {
			float height = availHeight / 2f;
			canvas.drawLine(margin, height, availWidth - margin, height, gridPaint);
		} else {
			float x = availWidth / 2f;
			canvas.drawLine(x, margin, x, availHeight - margin, gridPaint);
		}

		// Draws the path
		canvas.save();
		// The path is built from the origin, so the padding and margin offsets are applied here.
		// The glow draws first so the line sits on top.
		canvas.translate( margin, margin );
		canvas.drawPath(path, glowPaint);
		canvas.drawPath(path, linePaint);
		canvas.restore();

		// Display info text
		if ( infoText != null && showInfo ) {
			canvas.drawText( infoText, margin + textPadding, availHeight - margin - textPadding, infoPaint );
		}

		if(presetName != null) {
			if (orientation != 1) {
				canvas.drawText(presetName, availWidth - margin - textPadding, availHeight - margin - textPadding, presetPaint);
			} else {
				// This leaves presetPaint centered for good. Orientation is only set in the
				// constructor, so the horizontal branch never sees the change.
				presetPaint.setTextAlign(Paint.Align.CENTER);
				canvas.rotate(90, getWidth() / 2, getHeight() / 2);
				float txtHeight = -presetPaint.ascent() - presetPaint.descent();
				float pos = (getHeight() / 2f) + txtHeight / 2 + (getWidth() / 2f) - txtHeight - textPadding;
				canvas.drawText(presetName, (getWidth() / 2f), pos, presetPaint);
			}
		}

		// This also undoes the rotation applied for vertical preset text.
		canvas.restoreToCount( saveCount );
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Don't do anything when we're not clickable
		if( !isClickable() ) return false;

		if ( passThroughTouch ) {
			return super.onTouchEvent( event );
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {

				boolean validDown = false;

				if (computeBounds( boundsRect )) {
					validDown = boundsRect.contains( (int)event.getX(), (int)event.getY() );
				}

				if (validDown) {
					dragDisallowed = false;
					// The pressed state marks an active drag, and MOVE handling depends on it.
					setPressed( true );

					touchDownX = event.getX();
					touchDownY = event.getY();

					touchStartScroll = scrollValue;
				} else {
					// A touch outside the visible window pages the linked view by 200 scroll units
					// toward the touch, without starting a drag.
					if (computeBounds( boundsRect )) {
						if (event.getX() > boundsRect.right) {
							applyScroll(scrollValue + 200);
						} else if (event.getX() < boundsRect.left) {
							applyScroll(scrollValue - 200);
						}
					}
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				if(!isPressed()) break;

				float moveX = event.getX() - touchDownX;
				float moveY = event.getY() - touchDownY;

				// Finger movement converts back into scroll units. For example, 50 px at 0.25
				// pixels per step adds 200 to the scroll at touch down.
				int scroll = (int)(moveX / pixelsPerStep) + touchStartScroll;

				// Once vertical travel passes dragSlop, the parent may intercept again and the
				// view is unpressed. Later MOVE events of this gesture are then ignored.
				if (Math.abs(moveY) > dragSlop) {
					getParent().requestDisallowInterceptTouchEvent(false);
					setPressed(false);
				} else {
					if ( !dragDisallowed ) {
						// Asked once per drag, so the parent stops intercepting horizontal moves.
						getParent().requestDisallowInterceptTouchEvent( true );
						dragDisallowed = true;
					}

					applyScroll( scroll );
				}
				break;
			}

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if ( isPressed() ) {
					setPressed(false);
				}

				invalidate();

				break;

		} // end switch

		// Every event is consumed, including a DOWN outside the window, so this view receives the
		// rest of the gesture.
		return true;
	} // end onTouchEvent

	/**
	 * Scrolls the KnobsScrollView to the specified position
	 * @param v	the position to scroll to
	 */
	private void applyScroll(int v) {
		// Without a linked view, touch scrolling does nothing. scrollValue is not changed here.
		if(knobsView != null){
			knobsView.scrollTo( v, knobsView.getScrollY() );
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		SavedState ss = new SavedState( super.onSaveInstanceState() );
		ss.scrollValue = scrollValue;
		return ss;
	}

	@Override
	public void onRestoreInstanceState( Parcelable parcelable ) {
		SavedState ss = (SavedState)parcelable;
		super.onRestoreInstanceState(ss.getSuperState());
		// Goes through setScrollValue, so the restored value is clamped against the current scroll
		// width and window.
		setScrollValue(ss.scrollValue);
	}

	/**
	 * SavedState that stores scroll values
	 */
	static class SavedState extends BaseSavedState {
		int scrollValue;

		SavedState( Parcelable parcel ) {
			super(parcel);
		}

		private SavedState( Parcel parcel ) {
			super(parcel);
			// The read order must match writeToParcel: superclass state first, then scrollValue.
			scrollValue = parcel.readInt();
		}

		@Override
		public void writeToParcel(Parcel parcel, int i) {
			super.writeToParcel(parcel, i);

			parcel.writeInt(scrollValue);
		}

		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			@Override
			public Object createFromParcel( Parcel parcel ) {
				return new SavedState(parcel);
			}

			@Override
			public Object[] newArray( int size ) {
				return new SavedState[size];
			}
		};

	}
}
