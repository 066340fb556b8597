/*
 * Lists media routes for the user to pick from. On attach it reads a route selector from the
 * activity intent, registers routeCallback with it, and calls refreshRoutes. refreshRoutes
 * collects routes from MediaRouterHelper, removes duplicates on API 33, drops hidden, disabled or
 * non-matching ones, sorts them, and hands them to the RouteChooserAdapter no more than once per
 * 300 ms. Zoom transitions move the column count within 0..2 and save it. Clicking an enabled
 * route selects it and dismisses the dialog.
 */
package com.lanvobex.audioplayer.widget;

import shared.AppPrefKeys;
import shared.BaseListLayout;
import shared.ItemFilter;
import shared.ItemHolder;
import shared.ItemInfo;
import shared.ListAdapter;
import shared.ListBinding;
import shared.ListLayoutCallbacks;
import shared.RouteSelector;
import shared.MediaRouteState;
import shared.MediaRouterHelper;
import shared.PhaseRunnable;
import shared.RouteCallback;
import shared.RouteChooserAdapter;
import shared.RouteComparator;
import shared.ScrollController;
import shared.ScrollResources;
import shared.ScrollSource;
import shared.GridSpec;
import shared.TransitionRequest;
import shared.UpdateHandler;
import shared.ViewPool;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;

