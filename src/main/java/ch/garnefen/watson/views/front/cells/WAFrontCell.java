/*
 * Shows one WAVoCluster as a RelativeLayout row whose element views are placed by margins. setData
 * picks a sub cell class for each element by its type and takes a matching view from a static pool
 * shared by all rows, or builds one by reflection. measuring then sets each view's margins, width
 * and height from the cluster cell list for the current display mode. Views dropped on rebind go
 * back into the pool, and pooled views whose context is another activity are discarded on lookup.
 * A size change reruns measuring 10 ms later, and the static display size and rotation it records
 * are what calculateCellHeightByParentViewWidth reads for fixed-height clusters.
 */
package ch.garnefen.watson.views.front.cells;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import ch.garnefen.watson.L;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.model.vo.WAVoCluster;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoClusterSize;
import ch.garnefen.watson.model.vo.WAVoElementAboTeaser;
import ch.garnefen.watson.model.vo.WAVoElementAdition;
import ch.garnefen.watson.model.vo.WAVoElementAuthorTeaser;
import ch.garnefen.watson.model.vo.WAVoElementBreakingNews;
import ch.garnefen.watson.model.vo.WAVoElementDoubleClick;
import ch.garnefen.watson.model.vo.WAVoElementFlipper;
import ch.garnefen.watson.model.vo.WAVoElementGallery;
import ch.garnefen.watson.model.vo.WAVoElementHeadline;
import ch.garnefen.watson.model.vo.WAVoElementMostReadBox;
import ch.garnefen.watson.model.vo.WAVoElementMultiTeaser;
import ch.garnefen.watson.model.vo.WAVoElementPoll;
import ch.garnefen.watson.model.vo.WAVoElementSimpleTeaser;
import ch.garnefen.watson.model.vo.WAVoElementSpacer;
import ch.garnefen.watson.model.vo.WAVoElementStack;
import ch.garnefen.watson.model.vo.WAVoElementTagTeaser;
import ch.garnefen.watson.model.vo.WAVoElementTeaser;
import ch.garnefen.watson.model.vo.WAVoElementTeaserSlider;
import ch.garnefen.watson.model.vo.WAVoElementWebView;
import ch.garnefen.watson.model.vo.WAVoFrontSection;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellAboTeaser;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellAddition;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellAuthorTeaser;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellBreakingNews;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellDebug;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellDoubleClick;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellFlipper;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellGallery;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellHeadline;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellMostReadBox;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellMultiTeaser;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellPoll;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellSpacer;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellTagTeaser;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellTeaser;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellThemeCluster;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellWebView;
import ch.garnefen.watson.views.front.cells.sub.WASectionHeaderView;
import ch.garnefen.watson.views.front.cells.sub.WaFrontSubCellSimpleTeaser;
import ch.garnefen.watson.views.front.cells.sub.stack.WAFrontSubCellStack;
import ch.garnefen.watson.views.front.cells.sub.stripe.WAFrontSubCellStripe;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * Lint's ViewConstructor check is suppressed because the only constructor takes an Activity rather
 * than the Context and AttributeSet pair that XML inflation needs, so this view is built in code
 * only.
 */
@SuppressLint("ViewConstructor")
public class WAFrontCell extends RelativeLayout {

	// detached sub cell views kept for reuse
	private static ArrayList<Object> voPool = new ArrayList<Object>();

	/**
	 * When true, cell widths come from the real parent width; when false, they come from the fixed
	 * per-mode widths of getClusterWidth.
	 */
	private static Boolean maintainAspectRatio = false;

	/**
	 * The activity is kept for building sub cells and for the window manager lookup in measuring;
	 * AbsListView params with match-parent width and wrap-content height let the row serve as a
	 * list item.
	 */
	public WAFrontCell(Activity activity) {
		super(activity);
		// Not clipping lets sub cells draw outside their own bounds.
		this.setClipChildren(false);
		this.activity = activity;
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(lp);
	}
    /**
     * Every implementation is also cast to View in addCells and to RelativeLayout in measureCell,
     * so it has to be a RelativeLayout subclass.
     */
    public interface WAICell {
        public void setData(Object data,WACellTouchDelegate delegate);

