package unnamed;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.SceneParams;
import com.lanvobex.widget.SceneParams.CapturedSceneParams;
import com.lanvobex.widget.StateAnimParams;
import com.lanvobex.widget.StateAnimParams.CapturedStateAnimParams;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Holds all scene and state-animation state for one ViewGroup; the data for each view lives in
 * tags set on the view itself.
 */
public class SceneViewGroupHelper implements Scene{

	// 0 - stable, 1 - transition, 2 - changing
	protected int state= 0;
	/**
	 * Set from transitionToScene's instant argument; setScale only moves progress while it is
	 * true, and a second instant request can continue such a transition.
	 */
	boolean inTransition;

	/**
	 * Scene id in effect or being entered; 0 is the zero scene, which collectSceneParams maps to
	 * the sceneZeroTag id.
	 */
	protected int currentScene= 0;
	/**
	 * Scene before the last real change; resetState goes back to it when a transition snaps back.
	 */
	protected int previousScene= 0;

	/**
	 * Created by the first applyScrollOffsets call and reused after that; it tweens every entry of
	 * activeStateParams.
	 */
	@Nullable protected AnimationTicker stateAnimator;

	/**
	 * Current transition ratio, clamped in applyProgress and reset to 0 by resetState and when a
	 * new scene replaces a running change.
	 */
	protected float progress;

	@NonNull ViewGroup viewGroup;

	/**
	 * True while a transition heads back to its from-state; getStateAnimAlpha then reads the scene
	 * params' fromAlpha instead of toAlpha.
	 */
	protected boolean reversing;
	/**
	 * Created lazily by startTransition and reused for each animated transition.
	 */
	@Nullable protected SceneTransitionAnimator transitionAnimator;

	/**
	 * Params of the transition in progress, null when stable; applyProgress and finishTransition
	 * read it through Utils.nonNull.
	 */
	@Nullable private ChildList currentParams;
	/**
	 * Scratch list that dispatchTouch reuses for scenes it applies instantly.
	 */
	@Nullable private ChildList pendingParams;
	/**
	 * Allocated when the first listener is added.
	 */
	@Nullable private ListenerList listeners;
	/**
	 * Counts beginTransition calls not yet matched by endTransition; any count above zero blocks
	 * both canStartTransition and canAnimate.
	 */
	private int lockCount;
	/**
	 * Reused list that collectSceneParams fills; during a transition currentParams points at this
	 * same object, and resetState clears it.
	 */
	@NonNull private final ChildList sceneParams= new ChildList(true, 16, CapturedSceneParams.class);
	/**
	 * Reused list for group state animations; activeStateParams points at it while one runs.
	 */
	@NonNull private final ChildList stateAnimParams= new ChildList(true, 16, CapturedStateAnimParams.class);
	/**
	 * Enables state animations and the SceneViewState links between scene and state params; set
	 * only in the constructor.
	 */
	boolean useStateAnims;
	/**
	 * Read from attribute index 2 and only reported through canFling.
	 */
	private boolean reverseOnEnd;
	/**
	 * Stops transitionToScene from being re-entered from listener callbacks while a change is
	 * being captured.
	 */
	private boolean inSceneChange;

	/**
	 * List the group state animator drives, or null when none runs; endStateAnims clears it.
	 */
	@Nullable ChildList activeStateParams;
	/**
	 * Created on first use by prepareStateAnim for the instant state pass in dispatchTouch.
	 */
	@Nullable private ChildList tempStateParams;	
	/**
	 * Maps each state id seen to a bit index from 0 to 31 in first-seen order; entries are never
	 * removed.
	 */
	@Nullable private SparseIntArray stateIndexMap;
	/**
	 * Last states requested through prepareStateAnim, zero padded to four entries, so
	 * dispatchTouch can reapply them; allocated only when state anims are on.
	 */
	@Nullable private int[] stateAnimBits;


	/**
	 * Programmatic construction: no attributes are read, so canFling reports false.
	 */
	public SceneViewGroupHelper(@NonNull ViewGroup viewGroup, boolean useStateAnims) {
		this(viewGroup, null, useStateAnims);
	}

	/**
	 * Inflation construction: the state-anim switch comes from the attributes, not from a
	 * parameter.
	 */
	public SceneViewGroupHelper(@NonNull ViewGroup viewGroup, @Nullable AttributeSet attrs) {
		this(viewGroup, attrs, false);
	}

	/**
	 * When attrs is given, attribute index 0 replaces the useStateAnims argument; otherwise the
	 * argument is kept, and that final value decides whether stateAnimBits is allocated.
	 */
	private SceneViewGroupHelper(@NonNull ViewGroup viewGroup, @Nullable AttributeSet attrs, boolean useStateAnims) {
		this.viewGroup= viewGroup;
		if(attrs != null){
			TypedArray a= viewGroup.getContext().obtainStyledAttributes(attrs, R.styleable.an);

			// attr 0 - enables state anims
			useStateAnims= a.getBoolean(0, false);
			this.useStateAnims= useStateAnims;

			// Attribute index 2, default false, becomes the value canFling returns.
			reverseOnEnd= a.getBoolean(2, false);

			// A TypedArray must be recycled once its values are read.
			a.recycle();
		}else{
			this.useStateAnims= useStateAnims;
		}
		if(useStateAnims){
			stateAnimBits= new int[4];
		}
	}

	// *******************************************************************
	// toString
	// *******************************************************************

	@Override public String toString(){
		final Context context= viewGroup.getContext();
		// Ids 0 and -1 are handled before getResourceName, which throws
		// Resources.NotFoundException for ids that are not resources.
		final String sceneName= currentScene == 0 ? "<zero scene>"
				: currentScene == -1 ? "<bad -1 scene>" : context.getResources().getResourceName(currentScene);
		return super.toString() + " scene=" + sceneName + " state=" + state + " ratio=" + progress + " vg=" + viewGroup;
	}


	// *******************************************************************
	// Public
	// *******************************************************************


	@Override public final boolean canFling(){
		return reverseOnEnd;
	}

	@Override public final int getState(){
		return state;
	}

	@Override public final float getOffset(){
		return progress;
	}

	@Override public final int getSceneMode(){
		return currentScene;
	}

	@Override public final boolean isInTransition(){
		return inTransition;
	}

	@Override
	@NonNull public final ViewGroup getRootView(){
		return viewGroup;
	}


	// *******************************************************************
	// Protected
	// *******************************************************************

	/**
	 * @return interpolator to be used for state anims
	 */
	@NonNull protected static TimeInterpolator createInterpolator(){
		// Factor 1 gives the curve 1 - (1 - t)^2, so t = 0.5 maps to 0.75; each call returns a new
		// instance, so animators don't share one.
		DecelerateInterpolator interpolator= new DecelerateInterpolator(1f);
		return interpolator;
	}

	// *******************************************************************
	// Private/Package
	// *******************************************************************

	/**
	 * Starts animation to a scene. transitionToScene() must be called before
	 */
	private void startTransition(boolean inReverse, float initialOffset, float startVelocity, int overshootScene, float overshootRatio, SceneAnimListener anim) {
		// Only a transition that transitionToScene has already set up (state 1) is animated;
		// otherwise the listener is told at once that it ended and the animator is not touched.
		if (state == 1) {
			SceneTransitionAnimator animator= this.transitionAnimator;
			if(animator == null){
				// Built once; factor 2 decelerates harder than the state-anim curve.
				animator= this.transitionAnimator= new SceneTransitionAnimator();
				animator.interpolator= new DecelerateInterpolator(2f);
				animator.setFraction(0.0001d);
			}
			// Fields are cleared before cancel so nothing left from the previous run carries over;
			// cancel also drops the old listener.
			animator.sceneId= 0;
			animator.overshootRatio= 0;
			animator.cancel();

			// reversing is the inverse of inReverse, so getStateAnimAlpha reads toAlpha for runs
			// started with inReverse true.
			reversing= !inReverse;

			// Offset is clamped to [0, 10] and a velocity of 0 or less becomes 1, so the duration
			// below stays positive and finite.
			if(initialOffset > 10){
				initialOffset= 10f;
			}else if(initialOffset < 0){
				initialOffset= 0f;
			}
			if(startVelocity <= 0) startVelocity= 1f;

			// Duration in seconds is 1 / (1/velocity + offset): velocity 2 with offset 0.5 gives 1
			// / (0.5 + 0.5) = 1 s, and velocity 4 with offset 0, as startFling passes it, gives
			// 0.25 s.
			final float duration= 1.0f / (1.0f / startVelocity + initialOffset);

			animator.listener= anim;
			animator.sceneId= overshootScene;
			animator.overshootRatio= overshootRatio;
			// endValue3 records the progress at the start and startValue is 1 or 0 depending on
			// the direction; onUpdate combines the two with the animator value through
			// PowerList.lerpFloat.
			animator.endValue3= this.progress;
			animator.startValue= inReverse ? 1f : 0f;
			animator.reverse= inReverse;

			// Seconds are turned into milliseconds rounded to the nearest whole: 0.25 s becomes
			// 250.
			animator.startDelayed((long) (Math.abs(duration) * 1000f + 0.5f));
		}else{
			if(anim != null){
				// Without a transition that was set up, the callback still fires once with the
				// current scene, so the caller still gets its end notice.
				anim.onSceneTransitionAnimEnded(currentScene, !inReverse, false);
			}
		}
	}

	/**
	 * @return the transition's progress, which setScale drives
	 */
	@Override
	public final float getScale(){
		return progress;
	}

	/**
	 * @param forId view id to look for, or -1 to use the view at index
	 * @param index 1-based child index, or -1 for the last child
	 */
	public final static View findSceneView(@NonNull ViewGroup viewGroup, int forId, int index){
		View view= null;
		final int count= viewGroup.getChildCount();
		if(count > 0){
			// The child at the index is tried first and is only replaced by a tree-wide
			// findViewById when forId is given and does not match, so a match at the index wins.
			view= index == -1 ? viewGroup.getChildAt(count - 1) : viewGroup.getChildAt(index - 1);

			if(forId != -1 && view.getId() != forId){
				view= viewGroup.findViewById(forId);
				if(view == null){
					Log.e("SceneViewGroupHelper", "failed to attach SceneParams - view is null for forId=" + viewGroup.getResources().getResourceEntryName(forId)
						+ " parent=" + viewGroup);
				}
			}
		}else{
			// With no children null is returned after logging; forId 0 is logged as 0 because it
			// has no resource entry name.
			Log.e("SceneViewGroupHelper", "failed to attach SceneParams - no views, forId=" + (forId != 0 ? viewGroup.getResources().getResourceEntryName(forId) : 0) + " parent=" + viewGroup);
		}
		return view;
	}



	// *******************************************************************
	// inside LayoutParams IMPL
	// *******************************************************************


