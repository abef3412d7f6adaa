/*
 * Builds a chat-style input bar with four mutually exclusive modes: soft keyboard, audio button,
 * emotion panel and media panel. Each toolbar button toggles its mode or falls back to keyboard
 * mode through `onClick` and the `switch*`/`show*` methods, which set the visibility of the shared
 * child views and show or hide the input method. While the text is empty a multimedia button is
 * shown in place of the send button. Emotions from `EmotionServer` are split into grid pages shown
 * in a gallery with page dots, and tapping one inserts its text at the cursor. Typing a lone "@"
 * asks the host to pick a contact, which `addContact` then inserts.
 */
package com.lanrerio.android.dragonball.customview;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.utils.EmotionServer;
import com.lanrerio.android.dragonball.utils.EmotionServer.Emotion;

import java.util.ArrayList;
import java.util.List;

public class InputPanelView extends LinearLayout implements View.OnClickListener {
	/**
	 * Levels of the switch icon's drawable. Audio mode sets `LEVEL_KEYBOARD`; the keyboard and
	 * media modes set `LEVEL_AUDIO`.
	 */
	private static final int LEVEL_AUDIO = 0;
	private static final int LEVEL_KEYBOARD = 1;
	/**
	 * Limits only the inserts made by `addContact` and `addEmotion`. An insert that would push the
	 * text past 5000 characters is dropped whole.
	 */
	private static final int MAX_LENGTH = 5000;
	/**
	 * Cells per emotion page: 19 emotions plus one backspace cell, so the paging code works with
	 * `EMOTION_COUNT_PER_PAGE - 1`.
	 */
	private static final int EMOTION_COUNT_PER_PAGE = 20;

	private ImageView multiMediaImage;
	private ImageView emotionImage;
	private ImageView inputTypeSwitchImage;
	private EditText textEdit;
	private TextView audioText;
	private Button sendBtn;

	private View mediaContainer;
	private View emotionContainer;

	private OnInputPanelClickListener listener;
	private OnSelecteContactListener selecteContactlistener;
	private MyGallery emotionGallery;
	private LinearLayout pageDotContainer;

	public InputPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Children are attached to this view here, which is why `onFinishInflate` can find them by
		// id.
		inflater.inflate(R.layout.layout_input_panel, this, true);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		multiMediaImage = (ImageView) findViewById(R.id.multimedia);
		textEdit = (EditText) findViewById(R.id.text_edit);
		emotionImage = (ImageView) findViewById(R.id.emotion);
		inputTypeSwitchImage = (ImageView) findViewById(R.id.audio);
		sendBtn = (Button) findViewById(R.id.send);
		audioText = (TextView) findViewById(R.id.audio_btn);

		multiMediaImage.setOnClickListener(this);
		emotionImage.setOnClickListener(this);
		inputTypeSwitchImage.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		findViewById(R.id.gallery).setOnClickListener(this);
		findViewById(R.id.camera).setOnClickListener(this);
		findViewById(R.id.location).setOnClickListener(this);

