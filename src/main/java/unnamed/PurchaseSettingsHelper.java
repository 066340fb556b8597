/*
 * Shows, hides and rewires the purchase and license entries of a preference screen according to
 * the full-version flag and the license values stored in the application's shared preferences. A
 * local broadcast is registered in the constructor and dropped in onDestroy. When it arrives it
 * posts refreshRunnable, which reruns refreshPreferences. That method caches each entry in a field
 * the first time it is found, so the entry can be added back after a removal. A future license end
 * time schedules checkRunnable, which calls updateLicenseTimer; each wait is capped at 50 seconds,
 * so the status keeps being rechecked until that time passes. The busy flag is set while the
 * license status entry is animated away and cleared by resetBusyRunnable, and while it is set
 * neither method touches that entry.
 */
package unnamed;

import common.AppConfig;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.TextAlertDialogActivity;
import com.lanvobex.audioplayer.preference.LicenseStatusPreference;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import java.util.Locale;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Settings helper handling the purchase and license status preferences.
 */
public abstract class PurchaseSettingsHelper extends SettingsHelperBase {

	/**
	 * Entries cached on first lookup so they can be re-added after refreshPreferences has removed
	 * them from the screen; each stays null until found.
	 */
	Preference licenseVerifiedPref;
	Preference buyStubPref;
	Preference buyOtherStubPref;
	Preference alreadyPurchasedPref;

	/**
	 * Icon selector passed to getIconForType; refreshPreferences sets it to 1 before each use.
	 */
	int iconType;
	/**
	 * True while the license status entry is being removed; set in updateLicenseTimer and cleared
	 * by resetBusyRunnable once the removal has finished.
	 */
	boolean busy;
	LicenseStatusPreference licenseStatusPref;
	
