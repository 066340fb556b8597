/*
 * Keeps a text view's label in sync with named states on a state bus. The constructor reads XML
 * attributes: up to six state ids to watch, the bus id, the label and icon states, a format
 * pattern, a hide state and flags. It throws if the bus id or label id is missing. attach() looks
 * up the bus, subscribes to its message bus when any state ids were given, and refreshes the text;
 * each later bus message matching a watched id refreshes it again. Scene callbacks pause
 * refreshing while the hide state is active and replay one deferred refresh on leaving it.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastTextView;
import com.lanvobex.widget.SceneParams;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class StateViewBinder implements MessageBus.BusMessageListener, Scene.CapturedParamsListener {
	@NonNull
	protected View view;
	@NonNull
	public MessageBus msgBus = MessageBus.NOOP;
	@NonNull
	public StateBus stateStore = StateBus.NULL;

	/**
	 * Six slots match the six attribute cases that append to this array; each attribute index
	 * occurs at most once, so it cannot overflow.
	 */
	private int[] stateIds = new int[6];
	private int stateIdCount;
	public boolean attached;
	@Nullable
	private String formatPattern;
	private int iconStateId;
	private int labelStateId;
	private int stateBusId;
	private boolean useCurrentText;
	private int hideStateId;
	private String initialText;
	private boolean paused;
	private boolean pendingRefresh;
	private boolean alwaysHide;

	public StateViewBinder(Context context, AttributeSet attrs, @NonNull View view) {
		this.view = view;

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IIll, 0, 0);
		for(int i = 0, count = a.getIndexCount(); i < count; i++) {
			final int attr = a.getIndex(i);
			// attribute indices within R.styleable.IIll
			switch(attr) {
				case 0:
					stateIds[stateIdCount++] = a.getResourceId(attr, 0);
					break;
				case 1:
					stateBusId = a.getResourceId(attr, 0);
					break;
				case 2:
					stateIds[stateIdCount++] = a.getResourceId(attr, 0);
					break;
				case 3:
					stateIds[stateIdCount++] = a.getResourceId(attr, 0);
					break;
				case 4:
					stateIds[stateIdCount++] = a.getResourceId(attr, 0);
					break;
				case 5:
					stateIds[stateIdCount++] = a.getResourceId(attr, 0);
					break;
				case 6:
					stateIds[stateIdCount++] = a.getResourceId(attr, 0);
					break;

				case 7:
					labelStateId = a.getResourceId(attr, 0);
					break;
				case 8:
					formatPattern = a.getString(attr);
					break;
				case 9:
					iconStateId = a.getResourceId(attr, 0);
					break;
				case 10:
					// Defaults to -1 when the attribute holds no resource.
					hideStateId = a.getResourceId(attr, -1);
					break;
				case 11:
					// The view's text at inflation time is saved and shown whenever the label
					// state has no name.
					final boolean prevTextOnInvalid = a.getBoolean(attr, false);
					if(prevTextOnInvalid) {
						useCurrentText = true;
						final View v = this.view;
						String s = null;
						if(v instanceof FastTextView) {
							s = ((FastTextView)v).getText();
						} else if(v instanceof TextView) {
							final CharSequence cs = ((TextView)v).getText();
							s = cs != null ? cs.toString() : null;
						}
						initialText = s;
					}
					break;

				case 12:
					alwaysHide = a.getBoolean(attr, false);
					break;
			}
		}
		if(stateBusId == 0) {
			throw new IllegalArgumentException("bad stateBusId=" + stateBusId);
		}
		if(labelStateId == 0) {
			throw new IllegalArgumentException("bad labelStateId=" + labelStateId);
		}
		a.recycle();
	}

	public final void attach(View v) {
		if(!attached) {
			// The bus is resolved from the attached view's context rather than in the constructor.
			stateStore = StateBus.StateBusLookup.requireBus(v.getContext(), stateBusId);
			if(stateIdCount != 0) {
				msgBus = stateStore.getStateMsgBus();
				msgBus.subscribe(this);
			}
			refreshText();
		}
	}

	private void refreshText() {
		// While paused, only a flag is set, so several state changes collapse into one refresh
		// when the scene resumes.
		if(paused) {
			pendingRefresh = true;
		} else {
			String text = stateStore.getStateName(labelStateId);
			if(UiUtils.isNullOrEmpty(text) && useCurrentText) {
				text = initialText;
			}
			// Only non-empty text goes through the format pattern; empty or null text is set as
			// is.
			if(formatPattern != null && text != null && text.length() > 0) {
				text = UiUtils.formatOne(formatPattern, text);
			}
			// Without an icon state, drawable index 0 is used.
			final int index = iconStateId != 0 ? stateStore.getStateIndex(iconStateId) : 0;
			final View view = this.view;
			if(view instanceof FastTextView) {
				FastTextView fastTextView = (FastTextView)view;
				fastTextView.setDrawable(index);
				fastTextView.setText(text);
			} else if(view instanceof TextView) {
				((TextView)view).setText(text);
			}
		}
	}

	@Override
	public final void onStateChanged(SceneParams.CapturedSceneParams params, int ofPid, boolean isStable) {
		// Pauses when a scene reports the hide state, or on any state change when alwaysHide is
		// set.
		if(ofPid == hideStateId || alwaysHide) {
			paused = true;
		}
	}

	@Override
	public final void onPositionChanged(SceneParams.CapturedSceneParams params, boolean forward, int prevPid, int currentPid) {
		// Example: with hideStateId 3, moving forward from pid 3 stays paused. Moving forward from
		// any other pid, or backward from pid 3, resumes and runs the deferred refresh.
		if(alwaysHide || (forward ? prevPid != hideStateId : prevPid == hideStateId)) {
			paused = false;
			if(pendingRefresh) {
				pendingRefresh = false;
				refreshText();
			}
		}
	}

	@Override
	public final void onBusMsg(MessageBus msgBus, int msg, int arg1, int arg2, Object obj) {
		final int count = this.stateIdCount;
		final int[] stateIds = this.stateIds;
		for(int i = 0; i < count; i++) {
			// The loop stops at the first match, so one message causes at most one refresh.
			if(msg == stateIds[i]) {
				refreshText();
				break;
			}
		}
	}
}