	@Override
	public final void addSceneTransitionListener(@NonNull SceneTransitionListener listener) {
		ListenerList listeners= this.listeners;
		// Listener list is allocated lazily with room for two.
		if(listeners == null) listeners= this.listeners= new ListenerList(2, SceneTransitionListener.class);
		listeners.add(listener);
	}

	@Override
	public final void removeSceneTransitionListener(SceneTransitionListener listener) {
		if(this.listeners != null){
			this.listeners.removeValue(listener);
		}
	}

	@Override
	public final void bindAttributes(@NonNull View view, KeepMarker tag, @Nullable IndexSource indexSource, @Nullable AttributeSet attrs) {
		// Dispatches on the captured tag type: scene params are applied for their first scene and
		// tagged for up to five more, state-anim params are registered with their temporary
		// states, and any other tag throws.
		if(tag instanceof CapturedSceneParams){
			final CapturedSceneParams sceneParams= (CapturedSceneParams) tag;
			int index= 0;
			if(indexSource != null){
				index= indexSource.getIndex();
			}
			// tempSceneIds holds the scene ids parsed for this view, with -1 ending the list;
			// entry 0 is applied fully and entries 1 to 5 only get the same params object as an
			// extra tag. For {A, B, -1, ...}, A is applied and the view is also tagged under B.
			final int[] scenes= sceneParams.tempSceneIds;
			applySceneParams(sceneParams, scenes[0], index, null, attrs, 0);
			final int scene1= scenes[1];
			if(scene1 != -1){
				// Each consumed slot is reset to -1, so binding the same params again only
				// reapplies entry 0.
				scenes[1]= -1;
				setTagForScene(sceneParams, scene1, index);
				final int scene2= scenes[2];
				if(scene2 != -1){
					scenes[2]= -1;
					setTagForScene(sceneParams, scene2, index);
					final int scene3= scenes[3];
					if(scene3 != -1){
						scenes[3]= -1;
						setTagForScene(sceneParams, scene3, index);

						final int scene4= scenes[4];
						if(scene4 != -1){
							scenes[4]= -1;
							setTagForScene(sceneParams, scene4, index);

							final int scene5= scenes[5];
							if(scene5 != -1){
								scenes[5]= -1;
								setTagForScene(sceneParams, scene5, index);
							}
						}
					}
				}
			}
		}else if(tag instanceof CapturedStateAnimParams){
			CapturedStateAnimParams params= (CapturedStateAnimParams) tag;
			// applyStateAnim clears tempStatesArray once its states have been turned into a
			// bitset.
			applyStateAnim(params, params.tempStatesArray);
		}else{
			throw new RuntimeException("bad child=" + tag);
		}
	}

	/**
	 * Attaches the captured scene params to the view as a tag for the given scene
	 * 
	 * @param scene scene id, 0 for the zero scene
	 * @param index tag id of the zero scene params, 0 for the default one
	 */
	@Override
	public final void applySceneParams(@NonNull SceneParams.CapturedSceneParams capturedSceneParams, int scene, int index, @Nullable ViewGroup.LayoutParams params, @Nullable AttributeSet attrs, int minWidth){
		// -1 marks a scene id that is missing.
		if(scene == -1){
			throw new RuntimeException("Bad/missing SceneParams scene=0");
		}

		// With flag 0x800 and no params passed in, the layout params are built from attrs by the
		// view's current parent, so the view must already have a parent.
		if(params == null && (capturedSceneParams.flags & 0x800) != 0){
			ViewGroup viewParent= (ViewGroup) capturedSceneParams.view.getParent();
			if(viewParent == null){
				throw new RuntimeException("no parent for tag=" + capturedSceneParams + " captured.view=" + capturedSceneParams.view + " " + (attrs != null ? attrs.getPositionDescription() : "no attrs"));
			}
			params= viewParent.generateLayoutParams(attrs);
		}

		// Index 0 selects the default zero-scene tag id.
		if(index == 0){
			index= R.id.sceneZeroTag;
		}

		View view= capturedSceneParams.view;
		// Scene 0 is the zero scene, which is stored under the index tag itself; so below, scene
		// == index means these are zero-scene params.
		if(scene == 0) scene= index;

		SceneParams.CapturedSceneParams baseParams= null;
		SceneParams.CapturedSceneParams zeroParams= capturedSceneParams;
		SceneParams.CapturedSceneParams activeParams;

		boolean hasStatesAnimations= useStateAnims;

		// toLayoutParams may stay null, and captureStates then leaves the view's layout params
		// alone.
		capturedSceneParams.toLayoutParams= params;

		// Non-zero scene: these params go under the scene tag and are linked to the view's zero
		// params, which are created if missing.
		if(index != scene){
			zeroParams= (SceneParams.CapturedSceneParams) view.getTag(index);
			// set active params
			view.setTag(scene, capturedSceneParams);

			// create tag for index
			if(zeroParams == null){
				// The first non-zero scene seen for a view snapshots its current visibility,
				// layout params, alpha, X scale and elevation as the zero state, with a fixed flag
				// set.
				zeroParams= new SceneParams.CapturedSceneParams(view);
				zeroParams.toVisibility= view.getVisibility();
				zeroParams.toLayoutParams= view.getLayoutParams();
				zeroParams.toAlpha= view.getAlpha();
				zeroParams.toScale= view.getScaleX();
				zeroParams.toElevation = view.getElevation();

				zeroParams.flags= 67153665;

				view.setTag(index, zeroParams);

				// One SceneViewState tag is shared by the view's zero and scene params, so state
				// anims can find whichever scene params are in effect.
				if(hasStatesAnimations){
					SceneViewState sceneAndState= getOrCreateViewState(view);
					sceneAndState.sceneParams= zeroParams;
					zeroParams.viewSceneAndState= sceneAndState;
				}
			}

			capturedSceneParams.zeroSceneParams= zeroParams;

			// baseParams is used only as the argument to InflateListener.
			baseParams= deriveFromBase(capturedSceneParams, view, zeroParams);
			activeParams= capturedSceneParams;
		}else{
			activeParams= (SceneParams.CapturedSceneParams) view.getTag(index);
			if(activeParams != null){
				deriveFromBase(capturedSceneParams, view, activeParams);
				capturedSceneParams.forceCopyParams(activeParams);
				zeroParams= activeParams;
			}else{
				// The first zero-scene params for this view become the tag directly.
				view.setTag(scene, capturedSceneParams);
				if(hasStatesAnimations){
					SceneViewState sceneAndState= getOrCreateViewState(view);
					sceneAndState.sceneParams= capturedSceneParams; 
					capturedSceneParams.viewSceneAndState= sceneAndState;
				}
				activeParams= capturedSceneParams;
			}
			// In both branches zeroParams is activeParams here, so zero params refer to themselves
			// as their own zeroSceneParams.
			activeParams.zeroSceneParams= zeroParams;

			// link the view's scene/state tag
			if(hasStatesAnimations){
				SceneViewState sceneAndState= (activeParams.viewSceneAndState= getOrCreateViewState(view));
				sceneAndState.sceneParams= activeParams;
			}
		}
		// Scene params take the zero params' SceneViewState, so all scenes of one view share a
		// single state object.
		if(hasStatesAnimations){
			activeParams.viewSceneAndState= zeroParams.viewSceneAndState;
		}

		// inflate listener
		if((activeParams.flags & 0x4000000) != 0 && view instanceof InflateListener){
			InflateListener il= (InflateListener) view;
			il.onInflated(activeParams, attrs, minWidth, baseParams);
		}
	}

	/**
	 * @return the base scene params, if any
	 */
	private static CapturedSceneParams deriveFromBase(CapturedSceneParams params, final View view, CapturedSceneParams zeroParams) {
		// baseScene -1 means no base and 0 means the zero params passed in; any other value is
		// read from the view's tag for that scene, and if that tag is not set yet nothing is
		// derived.
		SceneParams.CapturedSceneParams baseParams= null;
		final int baseScene= params.baseScene;
		if(baseScene != -1){
			baseParams= baseScene == 0 ? zeroParams : (SceneParams.CapturedSceneParams) view.getTag(baseScene);
			if(baseParams != null){
				params.deriveParamsFromBaseScene(baseParams);
			}
		}
		return baseParams;
	}

	/**
	 * Registers extra scene ids for params that are already applied; an id that resolves to the
	 * zero tag index is skipped because applySceneParams handles that tag.
	 */
	private final static void setTagForScene(@NonNull CapturedSceneParams capturedSceneParams, int scene, int index) {
		if(scene == -1){
			throw new RuntimeException("Bad/missing SceneParams scene=0");
		}

		if(index == 0){
			index= R.id.sceneZeroTag;
		}

		final View captured= capturedSceneParams.view;
		if(scene == 0) scene= index;

		if(index != scene){
			captured.setTag(scene, capturedSceneParams);
		}
	}


	@Override
	public final void applyStateAnim(@NonNull StateAnimParams.CapturedStateAnimParams capturedParams, @Nullable int[] states){
		// Zero entries are skipped (reuse flag false), so {0, S} still yields S's bit; only an
		// empty, null or all-zero array throws.
		final int statesBitset= statesToBitset(states, false);
		if(statesBitset == 0){
			throw new RuntimeException("Bad/missing stateAnims for SceneParams=" + capturedParams);
		}

		final View view= capturedParams.view;

		StateAnimParams.CapturedStateAnimParams zeroParams;

		capturedParams.statesBitset= statesBitset;

		// The first state anim for a view creates its StateAnimViewTag with fresh base params,
		// which act as the zero state every entry returns to.
		StateAnimViewTag viewState= (StateAnimViewTag) view.getTag(R.id.sceneStateAnimsTag);
		if(viewState == null){
			zeroParams= new StateAnimParams.CapturedStateAnimParams(view);
			viewState= new StateAnimViewTag(zeroParams);
			view.setTag(R.id.sceneStateAnimsTag, viewState);

			// Makes sure the SceneViewState tag exists so bindStateAnim can link into it.
			getOrCreateViewState(view);
		}else{
			zeroParams= viewState.baseParams;
		}

		// add params to pool
		if(viewState.size == viewState.params.length){
			StateAnimParams.CapturedStateAnimParams[] newParams= new StateAnimParams.CapturedStateAnimParams[viewState.params.length * 2];
			System.arraycopy(viewState.params, 0, newParams, 0, viewState.params.length);
			viewState.params= newParams;
		}
		viewState.params[viewState.size++]= capturedParams;

		capturedParams.zeroStateAnim= zeroParams;
		capturedParams.tempStatesArray= null;
	}

	@Override
	public final void attachView(View view) {
		// Records the view's current translation as the zero state's target, so returning to no
		// states restores it.
		final StateAnimViewTag viewState= (StateAnimViewTag) view.getTag(R.id.sceneStateAnimsTag);
		if(viewState != null){
			CapturedStateAnimParams zeroParams= viewState.baseParams;
			zeroParams.toTranslationX= view.getTranslationX();
			zeroParams.toTranslationY= view.getTranslationY();
		}
	}