	/**
	 * Reacts to the activation broadcast by posting a refresh 20 ms later on the main handler,
	 * instead of refreshing inside onReceive.
	 */
	private BroadcastReceiver activationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getIntExtra("res", Application.defaultResCode);
			mainHandler.postDelayed(refreshRunnable, 20);
		}
	};
	
	public PurchaseSettingsHelper(@NonNull SettingsActivity settingsActivity, @NonNull PreferenceHost host,
			int prefsRes, @Nullable Bundle savedInstanceState) {
		super(settingsActivity, host, prefsRes, savedInstanceState);	
		// Registered for the helper's whole lifetime, so onDestroy must unregister it or the
		// manager keeps holding this helper.
		LocalBroadcastManager.getInstance(settingsActivity).registerReceiver(activationReceiver, new IntentFilter("com.lanvobex.audioplayer.action.P"));

	}

	@Override
	public final void onDestroy() {
		final LocalBroadcastManager instance = LocalBroadcastManager.getInstance(settingsActivity);
		// Wrapped so that any exception from unregistering cannot keep super.onDestroy from
		// running.
		try {
			instance.unregisterReceiver(activationReceiver);
		} catch(Exception ignored) {
		}
		super.onDestroy();
	}
	
	/**
	 * resId is passed on as the type for getIconForType, so only 1 and 2 yield an icon; any other
	 * value leaves the current icon in place.
	 */
	protected final void setPreferenceIcon(Preference pref, int resId) {
		Drawable icon = getIconForType(resId);
		if(icon != null) {
			pref.setIcon(icon);
		}
	}

	/**
	 * Type 1 gives the application icon of the installed package com.android.vending, and type 2
	 * gives a bundled drawable; either one is wrapped in ScaledDrawable. The method returns null
	 * for other types or when loading fails, for example when getApplicationIcon throws because
	 * the package is not installed, and the error is logged.
	 */
	private Drawable getIconForType(int type) {
		ScaledDrawable res = null;
		final PackageManager pm = settingsActivity.getPackageManager();
		try {
			Drawable icon = null;
			switch(type) {
				case 1: {
					icon = pm.getApplicationIcon("com.android.vending");
					break;
				}
				case 2: {
					icon = settingsActivity.getResources().getDrawable(R.drawable.download_to_phone_new);
					break;
				}
			}
			if(icon != null) { // Scale if found, otherwise return null
				res = new ScaledDrawable(icon);
			}
		} catch(Throwable t) {
			Log.e("SettingsHelperPurchase", "", t);
		}
		return res;
	}
	
	
	/**
	 * Rebuilds the purchase, license-verified and license-status entries from
	 * Application.isFullVersion() and the stored license values. Each entry is looked up on every call,
	 * so a later call can put back what an earlier call removed.
	 */
	protected final void refreshPreferences() {
		// Reads from the application-wide preferences, not the screen's default store.
		final SharedPreferences prefs = ((Application) settingsActivity.getApplication()).prefs;
		
		// These lookups run on every call. A null result together with a non-null cached field
		// means the entry was removed earlier and may need re-adding.
		final Preference prevPref = preferenceScreen.findPreference("buy_stub");
		if(buyStubPref == null) {
			buyStubPref = prevPref;
		}
		final Preference secondPref = preferenceScreen.findPreference("buy_other_stub");
		if(buyOtherStubPref == null) {
			buyOtherStubPref = secondPref;
		}
		final Preference purchasedPref = preferenceScreen.findPreference("already_purchased");
		if(alreadyPurchasedPref == null) {
			alreadyPurchasedPref = purchasedPref;
		}
		// buy_stub decides whether this screen carries purchase entries at all.
		if(buyStubPref != null) { // Skip if the preferences were not found
			if(Application.isFullVersion()) { // Remove the "stub" preferences when purchased
				if(prevPref != null) {
					preferenceScreen.removePreference(prevPref);
				}
				if(secondPref != null) {
					preferenceScreen.removePreference(secondPref);
				}
				if(purchasedPref != null) {
					preferenceScreen.removePreference(purchasedPref);
				}
			} else {
				// buy_stub missing from the screen means an earlier full-version pass removed all
				// three entries, so they are put back at the top in order 0, 1, 2.
				if(prevPref == null) {
					buyStubPref.setOrder(0);
					preferenceScreen.addPreference(buyStubPref);
					buyOtherStubPref.setOrder(1);
					preferenceScreen.addPreference(buyOtherStubPref);
					alreadyPurchasedPref.setOrder(2);
					preferenceScreen.addPreference(alreadyPurchasedPref);
				}
				// Type 1 selects the package icon in getIconForType and the default branch of the
				// switch below.
				iconType = 1;
				switch(iconType) {
					case 5: {
						break;
					}
					default: {
						buyOtherStubPref.setTitle(R.string.buy_from_cn_site);
						buyStubPref.setSummary(R.string.buy_other_stub_desc_variant_gplay);
						break;
					}
				}

				
				Drawable icon = getIconForType(iconType);
				if(icon != null) {
					buyStubPref.setIcon(icon);
				}
				buyStubPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						settingsActivity.openGooglePlay();
						return true;
					}
				});
				// Compares only the language code, so every zh region counts.
				boolean isChinese = UiUtils.contentEquals("zh", Locale.getDefault().getLanguage());
				if(isChinese) {
					buyOtherStubPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							new AlertDialogWrapper.Builder(settingsActivity).setTitle(R.string.buy_from_cn_site).setMessage(2131230924).setPositiveButton(2131230902, null).show();
							return true;
						}
					});
				} else if(!isChinese) {
					preferenceScreen.removePreference(buyOtherStubPref); // Only offered for the Chinese locale
				}
			}
		}
		
		final Preference verifiedPref = preferenceScreen.findPreference("license_verified");
		if(licenseVerifiedPref == null) {
			licenseVerifiedPref= verifiedPref;
		}
		// The verified entry is shown only on the two main preference layouts, and only when the
		// full version is active, the user has not dismissed it, and the build variant equals the
		// expected one. Otherwise it is removed if present.
		if(licenseVerifiedPref != null) {
			// Show the "license verified" preference if purchased and not hidden yet
			if(((prefsResId == R.xml.prefs || prefsResId == R.xml.prefs_tablet)) && Application.isFullVersion() && !prefs.getBoolean("hide_verified", false) && (Application.buildVariant == Application.expectedVariant)) {
				if(verifiedPref == null) {
					licenseVerifiedPref.setOrder(0);
					preferenceScreen.addPreference(licenseVerifiedPref);
				}
				
				// A click dismisses it for good: the row is animated away and hide_verified is
				// committed synchronously, so later refreshes skip it.
				licenseVerifiedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						removePreferenceAnimated(preference, null);

						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("hide_verified", true);
						editor.commit();
						return true;
					}
				});
			} else if(verifiedPref != null) {
				preferenceScreen.removePreference(verifiedPref);
			}
		}
		
		// While busy, the license status entry is being animated out, and re-adding or retitling
		// it here would race that removal.
		if(busy) { // Do not refresh anything
		} else {
			final Preference licenseStatusPref0 = preferenceScreen.findPreference("license_status");
			if(this.licenseStatusPref == null) {
				this.licenseStatusPref = (LicenseStatusPreference) licenseStatusPref0;
			}
			if(this.licenseStatusPref != null) {
				final Resources res = settingsActivity.getResources();
				// Stored license state: es is the status title, em the status message, p the
				// license end time in UTC seconds (0 when none), and pi whether the license is
				// permanent.
				String title = prefs.getString("es", "");
				final String msgPrefKey = "em";
				int licTimeUTCSec = prefs.getInt("p", 0);
				final boolean isPerm = prefs.getBoolean("pi", false);
				// Worked example: p = now + 120 s gives a delta of about 120000 ms, so
				// checkRunnable is posted in 50000 ms. Any earlier posting is removed first, so
				// only one check is pending.
				if((licTimeUTCSec > 0) && (licTimeUTCSec > (int)(System.currentTimeMillis() / 1000))) {
					final long licTimeMS = ((long)licTimeUTCSec) * 1000;
					final long delta = licTimeMS - System.currentTimeMillis();
					this.licenseStatusPref.setLicensed(true);
					this.mainHandler.removeCallbacks(checkRunnable);
					this.mainHandler.postDelayed(checkRunnable, Math.min(50000L, delta));
				} else {
					// An expired or absent time is handed to updateLicenseTimer. A true result
					// (busy, or a permanent license without a title whose entry is now being
					// removed) ends the refresh here.
					if(updateLicenseTimer()) {
						return;
					}
				}
				String msg;
				// Any stored time, even an expired one, replaces the stored title and message with
				// the fixed OK strings; with no time, the stored es and em values are shown.
				if(!busy && licTimeUTCSec > 0) {
					title = settingsActivity.getString(
							isPerm ? R.string.lic_status_valid_summary_ok_title_perm
									: R.string.lic_status_valid_summary_ok_title);
					msg = settingsActivity.getString(
							isPerm ? R.string.lic_status_valid_summary_ok_perm
									: R.string.lic_status_valid_summary_ok);
				} else {
					msg = prefs.getString(msgPrefKey, "");
				}
				// An empty title hides the entry; a non-empty one re-adds it at the top if it had
				// been removed.
				if(!TextUtils.isEmpty(title)) {
					if(licenseStatusPref0 == null) {
						this.licenseStatusPref.setOrder(0);
						preferenceScreen.addPreference(this.licenseStatusPref);
					}
					this.licenseStatusPref.setTitle(title);
					if(!TextUtils.isEmpty(msg)) {
						final String title0 = title;
						final String msg0 = msg;
						// The summary only invites a tap; the full message is built when the entry
						// is clicked.
						this.licenseStatusPref.setSummary(res.getString(R.string.lic_status_summary_more));
						this.licenseStatusPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								
								String title = title0;
								String msg = msg0;
								// Stored values are re-read at click time because the license may
								// have expired since the listener was set. If p is not in the
								// future, the stored title and message replace the captured ones.
								final int licTimeSec = prefs.getInt("p", 0);
								final int status = prefs.getInt("s", 0);
								final boolean fake = ((licTimeSec > 0) && (licTimeSec > (int)(System.currentTimeMillis() / 1000))) ? false : true;  
								if(fake) {
									title = prefs.getString("es", "");
									msg = prefs.getString(msgPrefKey, "");
								}
								if(UiUtils.isNullOrEmpty(title)) {
									title = settingsActivity.getString(R.string.unknown_error);
								}
								// Status 1 appends the no-internet note. A captured message naming
								// either activation error gets no extra text. Every other case
								// appends the cannot-be-verified note. Appended text is separated
								// by a blank line when msg is non-empty.
								if(status == 1) {
									if(!UiUtils.isNullOrEmpty(msg)) {
										msg += "\n\n";
									}
									msg += settingsActivity.getString(R.string.no_internet_on_activation1);
								} else if((msg0 != null) && (msg0.contains("NO_MORE_ACTIVATIONS_LEFT") || msg0.contains("NO_ORDER_FOR_ACT"))) {
										
								} else {
									if(!UiUtils.isNullOrEmpty(msg)) {
										msg += "\n\n";
									}
									msg += settingsActivity.getString(R.string.show_status_alert_license_cannot_be_verified);
								}

								// The message goes both into the bundle and into the call, with
								// one extra button under id 1, labelled with the settings string.
								Bundle b = new Bundle();
								b.putString("msg", msg);
								TextAlertDialogActivity.putButton(b, settingsActivity.getString(R.string.settings), 1);
								TextAlertDialogActivity.showAlertForResult(settingsActivity, title, msg, b);
								
								// Returns false even though the click has been handled.
								return false;
							}
						});
					}
				} else if(licenseStatusPref0 != null) { // hide if there is no status title
					preferenceScreen.removePreference(licenseStatusPref0);
				}
			}
		}
	}
	
	/**
	 * Returns true when the caller should stop updating the status entry: while busy, or after
	 * starting the animated removal for a permanent license with no status title. A future license
	 * time reschedules checkRunnable with the same 50-second cap. In the remaining case, a
	 * short-delay task marks the entry unlicensed if the time is still not in the future.
	 */
	final boolean updateLicenseTimer() {
		if(busy) {
			return true; // Do nothing while busy
		}
		if(licenseStatusPref != null) {
			SharedPreferences prefs = ((Application) settingsActivity.getApplication()).prefs;
			int licTimeUTCSec = prefs.getInt("p", 0);
			String ok = prefs.getString("es", "");
			final boolean isPerm = prefs.getBoolean("pi", false);
			if((licTimeUTCSec > 0) && (licTimeUTCSec > (int)(System.currentTimeMillis() / 1000))) {
				final long licTimeMS = ((long)licTimeUTCSec) * 1000;
				final long delta = licTimeMS - System.currentTimeMillis();
				mainHandler.removeCallbacks(checkRunnable);
				mainHandler.postDelayed(checkRunnable, Math.min(50000L, delta));
			} else if(isPerm && TextUtils.isEmpty(ok)) {
				// busy stays set until removePreferenceAnimated runs resetBusyRunnable after the
				// removal.
				busy = true;
				removePreferenceAnimated(licenseStatusPref, resetBusyRunnable);
				return true;
			} else { // Re-check the stored license time shortly and show the unlicensed status if still expired
				// Posted 10 ms later so it runs after the current call, and it re-reads p in case
				// p changed in between.
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(licenseStatusPref != null) {
							SharedPreferences prefs = ((Application) settingsActivity.getApplication()).prefs;
							int licTimeUTCSec = prefs.getInt("p", 0);
							if(!((licTimeUTCSec > 0) && (licTimeUTCSec > (int)(System.currentTimeMillis() / 1000)))) {
								licenseStatusPref.setLicensed(false);
								String title = prefs.getString("es", "");
								if(!TextUtils.isEmpty(title)) {
									licenseStatusPref.setTitle(title);
								}
							}
						}
					}
				}, 10l);
				return false;
			}
		}
		return false;
	}

	/**
	 * Public so other code can post it; it reruns the full refresh.
	 */
	public Runnable refreshRunnable = new Runnable() {
		@Override
		public final void run() {
			refreshPreferences();
		}
	};
	/**
	 * Timer tick posted by refreshPreferences and updateLicenseTimer; through updateLicenseTimer
	 * it keeps reposting itself while a license time lies ahead.
	 */
	private Runnable checkRunnable  = new Runnable() {
		@Override
		public final void run() {
			updateLicenseTimer();
		}
	};
	protected Runnable resetBusyRunnable = new Runnable() {
		@Override
		public final void run() {
			busy = false;
		}
	};
	
	/**
	 * When the host is a PreferenceFragment with a view and the row is on screen, this collapses
	 * the row's height to zero over 256 ms and then removes the entry. Below API 16, where
	 * setHasTransientState is not available, and in every other case, it removes the entry at
	 * once. onDoneRunnable runs after the removal on every path.
	 */
	final void removePreferenceAnimated(final Preference pref, final Runnable onDoneRunnable) {
		if(Build.VERSION.SDK_INT < 16) {
		} else if(host instanceof PreferenceFragment) {
			final View fragView = ((PreferenceFragment)host).getView();
			if(fragView != null) {
				final ListView list = (ListView) fragView.findViewById(android.R.id.list);
				for(int i = 0; i < preferenceScreen.getPreferenceCount(); i++) { // Find the index of the pref
					if(preferenceScreen.getPreference(i) == pref) {
						// Rows are recycled, so the child index is the position minus the first
						// visible position; this relies on list positions matching the screen's
						// top-level preference order.
						final View view = list.getChildAt(i - list.getFirstVisiblePosition());
						if((view != null) && view.isShown()) {
							// Transient state keeps the list from recycling this row while its
							// height is animated.
							view.setHasTransientState(true);
							final int viewHeight = view.getHeight();
							
							// Make sure the runnable gets called even if anim gets interrupted
							final Runnable doneRunnable = new Runnable() {
								@Override
								public final void run() {
									// Runs from the animation end or from the fallback post,
									// whichever comes first, and removing its own pending post
									// normally stops the second call. Restoring the original
									// height keeps a recycled row from staying collapsed.
									mainHandler.removeCallbacks(this);
									preferenceScreen.removePreference(pref);
									view.getLayoutParams().height = viewHeight;
									view.setHasTransientState(false);
									if(onDoneRunnable != null) {
										onDoneRunnable.run();
									}
								}
							};
							ValueAnimator anim = ValueAnimator.ofInt(viewHeight, 0);
							anim.setDuration(256);
							anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								@Override
								public final void onAnimationUpdate(ValueAnimator a) {
									final int val = (Integer) a.getAnimatedValue();
									// Skips 0 so the last frame never sets a zero height;
									// doneRunnable restores the height anyway.
									if(val > 0) {
										view.getLayoutParams().height = val;
										view.requestLayout();
									}
								}
							});
							anim.addListener(new Animator.AnimatorListener() {
								@Override
								public final void onAnimationStart(Animator animation) {
								}
								@Override
								public final void onAnimationRepeat(Animator animation) {
								}
								@Override
								public final void onAnimationEnd(Animator animation) {
									doneRunnable.run();
								}
								// Cancel needs no handling here because the animator also reports
								// end after a cancel, and the fallback post covers any other
								// interruption.
								@Override
								public final void onAnimationCancel(Animator animation) {
								}
							});
							anim.start();
							// Fallback fires 50 ms after the expected end, in case the end is
							// never reported.
							mainHandler.postDelayed(doneRunnable, anim.getDuration() + 50);
							return;
						}
					}
				}
			}
		}
		// Immediate removal for old API levels, for non-fragment hosts, and for rows that are not
		// found or not shown.
		preferenceScreen.removePreference(pref);
		if(onDoneRunnable != null) {
			onDoneRunnable.run();
		}
	}


}