        public void unsetData();

        /**
         * Receives the pixel size from measureCell just before those values are written into the
         * view's layout params.
         */
        public void setVoClusterCell(WAVoClusterCell vo,int cellWidth, int cellHeight);

    }
    private Activity activity;
	private Handler mHandler = new Handler();
	/**
	 * Removing tick again inside run drops any further pending posts of it, so a burst of size
	 * changes collapses into one measuring pass.
	 */
	private Runnable tick = new Runnable() {
		@Override
		public void run() {
            mHandler.removeCallbacks(tick);
            measuring();
        }
	};

    /**
     * Shared by all rows: measuring writes the current rotation and display size, and the
     * fixed-height branch below reads them.
     */
    private static int rotation = 0;
	private static Point size = new Point();

	/**
	 * Returns a pixel height, or WRAP_CONTENT for intrinsic clusters. Aspect-ratio clusters use
	 * floor(ratio * width), e.g. 0.5 * 1080 gives 540. Grid clusters divide the mode's cluster
	 * width by gridUnitsX and multiply by gridUnitsY and the cluster aspect ratio before the dp
	 * conversion: in phone mode, 480 / 2 units * 1 unit gives 240 times the ratio. The result is 0
	 * when no cluster size is found or the height isn't positive.
	 */
	public static int calculateCellHeightByParentViewWidth(float width, WAVoCluster vo) {
		int height = 0;
		DDUtils.WA_DISPLAY_MODE mode = DDUtils.getDisplayMode(width);

		if (vo.specialType == WAVoCluster.WA_1erClusterSize.WA_1erClusterSize_IntrinsicHeight) {
			height = LayoutParams.WRAP_CONTENT;
		} else if (vo.specialType == WAVoCluster.WA_1erClusterSize.WA_1erClusterSize_AspectRatio) {
			height = (int) Math.floor(vo.aspectRatio * width);
		}  else if (vo.specialType == WAVoCluster.WA_1erClusterSize.WA_1erClusterSize_FixedHeight) {

            // the display mode of the device in its natural orientation decides the fixed height
            float activeDisplaySize = 0;
            // getSize reports the size in the current orientation, so at 90 or 270 degrees size.y
            // holds the width the device has in its natural orientation; the chosen mode therefore
            // stays the same when the device turns.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) activeDisplaySize = size.x;
            else activeDisplaySize = size.y;
            DDUtils.WA_DISPLAY_MODE realdeviceMode = DDUtils.getDisplayMode(activeDisplaySize);

            if (realdeviceMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_DESKTOP) {
                height = DDUtils.dpToPxRounded(vo.heightDesktop);
            } else if (realdeviceMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_TABLET) {
                height = DDUtils.dpToPxRounded(vo.heightTablet);
            } else {
                height = DDUtils.dpToPxRounded(vo.heightSmartPhone);
            }
		} else {

            WAVoClusterSize cell = null;
            if (mode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_DESKTOP) {
                cell = WAVoClusterSize.getClusterSizeByDevice(DDUtils.WA_MAX_WIDTH_DESKTOP, vo.clusterSize, vo.clusterMask);
            } else if (mode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_TABLET) {
                cell = WAVoClusterSize.getClusterSizeByDevice(DDUtils.WA_MAX_WIDTH_TABLET, vo.clusterSize, vo.clusterMask);
            } else {
                cell = WAVoClusterSize.getClusterSizeByDevice(DDUtils.WA_MAX_WIDTH_MOBILE, vo.clusterSize, vo.clusterMask);
            }


            if (cell != null) {
                float cellWidth = 0;
				// This branch adds one gap back to the width before dividing, so cell widths
				// follow the actual parent width.
				if (maintainAspectRatio) {
					cellWidth = (width + WASettings.WA_FRONT_GAP_PX()) / cell.gridUnitsX;
				} else {
					cellWidth = getClusterWidth(width) / cell.gridUnitsX;
				}

				float cellHeight = cellWidth * cell.gridUnitsY * DDUtils.getClusterAspectRatio();
				// A height that is zero or negative leaves the result at 0.
				if (cellHeight > 0) {
					height = DDUtils.dpToPxRounded(cellHeight);
				}
			}
		}
		return height;
	}

