package jp.norvemex.mb.dtm;

import android.view.View;

/**
 * The prev button of PseudoTabLayout selects the tab before the selected one.
 */
class PrevClickListener implements View.OnClickListener {
    private final PseudoTabLayout layout;

    PrevClickListener(PseudoTabLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        if (layout.getSelectedIndex() > 0) {
            layout.setSelectedIndexWithFireEvent(layout.getSelectedIndex() - 1);
        }
    }
}
