/*
 * Shows alert dialogs in a separate activity and routes their outcomes to listeners through a
 * message bus. A Builder writes the content into an Intent tagged with a serial, keeps the
 * listeners on itself, and holds an icon or custom view weakly in the shared caches under that
 * serial. The wrapper gets its DialogHost from the activity. AlertDialogDelegate launches the
 * dialog activity and stores the builder under its serial; on result messages it treats the
 * sub-channel as the serial to find the builder and run its listeners. Cleanup removes the serial
 * everywhere and releases the orientation lock taken at show.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.StringRes;
import android.view.View;

import com.lanvobex.widget.AlertDialogActivity;

import java.lang.ref.WeakReference;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class AlertDialogWrapper implements DialogInterface {
	/**
	 * Shared by all dialogs and keyed by builder serial. Entries hold weak references, so a cached
	 * icon or view is not kept alive by the cache alone. AlertDialogDelegate's cleanup removes the
	 * serial's entry from both caches.
	 */
	public static SparseStateCache iconCache = new SparseStateCache(),
	viewCache = new SparseStateCache();
	
	/**
	 * Source of builder serials: each Builder takes the current value and then increments it, so
	 * the first builder gets 1 and the next gets 2. Because it is static, serials are distinct
	 * across all dialogs in the process.
	 */
	protected static int nextSerial = 1;
	
	private Context context;
	
	@NonNull
	final Builder builder;
	
	@NonNull
	protected DialogHost host;
	
	/**
	 * The activity behind the context must implement DialogHostProvider and return a non-null
	 * host; otherwise a RuntimeException is thrown, so a wrapper cannot exist without a host.
	 */
	AlertDialogWrapper(Context context, @NonNull Builder builder) {
		this.context = context;
		this.builder = builder;

		Activity activity = Utils.requireActivity(this.context);
		final DialogHost host = activity instanceof AlertDialogWrapper.DialogHostProvider ? ((AlertDialogWrapper.DialogHostProvider)activity).getHost(): null;
		if(host == null) throw new RuntimeException("no AlertDialogSupport in activity=" + activity);

		this.host = host;
	}

	/**
	 * Hands the wrapper to the host, and AlertDialogDelegate then starts the dialog activity.
	 * Listeners fire later from bus messages, not from this call.
	 */
	public final void show() {
		host.showDialog(this);
	}

	/**
	 * Runs no listener directly. AlertDialogDelegate's onCancel posts an item-action message on
	 * channel 1 with this serial, and the cancel listener runs only from the dialog-result
	 * handler.
	 */
	@Override
	public final void cancel() {
		host.onCancel(this);
	}

	@Override
	public final void dismiss() {
		host.onDismiss(this);
	}

	public final void setTitle(int titleId) {
		setTitle(context.getString(titleId));
	}

	/**
	 * Unlike Builder.setTitle, which writes into the launch intent, this posts the title on the
	 * bus as an item-action message on channel 6, with the builder's serial as sub-channel.
	 */
	public final void setTitle(String title) {
		host.getDialog().postNow(this, R.id.msg_dialog_item_action, 6, builder.serial, title); 
	}

	public final void setMessage(int messageId) {
		setMessage(context.getString(messageId));
	}

	/**
	 * Same route as setTitle(String), but on channel 8.
	 */
	public final void setMessage(String message) {
		host.getDialog().postNow(this, R.id.msg_dialog_item_action, 8, builder.serial, message); 
	}
	
	/**
	 * Listeners cannot be put in an Intent, so they stay on the builder. The builder is what
	 * AlertDialogDelegate stores per serial and looks up when results arrive.
	 */
	public static final class Builder {
		public Context context;
		public Intent intent;

		public int serial;

		public DialogInterface.OnClickListener itemsListener;
		DialogInterface.OnClickListener positiveListener;
		public DialogInterface.OnClickListener negativeListener;
		public DialogInterface.OnClickListener neutralListener;
		DialogInterface.OnCancelListener onCancelListener;
		public DialogInterface.OnDismissListener onDismissListener;
		/**
		 * Set by create() and nulled in cleanupDialog after the dismiss listener has run. It is
		 * the DialogInterface passed to every listener.
		 */
		@Nullable AlertDialogWrapper dialog;
		
		/**
		 * The serial goes into the intent as EXTRA_SERIAL and also keys pendingDialogs and both
		 * caches, which ties results and cached objects back to this builder. The intent targets
		 * the dialog activity class inside the caller's own package.
		 */
		public Builder(Activity activity) {
			this.context = activity;

			Intent intent = new Intent();
			intent.setComponent(new ComponentName(activity.getPackageName(), AlertDialogActivity.class.getName()));
			this.intent = intent;

			int serial = nextSerial;
			nextSerial = serial + 1;
			this.serial = serial;
			intent.putExtra("EXTRA_SERIAL", serial);
		}
		
		public final Builder setTitle(@StringRes int title) {
			intent.putExtra("EXTRA_TITLE", context.getText(title));
			return this;
		}

		public final Builder setTitle(CharSequence title) {
			intent.putExtra("EXTRA_TITLE", title);
			return this;
		}

		public final Builder setMessage(@StringRes int message) {
			intent.putExtra("EXTRA_MESSAGE", context.getText(message));
			return this;
		}

		public final Builder setMessage(CharSequence message) {
			intent.putExtra("EXTRA_MESSAGE", message);
			return this;
		}
		
		/**
		 * A Drawable cannot travel in an Intent, so it is cached weakly under this serial and the
		 * intent carries only a flag.
		 */
		public final Builder setIcon(Drawable drawable) {
			iconCache.put(serial, new WeakReference<>(drawable));
			intent.putExtra("EXTRA_HAS_WEAK_MAP_ICON", true);
			return this;
		}

		public final Builder setPositiveButton(@StringRes int button, DialogInterface.OnClickListener listener) {
			intent.putExtra("EXTRA_POSITIVE_BUTTON", context.getText(button));
			positiveListener = listener;
			return this;
		}

		public final Builder setPositiveButton(CharSequence button, DialogInterface.OnClickListener listener) {
			intent.putExtra("EXTRA_POSITIVE_BUTTON", button);
			positiveListener = listener;
			return this;
		}

		public final Builder setNegativeButton(@StringRes int button, DialogInterface.OnClickListener listener) {
			intent.putExtra("EXTRA_NEGATIVE_BUTTON", context.getText(button));
			negativeListener = listener;
			return this;
		}
		
		/**
		 * Item clicks come back through itemsListener, with the clicked index as an Integer
		 * payload on channel 4 of the result handler.
		 */
		public final Builder setSingleChoiceItems(@NonNull CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
			intent.putExtra("EXTRA_ITEMS", items);
			itemsListener = listener;
			intent.putExtra("EXTRA_CHECKED_ITEM", checkedItem);
			intent.putExtra("EXTRA_IS_SINGLE_CHOICE", true);
			return this;
		}

		/**
		 * A View cannot travel in an Intent either, so it is cached weakly under the serial with
		 * only a flag in the intent. Passing null drops the cached entry.
		 */
		public final Builder setCustomView(View view) {
			if(view != null) {
				viewCache.put(serial, new WeakReference<>(view));
				intent.putExtra("EXTRA_HAS_WEAK_MAP_VIEW", true);
			} else {
				viewCache.remove(serial);
			}
			return this;
		}

		public final Builder setDismissOnPositive() {
			intent.putExtra("EXTRA_DISMISS_ON_POSITIVE", false);
			return this;
		}

		/**
		 * Records the new wrapper on the builder so that host callbacks can pass it to listeners.
		 * Each call makes a fresh wrapper and replaces the previous reference.
		 */
		public final AlertDialogWrapper create() {
			AlertDialogWrapper dialog = new AlertDialogWrapper(context, this);
			this.dialog = dialog;
			return dialog;
		}

		public final AlertDialogWrapper show() {
			AlertDialogWrapper dialog = create();
			dialog.show();
			return dialog;
		}
	}

  /**
   * Host held by an activity. It subscribes to the app bus when constructed and keeps each shown
   * builder by serial until cleanup. The activity must also implement
   * OrientationLock.OrientationLockProvider, because showDialog and cleanupDialog cast to it.
   */
  public static final class AlertDialogDelegate implements MessageBus.BusMessageListener, AlertDialogWrapper.DialogHost {
		@NonNull
		final MessageBus dialog;

		@NonNull
		private final Activity activity;
				
		/**
		 * Maps serial to Builder for every dialog that has been shown and not yet cleaned up.
		 */
		private SparseStateCache pendingDialogs = new SparseStateCache();
	
		public AlertDialogDelegate(@NonNull Activity activity) {
			this.activity = activity;
			dialog = MessageBus.MessageBusHelper.getBus(this.activity, R.id.bus_app);
			dialog.subscribe(this);
		}
		
		@Override
		public final MessageBus getDialog() {
			return this.dialog;
		}
		
		/**
		 * Runs the dismiss listener first, while builder.dialog still holds the wrapper, and then
		 * drops every per-serial entry. It releases the orientation lock taken in showDialog, so
		 * each lock is matched by one unlock as long as each dialog is cleaned up once.
		 */
		private void cleanupDialog(@NonNull Builder builder) {
			if(builder.onDismissListener != null) {
				builder.onDismissListener.onDismiss(builder.dialog);
			}
			builder.dialog = null;
			pendingDialogs.remove(builder.serial);
			iconCache.remove(builder.serial);
			viewCache.remove(builder.serial);
			((OrientationLock.OrientationLockProvider) this.activity).getOrientationLock().unlock();
		}

		/**
		 * The builder is stored under its serial before the activity is launched, so result
		 * messages for it can find it.
		 */
		@Override
		public final void showDialog(@NonNull AlertDialogWrapper dialog) {
			((OrientationLock.OrientationLockProvider) this.activity).getOrientationLock().lock();
			Builder builder = dialog.builder;
			Intent intent = builder.intent;
			this.pendingDialogs.put(builder.serial, builder);
			activity.startActivityForResult(intent, 4000);
		}

		/*****************************************************************
		 * BusMessageListener methods
		 *****************************************************************/
		@Override
		public final void onBusMsg(MessageBus source, int msg, int ch, int subChannel, Object payload) {
			switch(msg) {
				case R.id.msg_activity_act__on_activity_result:
					// Acts only when the payload is this delegate's activity. It then ends the bus
					// subscription and cleans up every pending dialog, first posting channel 3 for
					// each one that still has a wrapper.
					if(payload == activity) {
						this.dialog.unsubscribe(this);

						SparseStateCache.Snapshot snapshot;
						SparseStateCache pendingDialogs = this.pendingDialogs;
						// The loop walks a Snapshot rather than the cache itself, while
						// cleanupDialog removes entries from the cache. The two Snapshot objects
						// are created on first use and alternate: the one not marked active is
						// cleared, marked active and used, and the other is marked inactive.
						if(pendingDialogs.primarySnapshot == null) {
							pendingDialogs.primarySnapshot = pendingDialogs.new Snapshot();
							pendingDialogs.secondarySnapshot = pendingDialogs.new Snapshot();
						}
						if(!pendingDialogs.primarySnapshot.active) {
							pendingDialogs.primarySnapshot.clear();
							pendingDialogs.primarySnapshot.active = true;
							pendingDialogs.secondarySnapshot.active = false;
							snapshot = pendingDialogs.primarySnapshot;
						} else {
							pendingDialogs.secondarySnapshot.clear();
							pendingDialogs.secondarySnapshot.active = true;
							pendingDialogs.primarySnapshot.active = false;
							snapshot = pendingDialogs.secondarySnapshot;
						}
						for(Builder builder : (Iterable<Builder>) snapshot) {
							if(builder != null) {
								if(builder.dialog != null) {
									dialog.postNow(this, R.id.msg_dialog_item_action, 3, builder.dialog.builder.serial, null);
								}
								cleanupDialog(builder);
							}
						}
						// Clears whatever remains, including null entries that the loop skipped.
						this.pendingDialogs.clear();
					}
					break;
				case R.id.msg_dialog_activity_result: {
					// The sub-channel is the serial, and results for serials that are not pending
					// are ignored. Channels 1 and 2 end the dialog, with 1 running the cancel
					// listener first. The button constants and channel 4 only run listeners and
					// leave the dialog pending.
					Builder builder = (Builder)pendingDialogs.get(subChannel);
	
					if(builder != null) {
						switch(ch) {
							case 2:
								cleanupDialog(builder);
								break;
	
							case 1:
								if(builder.onCancelListener != null) {
									builder.onCancelListener.onCancel(builder.dialog);
								}
								cleanupDialog(builder);
								break;
	
							// Android's BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL are
							// -1, -2 and -3, so they cannot collide with channels 1, 2 and 4. The
							// constant is passed to the listener as its which argument.
							case DialogInterface.BUTTON_POSITIVE:
								if(builder.positiveListener != null) {
									builder.positiveListener.onClick(builder.dialog, ch);
								}
								break;
	
							case DialogInterface.BUTTON_NEGATIVE:
								if(builder.negativeListener != null) {
									builder.negativeListener.onClick(builder.dialog, ch);
								}
								break;
	
							case DialogInterface.BUTTON_NEUTRAL:
								if(builder.neutralListener != null) {
									builder.neutralListener.onClick(builder.dialog, ch);
								}
								break;
	
							case 4:
								// The clicked index must arrive as an Integer payload; any other
								// payload is dropped.
								if(builder.itemsListener != null && payload instanceof Integer) {
									builder.itemsListener.onClick(builder.dialog, ((Integer)payload).intValue());
								}
								break;
							
						}
					}
					break;
				}
			}
		}
	
		/*****************************************************************
		 * DialogHost methods
		 *****************************************************************/
		@Override public final void onCancel(@NonNull AlertDialogWrapper dialog) {
			// Posts on channel 1 with the serial as sub-channel; it neither runs listeners nor
			// cleans up here.
			this.dialog.postNow(this, R.id.msg_dialog_item_action, 1, dialog.builder.serial, null);
		}

		@Override public final void onDismiss(@NonNull AlertDialogWrapper dialog) {
			// Posts on channel 2 with the serial as sub-channel; cleanup happens only when the
			// result handler sees channel 2.
			this.dialog.postNow(this, R.id.msg_dialog_item_action, 2, dialog.builder.serial, null);
		}
	}

	public interface DialogHost {
		@NonNull MessageBus getDialog();

		void onCancel(@NonNull AlertDialogWrapper dialog);

		void onDismiss(@NonNull AlertDialogWrapper dialog);

		void showDialog(@NonNull AlertDialogWrapper dialog);
	}

	/**
	 * May return null, in which case the wrapper constructor throws.
	 */
	public interface DialogHostProvider {
		@Nullable
		public DialogHost getHost();
	}

}
