package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;

import com.lanvobex.audioplayer.BaseActivity;
import com.lanvobex.widget.player.RoundKnob;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Shows a volume knob as a sub-panel dialog over the currently started activity. Shows and
 * dismisses run on the main looper: message 1 dismisses, message 2 shows or updates. The panel
 * hides 3 s after the last show or knob touch.
 */
public final class VolumePanelPopup implements DialogInterface.OnDismissListener, MessageBus.BusMessageListener {
    @NonNull
    private final PopupHandler handler;
    @NonNull
    private final MessageBus bus;

    @Nullable
    Dialog dialog;
    /**
     * Stays -1 until the first show message is handled. Only then is the stored volume pushed to
     * the knob.
     */
    int maxVolume = -1;
    int volume;
    @Nullable
    View panelView;
    @Nullable
    RoundKnob knob;
    /**
     * NOOP means not subscribed. unbindFromBus relies on this value to unsubscribe only once.
     */
    @NonNull
    MessageBus busOwner = MessageBus.NOOP;
    @Nullable
    Resources.Theme theme;

    @SuppressLint("ClickableViewAccessibility")
    public VolumePanelPopup(Context context) {
        handler = new PopupHandler(Looper.getMainLooper());
        bus = MessageBus.MessageBusHelper.getBus(context, R.id.messagebus);
    }

