/*
 * Shows text whose behaviour comes from a DSPInfoHelper, built by reflection from a class name
 * given in a styled attribute. On attach, the view subscribes the helper to the DSP and player
 * state buses and runs its update. On detach, it unsubscribes the helper and puts EMPTY
 * placeholders in the bus fields. Both steps are skipped while the view is only temporarily
 * detached. During layout, the view builds a background drawable once, for a view found through
 * its parent, and reruns the helper's layout after text or bounds change. Link clicks send
 * commands on the data or app command bus.
 */
package com.lanvobex.widget.player;

import common.OnLinkClickListener;
import common.LinkInfo;
import common.StyleableAttrs;
import common.TextBackgroundDrawable;
import common.BusBase;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.widget.DSPInfoHelper;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;
import com.lanvobex.widget.app.BasePowerWidgetApplication;

import java.lang.reflect.InvocationTargetException;

public class InfoTextView extends TextView implements OnLinkClickListener {
	/**
	 * Set once in the constructor. The helper also holds the bus references, the background
	 * settings and the pending-layout flag that the callbacks below read and write.
	 */
	public final DSPInfoHelper dspHelper;

	public InfoTextView(Context context){
		this(context, null, 0, 0);
	}

	public InfoTextView(Context context, AttributeSet attrs){
		this(context, attrs, 0, 0);
	}

	public InfoTextView(Context context, AttributeSet attrs, int defStyleAttr){
		this(context, attrs, defStyleAttr, 0);
	}

	public InfoTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
		DSPInfoHelper helper;

