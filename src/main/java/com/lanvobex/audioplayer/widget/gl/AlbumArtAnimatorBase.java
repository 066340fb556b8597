/*
 * Shows a horizontally paged strip of album-art pages in a GL surface view, which the user can
 * swipe sideways or drag vertically. Pages are AlbumArtEntry objects kept in a SparseArray keyed
 * by adapter position. The view shares that array, and a recycle bin for evicted entries, with
 * AlbumArtRenderer, and guards both by synchronizing on the pages array. Art for the current page
 * is requested from PageAdapter at once, while art for neighbours goes through delayed handler
 * messages. Results return through onArtLoaded, are wrapped in TextureEntry objects held in a
 * bounded map, and are attached only when their request token still matches. Touch events shift
 * the current page and one neighbour by offsets measured in page widths, and release chooses
 * between changing page, snapping back and a vertical shutter gesture.
 */
package com.lanvobex.audioplayer.widget.gl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.lanvobex.audioplayer.gl.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Receives loaded art from PageAdapter through onArtLoaded; subclasses react through the empty
 * hook methods below.
 */
public abstract class AlbumArtAnimatorBase extends GLSurfaceView implements
		PageAdapter.ArtLoadListener {
	/**
	 * Adapter index of the page centred on screen, and the key of that page's entry in pages.
	 */
	protected int currentPosition;
	/**
	 * When true, loaded textures still go into bitmapCache, but onArtLoaded attaches null to the
	 * page instead of the texture.
	 */
	protected boolean cacheDisabled;
	protected PageAdapter adapter;
	/**
	 * Last touch coordinates, updated on every move, so moveDeltaX and moveDeltaY are per-event
	 * deltas rather than distances from the press.
	 */
	private float downX;
	private float downY;
	/**
	 * Coordinates captured at ACTION_DOWN; the long-press check and the vertical slop test compare
	 * against them.
	 */
	private float startX;
	private float startY;
	private float moveDeltaX;
	private float moveDeltaY;
	/**
	 * Stays true until the finger has travelled more than longPressSlop vertically from startY;
	 * until then vertical movement is zeroed.
	 */
	private boolean firstMove;
	/**
	 * Signed sums of per-event deltas, so movement back and forth partly cancels out.
	 */
	private float totalDeltaX;
	private float totalDeltaY;
	/**
	 * Overlay textures handed to the renderer while the adapter is missing or empty.
	 */
	protected LinkedList pendingBitmaps = new LinkedList();
	protected SparseArray pages = new SparseArray();
	/**
	 * Entries removed from pages; the renderer holds the same list, and additions happen while
	 * holding the pages lock.
	 */
	protected ArrayList recycleBin = new ArrayList();
	/**
	 * How many pages ahead of the current one are preloaded: 4 normally and 2 in dimmed mode.
	 */
	protected int preloadCount = 4;
	/**
	 * Sent with every load request; onArtLoaded drops any result whose token differs from the
	 * current value.
	 */
	protected int requestToken = -1;
	private OnPositionListener positionListener;
	private Rect visibleRect = new Rect();
	private VelocityTracker velocityTracker = null;
	/**
	 * Also the delay in milliseconds before a neighbour's load message is handled; the constructor
	 * replaces this and flingDuration with attribute values that default to 750.
	 */
	protected int animationDuration = 600;
	protected int flingDuration = 800;
	protected int settleDuration = 1200;
	/**
	 * Set by updatePages to the inverse of autoAnimated and read by message 3: a reload request
	 * while this is true only clears it, so the next request actually reloads.
	 */
	protected boolean animated = true;
	protected boolean flingEnabled = true;
	/**
	 * Set when a gesture counted as a drag or fling, so that performClick swallows the click that
	 * follows exactly once.
	 */
	private boolean clickSuppressed;
	/**
	 * The map is insertion-ordered; Java calls removeEldestEntry after each put, and the eldest
	 * entry goes when the size has reached 10 or that entry is no longer valid. Example: putting
	 * the tenth entry gives size 10, the eldest is evicted and 9 remain.
	 */
	protected Map bitmapCache = new LinkedHashMap() {
		@Override
		protected final boolean removeEldestEntry(Map.Entry eldest) {
			boolean remove;
			if (this.size() < 10 && ((TextureEntry) eldest.getValue()).isValid()) {
				remove = false;
			} else {
				remove = true;
			}

			if (remove) {
				TextureEntry oldest = (TextureEntry) eldest.getValue();
				// An evicted texture that still has a GL id is wrapped in a throwaway entry at
				// depth 0 and placed in the shared recycle bin.
				if (oldest != null && oldest.textureId != -1) {
					AlbumArtEntry item = new AlbumArtEntry(0.0F,
							AlbumArtAnimatorBase.this);
					item.setTexture(oldest);
					SparseArray pages = AlbumArtAnimatorBase.this.pages;
					ArrayList recycleBin = AlbumArtAnimatorBase.this.recycleBin;
					if (pages != null && recycleBin != null) {
						// Locks pages because recycleBin is always changed under that lock in this
						// class.
						synchronized (pages) {
							recycleBin.add(item);
						}
					}
				}
			}

			return remove;
		}
	};
	/**
	 * Message codes: 1 is a normal neighbour load, 2 an immediate one, 3 a reload request and 4 a
	 * relayout. Codes 1 and 2 break out of the switch to reach loadArt; the other codes return.
	 * Messages are dropped while no adapter is set.
	 */
	private Handler handler = new Handler() {
		// Only carries the immediate flag from the switch to the loadArt call.
		boolean immediate = false;

		@Override
		public final void handleMessage(Message msg) {
			PageAdapter adapter = AlbumArtAnimatorBase.this.adapter;
			if (adapter != null) {
				switch (msg.what) {
				case 1:
					immediate = false;
					break;
				case 2:
					immediate = true;
					break;
				case 3:
					if (!animated) {
						AlbumArtAnimatorBase.this.reloadPages();
					} else {
						animated = false;
					}

					return;
				case 4:
					AlbumArtAnimatorBase.this.requestLayout();
					forceLayout();
					AlbumArtAnimatorBase.this.invalidate();
					return;
				default:
					return;
				}

				// arg1 is the page index and arg2 the token captured when the message was posted,
				// so a token changed in the meantime makes onArtLoaded discard the result.
				adapter.loadArt(msg.arg1, msg.arg2, AlbumArtAnimatorBase.this,
						AlbumArtAnimatorBase.this.bitmapCache, immediate);
			}
		}
	};
	private boolean touchActive = false;
	/**
	 * Posted for the long-press timeout on each press. It fires onLongPress only if both the
	 * press-to-current distance and the accumulated deltas stay under moveThreshold.
	 */
	private Runnable longPressRunnable = new Runnable() {
		@Override
		public final void run() {
			if ((double) Math.abs(startX - downX) < (double) moveThreshold
					&& (double) Math.abs(startY - downY) < (double) moveThreshold
					&& (double) totalDeltaX < (double) moveThreshold
					&& (double) totalDeltaY < (double) moveThreshold) {
				if (hapticFeedback) {
					// Constant 0 is HapticFeedbackConstants.LONG_PRESS.
					AlbumArtAnimatorBase.this.performHapticFeedback(0);
				}

				onLongPress();
			}
		}
	};
	/**
	 * Reused by getCoverCenter, so every caller receives this same Point instance.
	 */
	private Point coverCenter = new Point();
	protected boolean hapticFeedback;
	private AlbumArtRenderer renderer;
	protected float moveThreshold;
	protected float longPressSlop;
	protected boolean swipeX;
	protected boolean swipeY;
	private final Thread ownerThread;
	private int normalResId;
	private int dimmedResId;
	private int backgroundResId;
	int cornerRadius;
	private int paddingTop;
	private int coverMarginBottom;
	private int paddingLeft;
	private int paddingRight;
	/**
	 * Effective scale: the attribute value in baseScale multiplied by the percentage last passed
	 * to setZoomPercent.
	 */
	protected float zoomScale;
	private float baseScale;
	protected boolean translucent;
	protected boolean fadeEnabled;
	private int currentResId;
	private boolean backgroundLoaded;
	int loadingResId;
	int fallbackResId;

	public AlbumArtAnimatorBase(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.albumArtAnimatorStyle);
	}

	public AlbumArtAnimatorBase(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// Runs after field initializers but before the attributes are read and the renderer
		// exists, so overrides see only the default values.
		this.onInitialize();
		this.hapticFeedback = true;
		this.ownerThread = Thread.currentThread();
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AlbumArtAnimatorBase, defStyle, 0);
		this.normalResId = arr.getResourceId(R.styleable.AlbumArtAnimatorBase_normalRes,
				R.drawable.album_art_placeholder);
		this.dimmedResId = arr.getResourceId(R.styleable.AlbumArtAnimatorBase_dimmedRes,
				R.drawable.album_art_placeholder_dimmed);
		this.backgroundResId = arr.getResourceId(R.styleable.AlbumArtAnimatorBase_backgroundRes,
				R.drawable.album_art_background);
		this.cornerRadius = arr.getDimensionPixelSize(R.styleable.AlbumArtAnimatorBase_cornerRadius, 0);
		this.paddingTop = arr.getDimensionPixelOffset(R.styleable.AlbumArtAnimatorBase_coverPaddingTop, 0);
		this.coverMarginBottom = arr.getDimensionPixelOffset(
				R.styleable.AlbumArtAnimatorBase_coverMarginBottom, 0);
		this.paddingLeft = arr.getDimensionPixelOffset(R.styleable.AlbumArtAnimatorBase_coverPaddingLeft, 0);
		this.paddingRight = arr.getDimensionPixelOffset(R.styleable.AlbumArtAnimatorBase_coverPaddingRight, 0);
		// An integer attribute in ten-thousandths takes precedence over the float attribute; for
		// example 12500 gives a zoomScale of 1.25.
		int centerX = arr.getInteger(R.styleable.AlbumArtAnimatorBase_zoomScaleInt, -1);
		if (centerX != -1) {
			this.zoomScale = (float) centerX / 10000.0F;
		} else {
			this.zoomScale = arr.getFloat(R.styleable.AlbumArtAnimatorBase_zoomScale, 1.0F);
		}

		// Kept so that setZoomPercent always scales from the attribute value instead of
		// compounding earlier zooms.
		this.baseScale = this.zoomScale;
		this.animationDuration = arr.getInteger(R.styleable.AlbumArtAnimatorBase_animationDuration, 750);
		this.flingDuration = arr.getInteger(R.styleable.AlbumArtAnimatorBase_flingDuration,
				750);
		this.translucent = arr.getBoolean(R.styleable.AlbumArtAnimatorBase_translucent, false);
		this.fadeEnabled = arr.getBoolean(R.styleable.AlbumArtAnimatorBase_fadeEnabled, false);
		arr.recycle();
		// The renderer receives the same pages and recycleBin instances this view changes, which
		// is why both are locked on pages.
		this.renderer = new AlbumArtRenderer(context, this);
		this.renderer.setPages(this.pages);
		this.renderer.setRecycleBin(this.recycleBin);
		this.setRenderer(this.renderer);
		this.setRenderMode(1);
		// These thresholds are fixed pixel values, not attributes: 40 for a tap or long press, 50
		// for the vertical slop.
		this.moveThreshold = 40.0F;
		this.longPressSlop = 50.0F;
		this.swipeX = true;
		this.swipeY = true;
		// Long presses come only from longPressRunnable; performLongClick below also returns
		// false.
		this.setLongClickable(false);
		this.setClickable(true);
		ViewBackground.setResource(this.backgroundResId);
		// Sets preloadCount to 4 and the placeholder to normalResId before any page exists.
		this.setDimmed(false);
		if (this.translucent) {
			this.getHolder().setFormat(-3);
			this.setZOrderOnTop(true);
		}

	}

	/**
	 * Turns a percentage into a multiplier on baseScale; for example 150 gives baseScale × 1.5.
	 * Values outside 10–1000 percent are ignored without any change.
	 */
	protected final void setZoomPercent(int percent, boolean apply) {
		float finalZoom = (float) percent / 100.0F;
		if (finalZoom >= 0.1F && finalZoom <= 10.0F) {
			this.zoomScale = this.baseScale * finalZoom;
			if (apply) {
				this.requestLayout();
				forceLayout();
				this.invalidate();
			}
		}

	}

	/**
	 * With resend, updatePages(0, false, true) drops every page, clears the cache and reloads
	 * around the current position.
	 */
	protected synchronized void setCacheDisabled(boolean disabled,
			boolean resend) {
		this.cacheDisabled = disabled;
		if (resend) {
			this.updatePages(0, false, true);
		}

	}

	/**
	 * Resource id 0 is passed when the background is turned off.
	 */
	protected final void applyBackground(boolean use, boolean apply) {
		ViewBackground.setResource(use ? this.backgroundResId : 0);
		if (apply) {
			this.requestLayout();
			forceLayout();
			this.invalidate();
		}

	}

	protected synchronized void setGridSpacing(int horizontal, int vertical,
			boolean resend) {
		SpacingHelper.setSpacing(horizontal, vertical);
		if (resend) {
			this.updatePages(0, false, true);
		}

	}

	/**
	 * Also changes the placeholder that new entries and loadBackgroundBitmap use.
	 */
	protected final void setDimmed(boolean dimmedEnabled) {
		this.preloadCount = dimmedEnabled ? 2 : 4;
		LayoutMode.setDimmed(dimmedEnabled);
		this.currentResId = dimmedEnabled ? this.dimmedResId
				: this.normalResId;
		AlbumArtEntry.setDefaultResource(this.currentResId);
	}

	public final int getCoverMarginBottom() {
		return this.coverMarginBottom;
	}

	public void setCoverMarginBottom(int coverMarginBottom) {
		this.coverMarginBottom = coverMarginBottom;
	}

	protected void onInitialize() {
	}

	/**
	 * Rebuilds the page set around currentPosition. With repage, the current entry and its cached
	 * texture survive, and all other entries go to the recycle bin. animDirection 1 slides the
	 * page in from the right, 2 from the left, 3 and 4 from half a page below or above, and 0
	 * skips the animation. Exceptions are logged and swallowed.
	 */
	protected void updatePages(int animDirection, boolean repage, boolean autoAnimated) {
		this.animated = !autoAnimated;

		try {
			AlbumArtEntry currentPageItem = null;
			if (repage) {
				currentPageItem = (AlbumArtEntry) this.pages.get(this.currentPosition);
			}

			// Cancels a drag in progress, so later move and up events of that gesture are ignored.
			if (this.touchActive && this.adapter != null) {
				this.setPressed(false);
				this.touchActive = false;
				if (this.velocityTracker != null) {
					this.velocityTracker.recycle();
					this.velocityTracker = null;
				}
			}

			int i = 0;
			synchronized (this.pages) {
				while (i < this.pages.size()) {
					AlbumArtEntry pageItem = (AlbumArtEntry) this.pages
							.valueAt(i);
					if (pageItem != null && pageItem != currentPageItem) {
						this.recycleBin.add(pageItem);
					}

					++i;
				}

				this.pages.clear();
				// The cache is trimmed while the pages lock is still held, so the renderer never
				// sees pages and cache out of step.
				synchronized (this.bitmapCache) {
					Collection values = this.bitmapCache.values();
					if (currentPageItem != null) {
						this.pages.put(this.currentPosition, currentPageItem);
						TextureEntry textureEntry = currentPageItem.getTexture();

						TextureEntry te;
						for (Iterator iterator = values.iterator(); iterator.hasNext(); ) {
							te = (TextureEntry) iterator.next();
							if (te != textureEntry) {
								iterator.remove();
							}
						}
					} else {
						this.bitmapCache.clear();
					}
				}
			}

			if (this.adapter != null) {
				// The window starts one page back and spans preloadCount + 2 pages, plus one more
				// from preloadRange's inclusive end. Example: position 5 with preloadCount 4 gives
				// start 4 and count 6, which loads pages 4 through 10. At position 0 the start is
				// clamped to 0, the count drops to 5 and pages 0 through 5 load.
				i = this.currentPosition - 1;
				int count = this.preloadCount + 1 + 1;
				if (i < 0) {
					count += i;
					i = 0;
				}

				this.preloadRange(i, count);
			}

			AlbumArtEntry current = (AlbumArtEntry) this.pages.get(this.currentPosition);
			if (animDirection != 0 && current != null) {
				switch (animDirection) {
				case 1:
					current.setOffsetX(1.0F);
					current.flingTo(0.0F, true);
					break;
				case 2:
					current.setOffsetX(-1.0F);
					current.flingTo(0.0F, true);
					break;
				case 3:
					current.setOffsetX(0.0F);
					current.offsetY = -0.5F;
					current.animateOffsetY(0.0F);
					break;
				case 4:
					current.setOffsetX(0.0F);
					current.offsetY = 0.5F;
					current.animateOffsetY(0.0F);
				}
			}

			this.loadBackgroundBitmap();
			this.g();
			return;
		} catch (Exception e) {
			Log.e("AlbumArtAnimatorBase", "", e);
		}

	}

	/**
	 * Returns whether the placeholder overlay is active. With no adapter or no items, it decodes
	 * the current placeholder once and adds it as a half-transparent overlay at depth -470,
	 * shifted by -256 on both axes. Once items exist, it removes the overlay. The flag stops the
	 * resource being decoded again.
	 */
	protected final boolean loadBackgroundBitmap() {
		if (this.adapter == null || this.adapter.getCount() == 0) {
			if (!this.backgroundLoaded) {
				this.backgroundLoaded = true;
				Bitmap resetTexture = BitmapFactory.decodeResource(this.getResources(), this.currentResId);
				if (resetTexture != null) {
					CoverTexture bgTexture = new CoverTexture();
					bgTexture.depth = -470.0F;
					bgTexture.setBitmap(resetTexture, resetTexture.getWidth(), resetTexture.getHeight());
					bgTexture.alpha = 0.5F;
					bgTexture.x = -256.0F;
					bgTexture.y = -256.0F;
					this.pendingBitmaps.add(bgTexture);
					this.renderer.setOverlays(this.pendingBitmaps);
				}
			}
		} else if (this.backgroundLoaded) {
			this.backgroundLoaded = false;
			this.renderer.setOverlays(null);
			this.pendingBitmaps.clear();
		}

		return this.backgroundLoaded;
	}

	/**
	 * Uses handleDirection true and forceAnimation false.
	 */
	public void setPosition(int pos, boolean animated) {
		this.setPosition(pos, animated, true, false);
	}

	/**
	 * Moves to pos. It does nothing when pos equals currentPosition without forceAnimation, when
	 * pos is out of range, or when the entry stored under currentPosition reports a different
	 * position. While the placeholder overlay is active, it only calls g().
	 */
	public void setPosition(int pos, boolean animate, boolean handleDirection, boolean forceAnimation) {
		int centerY;
		AlbumArtEntry currentPageItem;
		AlbumArtEntry sidePageItem;
		float firstPageAnimation;
		AlbumArtEntry firstPageItem;
		if (forceAnimation || pos != this.currentPosition) {
			if (this.loadBackgroundBitmap()) {
				this.g();
			} else if (this.adapter != null && pos >= 0 && pos < this.adapter.getCount()) {
				currentPageItem = (AlbumArtEntry) this.pages.get(this.currentPosition);
				if (currentPageItem == null || currentPageItem.getPosition() == this.currentPosition) {
					// Moving forward preloads pos through pos + preloadCount; moving backward
					// preloads pos and pos - 1, because a count of -1 ends the walk at pos - 2.
					if (pos > this.currentPosition) {
						this.preloadRange(pos, this.preloadCount);
					} else if (pos < this.currentPosition) {
						this.preloadRange(pos, -1);
					}

					sidePageItem = null;
					if (currentPageItem != null) {
						// The sign of the slide offset picks the neighbour that is partly visible:
						// positive means the previous page, negative the next.
						float deltaIndex = currentPageItem.getSlideOffset();
						if (deltaIndex != 0.0F) {
							if (deltaIndex > 0.0F) {
								sidePageItem = (AlbumArtEntry) this.pages.get(this.currentPosition - 1);
							} else {
								sidePageItem = (AlbumArtEntry) this.pages.get(this.currentPosition + 1);
							}
						}
					}

					centerY = pos - this.currentPosition;
					// A neighbour already fully off screen is parked on the side matching the
					// direction of travel before the animation starts.
					if (animate && sidePageItem != null && (double) Math.abs(sidePageItem.getSlideOffset()) >= (double) 1.0F) {
						if (centerY > 0) {
							sidePageItem.setOffsetX(1.0F);
						} else {
							sidePageItem.setOffsetX(-1.0F);
						}
					}

					// The outgoing page leaves to the left (-1) when moving forward and to the
					// right (+1) when moving backward.
					if (centerY > 0) {
						firstPageAnimation = -1.0F;
					} else {
						firstPageAnimation = 1.0F;
					}

					if (centerY != 1 && centerY != -1) {
						// Jumping from the first page to the last animates as a backward step: the
						// current page exits right and the target enters from the left. The branch
						// below does the reverse for last to first.
						if (animate && this.currentPosition == 0 && pos == this.adapter.getCount() - 1) {
							if (currentPageItem != null) {
								currentPageItem.animateTo(1.0F);
							}

							firstPageItem = (AlbumArtEntry) this.pages.get(pos);
							if (firstPageItem != null) {
								firstPageItem.setOffsetX(-1.0F);
								firstPageItem.animateTo(0.0F);
							}
						} else if (animate && this.currentPosition == this.adapter.getCount() - 1 && pos == 0) {
							if (currentPageItem != null) {
								currentPageItem.animateTo(-1.0F);
							}

							firstPageItem = (AlbumArtEntry) this.pages.get(pos);
							if (firstPageItem != null) {
								firstPageItem.setOffsetX(1.0F);
								firstPageItem.animateTo(0.0F);
							}
						} else {
							if (currentPageItem != null) {
								if (animate) {
									currentPageItem.animateTo(firstPageAnimation);
									if (sidePageItem != null) {
										sidePageItem.animateTo(firstPageAnimation);
									}
								} else {
									currentPageItem.stopHorizontal();
									currentPageItem.setOffsetX(firstPageAnimation);
									if (sidePageItem != null) {
										sidePageItem.setOffsetX(firstPageAnimation);
									}
								}
							}

							firstPageItem = (AlbumArtEntry) this.pages.get(pos);
							if (firstPageItem != null) {
								if (animate) {
									firstPageItem.animateTo(0.0F);
								} else {
									firstPageItem.setOffsetX(0.0F);
									if (handleDirection) {
										firstPageItem.bringToFront();
									}
								}
							}
						}
					} else {
						// For a step of one page, the visible neighbour is reused when it is
						// already the target page.
						if (currentPageItem != null) {
							if (animate) {
								currentPageItem.animateTo(firstPageAnimation);
							} else {
								currentPageItem.setOffsetX(firstPageAnimation);
							}
						}

						if (sidePageItem != null && sidePageItem.getPosition() == pos) {
							if (animate) {
								sidePageItem.animateTo(0.0F);
							} else {
								sidePageItem.setOffsetX(0.0F);
								if (handleDirection) {
									sidePageItem.bringToFront();
								}
							}
						} else {
							if (sidePageItem != null) {
								if (animate) {
									sidePageItem.animateTo(firstPageAnimation);
								} else {
									sidePageItem.setOffsetX(firstPageAnimation);
								}
							}

							firstPageItem = (AlbumArtEntry) this.pages.get(pos);
							if (firstPageItem == null) {
								return;
							}

							if (animate) {
								// A target that is fully off screen is first placed opposite the
								// exit side. Example: moving forward, the exit is -1, so the
								// target starts at +1 and slides in from the right.
								if ((double) Math.abs(firstPageItem.getSlideOffset()) >= (double) 1.0F) {
									firstPageItem.setOffsetX(-firstPageAnimation);
								}

								firstPageItem.animateTo(0.0F);
							} else {
								firstPageItem.setOffsetX(0.0F);
								if (handleDirection) {
									firstPageItem.bringToFront();
								}
							}
						}
					}

					if (this.currentPosition != pos) {
						this.currentPosition = pos;
						// byUser is false here because the change did not come from a swipe.
						this.onPageChanged(this.currentPosition, false);
						if (this.positionListener != null) {
							OnPositionListener listener = this.positionListener;
							int centerX = this.currentPosition;
						}
					}

					this.g();
				}
			}
		}
	}

	/**
	 * Animates the current page back to rest on both axes and sends the visible neighbour back off
	 * screen to its own side.
	 */
	public final void resetCurrentPage() {
		AlbumArtEntry currentPageItem = (AlbumArtEntry) this.pages.get(this.currentPosition);
		if (currentPageItem != null) {
			currentPageItem.animateOffsetY(0.0F);
			currentPageItem.animateTo(0.0F);
			this.g();
			float deltaIndex = currentPageItem.getSlideOffset();
			if (deltaIndex != 0.0F) {
				AlbumArtEntry sidePageItem;
				if (deltaIndex > 0.0F) {
					sidePageItem = (AlbumArtEntry) this.pages.get(this.currentPosition - 1);
					if (sidePageItem != null) {
						sidePageItem.animateTo(-1.0F);
					}
				} else {
					sidePageItem = (AlbumArtEntry) this.pages.get(this.currentPosition + 1);
					if (sidePageItem != null) {
						sidePageItem.animateTo(1.0F);
					}
				}
			}
		}

	}

	protected void onPageChanged(int position, boolean byUser) {
	}

	/**
	 * Called on release when the first page was dragged more than half a page right (toLast false)
	 * or the last page more than half a page left (toLast true). Returning false animates the page
	 * fully off in the drag direction instead of snapping it back.
	 */
	protected boolean onEdgeSwipe(boolean toLast) {
		return true;
	}

	public void setOnPositionListener(OnPositionListener onPositionListener) {
		this.positionListener = onPositionListener;
	}

	/**
	 * Called on a vertical shutter release with true when offsetY is positive. Returning false
	 * sends the page to ±1 vertically and the neighbour off to its side; returning true lets the
	 * page spring back.
	 */
	protected boolean canDragPage(boolean directionLeft) {
		return true;
	}

	/**
	 * Walks from startPos in the direction of count's sign, covering startPos through startPos +
	 * count inclusive and stopping at the adapter's bounds; a count of 0 covers startPos only.
	 * Entries already loaded or loading are skipped. Only the first page that actually needs a
	 * request gets the immediate flag.
	 */
	private void preloadRange(int startPos, int count) {
		int direction = count > 0 ? 1 : -1;
		int end = startPos + count + direction;
		int total = this.adapter.getCount();
		boolean preload = true;

		for (int i = startPos; i != end && i >= 0 && i < total; i += direction) {
			AlbumArtEntry pageItem = (AlbumArtEntry) this.pages.get(i);
			if (pageItem == null) {
				this.createPageItem(i, preload);
				if (preload) {
					preload = false;
				}
			} else if (!pageItem.isLoaded() && !pageItem.isLoading()) {
				pageItem.startLoading();
				this.requestPageLoad(i, preload);
				if (preload) {
					preload = false;
				}
			}
		}

	}

	/**
	 * Creates an entry at depth -470, marks it loading and sets its offset to -1, 0 or +1 relative
	 * to the current page.
	 */
	private AlbumArtEntry createPageItem(int pageIndex, boolean immediate) {
		AlbumArtEntry pageItem = new AlbumArtEntry(-470.0F, this);
		pageItem.setPosition(pageIndex);
		pageItem.startLoading();
		if (this.currentPosition == pageIndex) {
			pageItem.setOffsetX(0.0F);
		} else if (pageIndex < this.currentPosition) {
			pageItem.setOffsetX(-1.0F);
		} else if (pageIndex > this.currentPosition) {
			pageItem.setOffsetX(1.0F);
		}

		synchronized (this.pages) {
			int size = this.pages.size();
			// Once 10 entries exist, one is evicted first. Moving forward, the entry just before
			// current in key order goes, wrapping to the last key. Otherwise, the entry
			// preloadCount keys after current goes, wrapping around. Example: keys 0–9, current 5,
			// creating 10 removes index 4, which is key 4.
			if (size >= 10) {
				int removeIndex;
				AlbumArtEntry removeItem = null;
				if (pageIndex > this.currentPosition) {
					removeIndex = this.pages.indexOfKey(this.currentPosition) - 1;
					if (removeIndex < 0) {
						removeIndex += size;
					}

					if (removeIndex >= 0 && removeIndex < size) {
						int removeKey = this.pages.keyAt(removeIndex);
						removeItem = (AlbumArtEntry) this.pages.valueAt(removeIndex);
						this.pages.remove(removeKey);
					}
				} else {
					removeIndex = this.pages.indexOfKey(this.currentPosition) + this.preloadCount;
					if (removeIndex >= size) {
						removeIndex -= size;
					}

					if (removeIndex >= 0 && removeIndex < size) {
						int removeKey = this.pages.keyAt(removeIndex);
						removeItem = (AlbumArtEntry) this.pages.valueAt(removeIndex);
						this.pages.remove(removeKey);
					}
				}

				if (removeItem != null) {
					this.recycleBin.add(removeItem);
				}
			}

			this.pages.put(pageIndex, pageItem);
		}

		this.requestPageLoad(pageIndex, immediate);
		return pageItem;
	}

	/**
	 * The current page is requested at once with the cache. Any other page is requested through a
	 * handler message delayed by animationDuration milliseconds, carrying the token current at
	 * posting time.
	 */
	private void requestPageLoad(int pageIndex, boolean immediate) {
		if (this.currentPosition == pageIndex) {
			this.adapter.loadArt(pageIndex, this.requestToken, this, this.bitmapCache,
					immediate);
		} else {
			Message msg = this.handler.obtainMessage(
					immediate ? 2 : 1, pageIndex,
					this.requestToken);
			this.handler.sendMessageDelayed(msg, (long) this.animationDuration);
		}

	}

	/**
	 * Null bitmaps are ignored; the rest of the work is wrapped in a Runnable passed to ll1l.
	 * Results for pages no longer in pages are dropped.
	 */
	@Override
	public final void onArtLoaded(final Bitmap bitmap, final float scaling, final float offset,
						   final int pos, final int token, final String key, final long refs) {
		if (bitmap != null) {

			ll1l(new Runnable() {
				@Override
				public final void run() {
					if (token == AlbumArtAnimatorBase.this.requestToken) {
						AlbumArtEntry item = (AlbumArtEntry) AlbumArtAnimatorBase.this.pages.get(pos);
						if (item != null) {
							item.refs = refs;
							TextureEntry textureEntry;
							synchronized (AlbumArtAnimatorBase.this.bitmapCache) {
								// The marker bitmap means the adapter expects a cached texture
								// under key. If that texture is missing or invalid, it is removed
								// and the page is requested again with a null cache, which forces
								// a real bitmap.
								if (bitmap == PageAdapter.cachedBitmapMarker) {
									if (key != null) {
										textureEntry = (TextureEntry) AlbumArtAnimatorBase.this.bitmapCache.get(key);
										if (textureEntry != null && !textureEntry.isValid()) {
											AlbumArtAnimatorBase.this.bitmapCache.remove(key);
											textureEntry = null;
										}
									} else {
										textureEntry = null;
									}
									if (textureEntry == null) {
										PageAdapter pageAdapter = AlbumArtAnimatorBase.this.adapter;
										if (pageAdapter != null) {
											boolean preload = false;
											pageAdapter.loadArt(pos, token, AlbumArtAnimatorBase.this, null, preload);
										}

										return;
									}
								} else {
									textureEntry = new TextureEntry(bitmap, scaling, offset);
									if (key != null) {
										// This put can evict the eldest texture into the recycle
										// bin through removeEldestEntry.
										AlbumArtAnimatorBase.this.bitmapCache.put(key, textureEntry);
									}
								}
							}

							item.setTexture(AlbumArtAnimatorBase.this.cacheDisabled ? null : textureEntry);
							AlbumArtAnimatorBase.this.g();
						}
					}

				}
			});
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean result = true;
		switch (e.getAction()) {
		// A press clears any click suppression left over, restarts the long-press timer and starts
		// velocity tracking when a swipe axis is enabled.
		case MotionEvent.ACTION_DOWN:
			this.clickSuppressed = false;
			this.firstMove = true;
			this.removeCallbacks(this.longPressRunnable);
			this.postDelayed(this.longPressRunnable,
					(long) ViewConfiguration.getLongPressTimeout());
			if (this.adapter != null) {
				this.startX = this.downX = e.getX();
				this.startY = this.downY = e.getY();
				this.totalDeltaY = 0.0F;
				this.totalDeltaX = 0.0F;
				this.touchActive = true;
				if (this.swipeY || this.swipeX) {
					this.setRenderMode(1);
					this.velocityTracker = VelocityTracker.obtain();
					this.velocityTracker.addMovement(e);
				}
			}

			result = super.onTouchEvent(e);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			this.removeCallbacks(this.longPressRunnable);
			if (this.touchActive && this.adapter != null) {
				this.touchActive = false;
				if (this.swipeY || this.swipeX) {
					this.velocityTracker.addMovement(e);
					// Units of 1 give velocities in pixels per millisecond, capped at 200, so the
					// 0.4 thresholds below are px/ms.
					this.velocityTracker.computeCurrentVelocity(
							1, 200.0F);
					float velX = this.velocityTracker
							.getXVelocity();
					float velY = this.velocityTracker
							.getYVelocity();
					this.velocityTracker.recycle();
					this.velocityTracker = null;
					AlbumArtEntry current = (AlbumArtEntry) this.pages
							.get(this.currentPosition);
					if (current != null && current.getPosition() == this.currentPosition) {
						float absX = Math.abs(velX);
						float absY = Math.abs(velY);
						float deltaX = current.getSlideOffset();
						boolean doPageSlide = false;
						// The page counts as slid once it has been dragged more than 0.2 page
						// widths.
						if (this.swipeX
								&& (double) Math.abs(deltaX) > (double) 0.2F) {
							doPageSlide = true;
						}

						boolean doShutterUp = false;
						// A shutter gesture needs vertical speed to dominate, and either a
						// vertical offset beyond 0.2 or one beyond 0.1 with vertical speed over
						// 0.4 px/ms.
						if (this.swipeY && !doPageSlide
								&& (double) absY > (double) absX
								&& ((double) Math.abs(current.offsetY) > (double) 0.2F || (double) Math
										.abs(current.offsetY) > (double) 0.1F
										&& (double) absY > (double) 0.4F)) {
							doShutterUp = true;
						}

						AlbumArtEntry firstPageItem;
						if (deltaX != 0.0F) {
							if (deltaX > 0.0F) {
								firstPageItem = (AlbumArtEntry) this.pages
										.get(this.currentPosition - 1);
							} else {
								firstPageItem = (AlbumArtEntry) this.pages
										.get(this.currentPosition + 1);
							}

							boolean mainPageSlide = !doShutterUp;
							// A horizontal flick faster than 0.4 px/ms, or a slide past 0.2,
							// changes page; dragging left (negative offset) targets the next page.
							if (!doShutterUp
									&& ((double) absX > (double) 0.4F || doPageSlide)) {
								this.clickSuppressed = true;
								int dst = deltaX < 0.0F ? 1 : -1;
								dst += this.currentPosition;
								int oldPos = this.currentPosition;
								if (dst >= 0
										&& dst < this.adapter.getCount()) {
									if (dst > this.currentPosition) {
										this.preloadRange(dst, this.preloadCount);
									} else {
										this.preloadRange(dst, -1);
									}

									this.currentPosition = dst;
									this.onPageChanged(this.currentPosition, true);
									if (this.positionListener != null) {
										OnPositionListener listener = this.positionListener;
										int position = this.currentPosition;
									}
								} else if (dst < 0) {
									this.preloadRange(this.adapter
											.getCount() - 1, -1);
								} else if (dst >= this.adapter.getCount()) {
									this.preloadRange(0, 1);
								}

								// On a real page change, the old page flings away and the
								// neighbour flings to the centre; clearing mainPageSlide skips the
								// snap-back.
								if (this.currentPosition > oldPos) {
									current.flingTo(-1.0F, true);
									if (firstPageItem != null) {
										firstPageItem.flingTo(0.0F, true);
									}

									mainPageSlide = false;
								} else if (this.currentPosition < oldPos) {
									current.flingTo(1.0F, true);
									if (firstPageItem != null) {
										firstPageItem.flingTo(0.0F, true);
									}

									mainPageSlide = false;
								}
							}

							if (mainPageSlide) {
								if (this.currentPosition == 0 && deltaX > 0.5F
										|| this.currentPosition == this.adapter.getCount() - 1
										&& deltaX < -0.5F) {
									boolean flingProgress = deltaX < 0.0F;
									int edgePos = this.currentPosition;
									mainPageSlide = this.onEdgeSwipe(
											flingProgress);
									if (!mainPageSlide) {
										current.animateTo(flingProgress ? -1.0F : 1.0F);
									}
								}

								if (mainPageSlide) {
									// A snap-back suppresses the click only if the page moved more
									// than 0.07 page widths.
									if (Math.abs(deltaX) > 0.07F) {
										this.clickSuppressed = true;
									}

									current.flingTo(0.0F, true);
									if (firstPageItem != null) {
										if (deltaX > 0.0F) {
											firstPageItem.flingTo(-1.0F, true);
										} else {
											firstPageItem.flingTo(1.0F, true);
										}
									}
								}
							}
						} else {
							firstPageItem = null;
						}

						boolean dragAllowed;
						if (doShutterUp) {
							this.clickSuppressed = true;
							boolean upward;
							if (current.offsetY > 0.0F) {
								upward = true;
							} else {
								upward = false;
							}

							int shutterPos = this.currentPosition;
							dragAllowed = this.canDragPage(upward);
							if (!dragAllowed) {
								current.stopAnimations();
								current.animateOffsetY(upward ? 1.0F : -1.0F);
								if (firstPageItem != null) {
									firstPageItem.stopAnimations();
									if (firstPageItem.getPosition() <= current.getPosition()) {
										firstPageItem.animateTo(-1.0F);
									} else {
										firstPageItem.animateTo(1.0F);
									}
								}
							}
						} else {
							dragAllowed = true;
						}

						// The vertical offset springs back unless canDragPage refused the drag.
						if (dragAllowed && current.offsetY != 0.0F) {
							current.animateOffsetY(0.0F);
						}

						if (Math.abs(this.totalDeltaX) >= this.moveThreshold || Math.abs(this.totalDeltaY) >= this.moveThreshold) {
							this.clickSuppressed = true;
						}

						this.setRenderMode(0);
						this.g();
					}
				}
			}

			result = super.onTouchEvent(e);
			break;
		case MotionEvent.ACTION_MOVE:
			if (this.touchActive && this.adapter != null) {
				// Per-event delta along each enabled axis; a disabled axis contributes 0.
				if (this.swipeX) {
					this.moveDeltaX = e.getX() - this.downX;
				} else {
					this.moveDeltaX = 0.0F;
				}

				if (this.swipeY) {
					this.moveDeltaY = e.getY() - this.downY;
				} else {
					this.moveDeltaY = 0.0F;
				}

				this.totalDeltaX += this.moveDeltaX;
				this.totalDeltaY += this.moveDeltaY;
				this.downX = e.getX();
				this.downY = e.getY();
				// Vertical movement is ignored until the finger leaves the slop area once
				if (this.firstMove) {
					if ((double) Math.abs(this.startY - this.downY) > (double) this.longPressSlop) {
						this.firstMove = false;
					} else {
						this.moveDeltaY = 0.0F;
					}
				}

				if (this.swipeX || this.swipeY) {
					// 270 px of finger travel equals one page width, clamped to ±1; for example
					// 135 px gives 0.5. The Y sign is flipped, so moving the finger up makes
					// offsetY positive.
					float shiftX = this.moveDeltaX / 270.0F;
					if ((double) shiftX > (double) 1.0F) {
						shiftX = 1.0F;
					} else if ((double) shiftX < (double) -1.0F) {
						shiftX = -1.0F;
					}

					float shiftY = -this.moveDeltaY / 270.0F;
					if ((double) shiftY > (double) 1.0F) {
						shiftY = 1.0F;
					} else if ((double) shiftY < (double) -1.0F) {
						shiftY = -1.0F;
					}

					AlbumArtEntry current = (AlbumArtEntry) this.pages
							.get(this.currentPosition);
					if (current != null && current.getPosition() == this.currentPosition) {
						current.stopHorizontal();
						current.stopVertical();
						float offsetX = current.offsetX;
						float offsetY = current.offsetY;
						// Resist dragging further out once the page is more than half off
						if ((offsetX < -0.5F || offsetX > 0.5F)
								&& (offsetX < 0.0F && shiftX < 0.0F || offsetX > 0.0F && shiftX > 0.0F)) {
							// Dragging further out past half a page is damped. Example: at offset
							// 0.8, the shift is multiplied by 1.2 - 0.8 = 0.4.
							shiftX *= 1.2F - Math.abs(offsetX);
						}

						// Axis lock: a horizontally centred page that has already moved vertically
						// by more than 0.05 keeps only 10% of horizontal shift. Past 0.1
						// horizontally, vertical shift is cut to 10%.
						if (!(offsetX < -0.1F) && !(offsetX > 0.1F)) {
							if (offsetY < -0.05F || offsetY > 0.05F) {
								shiftX *= 0.1F;
							}
						} else {
							shiftY *= 0.1F;
						}

						// Moving further from vertical centre is damped by (1 - |offsetY|) / 2;
						// for example offsetY 0.4 and shiftY 0.1 give 0.03. Moving back toward
						// centre is not damped.
						float tiltShift = offsetY < 0.0F && shiftY < 0.0F || offsetY > 0.0F && shiftY > 0.0F
								? shiftY * ((1.0F - Math.abs(offsetY)) / 2.0F) : shiftY;
						AlbumArtEntry sidePageItem;
						if (offsetX + shiftX > 0.0F) {
							sidePageItem = (AlbumArtEntry) this.pages.get(this.currentPosition - 1);
						} else {
							sidePageItem = (AlbumArtEntry) this.pages.get(this.currentPosition + 1);
						}

						// From rest, the neighbour is first placed just off screen on the side it
						// will enter from.
						if (offsetX == 0.0F && sidePageItem != null) {
							if (shiftX > 0.0F) {
								sidePageItem.setOffsetX(-1.0F);
							} else {
								sidePageItem.setOffsetX(1.0F);
							}
						}

						current.moveBy(shiftX);
						current.offsetY += tiltShift;
						if (sidePageItem != null) {
							sidePageItem.stopHorizontal();
							sidePageItem.moveBy(shiftX);
						}

						// Every other entry is parked at ±1 relative to the current page, so only
						// two pages follow the finger.
						for (int i = 0; i < this.pages.size(); ++i) {
							AlbumArtEntry pageItem = (AlbumArtEntry) this.pages.valueAt(i);
							if (pageItem != current && pageItem != sidePageItem) {
								pageItem.stopHorizontal();
								if (pageItem.getPosition() < current.getPosition()) {
									pageItem.setOffsetX(-1.0F);
								} else {
									pageItem.setOffsetX(1.0F);
								}
							}
						}

						velocityTracker.addMovement(e);
					}
				}
			}

			result = super.onTouchEvent(e);
			break;
		default:
			result = super.onTouchEvent(e);
		}

		return result;
	}

	@Override
	public boolean performLongClick() {
		return false;
	}

	protected void onLongPress() {
	}

	protected void onTap() {
	}

	/**
	 * A suppressed click is swallowed once and the flag cleared; otherwise onTap runs before the
	 * normal click handling.
	 */
	@Override
	public boolean performClick() {
		if (!this.clickSuppressed) {
			this.onTap();
			super.performClick();
			return true;
		} else {
			this.clickSuppressed = false;
			return false;
		}
	}

	public final boolean isTouchActive() {
		return this.touchActive;
	}

	@Override
	public void setRenderMode(int mode) {
		super.setRenderMode(mode);
	}

	/**
	 * Returns the centre of the cover area relative to the visible rect's top-left corner,
	 * dividing the paddings by zoomScale when it is not 1. Example: a rect 0–1000 tall with
	 * paddingTop 100, margin 200 and zoom 2 gives top 50, bottom 900 and y = 425 + 50 = 475.
	 */
	public final Point getCoverCenter() {
		this.getGlobalVisibleRect(this.visibleRect);
		int top = this.visibleRect.top;
		int bottom = this.visibleRect.bottom;
		int left = this.visibleRect.left;
		int right = this.visibleRect.right;
		int partTop;
		int partBottom;
		int partLeft;
		int partRight;
		if (this.zoomScale == 1.0F) {
			partTop = top + this.paddingTop;
			partBottom = bottom - this.coverMarginBottom;
			partLeft = left + this.paddingLeft;
			partRight = right - this.paddingRight;
		} else {
			partTop = top + (int) ((float) this.paddingTop / this.zoomScale);
			partBottom = bottom - (int) ((float) this.coverMarginBottom / this.zoomScale);
			partLeft = left + (int) ((float) this.paddingLeft / this.zoomScale);
			partRight = right - (int) ((float) this.paddingRight / this.zoomScale);
		}

		this.coverCenter.y = (partBottom - partTop) / 2 + (partTop - top);
		this.coverCenter.x = (partRight - partLeft) / 2 + (partLeft - left);
		return this.coverCenter;
	}

	/**
	 * Clears the texture cache, then requests current through current + preloadCount (capped at
	 * the item count) and the previous page, all non-immediate. Results are matched to existing
	 * entries by position in onArtLoaded.
	 */
	protected void reloadPages() {
		this.bitmapCache.clear();
		if (this.adapter != null) {
			for (int i = this.currentPosition; i < Math.min(this.currentPosition + this.preloadCount + 1, this.adapter.getCount()); ++i) {
				this.adapter.loadArt(i, this.requestToken, this, this.bitmapCache, false);
			}

			for (int i = this.currentPosition - 1; i >= Math.max(this.currentPosition - 1, 0); --i) {
				this.adapter.loadArt(i, this.requestToken, this, this.bitmapCache, false);
			}
		}

	}

	/**
	 * Posts a reload request (message 3) only while n is false.
	 */
	public final void requestReload() {
		if (!n) {
			this.handler.sendEmptyMessage(3);
		}

	}

	/**
	 * Declares no methods.
	 */
	public interface OnPositionListener {
	}
}
