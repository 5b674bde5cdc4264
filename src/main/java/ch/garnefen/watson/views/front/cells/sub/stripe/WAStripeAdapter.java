/*
 * Adapts a teaser slider value object to RecyclerView items. Each view holder gets a new
 * WAStackTeaserCell, which is filled on bind with the page at its position and the shared touch
 * delegate. The item count comes from countIndices while binding reads pages(), so pages() needs
 * at least countIndices entries.
 */
package ch.garnefen.watson.views.front.cells.sub.stripe;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import ch.garnefen.watson.model.vo.WAVoElementTeaserSlider;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;
import ch.garnefen.watson.views.front.cells.sub.stack.WAStackTeaserCell;

public class WAStripeAdapter extends RecyclerView.Adapter<WAStripeAdapter.ViewHolder> {

    WAVoElementTeaserSlider _sliderVo;
    WACellTouchDelegate _delegate;

    WAStripeAdapter(WAVoElementTeaserSlider sliderVo, WACellTouchDelegate delegate) {
        super();
        this._sliderVo = sliderVo;
        this._delegate = delegate;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(new WAStackTeaserCell(viewGroup.getContext(), false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        viewHolder.cell.setData(_sliderVo.pages().get(i), _delegate);
    }

    @Override
    public int getItemCount() {
        return _sliderVo.countIndices();
    }

    /**
     * The cast in the constructor requires each cell to be a View as well as a WAICell.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final WAFrontCell.WAICell cell;

        public ViewHolder(WAFrontCell.WAICell cell) {
            super((View) cell);
            this.cell = cell;
        }
    }

}