import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.base.DialogBehavior;
import com.lanvobex.widget.list.PowerList;
import com.lanvobex.widget.list.TransType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaRouteChooserListLayout extends BaseListLayout implements ListLayoutCallbacks{
	/** Duplicate routes are filtered out on API 33 */ 
	public static final boolean isSdk33 = Build.VERSION.SDK_INT == 33;
	
	/**
	 * Uptime of the last publishRoutes call; refreshRoutes compares against it to throttle.
	 */
	public long lastUpdateTime;
	
	public final RouteCallback routeCallback;
	public final MediaRouterHelper routeManager;
	
	/**
	 * Replaced on attach by the intent's "route_selector" bundle. It is used both to register the
	 * callback and to filter routes.
	 */
	public RouteSelector routeSelector = RouteSelector.EMPTY;
	
	/**
	 * refreshRoutes does nothing while this is false.
	 */
	public boolean isAttached;
	
	/**
	 * Clamped to 0..2. A value of 0 uses minColumns, 1 uses maxColumns, and 2 uses maxColumns with
	 * span type 1.
	 */
	public int columns;
	
	public final UpdateHandler updateHandler = new UpdateHandler( this, Looper.getMainLooper(), 10 );
	public final PhaseRunnable updateRunnable = new PhaseRunnable( 14, this );
	
	@Override public final void onItemStateChanged( ItemInfo itemInfo, boolean isVisible, boolean isOutsideOfBody ){}

	@Override public final void onItemVisibilityChanged( ItemInfo itemInfo, boolean wasVisible, boolean isNowvisible, boolean isOutsideOfBody ){}

	@Override public final ListAdapter createAdapter( Context context, ListBinding listBinding, ViewPool pool ){
		return new RouteChooserAdapter( this, context, listBinding );
	}
	
	@Override public final TransitionRequest createLayoutState(){
		final int columns = this.columns;
		final int cols;
		int spanType = 2;
		if( columns == 0 ) cols = minColumns;
		else if( columns == 1 ) {
			cols = maxColumns;
		} else {
			cols = maxColumns;
			spanType = 1;
		}
		
		final GridSpec layout = new GridSpec( spanType, cols, getResources().getDisplayMetrics().density );
		
		final Context context = getContext();
		final ScrollController scrollController = new ScrollController( new ScrollSource( new ScrollResources( context ), false ) );
		
		return new TransitionRequest( layout, adapter, scrollController, 0 );
	}
	
	@Override public final void bindListener(){
		super.bindListener();
		
		powerList.scroller.listener = this;
	}
	
	@Override public final boolean shouldIgnore( ItemFilter item ){
		return false;
	}

	public MediaRouteChooserListLayout( Context context, AttributeSet attrs ){
		this( context, attrs, 0, 0 );
	}

	public MediaRouteChooserListLayout( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes ){
		super( context, attrs, defStyleAttr, defStyleRes );
		hideOnScroll = false;
		layoutMode = 1;
		autoCenterSelection = false;
		collapseAdapterOnScrollDown = false;
		
		// A stored value of 5 becomes 2, and -1 becomes 0.
		columns = Utils.clamp( AppPrefKeys.mediaRouteColumns.value, 0, 2 );
		
		routeManager = MediaRouterHelper.getInstance( context.getApplicationContext() );
		routeCallback = new RouteCallback( 0, this );
	}
    
	/** Refreshes routes from {@link MediaRouterHelper}, filters them against {@link #routeSelector} and publishes them to the list, at most once per 300ms */
	public final void refreshRoutes(){
		if( isAttached ){
			MediaRouterHelper routeManager = MediaRouteChooserListLayout.this.routeManager;
			routeManager.ensureInit();
			
			List<MediaRouteState> routes = MediaRouterHelper.getState().routes;
			
			final List<MediaRouteState> finalRoutes = new ArrayList<>();
			// ROUTE DUPES: remove duplicates on API 33
			if( routes != null && !routes.isEmpty() ){
				if( !isSdk33 ){
					finalRoutes.addAll( routes );
				} else {
					routeStates:
					for( MediaRouteState route : routes ){
						if( route == null ) {
							continue;
						}
						for( MediaRouteState kept : finalRoutes ){
							// Skips a route whose exact object is already kept.
							if( kept == null || kept == route ){
								continue routeStates;
							} else if( TUtils.equal( kept.name, route.name )
									&& TUtils.equal( ((ComponentName)kept.info.descriptor.component).getPackageName(), ((ComponentName)route.info.descriptor.component).getPackageName() )
									&& kept.enabled == route.enabled
									&& kept.getType() == route.getType()
									&& kept.getVolume() == route.getVolume()
									&& kept.volumeMax == route.volumeMax
									&& kept.volumeCur == route.volumeCur
							) {
								MediaRouterHelper.ensureInit();
								final boolean keptSelected = MediaRouterHelper.getState().selectedRoute == kept;
								MediaRouterHelper.ensureInit();
								// A route that matches a kept one on name, package, enabled, type
								// and volumes is dropped only if both have the same selected
								// status and equal ids; if only one of the two is selected, both
								// stay.
								if( keptSelected == ( MediaRouterHelper.getState().selectedRoute == route ) // selected?
										&& kept.id == route.id ){
									continue routeStates;
								}
							}
						}
						finalRoutes.add( route );
					}
				}
			}
			
			// Drop hidden, disabled and non-matching routes
			for( int i = finalRoutes.size(); --i >= 0; ){
				// Walks backward so remove(i) never shifts an index still to be visited. Null
				// entries are removed too.
				final MediaRouteState routeState = finalRoutes.get( i );
				if( routeState != null ){
					routeSelector.isEmpty();
					if( routeState.isHidden() || !routeState.enabled || !routeState.matchesSelector( routeSelector ) ){
						finalRoutes.remove( i );
					}
				} else {
					finalRoutes.remove( i );
				}
			}
			
			// Sorting happens before the throttle check, so a delayed message also carries the
			// sorted list.
			Collections.sort( finalRoutes, RouteComparator.ROUTE_ORDER );
			
			// For example, with the last publish at 1000 and now at 1200, the list is queued as
			// message 1 for 1300. Any earlier queued message 1 is removed first, so only the
			// newest list waits.
			if( SystemClock.uptimeMillis() - lastUpdateTime >= 300 ){
				publishRoutes( finalRoutes );
				return;
			}
			final Handler handler = updateHandler;
			handler.removeMessages( 1 );
			handler.sendMessageAtTime( handler.obtainMessage( 1, finalRoutes ), lastUpdateTime + 300 );
		}
	}

	public final void publishRoutes( List<MediaRouteState> routes ){
		// The timestamp is set before the adapter checks, so a skipped publish still restarts the
		// 300 ms window.
		lastUpdateTime = SystemClock.uptimeMillis();
		
		final ListAdapter adapter = this.adapter;
		// When the adapter is missing, not ready or not visible, the routes are dropped; this
		// method does not retry.
		if( adapter == null || !((RouteChooserAdapter)adapter).isReady() || !((RouteChooserAdapter)adapter).isVisible() ){
			return;
		}
		final RouteChooserAdapter a = (RouteChooserAdapter)adapter;
		// Null routes give a count of 0 and an empty list.
		int count = routes != null ? routes.size() : 0;
		a.setItemCount( count );
		final List<MediaRouteState> list = a.routes;
		// The list is created on first use with the adapter's capacity and filled in place after
		// that.
		if( list == null ){
			final ArrayList<MediaRouteState> newRoutes = new ArrayList<>( a.capacity );
			a.routes = newRoutes;
			if( routes != null ){
				newRoutes.addAll( routes );
			}
		} else {
			list.clear();
			if( routes != null ){
				list.addAll( routes );
			}
		}
		a.notifyDataChanged();
	}
	
	@Override public final Class getTransitionType( Class defaultType ){
		return defaultType;
	}
	
	@Override public final TransitionRequest createTransitionState( Class transitionType, ItemInfo item, int[] params ){
		final int newColumns;
		if( TransType.TransTypeZoomIn.class.isAssignableFrom( transitionType ) ){
			// Zooming in from 2 keeps 2, which equals columns, so null is returned and the layout
			// does not change; zooming out from 0 works the same way.
			newColumns = Utils.clamp( columns + 1, 0, 2 );
		} else if( TransType.TransTypeZoomOut.class.isAssignableFrom( transitionType ) ){
			newColumns = Utils.clamp( columns - 1, 0, 2 );
		} else {
			return null;
		}
		
		if( newColumns != columns ){
			columns = newColumns;
			// Saved so the constructor reads it on the next inflation.
			AppPrefKeys.mediaRouteColumns.setValue( newColumns );
			
			return createLayoutState();
		}
		return null;
	}
	
	@Override public final void onAttachedToWindow(){
		super.onAttachedToWindow();
		
		bindListener();
		
		// Restore route selector from intent
		final Activity a = AUtils.getActivity( getContext() );
		
		final Intent intent = a.getIntent();
		final Bundle bundle = intent.getBundleExtra( "route_selector" );
		
		final MediaRouterHelper routeManager = this.routeManager;
		final RouteCallback routeCallback = this.routeCallback;
		if( bundle != null ){
			final RouteSelector selector = RouteSelector.fromBundle( bundle );
			if( selector != null ){
				// Nothing changes when the intent carries the selector already in use.
				if( !this.routeSelector.equals( selector ) ){
					routeSelector = selector;
					
					if( isAttached ){
						routeManager.removeCallback( routeCallback );
						routeManager.addCallback( selector, routeCallback, 1 );
					}
					
					refreshRoutes();
				}
			}
		}
		
		// Set only after the intent is handled. On the first attach the branch above skips the
		// callback swap and its refresh, and the calls below register with the new selector
		// instead.
		isAttached = true;
		
		routeManager.addCallback( routeSelector, routeCallback, 1 );
		refreshRoutes();
	}


	@Override public final void onDetachedFromWindow(){
		releaseState();
		// Cancels the pending throttled update and updateRunnable; with isAttached false, any
		// later refreshRoutes does nothing.
		updateHandler.removeMessages( 1 );
		removeCallbacks( updateRunnable );
		isAttached = false;
		
		routeManager.removeCallback( routeCallback );
		super.onDetachedFromWindow();
	}
	
	@Override public final void onItemClick( ItemHolder item ){
		final RouteChooserAdapter adapter = (RouteChooserAdapter)this.adapter;
		final PowerList powerList = this.powerList;
		// Clicks are ignored while selectionMode is nonzero.
		if( powerList == null
				|| powerList.selectionMode != 0
				|| adapter == null
		){
			return;
		}
		
		
		final int pos = item.position;
		try{
			List<MediaRouteState> routes = adapter.routes;
			if( routes != null ){
				// Positions outside the current routes list are ignored.
				if( pos < 0 || pos >= routes.size() ) return;
				final MediaRouteState cur = routes.get( pos );
				// Disabled routes ignore clicks; an enabled route is selected and the dialog
				// dismissed.
				if( cur.enabled ){
					cur.setSelected( true );
					DialogBehavior.requireBehavior( getContext() ).dismissDialog( false, true );
				}
			}
		} catch( Throwable e ){
			// Any failure during selection is logged and the click simply ends.
			Log.e( "MediaRouteChooserListLayout", "", e );
		}
	}
}
