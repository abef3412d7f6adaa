package com.lanrerio.android.dragonball.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.MenuListAdapter;

/**
 * A list of choices, with the title in argument "title" (optional) and the entries in
 * "menu_item". A tap reports the dialog id, the entry and its position, then closes the dialog.
 */
public class MenuDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	public interface OnSingleChoiceClickListener {
		void onSingleChoiceClick(int id, Object obj, int position);
	}

	/** Echoed to the listener so one listener can serve several menus. */
	private int id;

	private OnSingleChoiceClickListener listener;

	private MenuListAdapter adapter;

	public MenuDialogFragment() {
	}

	public MenuDialogFragment(int id) {
		this.id = id;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			id = savedInstanceState.getInt("menu_dialog_id", id);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("menu_dialog_id", id);
	}

	public void setOnSingleChoiceClickListener(OnSingleChoiceClickListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_menu, container, false);
		Bundle args = getArguments();

		TextView titleText = (TextView) view.findViewById(R.id.title);
		String title = args.getString("title");
		if (title != null) {
			titleText.setText(title);
		} else {
			titleText.setVisibility(View.GONE);
		}

		ListView list = (ListView) view.findViewById(R.id.list);
		adapter = new MenuListAdapter(view.getContext(), args.getStringArrayList("menu_item"));
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
		// A dialog restored after its activity was recreated has lost its listener; the activity
		// answers if it listens.
		if (listener == null && getActivity() instanceof OnSingleChoiceClickListener) {
			listener = (OnSingleChoiceClickListener) getActivity();
		}
		if (listener != null) {
			listener.onSingleChoiceClick(id, adapter.getItem(position), position);
		}
		dismiss();
	}
}