	/**
	 * Per-view link object, created on first request and kept under the sceneTag id.
	 */
	@NonNull private static SceneViewState getOrCreateViewState(View view) {
		SceneViewState sceneAndState= (SceneViewState) view.getTag(R.id.sceneTag);
		if(sceneAndState == null){
			sceneAndState= new SceneViewState();
			view.setTag(R.id.sceneTag, sceneAndState);
		}
		return sceneAndState;
	}

	@Override
	public final boolean canStartTransition(){
		// Needs the stable state and no open beginTransition.
		return	state != 2 && state != 1 && lockCount == 0;
	}

	public final boolean canAnimate() {
		// Unlike canStartTransition, this allows state 2.
		return state != 1 && lockCount == 0;
	}

	@Override
	public final void beginTransition(){
		lockCount++;
	}

	@Override
	public final void endTransition(){
		// Extra endTransition calls do not push the count below zero.
		if(lockCount > 0) lockCount--;
	}

	@Override
	public final boolean tryScrollTo(int scene, boolean smooth){
		// smooth is passed as the instant flag, so a smooth scroll sets inTransition and is then
		// driven through setScale; true only when the change started.
		int result= transitionToScene(scene, false, smooth, -1, -1, false);
		return result == 1;
	}

	/**
	 * Starts the scene change, measuring the parent with the given size
	 */
	public final boolean beginSceneWithSize(int scene, int width, int height){
		// Lays the parent out at the given exact size while the states are captured, then restores
		// its frame.
		return transitionToScene(scene, false, false, width, height, false) == 1;
	}

	/**
	 * @return 0 - no scene change (yet), 1 - the scene change was started or done
	 */
	@SuppressLint("NewApi")
	private int transitionToScene(int scene, boolean noAnimation, boolean instant, int width, int height, boolean force) {
		// The same scene while stable does nothing unless forced, and re-entry during a change is
		// refused.
		if(currentScene == scene && state == 0 && !force){
			return 0;
		}else if(inSceneChange){
			// no nested scene changes
			return 0;
		}

		final ViewGroup parent= viewGroup;
		final boolean sceneChange= scene != currentScene || force;
		boolean continuedTransition= false;
		// wasInstant is the inTransition flag of the transition being replaced.
		final boolean wasInstant= inTransition;
		// Replacing a running transition: an instant request may continue an instant one, but may
		// not cut into a non-instant one when the scene changes.
		if(state != 0){
			if(wasInstant){
				if(instant){
					continuedTransition= true;
				}
			}else if(instant && sceneChange){
				return 0;
			}

			// A new target scene restarts progress from 0; for the same scene the old progress is
			// kept and reapplied at the end.
			if(sceneChange){
				progress= 0f;
			}

			final SceneTransitionAnimator animator= transitionAnimator;
			// The running animator's listener is told it ended, with the requested scene when the
			// same scene is finished without animation and with the previous scene otherwise,
			// before the animator is cancelled.
			if(animator != null && animator.isRunning()){
				final SceneAnimListener listener= animator.listener;
				if(listener != null){
					if(!sceneChange && noAnimation){
						listener.onSceneTransitionAnimEnded(scene, false, true);
					}else{
						listener.onSceneTransitionAnimEnded(previousScene, true, false);
					}
				}
				animator.cancel();
			}
		}

		// Begin listeners run before anything is captured or moved, so the views are still in the
		// old scene.
		final ListenerList listeners= this.listeners;
		if(listeners != null){
			@SuppressWarnings("unchecked") SceneTransitionListener[] items= (SceneTransitionListener[]) listeners.items;
			final int len= listeners.size;
			for(int i= 0; i < len; i++){
				SceneTransitionListener listener= items[i];
				if(listener != null){
					listener.onBeginSceneTransition(this, scene);
				}
			}
		}

		// collectSceneParams refills the shared sceneParams list, so the old contents of
		// currentParams are replaced in place.
		final ChildList newParams= collectSceneParams(scene, sceneParams, parent);

		reversing= false;

		final int newParamsCount= newParams.size;
		final boolean resizeNow= width != -1;
		// inTransition follows the instant argument for the new transition.
		this.inTransition= instant;
		currentParams= newParams;

		if(sceneChange){
			this.previousScene= currentScene;
		}
		currentScene= scene;

		// From-states are recorded only when the change is animated and goes to a different scene.
		final boolean captureFromStates= !noAnimation && sceneChange;

		state= 2;

		// copies the flags of the current params into the zero scene params
		if(!continuedTransition && scene != 0 && scene != R.id.sceneZeroTag){
			copyFlagsToZero(newParams, newParamsCount);
		}

		// inSceneChange stays set while capturing, so listener callbacks inside captureStates
		// cannot start another change.
		inSceneChange= true;
		if(sceneChange || captureFromStates){
			// captureStates records from-values, applies the target visibility, layout params,
			// alpha and elevation, and nulls out views that stay GONE.
			captureStates(sceneChange, newParams, newParamsCount, captureFromStates, noAnimation, true);
		}

		// link the final scene to the state (for state animations)
		if(useStateAnims)linkSceneStates(newParams, newParamsCount);

		// Without animation a scene change is laid out and committed at once; a same-scene request
		// commits the running transition through finishTransition with fromTouch true.
		if(noAnimation){
			// finish layout/measure so views have the final positions
			if(sceneChange){
				measureAndLayout(parent, width, height);
				finishSceneChange(newParams, scene, true);
				resetState(false);
			}else{
				finishTransition(true, false);
			}

			inSceneChange= false;
			return 1;
		}else{
			// A parent that was never laid out and has size 0 has no positions to animate from, so
			// the change is committed at once and 0 is returned.
			if(!parent.isLaidOut() && parent.getWidth() == 0 && parent.getHeight() == 0){
				if(sceneChange){
					finishSceneChange(newParams, scene, true);
					resetState(false);
				}else{
					finishTransition(true, false);
				}
				inSceneChange= false;
				return 0;
			}

			if(sceneChange){
				// The parent's frame is saved so the fixed-size layout below can be undone.
				int left = 0, top = 0, right = 0, bottom = 0;
				if(resizeNow){
					left = parent.getLeft();
					top = parent.getTop();
					right = parent.getRight();
					bottom = parent.getBottom();
				}

				final ChildList currentParams= (ChildList) Utils.nonNull(this.currentParams);

				// After this layout every view sits at its to-position, which the loop below reads
				// as toRect.
				measureAndLayout(viewGroup, width, height);

				final int oldSize= currentParams.size;
				final CapturedSceneParams[] oldItems= (CapturedSceneParams[]) currentParams.items;
				for(int i = 0; i < oldSize; i++){
					CapturedSceneParams captured= oldItems[i];
					if(captured != null){
						View view= captured.view;

						// With flag 0x2000000 the view keeps the visibility it had, so
						// toVisibility is reset to fromVisibility.
						int toVisibility= (captured.flags & 0x2000000) != 0
								? (captured.toVisibility= captured.fromVisibility) : captured.toVisibility;
						int fromVisibility= captured.fromVisibility;
						if(toVisibility == View.GONE && fromVisibility != View.GONE){
							final Rect toRect= captured.toRect;
							final Rect fromRect= captured.fromRect;
							// when going to GONE, use the from-rect instead of a 0 size
							toRect.set(fromRect);
						}else{
							captured.toRect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
						}
						if(toVisibility == View.VISIBLE || fromVisibility ==  View.VISIBLE){
							view.setVisibility(View.VISIBLE); // Calling View.layout() on GONE view is a no-op
						}

						// coming from GONE - animate from the final rect
						if(fromVisibility == View.GONE){
							captured.fromRect.set(captured.toRect);
						}

						// same size and no state anims - animate via translation
						final SceneViewState sceneAndState= captured.viewSceneAndState;
						// 0x80000 is cleared when a state anim owns the view or its size changes;
						// otherwise 0x180000 sets it together with 0x100000, which makes
						// applyProgress place the frame once and then move the view by translation
						// only.
						if((useStateAnims && sceneAndState != null && sceneAndState.stateParams != null)
								|| captured.toRect.height() != captured.fromRect.height() || captured.toRect.width() != captured.fromRect.width()){
							captured.flags &= ~0x80000;
						}else{
							captured.flags |= 0x180000;
						}
					}
				}

				// move all changing views back to their from-positions
				final int newSize= newParams.size;
				CapturedSceneParams[] items= (CapturedSceneParams[]) newParams.items;
				for(int i = 0; i < newSize; i++){
					CapturedSceneParams captured= items[i];
					if(captured != null){
						View view= captured.view;

						boolean remeasuredMin= false;
						final int flags= captured.flags;
						// Views whose low mode bits are not 1 are remeasured to their from-size
						// first, so their children lay out for the starting size, and
						// remeasuredMin then forces a full layout.
						if( (flags & 7) != 1){
							final int w= captured.fromRect.width();
							final int h= captured.fromRect.height();
							view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
							remeasuredMin= true;
						}

						// A view coming from GONE keeps its new layout position, which is also its
						// fromRect.
						if(captured.fromVisibility != View.GONE){
							setViewFrame(view, captured.fromRect.left, captured.fromRect.top, captured.fromRect.right, captured.fromRect.bottom, remeasuredMin);
						}

						// Alpha starts at the captured from-value unless flag 0x8000000 is set.
						if( (flags & 0x20000) != 0 && (flags & 0x8000000) == 0  ){
							final float alpha= captured.fromAlpha;
							view.setAlpha(alpha);
						}
					}
				}

				if(resizeNow){
					// reset parent size
					setViewFrame(parent, left, top, right, bottom, false);
				}
			}

			// Only from here on does applyProgress accept unforced updates.
			state= 1;
			this.inSceneChange= false;

			// Progress kept from a same-scene restart is applied at once with force, so views jump
			// to where the old transition had got to.
			if(this.progress != 0){
				applyProgress(this.progress, true, 0, 0f);
			}
		}
		return 1;
	}

	@NonNull
	protected ChildList collectSceneParams(int scene, @NonNull ChildList array, @NonNull ViewGroup parent) {
		// Scene 0 is looked up under the zero-scene tag id; the list passed in is cleared,
		// refilled and returned.
		scene= scene != 0 ? scene : R.id.sceneZeroTag;
		array.clear();
		collectChildren(scene, array, parent);
		return array;
	}

