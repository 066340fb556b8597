/*
 * Shows the media routes available for casting as a one-column list inside a dialog, and closes
 * the dialog once a route is picked. While the view is attached, a router callback is registered
 * with a route selector, which may come from the hosting activity's intent. Each route add, remove
 * or change then rebuilds the filtered, name-sorted list through updateRoutes. Rebuilt lists reach
 * the adapter at most once per 300 ms, and later updates are deferred through a handler message.
 * Clicking an enabled route selects it, and the route-selected callback also closes the dialog.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.android.gms.cast.CastDevice;
import com.lanvobex.widget.DialogBehavior;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.player.list.AAItemView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AdapterHost;
import unnamed.AdapterInterfaces;
import unnamed.AppUtils;
import unnamed.BaseListAdapter;
import unnamed.BaseListLayout;
import unnamed.ItemInfo;
import unnamed.ItemViews;
import unnamed.ListItem;
import unnamed.MediaRouter;
import unnamed.RouteSelector;

public class MediaRouteChooserListLayout extends BaseListLayout {
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; updateRoutes does nothing while it
     * is false, so router events that arrive after detaching leave the list alone.
     */
    private boolean attached;
    /**
     * Selector that a route must match to be listed; it starts as EMPTY and is replaced by the one
     * passed in the activity intent, if any.
     */
    @NonNull private RouteSelector selectedRoute = RouteSelector.EMPTY;

    private final static int MSG_UPDATE = 1;
    private static final int VOLUME_POPUP_REFRESH_INTERVAL = 300;
    private final ChooserCallback callback;
    private final MediaRouter router;
    /**
     * Uptime in milliseconds of the last applyRoutes call; updateRoutes measures its throttle gap
     * from this value.
     */
    private long lastUpdateTime;
    /**
     * Delivers the deferred lists queued by updateRoutes; msg.obj holds a list that is already
     * filtered and sorted.
     */
    private final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE:
                    applyRoutes((List) msg.obj);
                    break;
            }
        }
    };
    private ArrayList routes;

    public MediaRouteChooserListLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // A route chooser needs no header, fast scroll or selection state, and it lays routes out
        // in a single column.
        headerEnabled = false;
        columnCount = 1;
        fastScrollEnabled = false;
        selectionEnabled = false;
        router = MediaRouter.getInstance(context);
        callback = new ChooserCallback();
        routes = new ArrayList();
    }

    public MediaRouteChooserListLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        loadItems();

        final Intent activityIntent = AppUtils.getActivity(getContext()).getIntent();
        // The hosting activity may pass a serialized selector under route_selector. When it
        // differs from the current selector it replaces it, and an already registered callback is
        // registered again with the new selector so notifications match the filtering.
        final Bundle args = activityIntent.getBundleExtra("route_selector");
        if (args != null) {
            final RouteSelector selector = RouteSelector.fromBundle(args);
            if (selector != null && !selectedRoute.equals(selector)) {
                selectedRoute = selector;
                if (attached) {
                    router.removeCallback(callback);
                    router.addCallback(selector, callback, 1);
                }
                updateRoutes();
            }
        }

        attached = true;

        // Registers for route events under the current selector and fills the list at once, rather
        // than waiting for the first router event.
        router.addCallback(selectedRoute, callback, 1);
        updateRoutes();
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops loading, unregisters from the router and drops any pending MSG_UPDATE, so no
        // deferred list is applied to a detached view.
        cancelLoad();

        attached = false;
        router.removeCallback(callback);
        this.handler.removeMessages(1);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onItemClick(ItemInfo info) {
        final RouteListAdapter a = (RouteListAdapter) adapter;

        // Clicks are ignored until the loader reports state 0 and an adapter exists. The position
        // is then checked against the adapter's current route list before it is used.
        if (loader == null || loader.getState() != 0 || a == null) return;

        int index = info.position;
        final ArrayList routes = a.items;
        if (routes == null || index < 0 || index >= routes.size()) return;

        MediaRouter.RouteInfo route = (MediaRouter.RouteInfo) routes.get(index);

        // Disabled routes are shown but cannot be chosen; selecting an enabled route also closes
        // the dialog.
        if (route.enabled) {
            route.select();
            DialogBehavior.from(getContext()).setOpen(false);
        }
    }

    private void filterRoutes(@NonNull List routes) {
        // Walks backwards so that removing an entry does not shift the indices still to be
        // visited. A route is kept only if it is non-null, not the default route, enabled and
        // matching selectedRoute; every other entry is removed in place.
        for (int i = routes.size(); --i >= 0; ) {
            MediaRouter.RouteInfo RsRouteInfo = (MediaRouter.RouteInfo) routes.get(i);
            if (RsRouteInfo == null || (!RsRouteInfo.isDefault() && RsRouteInfo.enabled
                    && RsRouteInfo.matchesSelector(selectedRoute)) == false) {
                routes.remove(i);
            }
        }
    }

    public final void updateRoutes() {
        if (attached) {
            // Copies the router's routes so that filtering and sorting never touch the router's
            // own list.
            final ArrayList routes = new ArrayList(MediaRouter.getRoutes());
            filterRoutes(routes);
            Collections.sort(routes, RouteComparator.INSTANCE);

            // Throttle list updates
            if (SystemClock.uptimeMillis() - lastUpdateTime >= VOLUME_POPUP_REFRESH_INTERVAL) {
                applyRoutes(routes);
            }
            else {
                // For example, with lastUpdateTime 1000 and uptime 1200 the gap is 200 ms, so the
                // list is posted for 1300 instead. Any pending message is removed first, so only
                // the newest list is applied when the delay ends.
                handler.removeMessages(MSG_UPDATE);
                handler.sendMessageAtTime(
                        handler.obtainMessage(MSG_UPDATE, routes), lastUpdateTime + VOLUME_POPUP_REFRESH_INTERVAL);
            }
        }
    }

    final void applyRoutes(List routes) {
        // Records the time before updating the adapter, so the next updateRoutes measures from
        // here whether this call came directly or from the handler.
        lastUpdateTime = SystemClock.uptimeMillis();

        // Before createAdapter has run there is nowhere to show routes, so the list is dropped.
        if (adapter != null) {
            ((RouteListAdapter) adapter).setRoutes(routes);
        }
    }

    /**
     * Orders routes by display name without regard to case, so alpha sorts before Beta.
     */
    static final class RouteComparator implements Comparator
    {
        public static final RouteComparator INSTANCE = new RouteComparator();

        @Override
        public final int compare(Object lhs, Object rhs) {
            MediaRouter.RouteInfo lhsRoute = (MediaRouter.RouteInfo) lhs;
            MediaRouter.RouteInfo rhsRoute = (MediaRouter.RouteInfo) rhs;

            return lhsRoute.name.compareToIgnoreCase(rhsRoute.name);
        }
    }

    /**
     * Holds the routes now shown and binds each one to an icon-and-text row whose subtitle is a
     * Cast device host address when the route carries one. Item ids equal positions, so
     * getPositionForId maps an id straight back to its position.
     */
    public final class RouteListAdapter extends BaseListAdapter implements AdapterInterfaces.ViewBinder, AdapterInterfaces.IdMapper {

        @Nullable protected ArrayList items;
        private final Drawable defaultIcon;
        private final Drawable speakerIcon;
        private final Drawable groupIcon;
        private final Drawable videoIcon;
        private MediaRouteChooserListLayout owner = MediaRouteChooserListLayout.this;

        public RouteListAdapter(@NonNull Context context, @NonNull AdapterHost list) {
            super(context, list);
            // Reads four drawables from the context's theme; the getDrawable indices below depend
            // on this array order, and the array is recycled once they are taken.
            TypedArray styledAttributes = MediaRouteChooserListLayout.this.getContext().obtainStyledAttributes(new int[]{2130773411, 2130773418, 2130773415, 2130773414});
            this.defaultIcon = styledAttributes.getDrawable(0);
            this.speakerIcon = styledAttributes.getDrawable(1);
            this.groupIcon = styledAttributes.getDrawable(2);
            this.videoIcon = styledAttributes.getDrawable(3);
            styledAttributes.recycle();
        }

        public final void setRoutes(@Nullable List list) {
            // Updates are skipped while the adapter is inactive or not ready. Otherwise itemCount
            // is set from the list size, or zero for null, the items are replaced in place, and
            // listeners are told of the change.
            if (!isActive()) return;
            if (isReady() == false) return;
            this.itemCount = list != null ? list.size() : 0;
            if (this.items == null) {
                this.items = new ArrayList(list);
            } else {
                this.items.clear();
                this.items.addAll(list);
            }
            notifyDataChanged();
        }

        @Override
        public final int getItemLayout(int position) {
            // Every non-negative position uses the same row layout; negative positions fall back
            // to the base class.
            return position >= 0 ? 2130968760 : super.getItemLayout(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getPositionForId(long id, int position, int itemType, int flags, boolean isRecyclerView) {
            return (int) id;
        }

        /**
         * Prefers the route's own icon URI, decoded from a content-resolver stream. If there is no
         * URI, the stream cannot be opened, or nothing decodes, it falls back to a themed icon:
         * chosen by device type 1 or 2, then by whether the route is a group, and otherwise the
         * default icon.
         */
        private Drawable loadIcon(MediaRouter.RouteInfo info) {
            InputStream is = null;
            Uri iconUri = info.iconUri;
            if (iconUri != null) {
                try {
                    is = owner.getContext().getContentResolver().openInputStream(iconUri);
                    Drawable drawable = Drawable.createFromStream(is, null);
                    if (drawable != null) {
                        return drawable;
                    }
                } catch (IOException exc) {
                    Log.w("MediaRouteChooserListLayout", "Failed to load " + iconUri, exc);
                } finally {
                    // The stream is closed whether decoding succeeded, returned null or threw.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException exc) {
                            Log.e("MediaRouteChooserListLayout", "", exc);
                        }
                    }
                }
            }

            switch (info.deviceType) {
                case 1:
                    return speakerIcon;
                case 2:
                    return groupIcon;
            }
            if (info instanceof MediaRouter.RouteGroup) {
                return videoIcon;
            }
            return defaultIcon;
        }

        @Override
        public final void bindView(View convertView, ItemInfo info, int partitionId, int position) {
            if (position == -4) return;

            final ArrayList items = this.items;
            // Binding is skipped for position -4, for views that are not icon-text rows, and for
            // positions outside the current items.
            if (!(convertView instanceof ItemViews.IconTextItem) || position < 0 || items == null || position >= items.size()) return;

            ItemViews.IconTextItem view = (ItemViews.IconTextItem) convertView;

            // Reused rows of this type are reset first so that state from a route bound earlier
            // does not carry over.
            if (convertView instanceof AAItemView) {
                ((AAItemView) convertView).reset();
            }

            MediaRouter.RouteInfo info2 = (MediaRouter.RouteInfo) items.get(position);
            String name = info2.name;
            CastDevice device = CastDevice.getFromBundle(info2.extras);
            // The subtitle is the host address of the Cast device stored in the route extras, or
            // null when the route has none.
            String device_address = (device != null ? device._ׅ.getHostAddress() : null);
            convertView.setEnabled(info2.enabled);
            view.setItem(position, position, name, device_address, loadIcon(info2));
        }
    }

    /**
     * Turns router events into list rebuilds. A selection made anywhere, not only through
     * onItemClick, closes the dialog.
     */
    final class ChooserCallback extends MediaRouter.Callback
    {
        private MediaRouteChooserListLayout owner = MediaRouteChooserListLayout.this;

        @Override
        public final void onRouteAdded(MediaRouter.RouteInfo router) {
            owner.updateRoutes();
        }

        @Override
        public final void onRouteRemoved(MediaRouter.RouteInfo router) {
            owner.updateRoutes();
        }

        @Override
        public final void onRouteChanged(MediaRouter.RouteInfo router) {
            owner.updateRoutes();
        }

        @Override
        public final void onRouteSelected(MediaRouter.RouteInfo router) {
            DialogBehavior.from(owner.getContext()).setOpen(false);
        }
    }

    /**
     * Routes come from the router, not from a content provider, so there is no URI to load and no
     * library item is accepted.
     */
    @Override
    public final Uri getContentUri() {
        return null;
    }

    @Override
    public final boolean isItemSupported(ListItem data) {
        return false;
    }

    @Override
    public final BaseListAdapter createAdapter(Context context, AdapterHost list, PowerList powerList) {
        return new RouteListAdapter(context, list);
    }
}
