package jp.norvemex.mb.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.norvemex.mb.dtm.R;

/**
 * An ImageView that tints itself from R.color.pressable_status_color according to its current
 * drawable state.
 */
public class PressableImageView extends ImageView{
	/**
	 * API用追加コンストラクタ
	 * 
	 * @param context コンテキスト
	 */
	public PressableImageView(Context context) {
		super(context);
	}
	
	/**
	 * 追加コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param attrs 属性群
	 * @param defStyle テーマID
	 */
	public PressableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param attrs AttributeSet
	 */
	public PressableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/*ボタンがタッチされたらフィルターを変える
	 */
	@Override
	protected void drawableStateChanged(){
		super.drawableStateChanged();
		// The list is read again on every state change. Color 0 is used when no state matches.
		ColorStateList mColorStateList = getResources().getColorStateList( R.color.pressable_status_color );
		int mColorFilter = mColorStateList.getColorForState(getDrawableState(),0);
		setColorFilter(mColorFilter);
		invalidate();
	}
}