	/**
	 * Depth-first walk in child order; a view tagged for the scene is added unless flag 0x1000000
	 * excludes it, and nested ViewGroups are entered unless they are Scene.SceneMarker or
	 * Flingable with canFling() true.
	 */
	private static void collectChildren(int scene, @NonNull ChildList array, @NonNull ViewGroup parent) {
		for(int i= 0, count= parent.getChildCount(); i < count; i++ ){
			View child= parent.getChildAt(i);
			Object tag = child.getTag(scene);
			if (tag != null) {
				CapturedSceneParams captured = (CapturedSceneParams) tag;
				if ((captured.flags & 0x1000000) == 0) {
					array.add(captured);
				}
			}
			if(child instanceof ViewGroup){
				if(!(child instanceof Scene.SceneMarker)){
					if(!(child instanceof Flingable)){
						collectChildren(scene, array, (ViewGroup) child);
					}else if(!((Flingable) child).canFling()){
						collectChildren(scene, array, (ViewGroup) child);
					}
				}
			}
		}
	}

	/**
	 * Null entries from captureStates are skipped, and views without a SceneViewState are left
	 * alone.
	 */
	private static void linkSceneStates(@NonNull ChildList list, int paramsLen) {
		final CapturedSceneParams[] array= (CapturedSceneParams[]) list.items;
		for(int i= 0; i < paramsLen; i++){
			final CapturedSceneParams p= array[i];
			if(p == null) continue;
			final SceneViewState sceneAndState= p.viewSceneAndState;
			if(sceneAndState == null) continue;
			sceneAndState.sceneParams= p;
		}
	}

	/**
	 * Copies the low three mode bits and recalcRatio from each scene's params into the view's zero
	 * params and leaves their other bits: zero flags 0x1F with scene flags 0x2 become (0x1F & ~7)
	 * | 2 = 0x1A.
	 */
	private static void copyFlagsToZero(@NonNull ChildList list, int paramsLen) {
		final CapturedSceneParams[] array= (CapturedSceneParams[]) list.items;
		for(int i= 0; i < paramsLen; i++){
			final CapturedSceneParams p= array[i];
			final View view= p.view;
			final CapturedSceneParams zeroParams= p.zeroSceneParams;
			// Only when the zero params belong to the same view.
			if(zeroParams.view == view){
				zeroParams.flags= zeroParams.flags & ~7 | p.flags & 7;
				zeroParams.recalcRatio= p.recalcRatio;
			}
		}
	}



	/**
	 * For each collected params, records from-rect, from-visibility, alpha, scale and elevation as
	 * the change needs, and applies the target visibility, layout params and elevation so the next
	 * layout measures the new scene. Entries for views that stay GONE are nulled in place, and the
	 * later loops skip null entries.
	 */
	private void captureStates(final boolean sceneChange_final, @NonNull ChildList newParams, final int paramsLen, final boolean captureFromStates, final boolean instant_final, boolean notify) {
		final int scene= currentScene;
		final CapturedSceneParams[] newParamsArray= (CapturedSceneParams[]) newParams.items;
		for(int i= 0; i < paramsLen; i++){
			final CapturedSceneParams p= newParamsArray[i];
			// Clears 0x850000, the bits this method and applyProgress set on earlier runs (0x40000
			// for scale, 0x800000 for elevation, 0x10000 for the single remeasure), so they are
			// rebuilt for this change.
			int flags= p.flags & ~0x850000;
			final View view= p.view;
			int visibility= view.getVisibility();
			// With flag 0x2000000 the view's present visibility becomes the target.
			final int toVisibility= (p.flags & 0x2000000) == 0 ? p.toVisibility : (p.toVisibility= visibility);
			// completely remove views that will not animate and are invisible
			if(toVisibility == View.GONE && visibility == View.GONE && (flags & 0x10000000) == 0){
				newParamsArray[i]= null;
			}else{
				// noAnim is true when bit 0x8000000 is clear; such views take part in the
				// from-value capture below.
				final boolean noAnim= (flags & 0x8000000) == 0;

				if(captureFromStates){
					final ViewGroup.LayoutParams fromLayoutParams= view.getLayoutParams();
					p.fromLayoutParams= fromLayoutParams;

					// A visible view that was never laid out and has zero size counts as GONE, so
					// it appears at its final rect instead of growing from 0x0.
					if(visibility != View.GONE){
						if(!(view.isLaidOut() || view.getWidth() != 0 || view.getHeight() != 0) && noAnim){
							// no layout yet - treat as GONE
							visibility= View.GONE;
						}else{
							p.fromRect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
							// Translation is folded into fromRect with rounding, so translationX
							// 12.6 adds 13 and a view caught mid-translation starts where it is
							// drawn.
							p.fromRect.offset((int)(view.getTranslationX() + 0.5f), (int)(view.getTranslationY() + 0.5f));
						}
					}
				}
				// Listeners see the params before the target values are applied to the view.
				if(notify && view instanceof CapturedParamsListener){
					CapturedParamsListener pl= (CapturedParamsListener) view;
					pl.onStateChanged(p, scene, instant_final);
				}

				// capture rest of states that may need animation
				if(sceneChange_final){
					p.fromVisibility= visibility;
					// Views that are not visible start fully transparent; with 0x8000000 set,
					// alpha starts and stays at toAlpha.
					if(noAnim){
						if(visibility != View.VISIBLE){
							p.fromAlpha= 0f;
						}else{
							p.fromAlpha= view.getAlpha();
						}
					}else{
						p.fromAlpha= p.toAlpha;
						view.setAlpha(p.toAlpha);
					}

					// Alpha is animated when visibility or alpha differ and at least one end is
					// visible; a view that ends not visible fades to 0 unless 0x8000000 is set.
					if( (visibility != toVisibility  || p.fromAlpha != p.toAlpha) && (visibility == View.VISIBLE || toVisibility == View.VISIBLE) ){
						// turn on alpha anim when from and to states don't match
						flags |= 0x20000;
						if(toVisibility != View.VISIBLE && (flags & 0x8000000) == 0){
							p.toAlpha= 0f;
						}
					}else{
						flags &= ~0x20000;
					}

					// Only the X scale is compared; applying the scale always sets both axes.
					final float scale = view.getScaleX();
					if (scale != p.toScale) {
						flags |= 0x40000;
						p.fromScale = scale;
					}

					// capture Z states
					if ((flags & 0x8000) != 0) {
						// Elevation is compared only when 0x8000 is set; the target is applied now
						// and 0x800000 keeps the from-value for a snap-back.
						final float elevation = view.getElevation();
						if (elevation != p.toElevation) {
							flags |= 0x800000;
							p.fromElevation = elevation;
							view.setElevation(p.toElevation);
						}
					}

					// set the final visibility before capturing toRect
					if(toVisibility != View.GONE && visibility == View.GONE){
						view.setVisibility(toVisibility);
					}else if(toVisibility == View.GONE && visibility != View.GONE){
						view.setVisibility(View.GONE);
					}

					// The scene's layout params, if any, take effect in the coming layout.
					final ViewGroup.LayoutParams toLayoutParamsScene = p.toLayoutParams;
					if(toLayoutParamsScene != null){
						view.setLayoutParams(toLayoutParamsScene);
					}

					SceneViewState sceneAndState= p.viewSceneAndState;
					// Translation is zeroed unless a state anim owns it, so the following layout
					// and the captured rects are not offset.
					if(!useStateAnims || sceneAndState == null || sceneAndState.stateParams == null){
						view.setTranslationX(0f);
						view.setTranslationY(0f);
					}
				}
				p.flags= flags;
			}
		}
	}

	private void measureAndLayout(@NonNull ViewGroup parent, int width, int height) {
		// Parents that implement LayoutRequestListener get requestLayout2 before forceLayout;
		// measureGroup then runs the pass at once instead of waiting for the next frame.
		if(parent instanceof LayoutRequestListener){
			LayoutRequestListener requestListener= (LayoutRequestListener) parent;
			requestListener.requestLayout2();
		}
		parent.forceLayout();
		measureGroup(parent, width, height);
	}

	/**
	 * Measures and lays out the parent with the given size, or with its current size if width is -1
	 */
	protected void measureGroup(@NonNull ViewGroup parent, int width, int height) {
		// With a width given, the parent is laid out at (0, 0) with that size; with -1, a parent
		// that was never laid out and has size 0 is skipped.
		if(width != -1){
			parent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			parent.layout(0, 0, width, height);
		}else if(parent.isLaidOut() || parent.getWidth() != 0 || parent.getHeight() != 0){
			int l= parent.getLeft();
			int t= parent.getTop();
			int r= parent.getRight();
			int b= parent.getBottom();

			parent.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			parent.layout(l, t, r, b);
		}
	}

	/**
	 * True when the view's active state params animate alpha (0x1000); finishTransition then
	 * changes visibility only to restore GONE on snap-back, and not at all on commit.
	 */
	private boolean isStateAnimBlocked(@NonNull CapturedSceneParams p){
		SceneViewState sceneAndState= p.viewSceneAndState;
		return useStateAnims && sceneAndState != null && sceneAndState.stateParams != null && (sceneAndState.stateParams.flags & 0x1000) != 0;
	}


	// *******************************************************************
	// APPLY STATES / POSITION IMPL
	// *******************************************************************

	private void finishSceneChange(@NonNull ChildList list, int scene_final, boolean notify) {
		// Commits alpha, visibility and scale after an instant change; the frames come from the
		// layout pass that ran before.
		final int len= list.size;
		final CapturedSceneParams[] items= (CapturedSceneParams[]) list.items;
		final int last = previousScene;
		for(int i= 0; i < len; i++){
			CapturedSceneParams p= items[i];
			if(p != null){
			final View view= p.view;

			// fix ALPHA states
			final int flags= p.flags;
			if((flags & 0x20000) != 0){
				// The scene alpha is multiplied by the state anim's alpha when one owns the view.
				view.setAlpha(p.toAlpha * getSceneAlpha(p));
				if((p.flags & 0x2000000) == 0 && (p.toVisibility != View.GONE || p.toVisibility == View.GONE)){
					view.setVisibility(p.toVisibility);
				}
			}

			// SCALE
			if( (flags & 0x40000) != 0){
				final float toScale = p.toScale;
				view.setScaleX(toScale);
				view.setScaleY(toScale);
			}

			// last is previousScene, read before the loop.
			if(notify && view instanceof CapturedParamsListener){
					CapturedParamsListener pl= (CapturedParamsListener) view;
					pl.onPositionChanged(p, true, scene_final, last);
			}
			}
		}
		
		// End listeners are told only when notify is set; incrementScene passes false.
		if(notify){
			final ListenerList listeners= this.listeners;
			if(listeners != null){
				@SuppressWarnings("unchecked") SceneTransitionListener[] items2= (SceneTransitionListener[]) listeners.items;
				final int len2= listeners.size;
				for(int i= 0; i < len2; i++){
					SceneTransitionListener listener= items2[i];
					if(listener != null){
						listener.onEndSceneTransition(this, true, scene_final, last);
					}
				}
				listeners.compact();
			}
		}
	}

	@Override
	public final void setOffset(float ratio){
		// Clamped to [0, 1] and ignored unless a transition is in state 1.
		applyProgress(ratio, false, 0, 0);
	}

