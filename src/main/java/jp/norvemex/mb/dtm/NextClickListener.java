package jp.norvemex.mb.dtm;

import android.view.View;

/**
 * The next button of PseudoTabLayout selects the tab after the selected one.
 */
class NextClickListener implements View.OnClickListener {
    private final PseudoTabLayout layout;

    NextClickListener(PseudoTabLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        if (layout.getSelectedIndex() < layout.getItemCount() - 1) {
            layout.setSelectedIndexWithFireEvent(layout.getSelectedIndex() + 1);
        }
    }
}
