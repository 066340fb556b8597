package com.lanvobex.audioplayer.widgetpackcommon;

/**
 * Sets its layout through a field rather than an override; reports type "kg4x1".
 */
public class WidgetKg4x1Provider extends Widget4x1Provider {
	/** Its own widgets' ids: the plain 4x1's queue would rebuild them with its layout */
	private static final unnamed.IntArraySet QUEUE_STATE = new unnamed.IntArraySet(false, 2);

	@Override
	protected final unnamed.IntArraySet getQueueState() {
		return QUEUE_STATE;
	}

	public WidgetKg4x1Provider() {
		activityClass = WidgetKg4x1Configure.class;
		layoutId = R.layout.X;
	}

	@Override
	public final String getProviderName() {
		return "kg4x1";
	}
}
