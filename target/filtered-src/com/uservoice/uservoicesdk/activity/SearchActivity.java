package com.uservoice.uservoicesdk.activity;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.ViewFlipper;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.compatibility.FragmentListActivity;

import unnamed.ExpandListener;
import unnamed.QueryListener;
import unnamed.SearchAdapter;
import unnamed.SearchModel;

@SuppressLint("NewApi")
public abstract class SearchActivity extends FragmentListActivity {
	private int l1l1 = -1;
	
	public SearchModel llll() {
		return llll;
	}
	
	// shows the result count next to each tab label
	public final void null__5(int i, int a, int f) {
		// Does nothing unless ll1l() returns true.
		if (!ll1l()) return;
		
		// Each label reads as its string followed by the count in parentheses, for example "Label
		// (3)".
		if (null__3 != null ) null__3.setText(String.format("%s (%d)", getString(R.string.enum__2), i));
		if (enum__2 != null ) enum__2.setText(String.format("%s (%d)", getString(R.string.llll), a));
		if (ll1l != null ) ll1l.setText(String.format("%s (%d)", getString(R.string.I1iI), f));
	}
	
	public void l1ll() {
		((ViewFlipper) findViewById(R.id.y)).setDisplayedChild(1);
		ll1l();
	}
	
	public void _ׅ() {
		((ViewFlipper) findViewById(R.id.y)).setDisplayedChild(0);
		ll1l();
	}
	
	protected final void null__6(Menu menu) {
		MenuItem searchItem = menu.findItem(R.id.enum__2);
		// When ll1l() is false the search item is hidden and no search views or adapter are
		// created.
		if (ll1l()) {
			searchItem.setOnActionExpandListener(new ExpandListener(this));
			SearchView searchView = (SearchView) searchItem.getActionView();
			searchView.setOnQueryTextListener(new QueryListener(this));
			llll = new SearchAdapter(this);
			ListView list = new ListView(this);
			list.setAdapter(llll);
			list.setOnItemClickListener(llll);
			null__4();
			((ViewFlipper) findViewById(R.id.y)).addView(list, 1);
			llll.setMode(SearchAdapter.DEFAULT_MODE);
			
			// A "search" extra pre-fills the query without submitting it. A missing or empty extra
			// leaves the field blank.
			String query = getIntent().getStringExtra("search");
			if (!TextUtils.isEmpty(query))
				searchView.setQuery(query, false);
		} else {
			searchItem.setVisible(false);
		}
	}
}
