package com.lanrerio.android.dragonball.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;

/**
 * A question with OK and cancel, from the arguments "title" and "message". OK reports button 0,
 * cancel button 1; either closes the dialog.
 */
public class MessageDialogFragment extends DialogFragment implements View.OnClickListener {

	public interface OnButtonClickListener {
		void onButtonClick(int id);
	}

	private OnButtonClickListener listener;

	public void setOnButtonClickListener(OnButtonClickListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_message, container, false);
		Bundle args = getArguments();
		((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
		((TextView) view.findViewById(R.id.message)).setText(args.getString("message"));
		view.findViewById(R.id.ok).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// A dialog restored after its activity was recreated has lost its listener; the activity
		// answers if it listens.
		if (listener == null && getActivity() instanceof OnButtonClickListener) {
			listener = (OnButtonClickListener) getActivity();
		}
		if (listener != null) {
			listener.onButtonClick(v.getId() == R.id.ok ? 0 : 1);
		}
		dismiss();
	}
}
