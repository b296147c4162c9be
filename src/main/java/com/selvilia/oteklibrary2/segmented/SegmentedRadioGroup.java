package com.selvilia.oteklibrary2.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selvilia.oteklibrary2.R;

/**
 * RadioGroup drawn as one segmented control: its RadioButtons lose the radio circle and become
 * side-by-side segments, the checked one in another colour.
 * Callers use RadioGroup's own check, getCheckedRadioButtonId and OnCheckedChangeListener.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs once the XML children exist; buttons added later in code keep the default look.
		changeButtonsImages();
	}

	private void changeButtonsImages() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Only RadioButtons are restyled; other children are left as they are.
			if (child instanceof RadioButton) {
				((RadioButton) child).setButtonDrawable(android.R.color.transparent);
				((RadioButton) child).setGravity(Gravity.CENTER);
				((RadioButton) child).setTextColor(getResources().getColorStateList(R.color.segmented_radio_text));
				// The text colour list and this background are what set the checked segment apart.
				child.setBackgroundResource(R.drawable.segmented_radio_button);
			}
		}
	}
}
