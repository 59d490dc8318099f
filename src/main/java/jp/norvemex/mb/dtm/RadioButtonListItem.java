/*
 * List row that inflates a layout holding a radio button and forwards the Checkable calls to it. A
 * list's choice mode can then check and uncheck the row through the embedded button.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.RadioButton;

public class RadioButtonListItem extends FrameLayout implements Checkable {

	private RadioButton radioButton;

	public RadioButtonListItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	public RadioButtonListItem(Context context) {
		super(context);

		initView();
	}

	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated without a parent and then added as the only child. Layout params on the
		// inflated root are therefore ignored.
		View view = inflater.inflate(R.layout.radio_button_list_item,
				null);
		addView(view);
		radioButton = (RadioButton) findViewById(R.id.radioButton);
	}

	@Override
	public boolean isChecked() {
		return radioButton.isChecked();
	}

	@Override
	public void setChecked(boolean isChecked) {
		radioButton.setChecked(isChecked);
	}

	@Override
	public void toggle() {
		radioButton.setChecked(!radioButton.isChecked());
	}
}