    @SuppressLint("ClickableViewAccessibility")
    @NonNull
    Dialog createDialog(Context context) {
        theme = (Resources.Theme) UiUtils.assertNonNull(context.getTheme());
        int themeToUse = UiUtils.resolveThemeResourceId(theme, 2130773113);

        Dialog prevDialog = this.dialog;
        if (prevDialog != null && prevDialog.isShowing()) {
            try {
                prevDialog.dismiss();
            } catch (Throwable t) {
                // silently ignored
            }
        }
        prevDialog = new Dialog(new ThemedContextWrapper(context, theme), themeToUse) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // A touch outside the panel dismisses it at once.
                if (isShowing() && event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    scheduleDismiss(0);
                    return true;
                }
                return false;
            }
        };
        this.dialog = prevDialog;
        final Window window = prevDialog.getWindow();
        // The window feature has to be requested before setContentView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        prevDialog.setContentView(2130968777);
        prevDialog.setOnDismissListener(this);
        prevDialog.create();
        WindowManager.LayoutParams params = window.getAttributes();
        params.y = 0;
        params.x = 0;
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.horizontalMargin = 0;
        params.verticalMargin = 0;
        params.horizontalWeight = 0;
        params.verticalWeight = 0;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        // A sub-panel window needs a parent window token. The show handler sets it before show().
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = 2131624782;
        params.setTitle("VolumePanel");
        window.setAttributes((android.view.WindowManager.LayoutParams) params);
        window.addFlags(android.R.string.config_systemAutomotiveCluster);

        View panelView = (View) UiUtils.assertNonNull(window.findViewById(R.id.panel));
        this.panelView = panelView;
        panelView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
			public void onViewDetachedFromWindow(View v) {
            }

            @Override
			public void onViewAttachedToWindow(View v) {
                MilkUtils.enableDrawDuringAnimation(VolumePanelPopup.this.panelView);
            }
        });

        RoundKnob knob = this.knob = (RoundKnob) UiUtils.assertNonNull(panelView.findViewById(R.id.knob));
        knob.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every knob touch pushes the auto-hide back to 3 s. Returning false lets the knob
                // still handle the touch.
                scheduleDismiss(3000);
                return false;
            }
        });

        View panelContent = panelView.findViewById(R.id.content);
        if (panelContent != null) {
            panelContent.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    Drawable bg = view.getBackground();
                    if (bg != null) {
                        bg.getOutline(outline);
                        // The outline follows the background at half alpha. Without a background
                        // the outline stays empty.
                        outline.setAlpha(0.5f);
                    }
                }
            });
        }
        return prevDialog;
    }

    public final class PopupHandler extends Handler {

        public PopupHandler(Looper looper) {
            super(looper);
        }

        @SuppressLint({"HandlerLeak", "ClickableViewAccessibility"})
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1: {
                    dismiss();
                    break;
                }

                case 2: {
                    VolumePanelPopup p = VolumePanelPopup.this;

                    int volume = msg.arg1;
                    int maxVolume = msg.arg2;

                    Dialog d = p.dialog;
                    // Showing requires a started activity with an attached window. Otherwise the
                    // message is dropped and no dismiss is scheduled.
                    if (d == null || !d.isShowing()) {
                        IBinder windowToken = null;
                        final Activity rootActivity = BaseActivity.getStartedActivity();
                        Window window = null;
                        if (rootActivity != null) {
                            window = rootActivity.getWindow();
                            if (window != null) {
                                View decor = window.getDecorView();
                                windowToken = decor.getWindowToken();
                            }
                        }
                        if (windowToken == null || window == null || rootActivity == null) {
                            return;
                        }

                        final Context baseContext = rootActivity.getApplicationContext();
                        // The theme is compared by reference. The dialog is rebuilt when it is
                        // missing or when the application context's theme object changed.
                        if (d == null || p.theme != baseContext.getTheme()) {
                            d = p.createDialog(baseContext);
                        }

                        window = d.getWindow();
                        WindowManager.LayoutParams lp = window.getAttributes();
                        lp.token = windowToken;
                        window.setAttributes((android.view.WindowManager.LayoutParams) lp);

                        if (p.maxVolume == -1) {
                            volume = p.volume;
                            RoundKnob knob = p.knob;
                            if (knob != null && !knob.isPressed()) {
                                knob.setValueAnimate(volume / (float) maxVolume, false);
                            }
                        }

                        // Subscribing to the app bus lets msg_hide dismiss the panel.
                        p.busOwner = MessageBus.MessageBusHelper.getBus(rootActivity, R.id.messagebus_app);
                        p.busOwner.subscribe(p);

                        d.show();
                    }
                    // These run even when the dialog was already showing, so repeated calls keep
                    // the panel up.
                    p.maxVolume = maxVolume;
                    p.scheduleDismiss(3000);
                    break;
                }
            }
        }
    }

    /**
     * Can be called from any thread, since the work is posted to the main looper. flags is stored
     * as volume; streamType and maxVolume travel as arg1 and arg2.
     */
    public final void showVolume(int streamType, int maxVolume, int flags) {
        volume = flags;
        handler.obtainMessage(2, streamType, maxVolume).sendToTarget();
    }

    final void scheduleDismiss(int delay) {
        PopupHandler h = handler;
        // Removing the pending dismiss keeps only one outstanding. A delay of 0 dismisses on the
        // next loop pass.
        h.removeMessages(1);
        h.sendEmptyMessageDelayed(1, delay);
    }

    /**
     * Returns the given theme and its resources instead of those of the base context.
     */
    static final class ThemedContextWrapper extends ContextWrapper {
        @NonNull
        private Resources.Theme theme;
        @NonNull
        private Resources resources;

        public ThemedContextWrapper(Context base, @NonNull Resources.Theme theme) {
            super(base);
            this.theme = theme;
            this.resources = (Resources) UiUtils.assertNonNull(theme.getResources());
        }

        @Override
        public Resources.Theme getTheme() {
            return theme;
        }

        @Override
        public Resources getResources() {
            return resources;
        }
    }

    private void unbindFromBus() {
        // This also drops any pending show or dismiss. Resetting to NOOP makes a second call a
        // no-op for the bus.
        handler.removeCallbacksAndMessages(null);
        MessageBus mb = busOwner;
        if (mb != MessageBus.NOOP) {
            mb.unsubscribe(this);
            busOwner = MessageBus.NOOP;
        }
    }

    public final void dismiss() {
        try {
            Dialog d = this.dialog;
            if (d != null) {
                d.dismiss();
            }
        } catch (Throwable t) {
            // silently ignored
        }
        // Unbinding runs even if dismiss throws. onDismiss unbinds as well, so this may run twice.
        unbindFromBus();
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        unbindFromBus();
    }

    @Override
    public final void onBusMsg(MessageBus bus, int what, int arg1, int arg2, Object obj) {
        switch(what) {
            case R.id.msg_hide:
                dismiss();
                break;
        }
    }
}