		// Only index 0 of the styleable array is read: the helper's class name.
		final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.InfoTextView, defStyleAttr, defStyleRes);
		final String infoTextHelper = a.getString(0);
		a.recycle();
		// A missing or empty name makes construction fail, so dspHelper is never left unset once
		// the constructor returns.
		if(TUtils.isEmpty(infoTextHelper)){
			throw new IllegalArgumentException("InfoTextHelper");
		}
		String c = infoTextHelper;
		if(infoTextHelper.charAt(0) == '.'){
			// Relative helper class names resolve against the app package; the application must be a BasePowerWidgetApplication
			((BasePowerWidgetApplication) context.getApplicationContext()).getClass();
			// For example, ".a.B" becomes "com.lanvobex.audioplayer.a.B". Names without a leading
			// dot are used as given.
			c = "com.lanvobex.audioplayer".concat(infoTextHelper);
		}
		try {
			// The class needs a public constructor taking (Context, AttributeSet, TextView). Any
			// reflective failure is rethrown as IllegalArgumentException with the cause attached.
			helper = (DSPInfoHelper) Class.forName(c).getConstructor(Context.class, AttributeSet.class, TextView.class).newInstance(context, attrs, this);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InstantiationException | InvocationTargetException e){
			throw new IllegalArgumentException("InfoTextHelper", e);
		}
		this.dspHelper = helper;
	}

	@Override public final void onAttachedToWindow(){
		super.onAttachedToWindow();

		final DSPInfoHelper helper = dspHelper;
		// A reattach after a temporary detach keeps the existing subscriptions, so the helper is
		// not subscribed twice.
		if(!helper.temporarilyDetached){
			final Context context = getContext();
			(helper.dspMsgBus = (helper.dspStateBus = StateBusHelper.fromContextMainThOrThrow(context, R.id.bus_dsp)).getStateMsgBus())
				.subscribe(helper);
			(helper.playerMsgBus = (helper.playerStateBus = StateBusHelper.fromContextMainThOrThrow(context, R.id.bus_player)).getStateMsgBus())
				.subscribe(helper);
			// Runs only after all four bus fields are assigned.
			helper.update(false);
		}
	}

	@Override public final void onDetachedFromWindow(){
		final DSPInfoHelper helper = dspHelper;
		// Called on every detach, including temporary ones, unlike the unsubscribe steps below.
		helper.onViewDetached();
		if(!helper.temporarilyDetached){
			helper.dspMsgBus.unsubscribe(helper);
			// Each bus is unsubscribed before its field is overwritten. EMPTY placeholders replace
			// the buses instead of null, so later calls through these fields still have an object.
			final BusBase emptyBus = (BusBase) (helper.dspMsgBus = MsgBus.EMPTY);
			helper.playerMsgBus.unsubscribe(helper);
			helper.playerStateBus = helper.dspStateBus = StateBus.EMPTY;
			helper.playerMsgBus = emptyBus;
			// With the drawable cleared, the next onLayout builds a new one, as long as the
			// background view id is still set.
			if(helper.backgroundDrawable != null){
				helper.backgroundDrawable = null;
			}
		}
		super.onDetachedFromWindow();
	}

	@Override public final void onFinishTemporaryDetach(){
		super.onFinishTemporaryDetach();
		// Read by onAttachedToWindow and onDetachedFromWindow to decide whether to resubscribe or
		// unsubscribe.
		dspHelper.temporarilyDetached = false;
	}

	@Override public final void onStartTemporaryDetach(){
		super.onStartTemporaryDetach();
		dspHelper.temporarilyDetached = true;
	}

	@Override public final void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override public final void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
		final DSPInfoHelper helper = dspHelper;
		// Lazily sets up the background drawable on the view with the configured id, looked up once
		if(helper.backgroundDrawable == null && helper.backgroundViewId != -1){
			// The parent is cast to ViewGroup, so this view must sit inside one.
			final View view = ((ViewGroup) helper.textView.getParent()).findViewById(helper.backgroundViewId);
			// The id is cleared when the view is not found, so a missing view is never looked up
			// again.
			if(view == null){
				helper.backgroundViewId = -1;
			}else{
				final TextBackgroundDrawable drawable = new TextBackgroundDrawable(helper.backgroundConfig);
				helper.backgroundDrawable = drawable;
				drawable.cornerRadius = helper.backgroundCornerRadius;
				final int fillColor = helper.backgroundFillColor;
				final int strokeColor = helper.backgroundStrokeColor;
				final int strokeWidth = helper.backgroundStrokeWidth;
				drawable.paddingLeft = helper.backgroundPaddingLeft;
				drawable.paddingTop = helper.backgroundPaddingTop;
				drawable.paddingRight = helper.backgroundPaddingRight;
				drawable.paddingBottom = helper.backgroundPaddingBottom;
				// A fill colour of 0 gives no fill paint. A stroke needs both a positive width and
				// a nonzero colour: for example, width 2 with colour 0 draws no stroke.
				if(fillColor != 0){
					(drawable.fillPaint = new Paint()).setStyle(Paint.Style.FILL);
					drawable.fillPaint.setAntiAlias(true);
					drawable.fillPaint.setColor(fillColor);
				}else{
					drawable.fillPaint = null;
				}
				if(strokeWidth > 0 && strokeColor != 0){
					(drawable.strokePaint = new Paint()).setStyle(Paint.Style.STROKE);
					drawable.strokePaint.setStrokeWidth(strokeWidth);
					drawable.strokePaint.setAntiAlias(true);
					drawable.strokePaint.setColor(strokeColor);
				}else{
					drawable.strokePaint = null;
				}
				view.setBackground(helper.backgroundDrawable);
			}
		}
		// The helper's layout is rerun only when onTextChanged has set layoutPending or the layout
		// bounds changed.
		if(!helper.layoutPending && !changed){
			return;
		}
		helper.updateLayout();
	}

	@Override public final void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter){
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		final DSPInfoHelper dspHelper = this.dspHelper;
		// Can be called from the super constructor, before dspHelper is set
		if(dspHelper != null){
			// Once a background drawable exists, a text change updates the layout at once. Before
			// that, the update waits for the next onLayout.
			if(dspHelper.backgroundDrawable != null){
				dspHelper.updateLayout();
				return;
			}
			dspHelper.layoutPending = true;
		}
	}

	// OnLinkClickListener

	@Override public final void onLinkClicked(LinkInfo info){
		final DSPInfoHelper helper = dspHelper;
		final Context context = helper.textView.getContext();
		// A link whose extras hold true for "__analysis" sends the info-tags command with argument
		// 1. Any other link opens the app settings and passes the link's extras along.
		if(info.extras.getBoolean("__analysis")){
			MsgBusHelper.fromContextOrNoop(context, R.id.bus_data_cmd).send(helper, R.id.cmd_data_info_tags, 1, 0, null);
			return;
		}
		MsgBusHelper.fromContextOrNoop(context, R.id.bus_app_cmd).send(helper, R.id.cmd_app_open_settings, 0, 0, info.extras);
	}

}