	@Override public final void setScale(float ratio){
		// Only for instant transitions; mode 2 lets the ratio go down to -0.2 but clamps anything
		// above 1 to exactly 1.
		if(inTransition){
			applyProgress(ratio, false, 2, 0.2f);
		}
	}


	/**
	 * @param ratio
	 * @param force
	 * @param allowOvershoot 0- no overshoot, the whole transition runs in [0, 1]<br>
	 *            1- allow overshoot at end with overshootRatio<br>
	 *            2- allow overshoot at start
	 * @param overshootRatio
	 */
	final void applyProgress(float ratio, boolean force, int allowOvershoot, float overshootRatio){
		// Unforced calls only act in state 1.
		if(!force){
			if(state != 1){
				return;
			}
		}

		// Mode bit 1 lets the ratio pass 1 by up to overshootRatio and bit 2 lets it go that far
		// below 0; a side whose bit is unset clamps to the bound. With mode 2 and 0.2, 1.3 becomes
		// 1.0 and -0.5 becomes -0.2.
		if(allowOvershoot != 0){
			if(ratio > 1.0f){
				if((allowOvershoot & 1) != 0){
					if(ratio > 1.0f + overshootRatio) ratio= 1.0f + overshootRatio;
				}else{
					ratio= 1.0f;
				}
			}else
			if (ratio < 0f) {
				if((allowOvershoot & 2) != 0){
					if(ratio < 0.0f - overshootRatio) ratio= 0.0f - overshootRatio;
				}else{
					ratio= 0.0f;
				}
			}
		}else{
			if(ratio > 1.0f){
				ratio= 1f;
			}else
			if(ratio < 0){
				ratio= 0f;
			}
		}

		// if ratio changed or force is true
		if((force || this.progress != ratio) 
				&& !Float.isNaN(ratio)){

			// NaN ratios, and unchanged ones without force, never get here; the new value is
			// stored before views are touched, so getOffset already returns it from inside
			// onParamsAnim.
			this.progress= ratio;


			final ChildList currentParams= (ChildList) Utils.nonNull(this.currentParams);

			final int len= currentParams.size;
			final CapturedSceneParams[] items= (CapturedSceneParams[]) currentParams.items;
			for (int i = 0; i < len; i++) {
				CapturedSceneParams p= items[i];
				if(p != null){
					final View view= p.view;

					final Rect toRect= p.toRect;
					final Rect fromRect= p.fromRect;

					// Each edge moves on its own by round(diff * ratio): left edge 0 to 100 at
					// ratio 0.25 gives 25, so the size can change partway through.
					final int xDiff=  toRect.left - fromRect.left;
					final int yDiff =  toRect.top - fromRect.top;
					final int rDiff=  toRect.right - fromRect.right;
					final int bDiff =  toRect.bottom - fromRect.bottom;

					final int x1=  fromRect.left + Math.round(xDiff * ratio);
					final int y1 =  fromRect.top+ Math.round(yDiff * ratio);
					final int x2=  fromRect.right + Math.round(rDiff * ratio);
					final int y2 =  fromRect.bottom + Math.round(bDiff * ratio);

					// ALPHA
					final int flags= p.flags;
					// Alpha tweens from fromAlpha toward toAlpha times any state-anim alpha,
					// unless 0x8000000 is set.
					if((flags & 0x20000) != 0 && (flags & 0x8000000) == 0){
						final float targetAlpha= (p.toAlpha * getSceneAlpha(p));
						final float tweenedAlpha= p.fromAlpha + (targetAlpha - p.fromAlpha) * ratio;
						view.setAlpha(tweenedAlpha);
					}

					// SCALE
					if((flags & 0x40000) != 0){
						final float scaleTween= p.fromScale + (p.toScale - p.fromScale) * ratio;
						view.setScaleX(scaleTween);
						view.setScaleY(scaleTween);
					}

					// The low three bits choose sizing: 2 remeasures every frame, 3 remeasures
					// once to the final size when the ratio reaches recalcRatio (0x10000 marks it
					// done), and other values only move the frame or the translation.
					final int overlay= flags & 7;
					if(overlay == 2){
						view.measure(MeasureSpec.makeMeasureSpec(x2 - x1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(y2 - y1, MeasureSpec.EXACTLY));
						// Translation is zeroed before a real frame is set, in case translation
						// mode left an offset.
						if((flags & 0x80000) != 0){ view.setTranslationX(0); view.setTranslationY(0);}
						setViewFrame(view, x1, y1, x2, y2, true);

					}else if(overlay == 3 && (flags & 0x10000) == 0 && ratio >= p.recalcRatio){
						// remeasure once to the final size
						final int width= toRect.width();
						final int height= toRect.height();

						view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

						p.flags |= 0x10000;
						if((flags & 0x80000) != 0){ view.setTranslationX(0); view.setTranslationY(0);}

						setViewFrame(view, x1, y1, x2, y2, true);

					}else if((flags & 0x80000) != 0){
						// Translation mode: the first frame (0x100000) moves the real frame once
						// and clears the bit; later frames only translate relative to that frame,
						// so no layout runs. A frame left of 40 and an interpolated left of 55
						// give translationX 15.
						if((flags & 0x100000) != 0){
							setViewFrame(view, x1, y1, x2, y2, false);
							p.flags &= ~0x100000;
						}else{
							// size isn't changing - animate translation only
							final int xCorner= x1 - view.getLeft();
							final int yCorner= y1 - view.getTop();
							view.setTranslationX(xCorner);
							view.setTranslationY(yCorner);
						}
					}else{
						// animate real coordinates
						setViewFrame(view, x1, y1, x2, y2, false);
					}

					// Views that implement ParamsAnimListener see each applied ratio.
					if(view instanceof ParamsAnimListener){
						ParamsAnimListener mListener= (ParamsAnimListener) view;
						mListener.onParamsAnim(ratio);
					}
				}
			}
		}
	}

	/**
	 * The state anim's alpha is used as a multiplier only when the view's active state params
	 * animate alpha; otherwise the result is 1.
	 */
	private static float getSceneAlpha(@NonNull CapturedSceneParams p) {
		SceneViewState sceneAndState= p.viewSceneAndState;
		return sceneAndState != null && sceneAndState.stateParams != null && (sceneAndState.stateParams.flags & 0x1000) != 0 ? sceneAndState.stateParams.toAlpha : 1f;
	}

	/**
	 * Handle to View.setFrame, looked up by reflection on first use and then reused.
	 */
	@Nullable static Method setFrameMethod;
	/**
	 * Calls View.layout() or, if forceLayout is false, the private View.setFrame() via reflection
	 */
	public static final void setViewFrame(@NonNull View view, int x1, int y1, int x2, int y2, boolean forceLayout) {
		if(forceLayout){
			view.layout(x1, y1, x2, y2);
		}else{
			Method method= setFrameMethod;
			if(method == null){
				try{
					// getDeclaredMethod also finds non-public methods declared by View, and
					// setAccessible is needed to call them; a failed lookup is rethrown unchecked.
					method= View.class.getDeclaredMethod("setFrame", int.class, int.class, int.class, int.class);
					setFrameMethod= method;
					method.setAccessible(true);
				}catch (NoSuchMethodException ex) {
					throw new RuntimeException(ex);
				}
			}
			try{
				// Any invocation failure, including an exception thrown inside setFrame, is
				// rethrown wrapped in a RuntimeException.
				method.invoke(view, x1, y1, x2, y2);
			}catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}
	@Override public final boolean canHandleKey(int scene){
		// Changes scene without animation; true when the change was applied.
		int result= transitionToScene(scene, true, false, -1, -1, false);
		return result == 1;
	}

	/** Item scene (ListItem.ItemSceneListener): starts a change to scene that setOffset drives; true when started. */
	public final boolean onSceneTransition(int scene, int fromScene, int direction){
		return transitionToScene(scene, false, true, -1, -1, false) == 1;
	}

	/** Item scene: changes to scene at once; true when it changed. */
	public final boolean onSceneChanged(int scene, int fromScene, int flags){
		return transitionToScene(scene, true, false, -1, -1, false) == 1;
	}

	/** Item scene progress of the change onSceneTransition started. */
	public final void setTransition(float progress){
		setOffset(progress);
	}

	/** Item selection: animates the views to the selected state or back; true when state animations run. */
	public final boolean setSelected(boolean selected){
		if(!useStateAnims) return false;
		// selected animates toward {state_selected}; deselecting passes null, which returns each
		// view to its zero-state params over the default 1 s.
		applyScrollOffsets(selected ? SELECTED_STATES : null, 0f);
		return true;
	}

	private final static int[] SELECTED_STATES= { android.R.attr.state_selected };

	public final boolean transitionToSceneNow(int scene, int width, int height){
		// Instant change measured at the given size; width -1 uses the current size.
		int result= transitionToScene(scene, true, false, width, height, false);
		return result == 1;
	}

	/**
	 * If initialOffset is &lt;= 0, the change is instant
	 */
	@Override public final boolean startFling(int scene, float initialOffset, boolean force, @Nullable SceneAnimListener animListener){
		boolean result;
		// An offset of 0 or less changes scene with no animation and reports the end at once;
		// otherwise the change is set up and animated, with initialOffset used as the start
		// velocity and no extra offset.
		if(initialOffset <= 0){
			if(canHandleKey(scene)){
				if(animListener != null){
					animListener.onSceneTransitionAnimEnded(currentScene, false, false);
				}
				result= true;
			}else{
				result= false;
			}
		}else if(transitionToScene(scene, false, false, -1, -1, force) == 1){
			startTransition(true, 0, initialOffset, 0, 0, animListener);
			result= true;
		}else{
			// A refused change still reports an end to the listener.
			result= false;
			if(animListener != null){
				animListener.onSceneTransitionAnimEnded(currentScene, false, false);
			}
		}
		return result;
	}

	@Override public final void startSceneTransition(boolean forward, float distance, float minSpeed,
			int overshootScene, float overshootRatio, @Nullable SceneAnimListener animListener){
		// A speed of 0 or less finishes at once: forward commits the to-state, backward restores
		// the from-state, and the listener is told only when finishTransition returns true.
		if(minSpeed <= 0){
			boolean changed= finishTransition(false, !forward);
			if(changed && animListener != null){
					animListener.onSceneTransitionAnimEnded(currentScene, !forward, false);
			}
		}else{
			startTransition(forward, distance, minSpeed, overshootScene, overshootRatio, animListener);
		}
	}

	@Override public final void startTransitionAnim(boolean forward, float minSpeed, SceneAnimListener anim){
		// No extra distance and no overshoot.
		startSceneTransition(forward, 0, minSpeed, 0, 0, anim);
	}

	@Override public final boolean onBackPressed(boolean forward){
		// forward is passed as justSnap: true restores the from-state and goes back to
		// previousScene, false commits.
		return finishTransition(false, forward);
	}

	private boolean finishTransition(boolean fromTouch, boolean justSnap) {
		// Outside state 1 and not fromTouch, a stable helper has nothing to finish and returns
		// false, while state 2 skips the view loop and only resets.
		if(!fromTouch && state != 1){
			if(state == 0){
				return false;
			}
		}else{
			// State 2 while views are rewritten keeps applyProgress from acting on unforced calls.
			state= 2;
			reversing= justSnap;

			final ChildList currentParams= (ChildList) Utils.nonNull(this.currentParams);
			final int size= currentParams.size;
			final CapturedSceneParams[] items= (CapturedSceneParams[]) currentParams.items;

			final boolean forward = !justSnap;
			final int scene= currentScene;
			final int last = previousScene;
			for(int i= 0; i < size; i++){
				CapturedSceneParams captured= items[i];
				if(captured != null){
					final View view= captured.view;

					// reset translation
					final int flags= captured.flags;
					if((flags & 0x80000) != 0){
						view.setTranslationX(0);
						view.setTranslationY(0);
					}
					// Snap-back restores layout params, from-rect, alpha, scale and elevation.
					if(justSnap){
						// restore the from-state
						if(captured.fromLayoutParams != null){
							view.setLayoutParams(captured.fromLayoutParams);
						}

						final Rect fromRect= captured.fromRect;
						final int w = fromRect.width();
						final int h = fromRect.height();
						view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

						// layout() is used instead of setFrame so the view's children follow the
						// restored size.
						view.layout(fromRect.left, fromRect.top, fromRect.right, fromRect.bottom);

						if((flags & 0x20000) != 0){
							final float alpha= captured.fromAlpha * getSceneAlpha(captured);
							view.setAlpha(alpha);
							// Visibility is restored only when going back to GONE or when no state
							// anim owns the alpha.
							if(captured.fromVisibility == View.GONE || !isStateAnimBlocked(captured)){
								view.setVisibility(captured.fromVisibility);
							}
						}

						if((flags & 0x40000) != 0){
							final float scale= captured.fromScale;
							view.setScaleX(scale);
							view.setScaleY(scale);
						}

						if((flags & 0x800000) != 0){
							view.setElevation(captured.fromElevation);
						}
					}else{
						// apply the to-state
						final int w = captured.toRect.width();
						final int h = captured.toRect.height();
						view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
						view.layout(captured.toRect.left, captured.toRect.top, captured.toRect.right, captured.toRect.bottom);
						view.invalidate();

						if((flags & 0x20000) != 0){
							view.setAlpha(captured.toAlpha * getSceneAlpha(captured));

							// On commit only a target visibility other than VISIBLE is applied
							// here, and not when 0x2000000 keeps the old visibility or a state
							// anim owns the alpha.
							if(captured.toVisibility != View.VISIBLE && (flags & 0x2000000) == 0 && !isStateAnimBlocked(captured)){
								view.setVisibility(captured.toVisibility);
							}
						}
						if((flags & 0x40000) != 0){
							final float scale= captured.toScale;
							view.setScaleX(scale);
							view.setScaleY(scale);
						}
					}

					// forward is false on snap-back, so listeners can tell a commit from a revert.
					if(view instanceof ParamsAnimListener){
						ParamsAnimListener listener= (ParamsAnimListener) view;
						listener.onPositionChanged(captured, forward, scene, last);
					}
				}
			}

			final ListenerList listeners= this.listeners;
			if(listeners != null){
				@SuppressWarnings("unchecked") SceneTransitionListener[] items2= (SceneTransitionListener[]) listeners.items;
				final int len2= listeners.size;
				for(int i= 0; i < len2; i++){
					SceneTransitionListener listener= items2[i];
					if(listener != null){
						listener.onEndSceneTransition(this, forward, scene, last);
					}
				}
				listeners.compact();
			}
		}
		// Runs on every path except the early return for a stable helper.
		resetState(justSnap);
		return true;
	}

	private void resetState(boolean justSnap){
		// Drops the transition params and returns to state 0 with progress 0.
		currentParams= null;
		state= 0;
		progress= 0f;
		
		SceneTransitionAnimator animator= transitionAnimator;
		// A still-running animator's listener is told of the end, with the current reversing flag,
		// before cancel, which also drops the listener.
		if(animator != null && animator.isRunning()){
			if(animator.listener != null) animator.listener.onSceneTransitionAnimEnded(currentScene, reversing, true);
			animator.cancel();
		}
		// On snap-back currentScene goes back to previousScene and its params are collected again,
		// so the SceneViewState links point at the restored scene.
		if(justSnap){
			reversing= false;
			currentScene= previousScene;
			ChildList list= collectSceneParams(currentScene, sceneParams, viewGroup);
			if(useStateAnims) linkSceneStates(list, list.size);
		}
		inTransition= false;
		// The list collected in the snap-back branch is this same object, so clearing it leaves
		// only the SceneViewState links in place.
		sceneParams.clear();
	}

	// *******************************************************************
	// State transitions
	// *******************************************************************


	/**
	 * Starts the state animation of all views to the given states
	 */
	@Override public final void applyScrollOffsets(@Nullable int[] states, float duration){
		// Does nothing when state anims are off.
		if(useStateAnims){
			// Fills activeStateParams with the params that best match the states and captures
			// their from-values before the animator starts.
			prepareStateAnim(states, false, null);
			AnimationTicker animator= this.stateAnimator;
			if(animator == null){
				animator= this.stateAnimator= new AnimationTicker() {
					// Each frame applies the interpolated ratio to every active entry.
					@Override protected final void onUpdate(double ratio) {
						SceneViewGroupHelper helper= SceneViewGroupHelper.this;
						float ratio2= (float) ratio;
						if(helper.useStateAnims){
							final ChildList list= helper.activeStateParams;
							if(list != null){
								int size= list.size;
								CapturedStateAnimParams[] items= (CapturedStateAnimParams[]) list.items;
								for(int i= 0; i < size; i++){
									CapturedStateAnimParams captured= items[i];
									if(captured != null){
										helper.applyStateProgress(ratio2, captured);
									}
								}
							}
						}
					}
					@Override protected final void onEnd(boolean converging){
						SceneViewGroupHelper helper= SceneViewGroupHelper.this;
						helper.endStateAnims();
					}
				};
				animator.interpolator= createInterpolator();
				animator.setFraction(0.0001d);
			}
			animator.cancel();
			// Duration is in seconds; 0 or less becomes 1 s, and 0.3 becomes 300 ms.
			if(duration <= 0){
				duration= 1f;
			}
			int durationMS= (int) (duration * 1000f + 0.5f);
			animator.startDelayed(durationMS);
		}
	}

	/**
	 * @return the params with exactly matching states, else the ones with the most matching state bits
	 */
	@Nullable
	private final static CapturedStateAnimParams findStateParams(@NonNull StateAnimViewTag tag, int states) {
		CapturedStateAnimParams params= null;
		// States 0 selects the base (zero-state) params. Otherwise an exact bitset match wins;
		// failing that, the entry whose overlap with the states is the largest integer is kept, so
		// for states 0b011 the overlaps 0b001 and 0b010 pick the second. With no overlap at all,
		// null is returned.
		if(states != 0){
			CapturedStateAnimParams match= null;
			int matchBits= 0;
			for(int i= 0; i < tag.size ; i++ ){
				params= tag.params[i];
				if(params.statesBitset == states){
					match= params;
					break;
				}else{
					final int bits= params.statesBitset & states;
					if(bits > matchBits){
						matchBits= bits;
						match= params;
					}
				}
			}
			params= match;
		}else{
			params= tag.baseParams;
		}
		return params;
	}

	/**
	 * Walks the tree like collectChildren but by the stateAnims tag, adding each tagged view's
	 * best params; when none match, a view whose active state params carry states falls back to
	 * their zero state, so it animates back.
	 */
	private final void collectStateParams(@NonNull ChildList params, @NonNull ViewGroup parent, int states, boolean applyReverse){
		final int len= parent.getChildCount();
		for(int i= 0; i < len; i++){
			View child= parent.getChildAt(i);
			Object tag= child.getTag(R.id.sceneStateAnimsTag);
			if(tag != null){
				StateAnimViewTag viewState= (StateAnimViewTag) tag;
				StateAnimParams.CapturedStateAnimParams statesParams= findStateParams(viewState, states);
				if(statesParams != null) {
					params.add(statesParams);
				} else {
					SceneViewState sceneAndState= (SceneViewState) child.getTag(R.id.sceneTag);
					if(sceneAndState != null && sceneAndState.stateParams != null && sceneAndState.stateParams.statesBitset != 0) {
						params.add(sceneAndState.stateParams.zeroStateAnim);
					}
				}
			}
			if(child instanceof ViewGroup){
				if(!(child instanceof Scene.SceneMarker)){
					if(!(child instanceof Flingable)){
						collectStateParams(params, (ViewGroup) child, states, applyReverse);
					}else if(!((Flingable) child).canFling()){
						collectStateParams(params, (ViewGroup) child, states, applyReverse);
					}
				}
			}
		}
	}

	/**
	 * With no viewGroup_temp the group's own list is rebuilt and becomes activeStateParams, and
	 * the states are remembered in stateAnimBits; with one, checkTempParams must be true and the
	 * separate tempStateParams list is filled instead.
	 */
	private boolean prepareStateAnim(@Nullable int[] states, boolean checkTempParams, @Nullable ViewGroup viewGroup_temp){
		ChildList arrayList;
		ViewGroup vg;

		if(viewGroup_temp == null){
			vg= this.viewGroup;
			final int[] stateAnimBits= this.stateAnimBits;
			if(stateAnimBits != null){
				if(states != null){
					// Copies at most four states and pads with zeros: {selected} becomes
					// {selected, 0, 0, 0}, and null clears all four.
					int k= stateAnimBits.length;
					if(k > states.length) k= states.length;
					System.arraycopy(states, 0, stateAnimBits, 0, k);
					while(k < stateAnimBits.length) stateAnimBits[k++]= 0;
				}else{
					Arrays.fill(stateAnimBits, 0);
				}
			}
			arrayList= this.stateAnimParams;
			this.activeStateParams= arrayList;
		}else{
			if(!checkTempParams) throw new RuntimeException();
			arrayList= tempStateParams;
			if(arrayList == null){
				arrayList= tempStateParams= new ChildList(true, 16, CapturedStateAnimParams.class);
			}

			vg= viewGroup_temp;
		}
		arrayList.clear();
		// Reuse mode stops at the first zero, which ends the padded copy.
		collectStateParams(arrayList, vg, statesToBitset(states, true), true);

		final int len= arrayList.size;
		if(len != 0){
			// A running group animation is cancelled before new from-values are captured over it.
			if(stateAnimator != null){
				stateAnimator.cancel();
			}
			// From-values are captured only when checkTempParams is false; the temp pass applies
			// final values directly.
			final boolean scroll= !checkTempParams;
			final CapturedStateAnimParams[] toState= (CapturedStateAnimParams[]) arrayList.items;
			for(int i= 0; i < len; i++){
				CapturedStateAnimParams toParams= toState[i];
				if(toParams != null){
					bindStateAnim(scroll, toParams);
				}
			}
		}
		return true;
	}

	private final static void bindStateAnim(boolean scroll, @NonNull CapturedStateAnimParams captured) {
		View view= captured.view;
		// Keeps only the property bits 0xff000 that applyStateProgress acts on.
		final int flags = captured.flags & 0xff000;

		// capture the current values into the zero state for newly animated properties
		CapturedStateAnimParams tag= captured.zeroStateAnim;
		if(tag != captured){
			// l holds the properties this entry animates that the zero state does not track yet;
			// their current values become the zero state's targets, so returning to no states
			// restores them.
			int l = ~(tag.flags & 0xff000) & flags;
			if ((l & 0x1000) != 0) tag.toAlpha = view.getAlpha();
			if ((l & 0x2000) != 0) tag.toScaleX = view.getScaleX();
			if ((l & 0x4000) != 0) tag.toScaleY = view.getScaleY();
			if ((l & 0x20000) != 0) tag.toRotation = view.getRotation();
			if ((l & 0x40000) != 0) tag.toRotationX = view.getRotationX();
			if ((l & 0x80000) != 0) tag.toRotationY = view.getRotationY();
			if ((l & 0x8000) != 0) tag.toTranslationX = view.getTranslationX();
			if ((l & 0x10000) != 0) tag.toTranslationY = view.getTranslationY();
			tag.flags|= flags;
		}

		// bind from-values
		if(scroll){
			if ((flags & 0x1000) != 0) captured.fromAlpha = view.getAlpha();
			if ((flags & 0x2000) != 0) captured.fromScaleX = view.getScaleX();
			if ((flags & 0x4000) != 0) captured.fromScaleY = view.getScaleY();

			if ((flags & 0x20000) != 0) captured.fromRotation= view.getRotation();
			if ((flags & 0x40000) != 0) captured.fromRotationX= view.getRotationX();
			if ((flags & 0x80000) != 0) captured.fromRotationY= view.getRotationY();
	
			if ((flags & 0x8000) != 0) captured.fromTranslationX = view.getTranslationX();
			if ((flags & 0x10000) != 0) captured.fromTranslationY = view.getTranslationY();
		}

		// The view's SceneViewState now points at these params, which getSceneAlpha and
		// isStateAnimBlocked read, and the params point back to it.
		SceneViewState tag2= (SceneViewState) view.getTag(R.id.sceneTag);
		if(tag2 != null){
			tag2.stateParams= captured;
			captured.activeStateAnim= tag2;
		}
	}

	/**
	 * Maps up to 4 states to bits of unique state indexes (max 32 unique states)
	 */
	private int statesToBitset(int[] states, boolean reuseStatesScratch) {
		// Each non-zero state id gets a stable bit index on first sight: a first call with {A, B}
		// gives A bit 0 and B bit 1, result 3, and a later {B} gives 2. Only the first four
		// entries count; past 32 unique ids the method logs and returns the bits gathered so far.
		// A zero entry is skipped, or ends the scan when reuseStatesScratch is set.
		int bitset= 0;
		if(states != null && states.length != 0){
			SparseIntArray uniqueStatesMap_idx= this.stateIndexMap;
			if(uniqueStatesMap_idx == null) uniqueStatesMap_idx= this.stateIndexMap= new SparseIntArray();

			int bit, index;
			final int length= states.length > 4 ? 4 : states.length;
			for(int i= 0; i < length; i++){
				final int uniqueState= states[i];
				if(uniqueState != 0){
					index= uniqueStatesMap_idx.get(uniqueState, -1);
					if(index == -1){
						index= uniqueStatesMap_idx.size();
						if(index >= 32){
							Log.e("SceneViewGroupHelper", "too many unique stateAnim states (max=32)", new Exception());
							return bitset;
						}
						uniqueStatesMap_idx.put(uniqueState, index);
					}
					bit= 1 << index;
					bitset|= bit;
				}else if(reuseStatesScratch){
					return bitset;
				}
			}
		}
		return bitset;
	}

@Override
public final boolean isScrolling(){
	// With state anims on, binds the whole group to its zero states without capturing from-values
	// and applies them at once through endStateAnims; the result only says whether state anims are
	// on.
	boolean result;
	if(!useStateAnims){
		result= false;
	}else{
		prepareStateAnim(null, true, null);
		endStateAnims();
		result= true;
	}
	return result;
}

	private float getStateAnimAlpha(@NonNull CapturedStateAnimParams captured){
		// Target alpha for a state anim, combined with the scene alpha the view is heading to
		// (fromAlpha while reversing). With states and the alpha flag the two multiply, so scene
		// 0.5 times state 0.8 gives 0.4; zero-state params take the scene alpha, or their own
		// toAlpha when no scene params are linked.
		SceneViewState sceneState= captured.activeStateAnim;
		float result;
		int flags= captured.flags;
		if(captured.statesBitset != 0){
			if((flags & 0x1000) != 0){
				if(sceneState != null && sceneState.sceneParams != null){
					result= (reversing ? sceneState.sceneParams.fromAlpha : sceneState.sceneParams.toAlpha) * captured.toAlpha;
				}else{
					result= captured.toAlpha;
				}
			}else{
				if(sceneState != null && sceneState.sceneParams != null){
					result= reversing ? sceneState.sceneParams.fromAlpha : sceneState.sceneParams.toAlpha;
				}else{
					result= 1;
				}
			}
		}else{
			if(sceneState != null && sceneState.sceneParams != null){
				result= reversing ? sceneState.sceneParams.fromAlpha : sceneState.sceneParams.toAlpha;
			}else{
				result= captured.toAlpha;
			}
		}
		return result;
	}

	final void applyStateProgress(float progress, @NonNull CapturedStateAnimParams captured) {
		// Linear tween of each flagged property from its captured from-value: alpha from 1 toward
		// a target of 0.4 at progress 0.5 gives 0.7.
		View view= captured.view;
		final int flags= captured.flags;
		if((flags & 0x1000) != 0){
			final float alpha =  getStateAnimAlpha(captured);
			final float b2a= alpha - captured.fromAlpha;
			view.setAlpha(captured.fromAlpha + b2a * progress);
		}

		if((flags & 0x2000) != 0){
			view.setScaleX(captured.fromScaleX + (captured.toScaleX - captured.fromScaleX) * progress);
		}

		if((flags & 0x4000) != 0){
			view.setScaleY(captured.fromScaleY + (captured.toScaleY - captured.fromScaleY) * progress);
		}

		if((flags & 0x20000) != 0){
			final float rot= captured.fromRotation + (captured.toRotation - captured.fromRotation) * progress;
			view.setRotation(rot);
		}

		if((flags & 0x40000) != 0){
			final float rot= captured.fromRotationX + (captured.toRotationX - captured.fromRotationX) * progress;
			view.setRotationX(rot);
		}

		if((flags & 0x80000) != 0){
			final float rot= captured.fromRotationY + (captured.toRotationY - captured.fromRotationY) * progress;
			view.setRotationY(rot);
		}

		if((flags & 0x8000) != 0){
			final float trans= captured.fromTranslationX + (captured.toTranslationX - captured.fromTranslationX) * progress;
			view.setTranslationX(trans);
		}

		if((flags & 0x10000) != 0){
			final float trans= captured.fromTranslationY +  (captured.toTranslationY - captured.fromTranslationY) * progress;
			view.setTranslationY(trans);
		}
	}

	public final void endStateAnims(){
		// Jumps every active entry to its final values and then clears the group list; a null
		// activeStateParams means no group animation is running.
		if(useStateAnims && activeStateParams != null){
			applyStateList(activeStateParams);
			stateAnimParams.clear();
			activeStateParams= null;
		}
	}
		
	private void applyStateList(@NonNull ChildList anims) {
		int len= anims.size;
		CapturedStateAnimParams[] items= (CapturedStateAnimParams[]) anims.items;
		for(int i= 0; i < len; i++){
			CapturedStateAnimParams p= items[i];
			if(p != null){
				applyFinalState(p);
			}
		}
	}

	private void applyFinalState(@NonNull CapturedStateAnimParams captured) {
		final View view= captured.view;
		final int flags= captured.flags;
		if((flags & 0x1000) != 0){
			view.setAlpha(getStateAnimAlpha(captured));
		}
		if((flags & 0x2000) != 0){
			final float scale = captured.toScaleX;
			view.setScaleX(scale);
		}
		if((flags & 0x4000) != 0){
			final float scale = captured.toScaleY;
			view.setScaleY(scale);
		}
		if((flags & 0x20000) != 0){
			view.setRotation(captured.toRotation);
		}
		if((flags & 0x40000) != 0){
			view.setRotationX(captured.toRotationX);
		}
		if((flags & 0x80000) != 0){
			view.setRotationY(captured.toRotationY);
		}
		if((flags & 0x8000) != 0){
			view.setTranslationX(captured.toTranslationX);
		}
		if((flags & 0x10000) != 0){
			view.setTranslationY(captured.toTranslationY);
		}

		// Zero-state params drop their property flags once applied, so the next bindStateAnim pass
		// captures current values into them again.
		if (captured.statesBitset == 0) captured.flags= 0;
		final SceneViewState sceneAndState= captured.activeStateAnim;

		// unlink the zero state from the view
		if(captured.statesBitset == 0 && sceneAndState != null){
			if(sceneAndState.stateParams == captured ){
				sceneAndState.stateParams= null;
				captured.activeStateAnim= null;
			}
		}
		// AnimEndListener views hear of the end after their final values are set.
		if(view instanceof AnimEndListener){
			final AnimEndListener listener= (AnimEndListener) view;
			listener.onAnimEnd();
		}
	}

	/**
	 * Per-view animator created by findStateAnimTag; it tweens one params object and applies that
	 * object's final values when it ends.
	 */
	public final static class StateAnimTransitionAnimator extends AnimationTicker {

		@Nullable StateAnimParams.CapturedStateAnimParams stateParams;
		@NonNull private SceneViewGroupHelper host;

		public StateAnimTransitionAnimator(@NonNull SceneViewGroupHelper host) {
			super(createInterpolator());
			this.host= host;
		}

		@Override
		protected final void onUpdate(double v) {
			final StateAnimParams.CapturedStateAnimParams params= this.stateParams;
			if(params != null){
				host.applyStateProgress((float) v, params);
			}
		}

		@Override
		protected final void onEnd(boolean converging) {
			final StateAnimParams.CapturedStateAnimParams params= this.stateParams;
			if(params != null){
				host.applyFinalStateNow(params);
			}
		}

	}

	final void applyFinalStateNow(
			StateAnimParams.CapturedStateAnimParams connectedParams) {
		applyFinalState(connectedParams);
	}

	@Override
	public final boolean bindViewOffsets(@NonNull View view, @Nullable int[] states, float minDurationInSec){
		StateAnimParams.CapturedStateAnimParams params;
		// Binds the best params for the states, cancelling or creating the view's own animator,
		// then starts it. Params without their own duration use minDurationInSec, or 1 s when that
		// is not positive, so 0.25 becomes 250 ms.
		StateAnimViewTag tag= findStateAnimTag(view, states, true);
		if(tag == null){
			return false;
		}
		StateAnimTransitionAnimator animator= tag.animator;
		if(animator != null){
			params= animator.stateParams;
			if(params != null){
				int durationMS= params.durationMS;
				if(durationMS <= 0){
					if(minDurationInSec <= 0) minDurationInSec= 1f;
					durationMS= (int) (minDurationInSec * 1000f);
				}
				animator.startDelayed(durationMS);
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean bindView(@NonNull View view, int states, float minDuration){
		// Wraps the single state in the shared two-slot scratch array, where the trailing 0 ends
		// the scan in statesToBitset.
		TMP_LOCATION[0]= states;
		TMP_LOCATION[1]= 0;
		return bindViewOffsets(view, TMP_LOCATION, minDuration);
	}

	private final static int[] TMP_LOCATION= new int[2];

	/**
	 * Binds the view's state anim params matching the given states
	 * @return the view's state anim tag, or null if there is no tag or no matching params
	 */
	@Nullable
	private StateAnimViewTag findStateAnimTag(@NonNull View view, @Nullable int[] states, boolean createAnimator){
		Object tag= view.getTag(R.id.sceneStateAnimsTag);
		StateAnimViewTag viewState;
		// Views without a StateAnimViewTag are logged and give null.
		if(!(tag instanceof StateAnimViewTag)){
			Log.e("SceneViewGroupHelper", "beginAnimViewToState bad tag=" + tag + " view=" + view);
			viewState= null;
		}else{
			viewState= (StateAnimViewTag) tag;

			// remove the view from the running state anims
			final ChildList activeStateParams= this.activeStateParams;
			// The view is taken out of the running group animation so its own animator is the only
			// one driving it; only the last entry for the view is removed.
			if(activeStateParams != null){
				int len= activeStateParams.size;
				CapturedStateAnimParams[] items= (CapturedStateAnimParams[]) activeStateParams.items;
				for(int i= len - 1; i >= 0; i--){
					if(items[i].view == view){
						activeStateParams.removeAt(i);
						break;
					}
				}
			}
			final StateAnimParams.CapturedStateAnimParams capturedStateParams= findStateParams(viewState, statesToBitset(states, true));
			if(capturedStateParams != null){
				final StateAnimParams.CapturedStateAnimParams lastStateParams= viewState.lastParams;
				// Going back to the base params reuses the duration of the state last entered, so
				// the way back takes as long as the way there.
				if(capturedStateParams == viewState.baseParams && lastStateParams != null){
					capturedStateParams.durationMS= lastStateParams.durationMS;
				}

				StateAnimTransitionAnimator animator= viewState.animator;
				// A running per-view animator is cancelled so its tween does not overwrite the new
				// from-values.
				if(animator != null){
					animator.cancel();
				}else if(createAnimator){
					animator= viewState.animator= new StateAnimTransitionAnimator(this);
				}

				viewState.lastParams= capturedStateParams;
				if(animator != null){
					animator.stateParams= capturedStateParams;
				}

				// From-values are captured from the view as it is now, even partway through an
				// animation.
				bindStateAnim(true, capturedStateParams);
			}else{
				viewState= null;
			}
		}
		
		return viewState;
	}

	@Override public final boolean bindViewOffsets(@NonNull View view, @Nullable int[] states){
		// Binds without creating an animator and applies the final values at once, since the
		// params just bound are now lastParams; returns true even when nothing was bound.
		StateAnimViewTag viewState= findStateAnimTag(view, states, false);
		if(viewState != null){
			StateAnimParams.CapturedStateAnimParams lastStateParams= viewState.lastParams;
			if(lastStateParams != null){
				applyFinalState(lastStateParams);
			}
		}
		return true;
	}

	// *******************************************************************
	// END ANIM
	// *******************************************************************

	public final static class SceneViewState {
		/**
		 * Scene params in effect for the view; every scene params object of the view shares this
		 * holder.
		 */
		CapturedSceneParams sceneParams;
		/**
		 * Active state-anim params or null; getSceneAlpha and isStateAnimBlocked read its alpha
		 * flag.
		 */
		StateAnimParams.CapturedStateAnimParams stateParams;
	}

	private int incrementScene(int scene, @NonNull ViewGroup parent, @NonNull ChildList newParams) {
		// Applies a scene instantly, without notifying listeners or capturing from-rects, then
		// puts the old state value back, so a transition in progress keeps its state; it returns
		// 1.
		final int beforeChange= state;
		state= 2;

		final int newParamsCount= newParams.size;
		if(scene != 0 && scene != R.id.sceneZeroTag){
			copyFlagsToZero(newParams, newParamsCount);
		}

		captureStates(true, newParams, newParamsCount, false, true, false);

		if(useStateAnims)linkSceneStates(newParams, newParamsCount);

		// Measured at the current size.
		measureAndLayout(parent, -1, -1);

		finishSceneChange(newParams, scene, false);
		state= beforeChange;
		if(pendingParams != null){
			pendingParams.clear();
		}
		return 1;
	}

	/**
	 * Instantly applies the scene to the added views (same scene), or to the whole viewGroup (scene change)
	 */
	@Override public boolean dispatchTouch(@NonNull ViewGroup viewGroup, int scene, boolean parentWasTouched, @Nullable ObjectList addedViews) {
		// Same scene with no parent change applies the scene only to the added views and their
		// subtrees; otherwise the whole group is collected and switched. Both apply instantly
		// through incrementScene, and then the last requested states are reapplied to the group
		// without animation.
		ChildList newParams= pendingParams;
		int result;
		if(!parentWasTouched && scene == currentScene){
			if(addedViews != null){
				if(newParams == null){
					newParams= pendingParams= new ChildList(true, 16, CapturedSceneParams.class);
				}
				final View[] items= (View[]) addedViews.items;
				final int length= addedViews.size;
				for(int i= 0; i < length; i++){
					View view= items[i];
					Object tag = view.getTag(scene);
					if (tag != null) {
						CapturedSceneParams captured = (CapturedSceneParams) tag;
						if ((captured.flags & 0x1000000) == 0) {
							newParams.add(captured);
						}
					}
					if(view instanceof ViewGroup){
						if(!(view instanceof Scene.SceneMarker)){
							if(!(view instanceof Flingable)){
								collectChildren(scene, newParams, (ViewGroup) view);
							}else if(!((Flingable) view).canFling()){
								collectChildren(scene, newParams, (ViewGroup) view);
							}
						}
					}
				}

				for(int i= 0; i < newParams.size; i++){
					CapturedSceneParams p= ((CapturedSceneParams[])newParams.items)[i];
					if(p == null) continue;
					final View view= p.view;
					if(view instanceof CapturedParamsListener){
						CapturedParamsListener listener= (CapturedParamsListener) view;
						// Listeners see the params before incrementScene applies them.
						listener.onStateChanged(p, scene, true);
					}
				}
				result= incrementScene(scene, viewGroup, newParams);
				for(int i= 0; i < newParams.size; i++){
					CapturedSceneParams p= ((CapturedSceneParams[])newParams.items)[i];
					if(p == null) continue;
					final View view= p.view;
					if(view instanceof CapturedParamsListener){
						CapturedParamsListener listener= (CapturedParamsListener) view;
						listener.onPositionChanged(p, true, scene, 0);
					}
				}
			}else{
				result= 0;
			}
		}else{
			if(newParams == null){
				pendingParams= newParams= new ChildList(true, 16, CapturedSceneParams.class);
			}
			newParams= collectSceneParams(scene, newParams, viewGroup);
			result= incrementScene(scene, viewGroup, newParams);
			// currentScene is set directly here, and previousScene is left as it was.
			currentScene= scene;
		}

		// Reapplies the states last requested through prepareStateAnim to the whole group without
		// capturing from-values, so views touched above pick up the current state.
		prepareStateAnim(stateAnimBits, true, viewGroup);
		final ChildList tempStateParams= (ChildList) Utils.nonNull(this.tempStateParams);
		applyStateList(tempStateParams);
		tempStateParams.clear();
		return result == 1;
	}

	// *******************************************************************
	// INNER CLASSES
	// *******************************************************************


	public final class SceneTransitionAnimator extends AnimationTicker {
		/**
		 * Extra range allowed past the clamped bound, passed to applyProgress with sceneId as the
		 * overshoot mode.
		 */
		float overshootRatio;
		@Nullable SceneAnimListener listener;
		int sceneId;
		float startValue, endValue3;
		boolean reverse;

		protected SceneTransitionAnimator() {
		}

		@Override
		protected final void onUpdate(double v) {
			// Progress combines the animator value with endValue3, the progress at the start, and
			// startValue, the target set by the direction.
			float offset= PowerList.lerpFloat((float) v, endValue3, startValue);
			applyProgress(offset, false, sceneId, overshootRatio);
		}

		/**
		 * Cancelling detaches the listener, so a cancelled run reports nothing from onEnd.
		 */
		@Override public final FrameAnimator cancel() {
			listener= null;
			return super.cancel();
		}

		@Override
		protected final void onEnd(boolean converging) {
			// onBackPressed treats its argument as justSnap, so a run started with inReverse true
			// ends by committing the to-state and one started with inReverse false ends by
			// reverting.
			boolean forward = !reverse;
			final int scene= currentScene;
			onBackPressed(forward);
			// finishing may have called cancel()
			if(listener != null){
				listener.onSceneTransitionAnimEnded(scene, forward, true);
				listener= null;
			}
		}
	}
	/**
	 * Per-view registry of state-anim params: baseParams is the zero state, params[0..size) are
	 * the registered states, lastParams is the one bound last and animator is the view's own
	 * animator.
	 */
	static final class StateAnimViewTag {
		int size;
		@Nullable StateAnimParams.CapturedStateAnimParams lastParams;
		@Nullable StateAnimTransitionAnimator animator;
		@NonNull StateAnimParams.CapturedStateAnimParams[] params= new StateAnimParams.CapturedStateAnimParams[4];
		@NonNull StateAnimParams.CapturedStateAnimParams baseParams;

		public StateAnimViewTag(@NonNull StateAnimParams.CapturedStateAnimParams baseParams) {
			this.baseParams= baseParams;
		}
	}

	public interface ViewBinder extends ParamsAnimListener{
	}

	/**
	 * Parent hook that measureAndLayout calls before its forced layout pass.
	 */
	public interface LayoutRequestListener{
		void requestLayout2();
	}

}