    /**
     * Same lookup, using the activity this row was built with.
     */
    public WAICell getCellByElementVo(Object vo) {
        return WAFrontCell.getCellByElementVo(vo,activity);
    }

	/**
	 * Checks run in order and the first match wins, so a value that also passes a later check,
	 * such as a simple teaser that is also a WAVoElementTeaser, gets the earlier class. Any
	 * unmatched type gets WAFrontSubCellDebug.
	 */
	public static WAICell getCellByElementVo(Object vo, Activity activity) {
		Class<?> myClass;
		if (vo instanceof WAVoElementHeadline) {
			myClass = WAFrontSubCellHeadline.class;
		} else if (vo instanceof WAVoElementSimpleTeaser) {
			myClass = WaFrontSubCellSimpleTeaser.class;
        } else if (vo instanceof WAVoElementTeaser) {
            WAVoElementTeaser voTeaser = (WAVoElementTeaser) vo;
            if (voTeaser.isThemeClusterBig()) {
                myClass = WAFrontSubCellThemeCluster.class;
            } else {
                myClass = WAFrontSubCellTeaser.class;
            }
        } else if (vo instanceof WAVoElementWebView) {
			myClass = WAFrontSubCellWebView.class;
		} else if (vo instanceof WAVoElementFlipper) {
			myClass = WAFrontSubCellFlipper.class;
		} else if (vo instanceof WAVoElementPoll) {
			myClass = WAFrontSubCellPoll.class;
		} else if (vo instanceof WAVoElementMultiTeaser) {
			myClass = WAFrontSubCellMultiTeaser.class;
		} else if (vo instanceof WAVoElementBreakingNews) {
			myClass = WAFrontSubCellBreakingNews.class;
		} else if (vo instanceof WAVoElementAdition) {
			myClass = WAFrontSubCellAddition.class;
		} else if (vo instanceof WAVoElementDoubleClick) {
			myClass = WAFrontSubCellDoubleClick.class;
		} else if (vo instanceof WAVoElementTagTeaser) {
			myClass = WAFrontSubCellTagTeaser.class;
		} else if (vo instanceof WAVoElementAuthorTeaser) {
			myClass = WAFrontSubCellAuthorTeaser.class;
		} else if (vo instanceof WAVoElementAboTeaser) {
			myClass = WAFrontSubCellAboTeaser.class;
		} else if (vo instanceof WAVoElementGallery) {
			myClass = WAFrontSubCellGallery.class;
		} else if (vo instanceof WAVoFrontSection) {
			myClass = WASectionHeaderView.class;
		} else if (vo instanceof WAVoElementTeaserSlider) {
			myClass = WAFrontSubCellStripe.class;
		} else if (vo instanceof WAVoElementMostReadBox) {
			myClass = WAFrontSubCellMostReadBox.class;
        } else if (vo instanceof WAVoElementStack) {
            myClass = WAFrontSubCellStack.class;
        } else if (vo instanceof WAVoElementSpacer) {
            myClass = WAFrontSubCellSpacer.class;
        } else {
			myClass = WAFrontSubCellDebug.class;
		}

		WAFrontCell.WAICell cell;
		// A pooled view of the chosen class, or of a subclass of it, is reused before anything new
		// is built.
		Object recyCledCell = getCachedCellByClass(myClass, activity);
		// A pooled object that doesn't implement WAICell is not used, and because the lookup has
		// already removed it, it also leaves the pool.
		if (recyCledCell != null && recyCledCell instanceof WAFrontCell.WAICell) {
            cell = (WAFrontCell.WAICell)recyCledCell;
		} else {
			L.v("created cell " + myClass.toString());
			Constructor<?> cons = null;
			try {
				// An (Activity) constructor is preferred and a (Context) one is tried next; a
				// missing constructor only prints a stack trace.
				cons = myClass.getConstructor(new Class[] { Activity.class });
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
            if (cons == null) {
                try {
                    cons = myClass.getConstructor(new Class[] { Context.class });
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }

			if (cons != null) {
                cell = null;
				try {
					// The same activity argument suits both constructor shapes because an Activity
					// is a Context.
					cell = (WAICell) cons.newInstance(activity);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Any failure ends with a debug cell, given a fresh view id like the pre-built
				// pool views get.
				if (cell == null) {
					cell = new WAFrontSubCellDebug(activity);
                    ((WAFrontSubCellDebug)cell).setId(DDUtils.generateViewId());
				}
			} else {
				cell = new WAFrontSubCellDebug(activity);
                ((WAFrontSubCellDebug)cell).setId(DDUtils.generateViewId());
			}
		}
        recyCledCell = cell;
        return (WAFrontCell.WAICell)recyCledCell;
	}

	/**
	 * Removes and returns the first pooled object that is an instance of myClass and was built for
	 * the given activity, so a subclass instance may match. Returns null if there is none. Pooled
	 * views built for any other activity are dropped from the pool.
	 */
	public static Object getCachedCellByClass(Class<?> myClass, Activity activity) {
		Object o = null;
		int removeIndex = 0;
		for (int j = 0; j < voPool.size(); j++) {
			Object recycledCell = voPool.get(j);
			if (recycledCell instanceof View && ((View) recycledCell).getContext() != activity) {
				// Views created for another activity are dropped, and j-- keeps the loop on the
				// element that shifted into this slot; objects that aren't views are never dropped
				// here.
				voPool.remove(j--);
			} else if (o == null && myClass.isInstance(recycledCell)) {
				o = recycledCell;
                removeIndex = j;
			}
		}
		if (o != null) {
		    // Removing the match after the loop is sound because stale entries dropped after it
		    // sit at higher indices, so removeIndex still points at it.
		    voPool.remove(removeIndex);
		} else {
            o = null;
        }
		return o;
	}

	/**
	 * Appends with no duplicate or attachment check; removeCells detaches each view before calling
	 * this.
	 */
	public static void cacheCell(Object cell) {
		voPool.add(cell);
	}

	/**
	 * The width follows the display mode only, not the exact width: 1400, 1000 or 480. Callers
	 * pass results built from it through dpToPxRounded, so these values work as dp.
	 */
	public static float getClusterWidth(float width) {
		DDUtils.WA_DISPLAY_MODE mode = DDUtils.getDisplayMode(width);
		float clusterWidth;
		if (mode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_DESKTOP) {
			clusterWidth = 1400.0F;
		} else if (mode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_TABLET) {
			clusterWidth = 1000.0F;
		} else {
			clusterWidth = 480.0F;
		}
		return clusterWidth;
	}

	/**
	 * The current cluster; null while unbound, and then onSizeChanged schedules no measuring.
	 */
	private WAVoCluster _voCluster;
	/**
	 * Index i holds the view for element i of _voCluster.data, which is also the index that
	 * cluster cells use in cell, leftOf and belowOf.
	 */
	private ArrayList<WAICell> _subCells;

	/**
	 * Binding the same instance again does nothing. _voCluster is set before addCells because
	 * addCells reads its data list.
	 */
	public void setData(WAVoCluster data,WACellTouchDelegate delegate) {
		if (_voCluster != data) {
			_voCluster = data;
			addCells(_voCluster.clusterSize,delegate);

			setPadding(0, 0, 0, _voCluster.paddingBottom);
			setBackgroundColor(_voCluster.backgroundColor);
			// Before the first layout getWidth is 0, so this pass can use the wrong mode; the
			// following size change measures again.
			measuring();
		}
	}

	/**
	 * Sub views stay attached and listed; only their data is cleared. This has to follow setData,
	 * since _subCells is null until then. With _voCluster null, a later setData with the same
	 * cluster binds it again.
	 */
	public void unsetData() {
		_voCluster = null;
        for(WAICell cellView : _subCells) {
            cellView.unsetData();
        }
	}

	/**
	 * Old views are pooled first. The cluster size's ordinal and the data length both cap the view
	 * count: with ordinal 3 and two elements, two views are made.
	 */
	private void addCells(WAVoCluster.WAClusterSize count,WACellTouchDelegate delegate) {
		removeCells();

		_subCells = new ArrayList<WAICell>();
		for (int i = 0; i < count.ordinal() && _voCluster.data.size() > i; i++) {
			Object elementVo = _voCluster.data.get(i);
			WAICell sub = getCellByElementVo(elementVo);
            sub.setData(_voCluster.data.get(i),delegate);
            _subCells.add(sub);
			addView((View)sub);
		}
	}

	/**
	 * Fills the pool only when it is empty: 12 teasers, one web view and 6 headlines, 19 views in
	 * all, every one tied to this activity.
	 */
	public static void createSomeCells(Activity activity) {
		if (voPool.size() == 0) {
			for (int i = 0;i<12;i++){
				WAFrontSubCellTeaser cell = new WAFrontSubCellTeaser(activity);
                cell.setId(DDUtils.generateViewId());
				WAFrontCell.voPool.add(cell);
			}

            WAFrontSubCellWebView cell = new WAFrontSubCellWebView(activity);
            cell.setId(DDUtils.generateViewId());
            WAFrontCell.voPool.add(cell);

            for (int i = 0;i<6;i++){
                WAFrontSubCellHeadline cellHeadline = new WAFrontSubCellHeadline(activity);
                cellHeadline.setId(DDUtils.generateViewId());
                WAFrontCell.voPool.add(cellHeadline);
            }
		}
	}

	/**
	 * Each view is detached before pooling, so a pooled view never still has a parent.
	 */
	private void removeCells() {
		if (_subCells != null) {
            for (WAICell subCell: _subCells) {
                removeView((View) subCell);
                WAFrontCell.cacheCell(subCell);
			}
		}
		_subCells = null;
	}
    /**
     * Only a bound row schedules measuring, and it runs 10 ms later from the handler rather than
     * inside this callback.
     */
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w,h,oldw,oldh);
        if (_voCluster != null) {
			mHandler.postDelayed(tick, 10);
		}
    }

    /**
     * The cell list is chosen by the display mode of the current width.
     */
    private void measuring(){
        if (_voCluster != null) {
            ArrayList<WAVoClusterCell> cells;
            int width = getWidth();
            DDUtils.WA_DISPLAY_MODE mode = DDUtils.getDisplayMode(width);

            if (mode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_DESKTOP) {
                cells = WAVoClusterSize.getClusterCellByDevice(DDUtils.WA_MAX_WIDTH_DESKTOP, _voCluster.clusterSize, _voCluster.clusterMask);
            } else if (mode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_TABLET) {
                cells = WAVoClusterSize.getClusterCellByDevice(DDUtils.WA_MAX_WIDTH_TABLET, _voCluster.clusterSize, _voCluster.clusterMask);
            } else {
                cells = WAVoClusterSize.getClusterCellByDevice(DDUtils.WA_MAX_WIDTH_MOBILE, _voCluster.clusterSize, _voCluster.clusterMask);
            }


            if (cells != null) {


                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                // Updates the static size and rotation for every row before any heights are
                // computed.
                display.getSize(size);
                rotation = display.getRotation();
                // This first pass sets params for every cell, so the second pass reads up-to-date
                // left and upper neighbours even when a neighbour comes later in the list.
                for (WAVoClusterCell cell : cells) {
                    measureCell(cell, width);
                }
                // Sub cells with no matching cluster cell are hidden; measureCell makes positioned
                // views visible again, so reused rows recover.
                for (int i = 0; i < _subCells.size(); i++) {
                    if (cells.size() > i) measureCell(cells.get(i), width);
                    else {
                        WAFrontCell.WAICell subCell = _subCells.get(i);
                        if (subCell instanceof View) {
                            ((View) subCell).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }
	/**
	 * x starts at one gap or after the left neighbour's right edge plus a gap, and y starts at 0
	 * or below the upper neighbour plus a gap. Width is round(factorX * (width - gap) - gap): with
	 * width 1080, gap 10 and factorX 0.5 each half is 525 wide, the right one starts at 10 + 525 +
	 * 10 = 545, and it ends at 1070, leaving a gap of 10 to the right edge.
	 */
	private void measureCell(WAVoClusterCell cell, int width) {
		int gap = WASettings.WA_FRONT_GAP_PX();

		float parentWidth = width - gap;
		float nativeCellWith;
		if (maintainAspectRatio) {
			nativeCellWith = parentWidth;
		} else {
			nativeCellWith = getClusterWidth(width);
		}

        // Cluster cells whose index has no sub view are skipped.
        if (_subCells.size() > cell.cell) {

            RelativeLayout subCell = null;
            if (_subCells.size() > cell.cell) {
                subCell = (RelativeLayout) _subCells.get(cell.cell);
            }
            if (subCell != null) {
                RelativeLayout.LayoutParams layoutParams = (LayoutParams) subCell.getLayoutParams();


				int x = gap;
				// A negative leftOf or belowOf, or one past the sub view list, means no neighbour.
				if (cell.leftOf >= 0 && _subCells.size() > cell.leftOf) {
					RelativeLayout leftCell = (RelativeLayout) _subCells.get(cell.leftOf);
					RelativeLayout.LayoutParams lp = (LayoutParams) leftCell.getLayoutParams();
					// If a neighbour has no params yet, the start stays at the gap or at 0.
					if (lp != null) {
						x = lp.leftMargin + lp.width + gap;
					}
				}

				int y = 0;
				if (cell.belowOf >= 0 && _subCells.size() > cell.belowOf) {
					RelativeLayout topCell = (RelativeLayout) _subCells.get(cell.belowOf);
					RelativeLayout.LayoutParams lp = (LayoutParams) topCell.getLayoutParams();
					if (lp != null) {
						y = lp.topMargin + lp.height + gap;
					}
				}

				int calculatedHeight;

				// One-cell clusters use the cluster-wide rule; all others scale the native width
				// by factorY and the aspect ratio, then subtract one gap.
				if (_voCluster.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_1Cell) {
					calculatedHeight = calculateCellHeightByParentViewWidth(width, this._voCluster);
				} else {
					calculatedHeight = DDUtils.dpToPxRounded(cell.factorY * nativeCellWith * DDUtils.getClusterAspectRatio()) - gap;
				}

				int calculatedWidth = Math.round(cell.factorX * parentWidth - gap);
                ((WAFrontCell.WAICell)subCell).setVoClusterCell(cell, calculatedWidth, calculatedHeight);

                // Without params the view still gets its size through setVoClusterCell, but no
                // margins or size are applied.
                if (layoutParams != null) {
                    layoutParams.setMargins(x, y, 0, 0);
                    layoutParams.width = calculatedWidth;
                    layoutParams.height = calculatedHeight;
                    subCell.setLayoutParams(layoutParams);
                }
                subCell.setVisibility(View.VISIBLE);
            }
        }
    }
}
