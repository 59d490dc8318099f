/*
 * Shows the long-pressed tab's label as a short toast, finding it by the index held as a decimal
 * string in the tab's tag.
 */
package jp.norvemex.mb.dtm;

import android.view.View;
import android.widget.Toast;

/**
 * A long-pressed tab of PseudoTabLayout shows its label.
 */
class TabLongClickListener implements View.OnLongClickListener {
    private final PseudoTabLayout layout;

    TabLongClickListener(PseudoTabLayout layout) {
        this.layout = layout;
    }

    @Override
    public boolean onLongClick(View v) {
        Object label = layout.labels.get(Integer.parseInt((String) v.getTag()));
        if (label != null) {
            Toast.makeText(layout.getContext(), label.toString(), Toast.LENGTH_SHORT).show();
        }
        // True is returned even without a label, so the press is consumed.
        return true;
    }
}
