/*
 * Binds a FolderTree of FolderInfo entries to indented list rows, each with a checkbox or select
 * button, an expand arrow, a progress bar and an icon. Row taps and bindItem both lead to
 * expandFolder. It stamps the children with a time, so bindRow can grow their rows from 1 px to
 * full height over 350 ms. For a folder not loaded yet, it also posts a delayed
 * LoadSubFoldersRunnable. Checkbox and select-button clicks find their row's ViewHolder by walking
 * up the view parents and report to the hosting BaseFoldersTreeSelectionActivity. Row height,
 * indent width and the plain title paint flags are read once and shared by all rows.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvobex.audioplayer.dialogs.BaseFoldersTreeSelectionActivity;
import com.lanvobex.audioplayer.dialogs.LoadSubFoldersRunnable;
import com.lanvobex.widget.FastTextView;

import java.io.Serializable;
import java.util.Iterator;

public final class FolderTreeAdapter extends BaseFolderAdapter {

	private LayoutInflater inflater;

	/**
	 * Left padding added per tree depth level, in pixels.
	 */
	private int indentWidth;

	/**
	 * Full row height in pixels; setAnimatedHeight scales it by the animation fraction.
	 */
	private float expandedHeight;

	private View decorView;

    /**
     * Plain title paint flags, taken from an inflated row before any underline; bindRow adds the
     * underline bit to these so a recycled row can lose it again.
     */
    private int paintFlags;

	public FolderTreeAdapter(final BaseFoldersTreeSelectionActivity activity, final FolderTree tree) {
		super(activity, tree);

		inflater = activity.getLayoutInflater();
		indentWidth = activity.getResources().getDimensionPixelSize(2131427571);
		expandedHeight = getActivity().getResources().getDimensionPixelSize(2131427570);

		decorView = activity.getWindow().getDecorView();

		// Walks up from the clicked view to the first ancestor whose tag is a ViewHolder and
		// expands that row's folder; a click outside any tagged row does nothing.
		rowClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object vh = null;
				ViewParent p = v.getParent();
				while (p instanceof View) {
					vh = ((View) p).getTag();
					if (vh instanceof ViewHolder) {
						break;
					}
					p = p.getParent();
				}
				if (vh instanceof ViewHolder) {
					final ViewHolder vholder = (ViewHolder) vh;

					expandFolder(vholder.folder);
				}
			}
		};
	}

	/**
	 * Handles a row's checkbox and select button; the row is found the same way, through the
	 * parent chain up to the tagged layout.
	 */
	private final View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Activity activity = getActivity();
            ViewParent p = v.getParent();
            Object vh = null;
            while (p instanceof View) {
                vh = ((View) p).getTag();
                if (vh instanceof ViewHolder) {
                    break;
                }
                p = p.getParent();
            }
			if (vh instanceof ViewHolder) {
				final ViewHolder holder = (ViewHolder) vh;
				final FolderInfo folder = holder.folder;
				switch (v.getId()) {
					case R.id.checkbox: {
						final CheckBox checkbox = (CheckBox) v;
						if (activity instanceof BaseFoldersTreeSelectionActivity) {
							((BaseFoldersTreeSelectionActivity) activity).setFolderChecked(folder, checkbox.isChecked());
						}
						// Tells the tree its data changed once the activity has recorded the new
						// checked state.
						tree.notifyChanged();
						break;
					}

					case R.id.button_select: {
						if (activity instanceof BaseFoldersTreeSelectionActivity) {
							((BaseFoldersTreeSelectionActivity) activity).onFolderChecked(folder);
						}
						break;
					}
				}
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout layout;
		FolderInfo folder = (FolderInfo) getItem(position);
		TreeNode node = tree.nodeFor(folder);

		if (convertView == null) {
			layout = (LinearLayout) inflater.inflate(2130968690, parent, false);
			ViewHolder vh = new ViewHolder();
			vh.title = (TextView) layout.findViewById(R.id.title);
            paintFlags = vh.title.getPaintFlags();
			vh.thumbnail = (FastTextView) layout.findViewById(R.id.icon);
			vh.checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
			vh.progressBar = (ProgressBar) layout.findViewById(R.id.progress);
			vh.selectButton = (Button) layout.findViewById(R.id.button_select);
			vh.selectButton.setOnClickListener(itemClickListener);
			vh.arrow = (FastTextView) layout.findViewById(R.id.arrow);
            vh.arrow.setDrawable(placeholderDrawable);
            vh.checkBox.setOnClickListener(itemClickListener);
            vh.arrow.setDrawable(placeholderDrawable);


			// The tag is how the click listeners and bindRow get back to the holder.
			layout.setTag(vh);

			bindRow(layout, node, folder);
		} else {
			layout = (LinearLayout) convertView;

			bindRow(layout, node, folder);
		}
		return layout;
	}

    /**
     * Serializable tree entry whose equality and hash use only id, so two entries with the same id
     * match as map keys, such as in the activity's loadingTasks, even if other fields differ.
     * expandRequested is transient and is not kept through serialization.
     */
    public static final class FolderInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String label;

        public boolean notLoaded;

        public boolean loadingPlaceholder;

        public transient boolean expandRequested;

        public int level;

        public int iconRes;

        public String fullPath;

        public int checkedSubChildren;

        public boolean checked;

        public boolean selectable;

        public long justExpandedTime;

        public int id;

        @Override
        public int hashCode() {
            return id;
        }

        public FolderInfo(int id, String name) {
            this.id = id;
            this.label = name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FolderInfo && ((FolderInfo) o).id == id;
        }

        @Override
        public String toString() {
            return "FolderInfo[id=" + id + " label=" + label + " notLoaded=" + notLoaded + " loadingPlaceholder=" + loadingPlaceholder + " level=" + level + " fullPath=" + fullPath + " checkedSubChildren=" + checkedSubChildren + " justExpandedTime=" + justExpandedTime + "]";
        }

        /**
         * Placeholder entry with id -1 and no label.
         */
        public static FolderInfo empty() {
            return new FolderInfo(-1, null);
        }
    }

    /**
     * initial is true when the row showed another folder or none. In that case the arrow rotation
     * is set at once; when the same folder is bound again, it animates over 100 ms instead.
     */
    private void bindRow(LinearLayout layout, TreeNode node, FolderInfo folder) {
        final ViewHolder vh = (ViewHolder) layout.getTag();
        final boolean initial = vh.folder == null || vh.folder.id != folder.id;

        vh.folder = folder;

        // The indent grows linearly with depth; for example, depth 3 with an indent width of 20 px
        // gives 60 px of left padding.
        layout.setPadding(indentWidth * node.depth, 0, 0, 0);

		final boolean c = folder.checked;
		vh.checkBox.setChecked(c);

        // From API 23, selectable folders show the select button in place of the checkbox; on
        // older versions the checkbox shows for every folder.
        if (Build.VERSION.SDK_INT >= 23 && folder.selectable) {
            vh.selectButton.setVisibility(View.VISIBLE);
            vh.checkBox.setVisibility(View.GONE);
        } else {
            vh.selectButton.setVisibility(View.GONE);
            vh.checkBox.setVisibility(View.VISIBLE);
        }

        // While a load is requested, the arrow is hidden and the progress bar below takes its
        // place.
        if (folder.expandRequested) {
            vh.arrow.setVisibility(View.GONE);
        } else if (showArrows && node.children.size() > 0) {
            // Expansion is read from the first child node: rotation 90 when expanded, 0 when
            // collapsed.
            final boolean expanded = !node.children.isEmpty() && ((TreeNode) node.children.get(0)).expanded;
            if (expanded) {
                if (initial) {
                    vh.arrow.animate().cancel();
                    vh.arrow.setRotation(90);
                } else {
                    vh.arrow.animate().setDuration(100).rotation(90);
                }
            } else {
                if (initial) {
                    vh.arrow.animate().cancel();
                    vh.arrow.setRotation(0);
                } else {
                    vh.arrow.animate().setDuration(100).rotation(0);
                }
            }
            vh.arrow.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the arrow's space, so rows without children keep their titles
            // aligned with rows that have them.
            vh.arrow.setVisibility(View.INVISIBLE);
        }

        // Placeholder rows are squeezed to the minimum height, and the rest of the binding is
        // skipped.
        if (folder.loadingPlaceholder) {
            if (vh.animator != null) {
                vh.animator.cancel();
            }
            setAnimatedHeight(layout, 0);
        } else {
            if (folder.expandRequested) {
                vh.progressBar.setVisibility(View.VISIBLE);
            } else {
                vh.progressBar.setVisibility(View.GONE);
            }

            vh.boundLevel = folder.id;
            if (folder.iconRes != 0) {
                vh.thumbnail.setDrawable(folder.iconRes, 0);
                vh.thumbnail.setVisibility(View.VISIBLE);
            } else {
                vh.thumbnail.setDrawable(0, 0);
                vh.thumbnail.setVisibility(View.GONE);
            }

            // Underlines the title when at least one subfolder is checked.
            vh.title.setPaintFlags(folder.checkedSubChildren > 0 ? paintFlags | Paint.UNDERLINE_TEXT_FLAG : paintFlags);
            vh.title.setText(folder.label);

            // Uses the same clock as expandFolder used for justExpandedTime, so the two values can
            // be compared.
            long nowMs = AnimationUtils.currentAnimationTimeMillis();
            long animDurationMs = 350;

            // timeLeft >= 0 means the row is still within its 350 ms grow animation. For example,
            // 100 ms after expansion, 250 ms remain and offs = 1 - 250/350 ≈ 0.29, so the
            // animation resumes part way through instead of restarting. Rows bound later get full
            // height at once.
            long timeLeft = folder.justExpandedTime + animDurationMs - nowMs;
            if (timeLeft >= 0) {
                final View rowView = layout;

                // The ticker is created once per holder and reused; it captures this holder's
                // layout, which does not change when the row is recycled.
                if (vh.animator == null) {
                    vh.animator = new AnimationTicker(null) {
                        @Override
                        protected void onUpdate(double value) {
                            setAnimatedHeight(rowView, (float) value);
                        }
                    };
                } else {
                    vh.animator.cancel();
                }

                float offs = 1.0f - (timeLeft / (float) animDurationMs);

                // The row is first set to the minimum height before the ticker takes over.
                setAnimatedHeight(layout, 0);
                vh.animator.startFrom((int) timeLeft, true, offs);
            } else {
                if (vh.animator != null) {
                    vh.animator.cancel();
                }
                setAnimatedHeight(layout, 1);
            }
        }
    }

    /**
     * Clamps the fraction to 0..1 and sets the height to that share of expandedHeight, rounded to
     * nearest and never below 1 px. For example, 48 px at 0.29 gives (int)(13.92 + 0.5) = 14 px.
     * Rows without layout params are left untouched.
     */
    void setAnimatedHeight(View rowView, float offs) {
        if (offs < 0) {
            offs = 0;
        } else if (offs > 1) {
            offs = 1;
        }
        ViewGroup.LayoutParams lp = rowView.getLayoutParams();
        if (lp != null) {
            lp.height = (int) (expandedHeight * offs + 0.5f);
            if (lp.height <= 0) {
                lp.height = 1;
            }
            rowView.setLayoutParams(lp);
        }
    }

	/**
	 * Per-row view references, plus the folder currently bound and its lazily created height
	 * animator.
	 */
	public static final class ViewHolder {
		FastTextView thumbnail;
		FastTextView arrow;

		public Button selectButton;

		CheckBox checkBox;
		ProgressBar progressBar;
		TextView title;
		AnimationTicker animator;
		FolderInfo folder;

		int boundLevel = -1;

		protected ViewHolder() {}
	}

	@Override
	protected void bindItem(Object obj) {
		expandFolder((FolderInfo) obj);
	}

    @Override
    public void onRowClick(View v, Object vh) {
        if (vh instanceof ViewHolder) {
            final ViewHolder vholder = (ViewHolder) vh;
            FolderInfo folder = vholder.folder;
            if (tree.stateOf(folder).expandable) {
                super.onRowClick(v, folder);
            } else {
                ((CheckBox) ((ViewGroup) v).findViewById(R.id.checkbox)).performClick();
            }
        }
    }

    /**
     * A folder not loaded yet gets expandRequested, so bindRow shows its progress bar instead of
     * the arrow. Its subfolders are then loaded by a runnable posted 150 ms later on the
     * activity's GUI handler.
     */
    protected void expandFolder(FolderInfo folder) {
        // Mark the children as just expanded so their rows animate in.
        Iterator it = ((FolderTree) tree).childrenOf(folder);
        while (it.hasNext()) {
            ((FolderInfo) ((TreeNode) it.next()).info).justExpandedTime = AnimationUtils.currentAnimationTimeMillis();
        }
        super.bindItem(folder);

        Activity a = getActivity();
        if (folder.notLoaded && a instanceof BaseFoldersTreeSelectionActivity) {
            BaseFoldersTreeSelectionActivity activity = (BaseFoldersTreeSelectionActivity) a;
            // Skip folders whose loading is already pending.
            if (!activity.loadingTasks.containsKey(folder)) {
                folder.expandRequested = true;
                activity.guiHandler.postDelayed(new LoadSubFoldersRunnable(activity, folder), 150);
            }
        }
    }

    @Override
	public long getItemId(int position) {
		FolderInfo itemObj = (FolderInfo) getItem(position);
		return itemObj.id;
	}
}
