/*
 * Lifts a view into a placeholder layout over a scrim and drives a scene transition so the view
 * appears as a context menu, then plays it back. open() needs the controller and the scene to be
 * idle; it adds the scrim, moves the view into the placeholder, lays the placeholder out and
 * scrolls the scene to the menu scene, which moves state from 0 to 1. The open animation listener
 * moves state to 2. close() scrolls back to the item position and sets state 3, and the close
 * animation listener then calls reset(), which returns state to 0. Back presses, scrim touches,
 * child clicks and a bus long-click message all lead into close().
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.BackButtonHelper;
import com.lanvobex.widget.Behavior;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.LoadableBehavior;
import com.lanvobex.widget.MenuPlaceholderLayout;
import com.lanvobex.widget.NonOverlappingView;
import com.lanvobex.widget.SceneParams;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ContextMenuController implements BackButtonHelper.BackButtonListener, ClickActions, MessageBus.BusMessageListener
{
	/**
	 * Scrim colour from styled attribute index 0. It defaults to opaque black when attributes are
	 * given without that colour, and stays 0 (transparent) when attrs is null.
	 */
	protected int backgroundColor;

	@NonNull
	public final MenuPlaceholderLayout placeholderLayout;
	@NonNull
	private final Context context;
	@Nullable
	public BackButtonHelper backButtonHelper;

	@Nullable
	protected ContextMenuListener listener;

	@Nullable
	protected Object token;

	public final int initialState = 1;
	/**
	 * Lifecycle state: 0 idle, 1 opening, 2 opened, 3 closing, as marked inline in open and close.
	 */
	protected int state = 0;

	@Nullable
	private LoadableBehavior loadableBehavior;

	/**
	 * Scale the view had before open changed it; reset restores these values and then zeroes them.
	 */
	private float savedScaleX;
	private float savedScaleY;
	public int position;
	/**
	 * Menu scene layout id; -1 while idle.
	 */
	private int sceneId = -1;
	@Nullable
	private FastLayout.FlexLayoutParams placeholderParams;
	@Nullable
	protected View sceneView;
	@Nullable
	protected View scrimView;
	@Nullable
	private ViewGroup parentGroup;
	/**
	 * Root location of the original parent at open time, compared with its current location in
	 * close.
	 */
	@Nullable
	private int [] savedParentLocation;

	@NonNull
	public MessageBus bus = MessageBus.NOOP;
	/**
	 * Holds open's delayed flag: when true, open subscribed to the bus and posted the show
	 * message, and reset unsubscribes, posts the hide message and clears the flag.
	 */
	private boolean animate;

	/**
	 * Created on the first child click and reused for later clicks.
	 */
	@Nullable
	private Runnable dismissRunnable;

	/**
	 * View offset inside the placeholder, computed in open and reused by close as the base for the
	 * placeholder margins.
	 */
	@NonNull
	private final int [] location = new int[2];
	/**
	 * Start value of the open transition, also mapped to the animatable offset.
	 */
	private float progress;
	/**
	 * Start value of a delayed close transition, also mapped to the animatable progress.
	 */
	private float velocity;

	public ContextMenuController(@NonNull Context context, @NonNull MenuPlaceholderLayout placeholderLayout, @Nullable AttributeSet attrs)
	{
		this.context = context;
		this.placeholderLayout = placeholderLayout;

		if(attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Z);
			backgroundColor = a.getColor(0, 0xFF000000);
			a.recycle();
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// BackButtonListener

	@Override
	public final boolean onBackButtonPressed()
	{
		// Back is consumed only while opening or opened, even when close then declines because the
		// listener isn't dismissible. During closing it returns false, so the press passes on.
		if(state == 2 || state == 1)
		{
			close(true);
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	//

	public final boolean canOpen()
	{
		// The scene must be in mode 0 and state 0 as well as the controller being idle.
		Scene scene = placeholderLayout.getScene();
		return state == 0 && scene.getSceneMode() == 0 && scene.getState() == 0
		;
	}

	public final boolean open(@NonNull View sceneView, int position, int sceneLayoutId, boolean delayed, boolean persistent, float progress, float velocity, @NonNull Object token, @Nullable ContextMenuListener listener)
	{
		// A failed check returns false before anything is added or stored.
		if(!canOpen()) return false;

		final MenuPlaceholderLayout placeholderLayout = this.placeholderLayout;
		final Scene scene = placeholderLayout.getScene();

		this.progress = progress;
		this.velocity = velocity;
		this.sceneId = sceneLayoutId;
		this.position = position;
		// The scrim starts GONE. Its VISIBLE params are registered for the menu scene, so it only
		// shows through the scene transition.
		final NonOverlappingView scrim = new NonOverlappingView(context);
		scrim.setBackgroundColor(backgroundColor);

		scrim.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		scrim.setClickable(true);

		// The scrim is clickable, so it consumes touches that aren't meant for the menu. Its touch
		// listener closes the menu on the first press.
		scrim.setOnTouchListener(touchListener);
		scrim.setVisibility(View.GONE);

		// Width and height -1 are MATCH_PARENT, so the scrim covers the whole placeholder.
		placeholderLayout.addView(scrim, -1, -1);

		SceneParams.CapturedSceneParams sceneParams = new SceneParams.CapturedSceneParams(scrim, false);
		sceneParams.setToVisibility(View.VISIBLE);
		scene.applySceneParams(sceneParams, sceneLayoutId, this.position, null, null, 0);

		final int [] location = this.location;

		// A view held by another parent is moved into the placeholder at the same on-screen spot.
		// A view with no parent, or one already in the placeholder, takes the else branch without
		// position or scale conversion.
		final ViewGroup parentView = (ViewGroup) sceneView.getParent();
		if(parentView != null && parentView != placeholderLayout)
		{
			// Converts root coordinates to placeholder-relative ones. Example: view at (120, 300)
			// and placeholder at (0, 80) gives margins (120, 220).
			UiUtils.computeLocationInRoot(sceneView, location);

			int [] windowLoc = UiUtils.sTmpInts2;
			placeholderLayout.getLocationInWindow(windowLoc);
			location[0] -= windowLoc[0];
			location[1] -= windowLoc[1];

			// Remove any translation
			sceneView.setTranslationX(0);
			sceneView.setTranslationY(0);

			sceneView.getLayoutParams();
			int sceneWidth = sceneView.getWidth();
			int sceneHeight = sceneView.getHeight();

			float [] arr = UiUtils.sTmpFloats2;
			// arr receives the accumulated x and y scale. It is applied below so the view keeps
			// its apparent size once it sits directly in the placeholder.
			UiUtils.computeScaleInRoot(sceneView, arr);

			FastLayout.FlexLayoutParams lp = new FastLayout.FlexLayoutParams(sceneWidth, sceneHeight);
			lp.leftMargin = location[0];
			lp.topMargin = location[1];

			// A persistent open stores these params and the parent's location, so close can follow
			// the parent if it has scrolled.
			if(persistent)
			{
				placeholderParams = lp;

				int [] savedParentLocation = this.savedParentLocation;
				if(savedParentLocation == null) savedParentLocation = this.savedParentLocation = new int[2];
				UiUtils.computeLocationInRoot(parentView, savedParentLocation);

				parentGroup = parentView;
			}

			SceneParams.CapturedSceneParams cs = new SceneParams.CapturedSceneParams(sceneView, false);
			cs.setRecalcChildren(1, 0f);
			cs.setElevation(sceneView.getElevation());
			cs.setScale(arr[0]);
			scene.applySceneParams(cs, this.position, 0, lp, null, 0);

			// Remove the sceneView from the parent
			ViewCompat.dispatchStartTemporaryDetach(sceneView);
			parentView.removeViewInLayout(sceneView);
			parentView.invalidate();

			// Scale is saved before the root scale replaces it.
			this.savedScaleX = sceneView.getScaleX();
			this.savedScaleY = sceneView.getScaleY();

			sceneView.setScaleX(arr[0]);
			sceneView.setScaleY(arr[1]);

			placeholderLayout.addView(sceneView, lp);

			ViewCompat.dispatchFinishTemporaryDetach(sceneView);
		}
		else
		{
			// A view with no parent is added with default params. A view already in the
			// placeholder stays where it is.
			if(parentView == null)
			{
				placeholderLayout.addView(sceneView);
			}
			this.savedScaleX = sceneView.getScaleX();
			this.savedScaleY = sceneView.getScaleY();
			ViewGroup.LayoutParams dummy = sceneView.getLayoutParams();

			SceneParams.CapturedSceneParams cs = new SceneParams.CapturedSceneParams(sceneView, false);
			cs.setRecalcChildren(1, 0f);
			scene.applySceneParams(cs, this.position, 0, dummy, null, 0);
		}

		this.listener = listener;
		// A loadable behavior tagged on the view loads the menu scene layout. It is kept so reset
		// can unload it, and a failed scroll unloads it too.
		LoadableBehavior lb = (LoadableBehavior) Behavior.TagHelper.getBehaviorTag(sceneView, R.id.tag_behavior_bottom);
		if(lb != null) lb.loadLayout(sceneId);
		this.loadableBehavior = lb;

		if(listener != null) listener.onBind(sceneView, token);

		// Measures and lays out the placeholder at its current size before the view's scene params
		// for sceneId are read below.
		placeholderLayout.forceLayout();
		placeholderLayout.measure(View.MeasureSpec.makeMeasureSpec(placeholderLayout.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(placeholderLayout.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
		placeholderLayout.layout(placeholderLayout.getLeft(), placeholderLayout.getTop(), placeholderLayout.getRight(), placeholderLayout.getBottom());

		// The view must carry CapturedSceneParams under the sceneId tag, with FlexLayoutParams as
		// target layout params. Otherwise open throws a RuntimeException that names the scene
		// resource.
		Object scp = sceneView.getTag(sceneId);
		if(!(scp instanceof SceneParams.CapturedSceneParams))
		{
			Resources resources = sceneView.getResources();
			throw new RuntimeException("no SceneParams for scene=" + resources.getResourceEntryName(sceneId) + " for itemView=" + sceneView);
		}
		final ViewGroup.LayoutParams lp = ((SceneParams.CapturedSceneParams) scp).getToLayoutParams();

		if(!(lp instanceof FastLayout.FlexLayoutParams))
		{
			Resources resources = sceneView.getResources();
			throw new RuntimeException("bad SceneParams (need FastLayout params) layout params=" + lp + " for scene=" + resources.getResourceEntryName(sceneId) + " for itemView=" + sceneView);
		}

		// If the scene can't move to the menu scene, open fails: the scrim and the loaded layout go,
		// the listener is dropped, and the caller takes its view back.
		if(!scene.tryScrollTo(sceneId, false))
		{
			placeholderLayout.removeViewInLayout(scrim);
			if(lb != null) lb.unloadLayout();
			this.listener = null;
			return false;
		}

		// Maps progress 0..1 to 0..1000 with rounding: 0.25 gives (int) 250.5 = 250.
		if(sceneView instanceof ContextMenuAnimatable) ((ContextMenuAnimatable) sceneView).setOffset((int) (progress * 1000 + 0.5f));

		if(listener != null) listener.onOpened(sceneView, token);

		// These fields are set only after the scroll succeeds. After a failed open, sceneView and
		// token stay null, so close and reset return early.
		this.scrimView = scrim;
		this.sceneView = sceneView;
		this.token = token;
		this.state = 1 /* opening */;
		this.animate = delayed;

		// openAnimListener moves state from 1 to 2 when this transition ends.
		scene.startTransitionAnim(true, progress + 0.0f, openAnimListener);

		if(delayed)
		{
			// A delayed open listens on the bus, which lets the long-click message close the menu,
			// and announces the menu with the show message.
			bus.subscribe(this);
			bus.postNow(this, R.id.scene_menu_show_busmsg, 0, 0, null);
		}
		return true;
	}

	public final void close(boolean delayed)
	{
		// Does nothing while idle.
		if(state != 2 /*opened*/ && state != 1 /*opening*/ && state != 3 /*closing*/) return;

		View sceneView = this.sceneView;
		if(sceneView == null) return;
		Object token = this.token;
		if(token == null) return;

		final MenuPlaceholderLayout placeholderLayout = this.placeholderLayout;
		final Scene scene = (Scene) UiUtils.assertNonNull(placeholderLayout.getScene());

		// A delayed close (back, scrim touch, click runnable, bus message with arg1 1) is refused
		// when the listener isn't dismissible. close(false) skips this check.
		if(delayed && listener != null && !listener.isDismissible()) return;

		// Already closing: only a non-delayed call starts the close transition again with start
		// value 0. A delayed call does nothing.
		if(state == 3)
		{
			if(!delayed) scene.startTransitionAnim(true, 0.0f, closeAnimListener);
		}
		else
		{
			// An open transition still running is restarted at 0. Its end callback acts only in
			// state 1, so once state becomes 3 it can't mark the menu opened.
			if(state == 1) scene.startTransitionAnim(true, 0.0f, openAnimListener);
			if(listener != null) listener.onStart(sceneView, token);

			// Shifts the margins by the parent's movement. Example: location (120, 220), parent
			// saved at (0, 500) and now at (0, 400) gives margins (120, 120).
			if(placeholderParams != null && savedParentLocation != null && parentGroup != null)
			{
				int [] loc = UiUtils.sTmpInts2;
				UiUtils.computeLocationInRoot(parentGroup, loc);
				int [] savedLocation = savedParentLocation;
				placeholderParams.leftMargin = location[0] + (loc[0] - savedLocation[0]);
				placeholderParams.topMargin = location[1] + (loc[1] - savedLocation[1]);
			}

			// If the scene can't scroll back, close stops here with state unchanged, although
			// onStart has already been called.
			if(!scene.tryScrollTo(this.position, false)) return;

			this.state = 3;

			// Same 0..1000 mapping as the open offset: velocity 0.4 gives 400.
			if(sceneView instanceof ContextMenuAnimatable) ((ContextMenuAnimatable) sceneView).setProgress((int) (velocity * 1000 + 0.5f));

			if(listener != null) listener.onClose();

			// The first argument is true here because state is 3. A delayed close starts from
			// velocity, an immediate one from 0.
			scene.startTransitionAnim(state != 1, delayed ? velocity + 0.0f : 0, closeAnimListener);
		}
	}

	final void reset()
	{
		// An idle controller returns at once. A missing sceneView or token also returns without
		// touching state.
		if(state == 0) return;

		final MenuPlaceholderLayout root = this.placeholderLayout;
		final Scene scene = (Scene) UiUtils.assertNonNull(root.getScene());

		View sceneView = this.sceneView;
		if(sceneView == null) return;
		Object token = this.token;
		if(token == null) return;

		// Teardown order: remove the scrim, unload the layout, reset the animatable, call
		// onRelease while the view is still attached, restore its scale, then detach it if the
		// placeholder still holds it.
		root.removeViewInLayout(scrimView);

		if(loadableBehavior != null) loadableBehavior.unloadLayout();
		if(sceneView instanceof ContextMenuAnimatable) ((ContextMenuAnimatable) sceneView).reset();

		if(listener != null) listener.onRelease(sceneView, token);

		sceneView.setScaleX(savedScaleX);
		sceneView.setScaleY(savedScaleY);

		if(sceneView.getParent() == root) root.removeViewInLayout(sceneView);

		this.loadableBehavior = null;

		this.scrimView = null;
		this.listener = null;
		this.token = null;
		this.sceneView = null;

		// -1 marks no menu scene and no item position.
		sceneId = -1;
		position = -1;

		this.state = 0;

		savedScaleX = savedScaleY = 0;
		placeholderParams = null;
		parentGroup = null;

		scene.canHandleKey(0);
		// The bus is touched only when open subscribed, so the hide message matches the earlier
		// show message.
		if(animate)
		{
			bus.unsubscribe(this);
			bus.postNow(this, R.id.scene_menu_hide_busmsg, 0, 0, null);

			animate = false;
		}
	}

	@Override
	public final boolean onChildViewClicked(View clickedView)
	{
		// Every child click posts close(true) 50 ms later, whatever the state. The listener sees
		// the click only when the menu is fully opened.
		Runnable r = dismissRunnable;
		if(r == null) dismissRunnable = r = new Runnable()
		{
			@Override
			public final void run()
			{
				close(true);
			}
		};
		// Close shortly after the click
		placeholderLayout.postDelayed(r, 50);

		ContextMenuListener cml = listener;
		return state == 2 && cml != null && cml.onChildViewClicked(clickedView);
	}

	@Override
	public final boolean onChildViewLongClicked(View longClickedView)
	{
		ContextMenuListener cml = listener;
		// Long clicks are forwarded only in the opened state and don't close the menu.
		return state == 2 && cml != null && cml.onChildViewLongClicked(longClickedView);
	}

	@Override
	public final void onBusMsg(MessageBus src, int what, int arg1, int arg2, Object data)
	{
		// Handles only the long-click message. arg1 == 1 requests a delayed close, which is
		// subject to isDismissible.
		switch(what)
		{
			case R.id.scene_menu_long_click_busmsg:
				close(arg1 == 1);
				break;
		}
	}


	protected Scene.SceneAnimListener openAnimListener = new Scene.SceneAnimListener() {

		@Override
		public final void onSceneTransitionAnimEnded(int sceneId, boolean canceled, boolean turbo)
		{
			// State becomes 2 even if the transition was canceled, but onPrepare runs only when it
			// wasn't.
			if(state == 1)
			{
				state = 2 /* opened */;
				View sceneView = ContextMenuController.this.sceneView;

				if(listener != null && !canceled && sceneView != null) listener.onPrepare(sceneView, UiUtils.assertNonNull(token));
			}
		}
	};

	protected Scene.SceneAnimListener closeAnimListener = new Scene.SceneAnimListener() {
		@Override
		public final void onSceneTransitionAnimEnded(int sceneId, boolean canceled, boolean turbo)
		{
			// reset runs only if the controller is still closing when the close transition ends.
			if(state == 3) reset();
		}
	};

	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public final boolean onTouch(View v, MotionEvent event)
		{
			// Closes on ACTION_DOWN. Returning false leaves the touch to the scrim's clickable
			// handling.
			if(event.getActionMasked() == MotionEvent.ACTION_DOWN) close(true);
			return false;
		}
	};

	// ---------------------------------------------------------------------------------------------------------------------------------
	//

	public interface PopupMenuHelperHolder
	{
		@Nullable
		public ContextMenuController getPopupMenuHelper();
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	//

	public interface ContextMenuListener extends ClickActions
	{
		/** Called once the scene view is placed, before layout and the open transition */
		public void onBind(@NonNull View sceneView, @NonNull Object token);

		/** Called when the open transition has ended, state = {@link ContextMenuController#state} = opened */
		public void onPrepare(@NonNull View sceneView, @NonNull Object token);

		/** Called right before the open transition starts */
		public void onOpened(@NonNull View sceneView, @NonNull Object token);

		/** Closing is starting */
		public void onStart(@NonNull View sceneView, @NonNull Object token);

		/** The scene is being reset and removed */
		public void onRelease(@NonNull View sceneView, @NonNull Object token);

		/** The close transition is starting (state = {@link ContextMenuController#state} == closing) */
		public void onClose();

		/**
		 * Returning false blocks every close(true) call: back, scrim touch, the click runnable and
		 * the bus message with arg1 1.
		 */
		public boolean isDismissible();
	}
}
