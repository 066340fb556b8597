/*
 * Hosts the app's browsable list pages and hands almost all page logic to a ListController.
 * Attaching subscribes the controller to the state bus and to the app and list buses, and gives it
 * this widget's bus and state. Detaching undoes that, resets every stacked page and trims
 * aaProvider. The controller keeps currentPage and nextPage: createTransition picks the next page
 * for a slide, a tap or a separator, and finishTransition commits it. Most selection, removal and
 * search calls act on the current page only while no next page is pending.
 */
package com.lanvobex.audioplayer.list;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.player.ListWidgetBase;
import com.lanvobex.widget.player.UITypedPrefs;
import com.lanvobex.widget.player.list.AAItemView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ExtendedLayoutInflater;
import unnamed.FolderFilesList;
import unnamed.LayoutItem;
import unnamed.LibraryList;
import unnamed.ListItem;
import unnamed.ListClickHandler;
import unnamed.ListController;
import unnamed.ListSource;
import unnamed.MessageBus;
import unnamed.SongListAdapter;
import unnamed.StateBus;
import unnamed.TransitionManager;
import unnamed.UiUtils;

public class ListWidget extends ListWidgetBase{
	/**
	 * Created once in the constructor; every override below reads or updates its page and bus
	 * state.
	 */
	@NonNull private final ListController listHelper;

	public ListWidget(Context context, AttributeSet attrs){
		super(context, attrs);

		this.listHelper = new ListController(context, this);

		// A static navigation bar turns insets mode 2 into mode 3; other modes are kept.
		if(UITypedPrefs.static_navbar && insetsMode == 2){
			insetsMode = 3;
		}
	}

