package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of items. Subclasses give the row layout and a holder that binds a row;
 * the holder is kept in the row view's tag.
 */
public abstract class BaseDataAdapter<T> extends BaseAdapter {

	private LayoutInflater inflater;

	private List<T> data;

	/**
	 * A null list starts an empty ArrayList; otherwise the caller's list is used directly.
	 */
	public BaseDataAdapter(Context context, List<T> data) {
		inflater = LayoutInflater.from(context);
		this.data = data != null ? data : new ArrayList<T>();
	}

	protected abstract int getLayoutId();

	protected abstract BaseViewHolder getViewHolder(View v);

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(getLayoutId(), parent, false);
			holder = getViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (BaseViewHolder) convertView.getTag();
		}
		holder.bindView(position);
		return convertView;
	}

	public List<T> getData() {
		return data;
	}

	/**
	 * Replaces the items; null clears the list.
	 */
	public void setData(List<T> list) {
		data = list != null ? list : new ArrayList<T>();
		notifyDataSetChanged();
	}

	/**
	 * Replaces the first item equal to oldItem.
	 */
	public void setData(T oldItem, T newItem) {
		int index = data.indexOf(oldItem);
		if (index >= 0) {
			data.set(index, newItem);
			notifyDataSetChanged();
		}
	}

	public void addData(List<T> list) {
		data.addAll(list);
		notifyDataSetChanged();
	}

	public void addData(T item) {
		data.add(item);
		notifyDataSetChanged();
	}

	/**
	 * Removes the first item equal to item.
	 */
	public void removeData(T item) {
		if (data.remove(item)) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Binds one row to the item at a position.
	 */
	public abstract class BaseViewHolder {
		public abstract void bindView(int position);
	}
}
