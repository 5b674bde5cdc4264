/*
 * Shows a fallback element as a debug tile: a white label gives the cluster size ordinal, the
 * cluster mask and a one-based element number, and the background colour comes from the cluster's
 * size and mask. setData is the only method that fills the view, and it acts only on
 * WAVoElementFallback data. unsetData and setVoClusterCell do nothing, so the tile keeps its last
 * title and colour until new fallback data arrives.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.app.Activity;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.model.vo.WAVoCluster;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementFallback;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

public class WAFrontSubCellDebug extends RelativeLayout implements WAFrontCell.WAICell {
    /**
     * The label is the layout's only child; its white background keeps the text readable over the
     * cluster colour set on the layout itself.
     */
    private TextView _title;

    public WAFrontSubCellDebug(Activity context) {
        super(context);

        _title = new TextView(context);
        _title.setId(DDUtils.generateViewId());
        _title.setBackgroundColor(Color.WHITE);

        addView(_title);
    }

    public void setClusterTitle(WAVoCluster vo, int element) {
        // The element index is zero-based and shifted by one, so index 0 prints as E1; the size is
        // printed as the enum's ordinal, its position in the enum declaration, not as a cell
        // count.
        _title.setText("C" + vo.clusterSize.ordinal() + "." + vo.clusterMask + " E" + (element + 1));
    }

    public int getClusterColor(WAVoCluster vo) {
        // Opaque white is the result for any size and mask pair not listed below, for example size
        // 2 with mask 6 or size 4 with mask 5.
        int ret = 0xffffffff;

        // cluster size 1
        if (vo.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_1Cell) {
            ret = 0xffdddddd;
        } else
            // cluster size 2
            if (vo.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_2Cells) {
                // Each size has its own range of recognised masks: 1 to 5 for two cells, 1 to 6
                // for three, 1 to 4 for four and five cells.
                if (vo.clusterMask == 1) {
                    ret = 0xff222222;
                } else if (vo.clusterMask == 2) {
                    ret = 0xffdeebf3;
                } else if (vo.clusterMask == 3) {
                    ret = 0xffffe2e2;
                } else if (vo.clusterMask == 4) {
                    ret = 0xffffe2ff;
                } else if (vo.clusterMask == 5) {
                    ret = 0xffffffe2;
                }
            } else
                // cluster size 3
                if (vo.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_3Cells) {
                    if (vo.clusterMask == 1) {
                        ret = 0xfff4afdf;
                    } else if (vo.clusterMask == 2) {
                        ret = 0xffff00ba;
                    } else if (vo.clusterMask == 3) {
                        ret = 0xff500635;
                    } else if (vo.clusterMask == 4) {
                        ret = 0xffede4b2;
                    } else if (vo.clusterMask == 5) {
                        ret = 0xffede4ff;
                    } else if (vo.clusterMask == 6) {
                        ret = 0xffffe4ff;
                    }
                } else
                    // cluster size 4
                    if (vo.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_4Cells) {
                        if (vo.clusterMask == 1) {
                            ret = 0xfffb8e00;
                        } else if (vo.clusterMask == 2) {
                            ret = 0xff7c7e46;
                        } else if (vo.clusterMask == 3) {
                            ret = 0xff8d6b56;
                        } else if (vo.clusterMask == 4) {
                            ret = 0xffffe2e2;
                        }
                    } else
                        // cluster size 5
                        if (vo.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_5Cells) {
                            if (vo.clusterMask == 1) {
                                ret = 0xff444444;
                            } else if (vo.clusterMask == 2) {
                                ret = 0xffa4ed84;
                            } else if (vo.clusterMask == 3) {
                                ret = 0xff02ff14;
                            } else if (vo.clusterMask == 4) {
                                ret = 0xff387284;
                            }
                        }
                        // cluster size 6
                        else if (vo.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_6Cells) {
                            // Six-cell clusters ignore the mask and always get this one colour.
                            ret = 0xff19872e;
                        }

        return ret;
    }

    public void setData(Object data, WACellTouchDelegate delegate) {
    	WAVoElementFallback _voElementFallback;

        // Any other type, including null, is ignored, so the previous title and colour stay on
        // screen.
        if (data instanceof WAVoElementFallback) {
            _voElementFallback = (WAVoElementFallback) data;

            setClusterTitle(_voElementFallback.voCluster, _voElementFallback.index);
            setBackgroundColor(getClusterColor(_voElementFallback.voCluster));
        }
    }

    /**
     * Nothing is released here; the label keeps showing the last data.
     */
    public void unsetData() {
    }

    /**
     * The tile does not react to cell size; its size comes only from the parent's layout.
     */
    public void setVoClusterCell(WAVoClusterCell cell, int width, int height) {
    }
}
