package com.lanvobex.widget.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.lanvobex.audioplayer.R;
import com.lanvobex.milk.MilkSmallTextureView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.MessageBus;
import unnamed.StateBus;
import unnamed.UiUtils;

public class MilkFRS extends MilkSmallTextureView implements MessageBus.BusMessageListener {

	/**
	 * Clips the view to a rounded rectangle using cornerRadius from styled attribute 0.
	 */
	private static final ViewOutlineProvider roundOutlineProvider = new ViewOutlineProvider() {
		@Override public final void getOutline (final View view, Outline outline) {
			final MilkFRS frs=(MilkFRS)view;
			outline.setRoundRect(0, 0, frs.getWidth(), frs.getHeight(), frs.cornerRadius);
		}
	};

	/**
	 * NOOP replaces each bus once releaseSurface unsubscribes from it, so later subscribe or
	 * unsubscribe calls go nowhere.
	 */
	@NonNull private MessageBus primaryBus=MessageBus.NOOP;
	@NonNull private StateBus stateBus;
	@NonNull private MessageBus stateMsgBus;
	@NonNull private MessageBus secondaryBus;
	@NonNull private Activity activity;

	@Nullable private String fftShader;
	protected int cornerRadius;
	
	private boolean resumePending;
	private boolean renderEnabled; // Set while GLES rendering is posted as disabled.

	public MilkFRS (Context context) {
		this(context, null);
	}
	
	public MilkFRS (Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}
	
	public MilkFRS (Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

		final TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.MilkFRS, defStyle, defStyleRes);
		cornerRadius=a.getDimensionPixelSize(0, 0);
		
		String shader=a.getString(1);
		a.recycle();
		this.fftShader=shader != null ? shader : "internal://#fft2inv";

		primaryBus=MessageBus.MessageBusHelper.getBus(context, R.id.bus_primary);
		
		activity=UiUtils.requireActivity(context);

		secondaryBus=MessageBus.MessageBusHelper.getBus(context, R.id.bus_secondary);
		stateBus=StateBus.StateBusLookup.requireBus(context, R.id.bus_player);
		stateMsgBus=stateBus.getStateMsgBus();
	}

	@Override public void onAttachedToWindow () {
		super.onAttachedToWindow();
		primaryBus.subscribe(this);
		stateMsgBus.subscribe(this);
		destroy();
		
		if(UITypedPrefs.vis_frs_equ) {
			if(fftShader != null) {
				loadPreset(fftShader);
			}
			// The audio source and the stopRendering call are skipped when the activity is
			// finishing or destroyed.
			if(!activity.isFinishing() && !activity.isDestroyed()) {
				applyAudioSource();
				stopRendering();
			}
		}
	}

	private void applyAudioSource () {
		final long mediaFD=stateBus.getStateLong(R.id.state_ashmem_media_fd);
		// A zero descriptor means no source has been published, and it is left unapplied.
		if(mediaFD != 0) {
			setAshmemAudioSourceFD(mediaFD);
		}
	}

	@Override public final void releaseSurface () {
		// The bus subscriptions are dropped only when isReady() is false.
		if(!isReady()) {
			primaryBus.unsubscribe(this);
			primaryBus=MessageBus.NOOP;
			stateMsgBus.unsubscribe(this);
			stateMsgBus=MessageBus.NOOP;
		}
		super.releaseSurface();
	}
	
	@Override public final void stopRendering () {
		// The message is posted once until onResume clears the flag, while each call still reaches
		// super.stopRendering.
		if(!renderEnabled) {
			this.secondaryBus.postNow(this, R.id.c_disable_gles_rendering, 0, 1, null);
			
			renderEnabled=true;
		}
		super.stopRendering();
	}
	
	@Override public final void onResume () {
		super.onResume();
		if(renderEnabled) {
			this.secondaryBus.postNow(this, R.id.c_disable_gles_rendering, 0, 0, null);
			renderEnabled=false;
		}
	}

	@Override public void onBusMsg (MessageBus bus, int msgId, int intArg1, int intArg2, Object o) {
		switch(msgId) {
			case R.id.c_surface_have_new_audio_session_id: { applyAudioSource(); break; }
			// Rebuilds a long from intArg2 shifted into the upper 32 bits, OR'd with intArg1.
			case R.id.c_surface_set_new_audio_session_id_fd: { setAshmemAudioSourceFD((((long)intArg2) << 32) | intArg1); break; }
			
			case R.id.c_activity_resumed: {
				// A resume stops rendering only when a resume-pending message for the same
				// activity came first.
				if(o == activity && resumePending) {
					stopRendering();
					resumePending=false;
				}
				break;
			}
			case R.id.c_activity_resume_pending: {
				if(o == activity) {
					resumePending=true;
				}
				break;
			}
			case R.id.c_activity_stopped: {
				if(o == activity && !activity.isFinishing()) {
					stopRendering();
				}
				break;
			}
			case R.id.c_activity_resume_destroy: {
				if(o == activity) {
					resumePending=false;
					// Clears any pending resume and runs onResume, which posts argument 0 if the
					// flag was set.
					onResume();
				}
				break;
			}
			case R.id.c_activity_destroy: {
				if(o == activity) {
					releaseSurface();
				}
				break;
			}
		}
	}
}