	@Override public void onAttachedToWindow(){
		super.onAttachedToWindow();

		final ListController helper = listHelper;

		helper.viewCache = viewRecycler;
		helper.aaProvider.acquire();

		helper.stateBus.subscribe(helper);
		// The data commands' changes (bus_app) and the list options' (bus_lists) reach the pages as well
		MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_app).subscribe(helper);
		MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_lists).subscribe(helper);

		// The controller posts through this widget's bus and reads its two state buses from here
		// until detach swaps them for placeholders.
		helper.messageBus = this.bus;
		helper.uiPrefsState = secondaryStateBus;
		helper.fallbackState = stateBus;

		helper.visible = helper.fallbackState.hasState(R.id.is_visible);

		// An immediate refresh happens only if the player state already reports loading_finished;
		// otherwise attaching triggers no refresh.
		if(helper.playerState.hasState(R.id.loading_finished)){
			helper.refresh(false, 0);
		}
	}

	@Override protected int[] getPrewarmedItemTypesAndCounts(){
		// Four item types, each followed by how many views to prewarm: 32, 4, 2 and 2.
		return new int[]{2131558720, 32, 2131558721, 4, 2130968688, 2, 2131558723, 2};
	}

	@Override public void onDetachedFromWindow(){
		super.onDetachedFromWindow();

		final ListController helper = listHelper;

		helper.stateBus.unsubscribe(helper);
		MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_app).unsubscribe(helper);
		MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_lists).unsubscribe(helper);
		// After detach, reads and posts through these fields go to the NULL and NOOP placeholders
		// instead of the detached widget's buses.
		helper.uiPrefsState = StateBus.NULL;
		helper.messageBus = MessageBus.NOOP;
		helper.fallbackState = StateBus.NULL;

		final int count = helper.pageStack.size;
		// Walks only the first size slots of the stack's backing array and skips null ones, then
		// clears the stack so attaching again starts empty.
		for(int i = 0; i < count; i++){
			final ListSource page = ((ListSource[])helper.pageStack.items)[i];
			if(page != null){
				page.reset();
			}
		}
		helper.pageStack.clear();

		helper.aaProvider.trimMemory();
	}

	@Override public final void finishTransition(boolean forward, boolean unlock, boolean fireEvents){
		super.finishTransition(forward, unlock, fireEvents);

		// The base class finishes the animation first; then the pending page is committed in the
		// same direction.
		listHelper.commitPendingPage(forward);
	}

	@Override public final void onLayoutEnabledChanged(){
		super.onLayoutEnabledChanged();

		final ListController helper = listHelper;
		final ListSource[] pages = (ListSource[])helper.pageStack.items;
		final int count = helper.pageStack.size;
		ListSource page;

		for(int i = 0; i < count; i++){
			page = pages[i];
			if(page != null){
				page.selectAll();
			}
		}

		// Queued notification runs only when no page transition is pending.
		if(helper.nextPage == null){
			helper.ensureNotified();
		}
	}

	@Override public final void setupListScrollerForLayout(LayoutItem decor){
		final PowerList.ListScrollerView lsv = listScrollerView;
		if(lsv == null){
			return;
		}

		final ListController helper = listHelper;

		final ListSource list = helper.currentPage;
		int scrollerMode;
		// The scroller mode comes from whichever page owns this decor, checking the current page
		// before the pending one, and falls back to 0 when neither does.
		if(list != null && list.getDecor() == decor){
			scrollerMode = list.getSortMode();
		}else{
			final ListSource nextList = helper.nextPage;
			if(nextList != null && nextList.getDecor() == decor){
				scrollerMode = nextList.getSortMode();
			}else{
				scrollerMode = 0;
			}
		}

		lsv.setScrollingMode(scrollerMode);
	}

	@Override public final void onItemRecycled(ListItem itemView){
		super.onItemRecycled(itemView);

		listHelper.onItemClick(itemView);
	}

	@Override public final void onItemLongClicked(@NonNull ListItem itemView){
		super.onItemLongClicked(itemView);

		final ListController helper = listHelper;
		// Items at position -1 only get their pressed state reset (when they are AAItemView); no
		// click reaches the controller.
		if(itemView.position == -1){
			final View v = itemView.getView();
			if(v instanceof AAItemView){
				((AAItemView)v).resetPressedState();
			}
		}else{
			helper.onItemClick(itemView);
		}
	}

	@Override public final void onItemChildClicked(ListItem itemView, View v){
		super.onItemChildClicked(itemView, v);
	}

	@Override public final void onItemClicked(ListItem itemView){
		super.onItemClicked(itemView);

		listHelper.onItemLongClick(itemView);
	}

	@Override @Nullable public final TransitionManager.TransitionTarget createTransition(@NonNull Class clazz, @Nullable ListClickHandler handler, @NonNull int[] inOutTransitionSource){
		final ListController helper = listHelper;
		// No new transition starts while one is pending or when there is no current page.
		if(helper.nextPage != null || helper.currentPage == null){
			return null;
		}

		if(ListClickHandler.TransitionStarter.class.isAssignableFrom(clazz)){
			final ListSource currentList = helper.currentPage;
			if(currentList instanceof SongListAdapter){
				final SongListAdapter currentSongList = (SongListAdapter)currentList;
				Uri dest;

				// A null URI, or the Uri.EMPTY instance itself (compared by reference), cancels
				// the transition.
				dest = currentList.getItemUri(Integer.MIN_VALUE, false);
				if(dest == null || dest == Uri.EMPTY){
					return null;
				}

				final ListSource destList = helper.openUri(dest, false, false, -1, true);
				if(destList != null && destList.isAvailable()){
					// Only when both positions resolve into inOutTransitionSource does the
					// destination become the pending page, with the item moved from slot [0] to
					// slot [1].
					if(ListController.resolveLibraryPosition(currentSongList, destList, inOutTransitionSource)){
						helper.applyPageFlags(destList);
						helper.nextPage = destList;
						currentSongList.moveItem(destList, inOutTransitionSource[0], inOutTransitionSource[1]);
						return destList.getSortInfo();
					}
				}
			} // if currentList instanceof SongListAdapter
		}else if(ListClickHandler.ClickHandler.class.isAssignableFrom(clazz)){
			final ListSource currentList = helper.currentPage;
			if(currentList.isAvailable()){
				int index = currentList.getSelectedCount();
				// A selected count of -1 cancels. Otherwise a SelectionAware handler supplies the
				// index; if not, the count is shifted and seekStart is set: a count of 5 gives 6
				// for a TapListener and 4 otherwise.
				if(index == -1){
					return null;
				}
				boolean seekStart = false;

				if(handler instanceof ListClickHandler.SelectionAware){
					index = ((ListClickHandler.SelectionAware)handler).getSelectedIndex();
				}else{
					if(ListClickHandler.TapListener.class.isAssignableFrom(clazz)){
						index++;
						seekStart = true;
					}else{
						index--;
						seekStart = true;
					}
				}

				// Only a separator at that index produces a derived page, which is registered and
				// forces a full layout.
				if(currentList.isSeparator(index)){
					final ListSource next = currentList.derive(index, seekStart);
					if(next != null){
						helper.nextPage = next;
						helper.registerPage(next);
						helper.needsFullLayout = true;
						return next.getSortInfo();
					}
				}
			}
		}else if(ListClickHandler.SlideKind.class.isAssignableFrom(clazz)){
			Uri dest = helper.currentUri();
			final ListSource next;
			// Without a current URI, only a LibraryList current page can open a page. A null
			// result, or the current page itself, cancels.
			if(dest == null){
				if(!(helper.currentPage instanceof LibraryList)){
					return null;
				}
				next = helper.openPage(false, true, true);
			}else{
				next = helper.openUri(dest, false, false, -1, true);
			}

			if(next == null || next == helper.currentPage){
				return null;
			}

			if(next.isAvailable()){
				helper.applyPageFlags(next);
				helper.nextPage = next;
				if(helper.currentPage != null){
					ListController.resolvePosition(helper.currentPage, next, inOutTransitionSource);
				}
				return next.getSortInfo();
			}
		}
		return null;
	}

	@Override public boolean onBackButtonPressed(){
		// Returns false when not attached or not shown, leaving the key to others. It consumes the
		// key while layout is disabled and otherwise returns what ensureStarted reports.
		if(!isAttachedToWindow() || !isShown()){
			return false;
		}

		if(!isLayoutEnabled()){
			return true;
		}

		return listHelper.ensureStarted();
	}

	@Override public final boolean isScrollable(@Nullable int[] objectIds){
		final ListController helper = listHelper;
		boolean matchesAll = false;

		if(objectIds != null && (helper.currentPage instanceof ListSource.SelectionChecker) && helper.nextPage == null){
			matchesAll = ((ListSource.SelectionChecker)helper.currentPage).startActionForPoses(objectIds);
		}

		return matchesAll;
	}

	@Override public final boolean computeBounds(int[] selector){
		final ListController helper = listHelper;
		// Items are removed even while layout is disabled, but the method then returns false.
		final boolean removed = helper.currentPage != null && helper.nextPage == null ? helper.currentPage.removeItems(selector) : false;
		return isLayoutEnabled() && removed;
	}

	@Override public final void bindItemView(@NonNull View wrapper, int extraLayoutId){
		// 0 and -1 mean there is no extra layout. Otherwise it is inflated into content_holder
		// through the activity's ExtendedLayoutInflater, and the current page binds the new views.
		if(extraLayoutId == 0 || extraLayoutId == -1){
			return;
		}
		final ViewGroup holder = (ViewGroup)UiUtils.assertNonNull(wrapper.findViewById(R.id.content_holder));

		((ExtendedLayoutInflater)UiUtils.requireActivity(getContext()).getLayoutInflater()).inflate(extraLayoutId, holder);

		final ListSource list = listHelper.currentPage;
		if(list != null){
			list.onInflateView(holder);
		}
	}

	@Override public boolean doOnPosChanged(boolean dragging, int indexChange){
		boolean indexChanged = false;
		final ListController helper = listHelper;

		int index = getPos();
		// While dragging, indexChange 0 posts a section update for the current position. With
		// restoreCursor, steps of 1 and -1 post next/prev notifications and leave indexChanged
		// false. The non-short-circuit & always runs the super call.
		if(dragging){
			if(indexChange == 0){
				helper.pageBuilder.postNow(helper, R.id.msg_list_update_section, index, 0, null);
				indexChanged = true;
			}else if(helper.restoreCursor){
				if(indexChange == 1){
					helper.pageBuilder.postNow(helper, R.id.curpos_notify_index_next, 0, 0, null);
				}else if(indexChange == -1){
					helper.pageBuilder.postNow(helper, R.id.curpos_notify_index_prev, 0, 0, null);
				}else{
					indexChanged = true;
				}
			}else{
				indexChanged = true;
			}
		}else{
			indexChanged = true;
		}

		return super.doOnPosChanged(dragging, indexChange) & indexChanged;
	}

	@Override public final void setSearchText(@NonNull String text){
		final ListController helper = listHelper;
		// The filter applies only when the current page is a FolderFilesList; otherwise the text
		// is dropped.
		if(helper.currentPage instanceof FolderFilesList){
			((FolderFilesList)helper.currentPage).applyFilter(text);
		}
	}

	@Override @Nullable public String getSearchText(){
		final ListController helper = listHelper;
		final ListSource curr = helper.currentPage;
		String query = null;
		if(curr instanceof FolderFilesList){
			// A null filter reads as "". The result is null only when neither page is a
			// FolderFilesList, and the current page is checked first.
			query = UiUtils.emptyIfNull(((FolderFilesList)curr).filter);
		}else{
			final ListSource next = helper.nextPage;
			if(next instanceof FolderFilesList){
				query = UiUtils.emptyIfNull(((FolderFilesList)next).filter);
			}
		}

		return query;
	}

	@Override public final int computeMode(){
		final ListController helper = listHelper;
		final ListSource list = helper.nextPage;
		// -1 means no pending page; a pending song list gives 0, and any other page gives one of
		// two fixed ids depending on FolderFilesList.
		if(list == null){
			return -1;
		}

		if(list instanceof SongListAdapter){
			return 0;
		}

		return list instanceof FolderFilesList ? 2131558450 : 2131558449;
	}

	@Override public final void refreshContent(){
		listHelper.ensureStarted();
	}

	@Override public final void onTransitionFinish(@NonNull ListClickHandler source, @NonNull PowerList list, boolean isEntering, boolean animated, boolean updateToolbar){
		super.onTransitionFinish(source, list, isEntering, animated, updateToolbar);

		final ListController helper = listHelper;

		final ListSource nextList = helper.currentPage;
		// The toolbar follows the page that is current once the transition has finished.
		if(updateToolbar && nextList != null){
			helper.updateActionBar(nextList, true);
		}

		// Runs the queued command only if no page is pending after the transition.
		if(helper.nextPage == null){
			helper.ensureNotified();
		}
	}

	@Override public int getSelectionMenuLayoutId(){
		final ListController helper = listHelper;
		// -1 when there is no current page or a transition is still pending.
		return helper.currentPage != null && helper.nextPage == null ? helper.currentPage.getLayoutRes() : -1;
	}

	@Override public final Object getStateValue(int stateId){
		Object result;

		switch(stateId){
			case R.id.uri:
				// Only R.id.uri is answered here; all other ids fall through to the base class.
				result = listHelper.currentListUri();
				break;
			default:
				result = super.getStateValue(stateId);
		}

		return result;
	}

	@Override public final int getStateIndex(int stateId){
		int result;

		switch(stateId){
			case R.id.lastpos:
				final ListSource currentPage = listHelper.currentPage;
				// Reports -1 when no current page exists.
				result = currentPage != null ? currentPage.getLastPos() : -1;
				break;
			default:
				result = super.getStateIndex(stateId);
		}

		return result;
	}

	@Override public final boolean hasState(int stateId){
		boolean result;

		switch(stateId){
			case R.id.active_tab:
				// active_tab holds only in modal state 1 with an editable selection; other ids use
				// the base class's getStateBoolean.
				result = getModalState() == 1 && listHelper.isSelectionEditable();
				break;
			default:
				result = super.getStateBoolean(stateId);
		}

		return result;
	}

	@Override public void onBusMsg(MessageBus bus, int action, int param1, int param2, Object obj){
		super.onBusMsg(bus, action, param1, param2, obj);

		// The base class handles each message first; the controller then receives the same
		// message.
		listHelper.onBusMsg(bus, action, param1, param2, obj);
	}
}
