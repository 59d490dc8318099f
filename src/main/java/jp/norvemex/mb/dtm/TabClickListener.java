package jp.norvemex.mb.dtm;

import android.view.View;

/**
 * A tapped tab of PseudoTabLayout becomes the selected one; its tag holds its index.
 */
class TabClickListener implements View.OnClickListener {
    private final PseudoTabLayout layout;

    TabClickListener(PseudoTabLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        layout.setSelectedIndexWithFireEvent(Integer.parseInt((String) v.getTag()));
    }
}
