package com.lanrerio.android.dragonball.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;

/**
 * One text field, from the arguments "title", "hint", "edit_text" (the starting text) and
 * "max_length" (a limit when above 0). OK hands the text to the listener and closes the dialog.
 */
public class EditDialogFragment extends DialogFragment implements View.OnClickListener {

	public interface OnTextEditListener {
		void onTextEdit(String str);
	}

	private OnTextEditListener listener;

	private EditText editText;

	public void setOnTextEditListener(OnTextEditListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_edit, container, false);
		Bundle args = getArguments();
		((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));

		editText = (EditText) view.findViewById(R.id.edit);
		editText.setHint(args.getString("hint"));
		int maxLength = args.getInt("max_length");
		if (maxLength > 0) {
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}
		String text = args.getString("edit_text");
		if (text != null) {
			editText.setText(text);
			editText.setSelection(editText.length());
		}

		view.findViewById(R.id.ok).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// A dialog restored after its activity was recreated has lost its listener; the activity
		// answers if it listens.
		if (listener == null && getActivity() instanceof OnTextEditListener) {
			listener = (OnTextEditListener) getActivity();
		}
		if (v.getId() == R.id.ok && listener != null) {
			listener.onTextEdit(editText.getText().toString());
		}
		dismiss();
	}
}