		// The send button starts hidden. `afterTextChanged` keeps send and multimedia as an
		// either/or pair from then on.
		sendBtn.setVisibility(View.INVISIBLE);
		textEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Looks only at the characters just inserted. Typing "@" fires the callback, but
				// pasting "a@" does not, and neither does the "@[ab]" that `addContact` inserts.
				CharSequence input = s.subSequence(start, start + count);
				String at = input.toString();
				if (at.equals("@") && selecteContactlistener != null) {
					selecteContactlistener.onSelecteContact();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s.toString())) {
					sendBtn.setVisibility(View.INVISIBLE);
					multiMediaImage.setVisibility(View.VISIBLE);
				} else {
					sendBtn.setVisibility(View.VISIBLE);
					multiMediaImage.setVisibility(View.INVISIBLE);
				}

			}
		});
		// A tap on the text box returns to keyboard mode, which also closes any open emotion or
		// media panel.
		textEdit.setOnClickListener(this);
		emotionContainer = findViewById(R.id.emotion_container);
		mediaContainer = findViewById(R.id.media_container);

		initEmotion();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.location:
			if (listener != null)
				listener.onLocationBtnClick();
			break;
		case R.id.multimedia:
			switchMedia();
			break;
		case R.id.audio:
			switchAudio();// 软键盘和语音按钮只能二选一
			break;
		case R.id.send:
			if (listener != null)
				listener.onSendBtnClick();
			break;
		case R.id.emotion:
			switchEmotion();
			break;
		case R.id.text_edit:
			showKeyboard();// 输入法与表情按钮只能二选一
			break;
		case R.id.gallery:
			if (listener != null)
				listener.onGalleryBtnClick();
			break;
		case R.id.camera:
			if (listener != null)
				listener.onCameraBtnClick();
			break;
		default:
			break;
		}
	}

	private void switchEmotion() {
		// Each `switch*` method is a toggle: if its panel is already showing, it goes back to the
		// keyboard; otherwise it opens that panel.
		if (emotionContainer.getVisibility() == View.VISIBLE) {
			showKeyboard();
		} else {
			showEmotion();
		}
	}

	private void switchAudio() {
		if (audioText.getVisibility() == View.VISIBLE) {
			showKeyboard();
		} else {
			showAudio();
		}
	}

	private void switchMedia() {
		if (mediaContainer.getVisibility() == View.VISIBLE) {
			showKeyboard();
		} else {
			showMedia();
		}
	}

	private void showAudio() {
		// Audio mode hides the editor, the emotion button and both panels, shows the audio text,
		// and closes the input method.
		inputTypeSwitchImage.getDrawable().setLevel(LEVEL_KEYBOARD);
		emotionContainer.setVisibility(View.GONE);
		mediaContainer.setVisibility(View.GONE);
		emotionImage.setVisibility(View.INVISIBLE);
		textEdit.setVisibility(View.INVISIBLE);
		audioText.setVisibility(View.VISIBLE);
		sendBtn.setVisibility(View.INVISIBLE);
		multiMediaImage.setVisibility(View.VISIBLE);

		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
	}

	private void showKeyboard() {
		inputTypeSwitchImage.getDrawable().setLevel(LEVEL_AUDIO);
		emotionContainer.setVisibility(View.GONE);
		mediaContainer.setVisibility(View.GONE);
		emotionImage.setVisibility(View.VISIBLE);
		textEdit.setVisibility(View.VISIBLE);
	    audioText.setVisibility(View.INVISIBLE);
		// Restores the send/multimedia pair from the current text, because audio mode forced the
		// send button hidden.
		String text = textEdit.getText().toString();
		if (TextUtils.isEmpty(text)) {
			sendBtn.setVisibility(View.INVISIBLE);
			multiMediaImage.setVisibility(View.VISIBLE);
		} else {
			sendBtn.setVisibility(View.VISIBLE);
			multiMediaImage.setVisibility(View.INVISIBLE);
		}

		// Focus comes first so the input method shown next attaches to this editor.
		textEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) textEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.showSoftInput(textEdit, InputMethodManager.SHOW_FORCED);
	}

	private void showEmotion() {
		// The guard makes repeated calls harmless. Unlike the other modes it leaves the editor and
		// audio views as they are.
		if (emotionContainer.getVisibility() != View.VISIBLE) {
			emotionContainer.setVisibility(VISIBLE);
			mediaContainer.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
		}
	}

	private void showMedia() {
		if (mediaContainer.getVisibility() != View.VISIBLE) {
			inputTypeSwitchImage.getDrawable().setLevel(LEVEL_AUDIO);
			mediaContainer.setVisibility(VISIBLE);
			emotionContainer.setVisibility(View.GONE);
			textEdit.setVisibility(View.VISIBLE);
			emotionImage.setVisibility(View.VISIBLE);
			audioText.setVisibility(View.INVISIBLE);
			// With empty text the buttons are left as they were, with multimedia visible.
			if (!TextUtils.isEmpty(textEdit.getText())) {
				sendBtn.setVisibility(View.VISIBLE);
				multiMediaImage.setVisibility(View.INVISIBLE);
			}

			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
		}
	}

	private void initEmotion() {
		emotionGallery = (MyGallery) findViewById(R.id.emotion_gallery);
		pageDotContainer = (LinearLayout) findViewById(R.id.emotion_page);
		ArrayList<ArrayList<Emotion>> pages = initEmotionList();
		final ArrayList<ImageView> dots = new ArrayList<ImageView>();// 每一页表情对应一个小圆点
		for (int i = 0; i < pages.size(); i++) {
			ImageView imageView = new ImageView(getContext());
			imageView.setPadding(20, 0, 20, 0);
			imageView.setImageResource(R.drawable.selector_icon_dot);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
			pageDotContainer.addView(imageView, params);
			dots.add(imageView);// 把新创建的小圆点加入到这个集合中，翻页时用来切换小圆点
		}
		// Needs at least one page: an empty emotion list makes `pages` empty, and `get(0)` would
		// throw here.
		dots.get(0).setSelected(true);
		GalleryAdapter galleryAdapter = new GalleryAdapter(pages);
		emotionGallery.setAdapter(galleryAdapter);
		emotionGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
				// 在onItemSelected里面设置小圆点的切换
				if (position >= 0 && position < dots.size()) {
					dots.get(position).setSelected(true);
					// Only the neighbouring dots are cleared, which matches a gallery that moves
					// one page per step.
					if (position - 1 >= 0) {
						dots.get(position - 1).setSelected(false);
					}
					if (position + 1 < dots.size()) {
						dots.get(position + 1).setSelected(false);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

	}

	private ArrayList<ArrayList<Emotion>> initEmotionList() {
		ArrayList<ArrayList<Emotion>> resList = new ArrayList<ArrayList<Emotion>>();
		ArrayList<Emotion> emotionList = EmotionServer.getInstance().getEmotionList();
		int size = emotionList.size();
		// Pages are rounded up. For example, 45 emotions give 45 / 19 = 2 with remainder 7, so
		// there are 3 pages.
		int pageSize = size / (EMOTION_COUNT_PER_PAGE - 1);
		if (size % (EMOTION_COUNT_PER_PAGE - 1) > 0) {
			pageSize++;
		}
		for (int i = 0; i < pageSize; i++) {
			ArrayList<Emotion> list = new ArrayList<Emotion>();
			// For 45 emotions the last page takes min(45 - 38, 19) = 7 emotions, then 12 blank
			// cells and the backspace, so every page has exactly 20 cells.
			int num = Math.min(size - i * (EMOTION_COUNT_PER_PAGE - 1), (EMOTION_COUNT_PER_PAGE - 1));
			for (int j = 0; j < num; j++) {
				list.add(emotionList.get(i * (EMOTION_COUNT_PER_PAGE - 1) + j));
			}
			for (int j = 0; j < (EMOTION_COUNT_PER_PAGE - 1) - num; j++) {
				// Blank cells use drawable `e00` with empty text. The click handler ignores them.
				list.add(new Emotion(R.drawable.e00, ""));
			}
			// The backspace cell is always the last cell of a page.
			list.add(new Emotion(R.drawable.selector_btn_emotion_backspace, ""));
			resList.add(list);
		}
		return resList;
	}

	public void setOnInputPanelClickListener(OnInputPanelClickListener listener) {
		this.listener = listener;
	}

	public void setOnSelecteContactListener(OnSelecteContactListener listener) {
		this.selecteContactlistener = listener;
	}

	public String getEditText() {
		return textEdit.getText().toString();
	}

	public void setEditText(String str) {
		textEdit.setText(str);
	}

	/**
	 * `x` and `y` are screen coordinates. The result is false whenever the audio view is not
	 * visible.
	 */
	public boolean isAudioBtnPressed(int x, int y) {
		boolean res = false;
		if (audioText.getVisibility() == View.VISIBLE) {
			int[] location = new int[2];
			// On-screen position is used so the rectangle matches the screen coordinates passed
			// in.
			audioText.getLocationOnScreen(location);
			int btnTop = location[1];
			int btnLeft = location[0];
			final int btnWidth = audioText.getWidth();
			final int btnHeight = audioText.getHeight();

			Rect recordBtnRect = new Rect();
			recordBtnRect.left = btnLeft;
			recordBtnRect.top = btnTop;
			recordBtnRect.right = btnLeft + btnWidth - 1;
			recordBtnRect.bottom = btnTop + btnHeight - 1;
			res = recordBtnRect.contains(x, y);
		}
		return res;
	}

	public void addContact(String name, String userid, boolean isNeedAtChar) {
		// Null name or id leaves the text unchanged.
		if (name == null || userid == null) {
			return;
		}
		StringBuilder contact = new StringBuilder();
		if (isNeedAtChar) {
			contact.append("@");
		}
		contact.append("[" + name + "]");
		int s = textEdit.getSelectionStart();
		int e = textEdit.getSelectionEnd();
		// A selection made backwards has its start after its end; the XOR steps swap the two
		// values so `replace` gets an ordered range.
		if (s > e) {
			s = s ^ e;
			e = s ^ e;
			s = s ^ e;
		}
		StringBuilder sb = new StringBuilder(textEdit.getText());
		// Replaces any selected text. For example, text "hi " with the cursor at 3 and an "@"
		// requested becomes "hi @[ab]".
		sb.replace(s, e, contact.toString());
		if (sb.length() <= MAX_LENGTH) {
			// Spans are rebuilt over the whole text because `setText` replaces everything,
			// including the spans already there.
			CharSequence lastCs = EmotionServer.getInstance().addEmotionSpans(sb, false);
			textEdit.setText(lastCs);
			// Cursor goes right after the insert: 3 + length of "@[ab]" (5) = 8.
			textEdit.setSelection(contact.length() + s);
		}
	}

	// 每一页表情是一个GridView，一页一页加入到Gallery
	private class GalleryAdapter extends BaseAdapter {

		private ArrayList<ArrayList<Emotion>> items;
		private LayoutInflater inflater;

		public GalleryAdapter(ArrayList<ArrayList<Emotion>> emotions) {
			this.items = emotions;
			// Inflater comes from the application context, not the view's context.
			this.inflater = (LayoutInflater) DragonBallApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The item layout's root is expected to be a `GridView`; the cast below relies on
				// it.
				convertView = this.inflater.inflate(R.layout.layout_item_emotion_gallery, null);
			}
			// A reused page is rebound with a fresh `EmotionAdapter` and click listener for this
			// position's emotions.
			setupGridView((GridView) convertView, position, items.get(position));

			return convertView;
		}

		// 设置单页面的GridView，19个表情加上一个删除按钮
		private void setupGridView(GridView gridView, final int page, final ArrayList<Emotion> resIdList) {
			gridView.setAdapter(new EmotionAdapter(getContext(), resIdList));

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Emotion emotion = (Emotion) gridView.getAdapter().getItem(position);
					// Backspace sends a synthetic DEL key press to the editor, so deletion follows
					// the editor's own handling of the cursor or selection.
					if (emotion.getDrawableId() == R.drawable.selector_btn_emotion_backspace) {
						long eventTime = System.currentTimeMillis();
						KeyEvent keyDown = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0);
						textEdit.onKeyDown(KeyEvent.KEYCODE_DEL, keyDown);
					} else if (emotion.getDrawableId() != R.drawable.e00) {// 表情中的空白项，点击后不做任何操作
						addEmotion(emotion.getText());
					}
				}
			});
		}

		// 把表情符号插入到文本编辑框的光标处
		private void addEmotion(String smiles) {
			// Same replace-at-selection flow as `addContact`, with the same swap, length limit and
			// cursor placement after the inserted text.
			if (smiles != null) {
				int s = textEdit.getSelectionStart();
				int e = textEdit.getSelectionEnd();
				if (s > e) {
					s = s ^ e;
					e = s ^ e;
					s = s ^ e;
				}
				StringBuilder sb = new StringBuilder(textEdit.getText());
				sb.replace(s, e, smiles);
				if (sb.length() <= MAX_LENGTH) {
					CharSequence lastCs = EmotionServer.getInstance().addEmotionSpans(sb, false);
					textEdit.setText(lastCs);
					textEdit.setSelection(smiles.length() + s);
				}
			}
		}

	}

	// 单页表情GridView的适配器
	private class EmotionAdapter extends BaseAdapter {

		private final List<Emotion> emotionList;
		private LayoutInflater inflater;

		public EmotionAdapter(Context context, final List<Emotion> emotionList) {
			this.emotionList = emotionList;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Emotion getItem(int position) {
			// Positions past the end return null instead of throwing.
			return position < emotionList.size() ? emotionList.get(position) : null;
		}

		@Override
		public int getCount() {
			return emotionList.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_item_emotion_grid, parent, false);
				iv = (ImageView) convertView.findViewById(R.id.item_list_emotion_image);
				// The inner ImageView is kept as the tag so recycled rows skip `findViewById`.
				convertView.setTag(iv);
			} else {
				iv = (ImageView) convertView.getTag();
			}
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageResource(emotionList.get(position).getDrawableId());
			return convertView;
		}

	}

	public interface OnInputPanelClickListener {
		public void onSendBtnClick();

		public void onGalleryBtnClick();

		public void onCameraBtnClick();

		public void onLocationBtnClick();
	}

	public interface OnSelecteContactListener {
		public void onSelecteContact();
	}

}
