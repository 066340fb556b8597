/*
 * Shows the current track's album art in a two-child image switcher and lays a strip of widget
 * icons and widget views over it. Player callbacks feed updateArt, which decides whether to reload
 * and how to animate, then recycles the hidden child's bitmap into the renderer's compose. Widget
 * changes run through scheduleRebuild and rebuildWidgets: updateButton sorts each widget into
 * removal, rebinding, or a queue of new buttons, and the first new button is selected when none
 * is. The widget views are built lazily by initViews on the first rebuild, and the renderer exists
 * only after the first layout. Track lyrics appear as one more widget through updateLyrics.
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import unnamed.Track;
import com.lanvobex.audioplayer.res.Styleables;
import com.lanvobex.audioplayer.player.Player;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.widget.AlbumArtWidget.WidgetInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the click and long-click listener for the close button and every widget icon, and as the
 * factory for the switcher's image children.
 */
public class DeckAlbumArt extends Deck implements View.OnClickListener, View.OnLongClickListener,
		ViewSwitcher.ViewFactory {

	/**
	 * Art source last loaded, compared with the track's source to skip reloads. It is reset to
	 * null when there is no track or renderer, so any later non-null source compares as changed.
	 */
	private String albumArtSource = "";
	
	/**
	 * Sized to this view in onLayout and null before the first layout; updateArt does nothing
	 * while it is null.
	 */
	private ArtRenderer renderer;
	/**
	 * Icon size in dp; the constructor multiplies it by Application.density to get iconPx, e.g.
	 * 42.667 × 1.5 = 64 px.
	 */
	private float iconSize = 42.667F;
	
	
	private int artGravity;
	/**
	 * Last track accepted by updateArt; onTrackUpdated ignores updates for any other track.
	 */
	Track track;
	boolean pending;
	/**
	 * Only one widget view is visible at a time; this is that view, and selectedIcon is the button
	 * that holds the highlight background.
	 */
	private View selectedView;
	private ImageView selectedIcon;
	/**
	 * Set on layout and on player updates; an unanimated art change within 150 ms of it gets no
	 * fade-in.
	 */
	private long lastUpdateTime;
	/**
	 * Theme resource for the selected icon's background; 0 means the selected button gets no
	 * highlight.
	 */
	private int iconBackground;
	
	/**
	 * Time of the last icon flash; 0 means none yet, so the first flash is always allowed.
	 */
	private long lastIconFade;
	Animation widgetFadeIn, iconFadeIn, closeFadeOut, iconFadeOut;
	private Animation fadeInOut;
	Animation scrollFadeIn;
	private Animation backwardOutAnim;
	private Animation backwardInAnim;
	private Animation forwardOutAnim;
	private Animation forwardInAnim;
	
	LinearLayout iconContainer;
	ImageButton closeButton;
	boolean removing;

	/**
	 * Set once initViews has run; hidden starts true there and is flipped by showAlbumArtWidget
	 * and hideWidget.
	 */
	boolean initialized;
	boolean hidden;

	/**
	 * Builds the widget area lazily; rebuildWidgets calls it before any widget view or icon is
	 * touched.
	 */
	private void initViews() {
		final Context context = getContext();
		// RemoteViews are applied and reapplied through this wrapper so destroy can cut its link
		// to the view's context.
		detachableContext = new DetachableContext(context, context);
		
		scrollView = new ScrollView(context);
		scrollView.setVisibility(View.GONE);
		addView(scrollView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		widgetContainer = new FrameLayout(context);
		// Makes the widget frame fill the scroll view even when its content is shorter.
		scrollView.setFillViewport(true);
		scrollView.addView(widgetContainer, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT));
		
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated after the scroll view was added, so the close button and icons draw on top of
		// the widget views.
		li.inflate(R.layout.aa_widget_chrome, this, true);
		
		closeButton = (ImageButton) findViewById(R.id.widget_close);
		iconContainer = (LinearLayout) findViewById(R.id.widget_icons);
		closeButton.setOnClickListener(this);

		// Each call loads a separate instance, so the same fade resource can carry different
		// durations.
		widgetFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		widgetFadeIn.setDuration(300);
		iconFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		iconFadeIn.setDuration(450);
		closeFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		closeFadeOut.setDuration(300);
		iconFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		iconFadeOut.setDuration(300);
		fadeInOut = AnimationUtils.loadAnimation(context, R.anim.fade_in_out);
		
		scrollFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		scrollFadeIn.setDuration(100);
		
		// Chrome starts hidden; showAlbumArtWidget is what reveals it first.
		hidden = true;
		
		initialized = true;
		
		
		TypedArray a = context.obtainStyledAttributes(Styleables.WidgetIcon);
		iconBackground = a.getResourceId(108, 0);
		a.recycle();
	}
	
	/**
	 * Reads layout attributes for padding, offset, gravity and placeholder, then wires the art
	 * switcher, gesture detector and preferences. The lyrics view is inflated here but only added
	 * to the widget frame when its widget is selected.
	 */
	public DeckAlbumArt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, Styleables.DeckAlbumArt, defStyle, 0);
		artPadding = a.getDimensionPixelOffset(2, 20);
		artOffset = a.getDimensionPixelOffset(1, 0);
		artGravity = a.getInt(3, Gravity.TOP);
		placeholderResId = a.getResourceId(0, 0);
		a.recycle();
		
		LayoutInflater li = LayoutInflater.from(getContext());
		li.inflate(R.layout.deck_album_art, this, true);

		artSwitcher = (ImageSwitcher) findViewById(R.id.image_switcher);
		artSwitcher.setFactory(this);
		
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(true);
		
		prefs = ((Application) context.getApplicationContext()).getPrefs();
		iconPx = (int) (Application.density * iconSize);
		// Persisted flag that the close button clears and showAlbumArtWidget sets again.
		widgetShown = prefs.getBoolean("show_aa_widget", true);
		
		setClickable(true);
		
		// Lyrics are presented as a built-in widget with a direct view instead of RemoteViews.
		lyricsWidget = new WidgetInfo("direct.lyrics");
		lyricsView = (TextView) li.inflate(R.layout.aa_lyrics_widget, widgetContainer, false);
		lyricsWidget.view = lyricsView;
	}
	
	public DeckAlbumArt(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.DeckAlbumArt);
	}
	
	/**
	 * Drops the wrapper's context reference and the renderer, and clears the posted runnables
	 * before the base teardown.
	 */
	@Override
	public final void destroy() {
		if (detachableContext != null) {
			detachableContext.release();
		}
		detachableContext = null;
		if (renderer != null) {
			renderer.release();
			renderer = null;
		}
		gestureListener = null;
		artLoader = null;
		super.destroy();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed || renderer == null) {
			if (renderer != null) {
				renderer.recycle();
			}
			
			ViewGroup.LayoutParams lp = getLayoutParams();
			MarginLayoutParams mlp = null;
			if (lp instanceof MarginLayoutParams) {
				mlp = (MarginLayoutParams) lp;
			}
			renderer = new ArtRenderer(getContext(), right - left, bottom - top, artOffset, mlp);
			
			lastUpdateTime = System.currentTimeMillis();
			try {
				Resources res = getResources();
				Bitmap bmp = BitmapFactory.decodeResource(res, placeholderResId);
				Bitmap bg = renderer.prepareBackground(bmp);
				// When prepareBackground hands back the same bitmap, the drawable now owns it, so
				// only a distinct source is recycled.
				if (bg != bmp) {
					if (bmp != null) {
						bmp.recycle();
					}
				}
				artSwitcher.setBackgroundDrawable(new ArtBitmapDrawable(bg));
			} catch(Throwable t) {
				Log.e(LOG_TAG, "exception while decding image", t);
			}
			
			postDelayed(artLoader, LAYOUT_POST_DELAY);
		}
	}
	
	@Override
	public final void onPlayerUpdate(Player player) {
		super.onPlayerUpdate(player);
		lastUpdateTime = System.currentTimeMillis();
		postDelayed(artLoader, LAYOUT_POST_DELAY);
	}
	
	@Override
	public final void onTrackChanged(Track track) {
		boolean lyricsChanged = track != this.track;
		
		updateArt(track, true /* animate */, false, false);
		updateLyrics(track, lyricsChanged);
	}

	@Override
	public View makeView() {
		ImageView view = new ImageView(getContext());
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		view.setLayoutParams(lp);
		view.setAdjustViewBounds(false);
		return view;
	}

	@Override
	protected void onDetachedFromWindow() {
		Drawable d = getCurrentDrawable();
		if (d instanceof ArtBitmapDrawable) {
			((ArtBitmapDrawable) d).recycle();
		}
		d = getNextDrawable();
		if (d instanceof ArtBitmapDrawable) {
			((ArtBitmapDrawable) d).recycle();
		}
		d = artSwitcher.getBackground();
		if (d instanceof ArtBitmapDrawable) {
			((ArtBitmapDrawable) d).recycle();
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	public final void onResume() {
		if (pendingRebuild) {
			pendingRebuild = false;
			rebuildWidgets(null);
		} else {
			refreshIfChanged();
		}
	}

	private Drawable getCurrentDrawable() {
		View view = artSwitcher.getCurrentView();
		if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			return iv.getDrawable();
		}
		return null;
	}
	
	/**
	 * The switcher has two children, and the one not displayed is the one setImageDrawable fills
	 * next; e.g. displayed 0 gives 1.
	 */
	private Drawable getNextDrawable() {
		int id = artSwitcher.getDisplayedChild();
		int nextId = id == 0 ? 1 : 0;
		View view = artSwitcher.getChildAt(nextId);
		if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			return iv.getDrawable();
		}
		return null;
	}
	
	@Override
	public final void onTrackUpdated(Track track, boolean justScanned) {
		if (track != this.track) {
			return;
		}
		if (track != null && !TextUtils.equals(albumArtSource, track.albumArtSource) || justScanned) {
			updateArt(track, true, true, justScanned);
		}
	}
	
	/**
	 * Decides whether to reload art, picks the slide direction, composes the new bitmap into the
	 * hidden child and switches. Unscanned tracks are ignored without touching state.
	 */
	final void updateArt(Track track, boolean animate, boolean forceAnimate, boolean justScanned) {
		if (track == null || renderer == null) {
			this.track = null;
			albumArtSource = null;
			return;
		}
		if (!track.isScanned) {
			return;
		}
		
		boolean sameTrack = track == this.track;
		boolean sameArt = TextUtils.equals(albumArtSource, track.albumArtSource);
		Track oldTrack = this.track;
		this.track = track;
		
		if (!justScanned) {
			// avoid unnecessary load
			if ((!sameTrack || !animate) && sameArt) {
				return;
			}
			
			if (animate) {
				// always keeps going; if_changed skips on the same art, or when loaded art shows
				// the same non-empty album and artist unless forced; any other value skips on the
				// same art and otherwise switches without animation.
				String aaAnim = TypedPrefs.aa_animation;
				if ("always".equals(aaAnim)) {
					// do nothing
				} else if ("if_changed".equals(aaAnim)) {
					Drawable d = getCurrentDrawable();
					boolean loaded = false;
					if (d instanceof ArtBitmapDrawable) {
						ArtBitmapDrawable abd = (ArtBitmapDrawable) d;
						loaded = abd.bitmap != null;
					}
					// skip when the art or the shown album/artist did not change
					if (sameArt || loaded && !forceAnimate && oldTrack != null
							&& !TextUtils.isEmpty(oldTrack.album) && !TextUtils.isEmpty(oldTrack.artist)
							&& TextUtils.equals(oldTrack.album, track.album) && TextUtils.equals(oldTrack.artist, track.artist)) {
						return;
					}
				} else {// any other value: never animate
					if (sameArt) {
						return;
					}
					animate = false;
				}
			}
		}
		// Recorded before loading, so a failed or small image still counts as the shown source.
		this.albumArtSource = track.albumArtSource;
		
		// advance 1 slides forward and 2 slides backward; any other value keeps whatever
		// animations were set last.
		if (!animate || justScanned) {
			artSwitcher.setInAnimation(null);
			artSwitcher.setOutAnimation(null);
		} else {
			if (track.advance == 1) {
				if (forwardInAnim == null) {
					forwardInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.art_forward_in);
					forwardOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.art_forward_out);
				}
				artSwitcher.setInAnimation(forwardInAnim);
				artSwitcher.setOutAnimation(forwardOutAnim);
			} else if (track.advance == 2) {
				if (backwardInAnim == null) {
					backwardInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.art_backward_in);
					backwardOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.art_backward_out);
				}
				artSwitcher.setInAnimation(backwardInAnim);
				artSwitcher.setOutAnimation(backwardOutAnim);
			}
		}
		
		Bitmap src = track.bitmapAlbumArt;
		Drawable current = getCurrentDrawable();
		Drawable next = getNextDrawable();
		
		// Art smaller than 100 px in either dimension, or the service placeholder, is treated as
		// none; e.g. 96×300 is dropped.
		if ((src != null && (src.getWidth() < 100 || src.getHeight() < 100) || src == PlayerService.PLACEHOLDER_ART)) {
			src = null;// ignore small image
		}
		
		// The hidden child's bitmap is detached so compose can reuse it as its destination and no
		// drawable keeps pointing at it.
		Bitmap b = null;
		if (next instanceof ArtBitmapDrawable) {
			ArtBitmapDrawable abd = (ArtBitmapDrawable) next;
			b = abd.bitmap;
			abd.bitmap = null;
		}
		
		if (src != null) {
			Bitmap dst = renderer.compose(src, b);
			ArtBitmapDrawable abd = new ArtBitmapDrawable(dst);
			artSwitcher.setImageDrawable(abd);
		} else {
			// no art loaded, leave old placeholder (current) in place 
			if (current == null || !(current instanceof ArtBitmapDrawable) || ((ArtBitmapDrawable)current).bitmap != null) {
				if (b != null) {
					b.recycle();
				}
				artSwitcher.setImageDrawable(new ArtBitmapDrawable(null));
			}
		}
		
		// Unanimated switches get a plain fade, except right after a scan or within 150 ms of a
		// layout or player update.
		if (!animate) {
			if (justScanned || System.currentTimeMillis() - lastUpdateTime < 150) {
				return;
			}
			Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
			artSwitcher.startAnimation(a);
		}
	}
	
	/**
	 * Same bitmap handling as the end of updateArt, with now in place of justScanned to suppress
	 * the fade.
	 */
	private void setArtBitmap(Bitmap src, boolean animate, boolean now) {
		Drawable current = getCurrentDrawable();
		Drawable next = getNextDrawable();
		
		if ((src != null && (src.getWidth() < 100 || src.getHeight() < 100) || src == PlayerService.PLACEHOLDER_ART)) {
			src = null;// ignore small image
		}
		
		Bitmap b = null;
		if (next instanceof ArtBitmapDrawable) {
			ArtBitmapDrawable abd = (ArtBitmapDrawable) next;
			b = abd.bitmap;
			abd.bitmap = null;
		}
		
		if (src != null) {
			Bitmap dst = renderer.compose(src, b);
			ArtBitmapDrawable abd = new ArtBitmapDrawable(dst);
			artSwitcher.setImageDrawable(abd);
		} else {
			// no art loaded, leave old placeholder (current) in place 
			if (current == null || !(current instanceof ArtBitmapDrawable) || ((ArtBitmapDrawable)current).bitmap != null) {
				if (b != null) {
					b.recycle();
				}
				artSwitcher.setImageDrawable(new ArtBitmapDrawable(null));
			}
		}
		
		if (!animate) {
			if (now || System.currentTimeMillis() - lastUpdateTime < 150) {
				return;
			}
			Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
			artSwitcher.startAnimation(a);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result =  gestureDetector.onTouchEvent(ev);
        try {
            super.dispatchTouchEvent(ev);
        } catch(Exception e) {
        	Log.e(LOG_TAG, "ex", e);
        }
        return result;
	}
	
	/**
	 * The stored widget is processed alone on the next rebuild instead of the whole registry.
	 */
	public final void setPendingWidget(WidgetInfo w) {
		pendingWidget = w;
		scheduleRebuild();
	}

	private void onShown() {
		if (pendingRebuild) {
			pendingRebuild = false;
			rebuildWidgets(null);
		} else {
			refreshIfChanged();
		}
	}
	
	/**
	 * lastWidgetRevision is saved at the end of each rebuild, so only registry changes since then
	 * trigger a new one.
	 */
	final void refreshIfChanged() {
		int rev = Application.getInstance().getWidgetRegistry().getRevision();
		if (lastWidgetRevision != rev) {

			scheduleRebuild();
		}
	}
	
	/**
	 * Without a player the rebuild is deferred; onResume or onShown runs it later.
	 */
	private void scheduleRebuild() {
		if (player == null) {
			pendingRebuild = true;
			return;
		}
		rebuildWidgets(null);
	}
	
	/**
	 * First pass: updateButton removes, rebinds, or queues each widget; second pass creates
	 * buttons for the queued ones; then visibility is updated and auto-hide restarted.
	 */
	private void rebuildWidgets(final WidgetInfo w) {
		if (!initialized) {
			initViews();
		}
		
		// A given widget is processed alone; otherwise a pending widget once, and only when none
		// is pending the whole registry.
		if (w != null) {
			updateButton(w);
		} else {
			if (pendingWidget != null) {
				updateButton(pendingWidget);
				pendingWidget = null;
			} else {
				for (WidgetInfo w1 : (Collection<WidgetInfo>) Application.getInstance().getWidgetRegistry().getWidgets().values()) {
					updateButton(w1);
				}
			}
		}
		for (WidgetInfo w1 : (ArrayList<WidgetInfo>) pendingWidgets) {
			WidgetTag t = new WidgetTag();
			t.widgetId = w1.id;
			if (w1.view != null) {
				t.widget = w1;// set the widget so we don't acquire it in click listener
			}
			
			ImageButton button = new ImageButton(getContext());
			button.setBackgroundDrawable(null);
			
			// The key tag lets updateButton and onClick find the button and its view; the second
			// tag holds the button's bookkeeping.
			button.setTag(w1.key);// can be null
			button.setTag(R.id.aawidget_tag, t);
			button.setOnClickListener(this);
			button.setOnLongClickListener(this);
			button.setPadding(0, 0, 0, 0);
			button.setScaleType(ScaleType.FIT_CENTER);
			if (w1.icon != null) {
				button.setImageBitmap(w1.icon);
			} else {
				button.setImageResource(R.drawable.matte_show_aa_widget);
			}
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconPx, iconPx);
			iconContainer.addView(button, lp);
			
			// The first new button is selected when no widget view is showing.
			if (selectedView == null) {// select the first available
				final View view = inflateWidgetView(t, w1);
				selectWidgetView(view, button);
			}
		}
		
		
		pendingWidgets.clear();
		
		lastWidgetRevision = Application.getInstance().getWidgetRegistry().getRevision();
		// With no icons the area hides; with the widget enabled it scrolls to the top and fades
		// in; otherwise the icons flash, at most once per 2000 ms, e.g. a rebuild 1500 ms after
		// the last flash shows none.
		if (iconContainer.getChildCount() == 0 && scrollView.getVisibility() != View.GONE) {
			// no icons, hide everything
			hideWidget();
		} else if (widgetShown) {
			scrollView.scrollTo(0, 0);
			if (initialized && iconContainer.getChildCount() > 0) {
				if (scrollView.getVisibility() != View.VISIBLE) {
					scrollView.setVisibility(View.VISIBLE);
					scrollView.startAnimation(scrollFadeIn);
				}
			}
		} else {// show only icons
			long t = System.currentTimeMillis();
			if (lastIconFade == 0 || t - lastIconFade >= minFadeInterval) {
				lastIconFade = t;
				Animation a = iconContainer.getAnimation();
				if (a == null || a.hasEnded()) {
					iconContainer.setVisibility(View.INVISIBLE);
					iconContainer.startAnimation(fadeInOut);
				}
			}
		}
		// Every rebuild restarts the 3000 ms auto-hide countdown.
		scheduleAutoHide();
	}
	
	/**
	 * Same visibility rules as the end of rebuildWidgets, without rebuilding.
	 */
	private void updateVisibility() {
		if (iconContainer.getChildCount() == 0 && scrollView.getVisibility() != View.GONE) {
			// no icons, hide everything
			hideWidget();
		} else if (widgetShown) {
			scrollView.scrollTo(0, 0);
			if (initialized && iconContainer.getChildCount() > 0) {
				if (scrollView.getVisibility() != View.VISIBLE) {
					scrollView.setVisibility(View.VISIBLE);
					scrollView.startAnimation(scrollFadeIn);
				}
			}
		} else {// show only icons
			long t = System.currentTimeMillis();
			if (lastIconFade == 0 || t - lastIconFade >= minFadeInterval) {
				lastIconFade = t;
				Animation a = iconContainer.getAnimation();
				if (a == null || a.hasEnded()) {
					iconContainer.setVisibility(View.INVISIBLE);
					iconContainer.startAnimation(fadeInOut);
				}
			}
		}
		scheduleAutoHide();
	}
	
	private void fadeInIcons() {
		long t = System.currentTimeMillis();
		if (lastIconFade == 0 || t - lastIconFade >= minFadeInterval) {
			lastIconFade = t;
			Animation a = iconContainer.getAnimation();
			// Flashes only when the previous animation has ended, so a running fade is never
			// restarted.
			if (a == null || a.hasEnded()) {// allow fade only if previous fade has ended
				iconContainer.setVisibility(View.INVISIBLE);
				iconContainer.startAnimation(fadeInOut);
			}
		}
	}
	
	/**
	 * Matches the widget to its button by key. A widget with neither RemoteViews nor a view loses
	 * its button and view; a changed id refreshes the icon and view; a widget with no button yet
	 * is queued.
	 */
	private void updateButton(WidgetInfo w) {
		final ImageButton button = (ImageButton) iconContainer.findViewWithTag(w.key);
		if (button != null) {
			if (w.remoteViews == null && w.view == null) { 
				iconContainer.removeView(button);
				final View view = widgetContainer.findViewWithTag(w.key);
				if (view != null) {
					if (view == selectedView) {
						selectedView = null;
						selectedIcon = null;
					}
					widgetContainer.removeView(view);
				}
			} else {
				final WidgetTag t = (WidgetTag) button.getTag(R.id.aawidget_tag);
				// A new id means the widget changed; RemoteViews are reapplied in place when the
				// layout id matches and reapply is allowed, otherwise the view is dropped and
				// re-inflated only if it was selected.
				if (t.widgetId != w.id) {
					if (w.icon != null) {
						button.setImageBitmap(w.icon);
					} else {
						button.setImageResource(R.drawable.matte_show_aa_widget);
					}
					t.widgetId = w.id;
					
					final View oldView = widgetContainer.findViewWithTag(w.key);
					if (oldView != null) {
						final boolean selected = oldView == selectedView;
						try {
							if (w.view == null) {
								if (w.remoteViews != null && t.layoutId == w.remoteViews.getLayoutId() && !w.noReapply) {
									w.remoteViews.reapply(detachableContext, oldView);
								} else {
									widgetContainer.removeView(oldView);
									if (selected) {
										final View view = inflateWidgetView(t, w);
										selectWidgetView(view, button);
									}
								}
							}
						} catch(Exception e) {
							Log.e(LOG_TAG, "failed to reapply " + w.key, e);
						}
					}
				}
			}
		} else if (w.remoteViews != null || w.view != null) {// add button 
			pendingWidgets.add(w);
		}
	}
	
	private void removeButton(ImageButton button, WidgetInfo w) {
		iconContainer.removeView(button);
		final View view = widgetContainer.findViewWithTag(w.key);
		if (view != null) {
			if (view == selectedView) {
				selectedView = null;
				selectedIcon = null;
			}
			widgetContainer.removeView(view);
		}
	}
	
	private void addButton(WidgetInfo w) {
		final WidgetTag t = new WidgetTag();
		t.widgetId = w.id;
		if (w.view != null) {
			t.widget = w;// set the widget so we don't acquire it in click listener
		}
		
		final ImageButton button = new ImageButton(getContext());
		button.setBackgroundDrawable(null);
		
		button.setTag(w.key);// can be null
		button.setTag(R.id.aawidget_tag, t);
		button.setOnClickListener(this);
		button.setOnLongClickListener(this);
		button.setPadding(0, 0, 0, 0);
		button.setScaleType(ScaleType.FIT_CENTER);
		if (w.icon != null) {
			button.setImageBitmap(w.icon);
		} else {
			button.setImageResource(R.drawable.matte_show_aa_widget);
		}
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconPx, iconPx);
		iconContainer.addView(button, lp);
		
		if (selectedView == null) {// select the first available
			final View view = inflateWidgetView(t, w);
			selectWidgetView(view, button);
		}
	}

	
	/**
	 * Uses a direct view as is or applies the RemoteViews through the wrapper context, recording
	 * the layout id for later reapply checks. Returns null on failure.
	 */
	private View inflateWidgetView(WidgetTag t, WidgetInfo w) {
		try {
			View view = null;
			if (w.view != null) {
				view = w.view;
			} else {
				t.layoutId = w.remoteViews.getLayoutId();
				view = w.remoteViews.apply(detachableContext, scrollView);
			}
			// Tagged with the key so onClick and updateButton can find it with findViewWithTag.
			view.setTag(w.key);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			widgetContainer.addView(view, lp);
			return view;
		} catch(Exception e) {
			Log.e(LOG_TAG, "failed to apply " + w.key, e);
		}
		return null;
	}

	/**
	 * Same rebind logic as updateButton's changed-id branch, for an existing button.
	 */
	private void rebindButton(ImageButton button, WidgetInfo w) {
		final WidgetTag t = (WidgetTag) button.getTag(R.id.aawidget_tag);
		if (t.widgetId != w.id) {
			if (w.icon != null) {
				button.setImageBitmap(w.icon);
			} else {
				button.setImageResource(R.drawable.matte_show_aa_widget);
			}
			t.widgetId = w.id;
			
			final View oldView = widgetContainer.findViewWithTag(w.key);
			if (oldView != null) {
				final boolean selected = oldView == selectedView;
				try {
					if (w.view == null) {
						if (w.remoteViews != null && t.layoutId == w.remoteViews.getLayoutId() && !w.noReapply) {
							w.remoteViews.reapply(detachableContext, oldView);
						} else {
							widgetContainer.removeView(oldView);
							if (selected) {
								final View view = inflateWidgetView(t, w);
								selectWidgetView(view, button);
							}
						}
					}
				} catch(Exception e) {
					Log.e(LOG_TAG, "failed to reapply " + w.key, e);
				}
			}
		}
	}
	
	/**
	 * Reapplies or re-inflates a RemoteViews widget's view as updateButton does, without touching
	 * the icon.
	 */
	private void reapplyWidget(WidgetTag t, WidgetInfo w, ImageButton button) {
	  final View oldView = widgetContainer.findViewWithTag(w.key);
	  if (oldView != null) {
	      final boolean selected = oldView == selectedView;
	      try {
	          if (w.view == null) {
	              if (w.remoteViews != null && t.layoutId == w.remoteViews.getLayoutId() && !w.noReapply) {
	                  w.remoteViews.reapply(detachableContext, oldView);
	              } else {
	            	  widgetContainer.removeView(oldView);
	                  if (selected) {
	                      final View view = inflateWidgetView(t, w);
	                      selectWidgetView(view, button);
	                  }
	              }
	          }
	      } catch(Exception e) {
	          Log.e(LOG_TAG, "failed to reapply " + w.key, e);
	      }
	  }
	}
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.widget_close:
			hideWidget();
			final SharedPreferences.Editor e = prefs.edit();
			e.putBoolean("show_aa_widget", false);
			e.commit();
			widgetShown = false;
			break;
			
		default:
			Object tag = v.getTag();
			if (tag instanceof String) {
				String key = (String) tag;
				WidgetTag t = (WidgetTag) v.getTag(R.id.aawidget_tag);
				View view = widgetContainer.findViewWithTag(key);
				if (view == null) {
					WidgetInfo w;
					if (t.widget != null) {
						w = t.widget;
					} else {
						w = Application.getInstance().getWidgetRegistry().getWidget(key);
					}
					if (w != null) {// can be removed in the meantime
						view = inflateWidgetView(t, w);
					}
				}
				if (view != null) {
					selectWidgetView(view, (ImageButton) v);
				}
			}
			break;
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		final int id = v.getId();
		switch (id) {
		default:
			Object tag = v.getTag();
			if (tag instanceof String) {
				String key = (String) tag;
				WidgetTag t = (WidgetTag) v.getTag(R.id.aawidget_tag);
				if (t.widget == null) {
					performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					
					final WidgetInfo w = Application.getInstance().getWidgetRegistry().getWidget(key);
					AlbumArtWidget.unregister(w);
					// Rebuilds for the removed widget alone so its button and view are processed
					// without a full pass.
					rebuildWidgets(w);
					removing = true;
					
					IconToast.show(getContext(), R.drawable.matte_show_aa_widget, getResources().getString(R.string.removed_widget), null, 0);
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Guarded against null because initViews may not have run yet; the chrome fades out only once
	 * until it is shown again.
	 */
	private void hideWidget() {
		if (scrollView != null) {
			if (scrollView.getVisibility() != View.GONE) {
				scrollView.setVisibility(View.GONE);
			}
			if (!hidden) {
				closeButton.setVisibility(View.INVISIBLE);
				closeButton.startAnimation(closeFadeOut);
				iconContainer.setVisibility(View.GONE);
				iconContainer.startAnimation(iconFadeOut);
				hidden = true;
			}
		}
	}

	/**
	 * Hides the previous view and clears its button's highlight before showing the new pair;
	 * reselecting the same view does nothing.
	 */
	private void selectWidgetView(View view, ImageButton button) {
		if (selectedView != view) {
			if (selectedView != null) {
				selectedView.setVisibility(View.GONE);
			}
			if (selectedIcon != null) {
				selectedIcon.setBackgroundDrawable(null);
			}
			view.setVisibility(View.VISIBLE);
			if (iconBackground != 0) {
				button.setBackgroundResource(iconBackground);
			}
			selectedView = view;
			selectedIcon = button;
		}
	}

	private void showWidget() {
		if (initialized) {
			if (iconContainer.getChildCount() > 0) {
				if (scrollView.getVisibility() != View.VISIBLE) {
					scrollView.setVisibility(View.VISIBLE);
					scrollView.startAnimation(scrollFadeIn);
				}
			}
		}
	}
	
	/**
	 * Shows the chrome only while hidden and with at least one icon, and turns the persisted
	 * widget preference back on.
	 */
	private void showAlbumArtWidget() {
		if (initialized && hidden) {
			if (iconContainer.getChildCount() > 0) {// do not show anything when no widgets are registered
				if (scrollView.getVisibility() != View.VISIBLE) {
					scrollView.setVisibility(View.VISIBLE);
					scrollView.startAnimation(scrollFadeIn);
				}
				closeButton.setVisibility(View.VISIBLE);
				closeButton.startAnimation(widgetFadeIn);
				iconContainer.setVisibility(View.VISIBLE);
				iconContainer.startAnimation(iconFadeIn);
				hidden = false;
				scheduleAutoHide();
				
				if (!widgetShown) {
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("show_aa_widget", true);
					editor.commit();
					widgetShown = true;
				}
			}
		}
	}
	
	/**
	 * Removing first keeps a single pending hide, firing 3000 ms after the latest call.
	 */
	final void scheduleAutoHide() {
		removeCallbacks(autoHideRunnable);
		postDelayed(autoHideRunnable, AUTO_HIDE_DELAY);
	}
	
	private void cancelAutoHide() {
		removeCallbacks(autoHideRunnable);
	}

	/**
	 * Bumping the id makes updateButton treat the lyrics widget as changed. With lyrics it gets
	 * its view; without, a null view makes updateButton remove its button, and a second empty
	 * track returns early.
	 */
	final void updateLyrics(Track track, boolean changed) {
		if (changed && lyricsView != null) {
			if (lyricsWidget.icon == null) {
				try {
					// Decoded once; after an OutOfMemoryError the icon stays null and the default
					// icon is used.
					lyricsWidget.icon = BitmapFactory.decodeResource(getResources(), R.drawable.matte_aa_lyrics);
				} catch (OutOfMemoryError e) {
					Log.e(LOG_TAG, "oom", e);
				}
			}
			lyricsWidget.id++;
			if (track != null && track.isScanned && track.lyricsTag != null && track.lyricsTag.length() != 0) {
				// A lone \r becomes \n, e.g. "a\rb\r\nc" becomes "a\nb\r\nc".
				Matcher matcher = newlinePattern.matcher(track.lyricsTag);
				lyricsView.setText(matcher.replaceAll("\n"));
				lyricsWidget.view = lyricsView;
			} else {
				if (lyricsWidget.view == null) {
					return;
				}
				lyricsWidget.view = null;
			}
			rebuildWidgets(lyricsWidget);
		}
	}
	
	private Runnable artLoader = new ArtLoadTask(this);
	
	private GestureDetector.OnGestureListener gestureListener = new GestureListener(this);
	private GestureDetector gestureDetector;
	/**
	 * Filled by updateButton and drained by the second pass of rebuildWidgets.
	 */
	private ArrayList pendingWidgets = new ArrayList();
	Runnable fadeInRunnable = new IconFadeTask(this);
	private WidgetInfo pendingWidget;
	private Runnable autoHideRunnable = new AutoHideTask(this);
	private FrameLayout widgetContainer;
	private DetachableContext detachableContext;
	SharedPreferences prefs;
	private int iconPx;
	boolean widgetShown;
	private boolean pendingRebuild;
	private int lastWidgetRevision;
	ScrollView scrollView;
	private int artPadding;

	private int artOffset;
	private ImageSwitcher artSwitcher;
	private int placeholderResId;
	
	private WidgetInfo lyricsWidget;
	// a lone \r (not followed by \n) is turned into a line break
	private Pattern newlinePattern = Pattern.compile("\r(?!\n)", Pattern.UNIX_LINES);
	private TextView lyricsView;
	
	private static final String LOG_TAG = null;
	public static final int MIN_ART_SIZE = 100;
	
	private static final int REFRESH_DELAY = 1000;
	private static final int AUTO_HIDE_DELAY = 3000;
	private static final float ICON_SIZE_DP = 75;
	private static final int LAYOUT_POST_DELAY = 50;
	
	/**
	 * Minimum gap in ms between two icon flashes.
	 */
	private static int minFadeInterval = 2000;// millis

	private static final boolean VERBOSE = false;
	private static final boolean DEBUG = false;
	
	/**
	 * Per-button state: the last bound widget id, the layout id of the applied RemoteViews, and
	 * the widget itself for direct-view widgets.
	 */
	private static final class WidgetTag {
		int widgetId;
		int layoutId;
		WidgetInfo widget;
	}
	
	/**
	 * Context wrapper that forwards startActivity to a held context which release drops.
	 */
	private static final class DetachableContext extends ContextWrapper {

		Context context;
		
		public DetachableContext(Context base, Context context) {
			super(base);
			this.context = context;
		}

		public final void release() {
			context = null;
		}
		
		@Override
		public final void startActivity(Intent intent) {
			context.startActivity(intent);
		}
		
		@Override
		public final Context createPackageContext(String packageName, int flags) throws PackageManager.NameNotFoundException {
            // Package contexts created through this wrapper are wrapped as well, so startActivity
            // on them also goes to the held context.
            Context context = super.createPackageContext(packageName, flags);
            return new DetachableContext(context, this.context);
		}
	}
}
