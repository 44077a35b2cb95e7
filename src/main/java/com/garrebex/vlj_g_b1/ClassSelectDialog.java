/*
 * Shows a full-screen list of classes built from the level table and lets the user pick one with a
 * single tap. buildClassItems() collapses levels into one row per class prefix. onCreateDialog()
 * marks the rows named in the CLASS_ID argument, sorts them by order and hands them to
 * ClassAdapter, which draws each row through a ClassRowHolder. The first row tap stores that
 * class's chapter ids in Preferences and starts a worker thread that schedules the handler. The
 * handler then saves the class id and name, dismisses the dialog and calls
 * OnClassSelectedListener. selectionPending and selectedLevel carry state from the tap to the
 * delayed handler.
 */
package com.garrebex.vlj_g_b1;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_g_b1.localization.LocalizationManager;
import com.garrebex.vlj_g_b1.bean.ChapterBean;
import com.garrebex.vlj_g_b1.bean.LevelBean;
import com.garrebex.vlj_g_b1.database.ChapterDao;
import com.garrebex.vlj_g_b1.database.LevelDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.nttls.vlj.g.b2.R;

public class ClassSelectDialog extends DialogFragment {
	/**
	 * Called from the handler after dismiss(); when it is null the choice is still saved to
	 * Preferences but nobody is told.
	 */
	private OnClassSelectedListener listener;

	/**
	 * The tapped row, a ClassItem whose level_id is only the class prefix (for example "N3" from a
	 * level "N3-1"); the handler and saveSelection() read it.
	 */
	private LevelBean selectedLevel;

	/**
	 * Ids parsed from the comma-separated CLASS_ID argument; they only decide which rows start out
	 * checked.
	 */
	private List<String> selectedClassIds;

	private LocalizationManager textResolver;

	/**
	 * Runs on the Looper of the thread that constructed the dialog, about 500 ms after the first
	 * tap. The class is saved first. Chapter work needs a non-null getActivity() and is skipped otherwise,
	 * but dismiss() and the listener still run.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LevelBean selection = saveSelection();
			
			//今のレベルに含まれている章情報を取得して、保存する
			FragmentActivity context=getActivity();
			if(context!=null){
				LevelDao dao=new LevelDao(context);
				dao.getLevel(selectedLevel.id);
				dao.close();
				
				ChapterDao chapterDao=new ChapterDao(context);
				// The value is rewritten only when the level's flag is set and the stored value is
				// null or empty, for example when the tap-time query found no chapters and joined
				// an empty list into "".
				if(selectedLevel.flag&&TextUtils.isEmpty(Preferences.getString("SELECT_CHAPTER_ID", null))){
					ArrayList<ChapterBean> chapterBeans=chapterDao.queryChaptersByLevel(selectedLevel.level_id);
					List<String> chapterIds= new ArrayList<String>();
					for(ChapterBean bean:chapterBeans){
						chapterIds.add(String.valueOf(bean.id));
					}
					Preferences.putString("SELECT_CHAPTER_ID", TextUtils.join(",", chapterIds));
				}
				chapterDao.close();
			}
			
			dismiss();
			
			if (listener != null){
				listener.onClassSelected(selection);
			}
		}
	};

	/**
	 * Guards the item click so that one build of the dialog schedules the handler at most once.
	 */
	protected boolean selectionPending;

	/**
	 * ダイアログインスタンス生成 デフォルト
	 * 
	 * @return ダイアログインスタンス
	 */
	public static ClassSelectDialog newInstance() {
		ClassSelectDialog f = new ClassSelectDialog();
		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	/**
	 * ダイアログインスタンス生成 パラメータ
	 * 
	 * @param classId
	 *            選択中のクラス ID (カンマ区切り)
	 * @param selection
	 *            表示言語
	 * @return ダイアログインスタンス
	 */
	public static ClassSelectDialog newInstance(String classId,
	                                            String selection) {

		ClassSelectDialog f = newInstance();

		// Reuses the Bundle from the default factory and adds the class ids for row marking and
		// the language code used for the title.
		Bundle args = f.getArguments();

		args.putString("CLASS_ID", classId);
		args.putString("LANG", selection);
		f.setArguments(args);
		return f;
	}

	/**
	 * クラス設定リスナーをセット
	 * 
	 * @param listener
	 *            クラス設定リスナー
	 */
	public void setListener(OnClassSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads every level, then builds one ClassItem per distinct class prefix, skipping the
	 * excluded ids; the list keeps database order until onCreateDialog() sorts it.
	 */
	private ArrayList<ClassItem> buildClassItems() {
		LevelDao levelDao = new LevelDao(getActivity());
		ArrayList<LevelBean> levels = levelDao.getLevelBeans();
		levelDao.close();
        ArrayList<ClassItem> classItems = new ArrayList<ClassItem>();

		List<String> ids = new ArrayList<String>();
		for (LevelBean level : levels) {

			// The prefix is the text before the first "-", so "N3-1" and "N3-2" both give "N3"; an
			// id without "-" is its own prefix.
			String[] temp = level.level_id.split("-");
			String classId = temp[0];

			// Only the first level seen for a prefix makes a row, so that level's name and flag
			// stand for the whole class.
			if (ids.contains(classId)){
				continue;
			}

			// gra_ で始まり common を含むものは除外する
			if (level.level_id.startsWith("gra_") && level.level_id.contains("common")) {
				continue;
			}

			temp =  level.level_name.split("-");
			String className = temp[0];

			ClassItem item = new ClassItem();

			item.level_id = classId;
			item.level_name = className;
            item.flag = level.flag;
			
			// The sort key is the text after the first comma in level_name, e.g. "N3-grammar,2"
			// gives order 2; with no comma the order is 0, and non-numeric text makes
			// Integer.valueOf throw NumberFormatException.
			temp = level.level_name.split(",");
			if(temp.length==1){
				item.order = 0;
			}else{
				item.order = Integer.valueOf(temp[1]);
			}

			classItems.add(item);
			ids.add(classId);
		}

		return classItems;
	}

    /**
     * Row model: LevelBean's id, name and flag plus the checked state and sort key; compareTo
     * orders by order ascending and ignores everything else.
     */
    class ClassItem extends LevelBean implements Comparable {
        public boolean selected = false;
        public int order;

        @Override
        public int compareTo(Object o) {
            ClassItem other = (ClassItem)o;
            if (order > other.order) return 1;
            else if (order < other.order) return -1;
            else return 0;
        }
    }

	/**
	 * Writes the class prefix and the class name (the text before "-"), not a full level id, so
	 * readers of these keys get values such as "N3".
	 */
	private LevelBean saveSelection() {
		Preferences.putString("SELECT_CLASS_CLASS_ID",
				selectedLevel.level_id);
		Preferences.putString("SELECT_CLASS_CLASS_NAME",
				selectedLevel.level_name);

		return selectedLevel;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		selectionPending = false;

		// フルスクリーン
		Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
		Window window = dialog.getWindow();
		// requestFeature() has to come before setContentView(); calling it afterwards throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);

		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;

		window.setFlags(flag, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.setContentView(R.layout.fragment_dialog_select_class);
		dialog.setCanceledOnTouchOutside(false);

		Bundle params = getArguments();

		// Requires the CLASS_ID argument from the two-argument factory; Bundle.getString returns
		// null for a missing key, and split() would then fail.
		selectedClassIds = Arrays.asList(params.getString("CLASS_ID").split(
				","));

		ArrayList<ClassItem> classItems = new ArrayList<ClassItem>();
		for (ClassItem classItem : buildClassItems()) {
			classItem.selected = selectedClassIds.contains(classItem.level_id);

			classItems.add(classItem);
		}
        // Collections.sort is stable, so classes with equal order keep the order in which the
        // level table returned them.
        Collections.sort(classItems);

		// 初期表示時の言語
		String selection = params.getString("LANG");

		textResolver = LocalizationManager.getInstance(getActivity());

		TextView textView = (TextView) dialog
				.findViewById(R.id.class_selection_title);
		// The title is localized with the LANG argument that was passed in.
		textView.setText(textResolver.localize(
				"C46",
				selection));

		ImageButton doneButton = (ImageButton) dialog
				.findViewById(R.id.class_selection_ok);

		// The done button calls dismiss() without saving anything or notifying the listener.
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		ListView list = (ListView) dialog.findViewById(R.id.class_selection);

		// The adapter holds this same classItems list, so a clicked position indexes both the
		// adapter and classItems.
		final ClassAdapter adapter = new ClassAdapter(getActivity(),
				classItems);

		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			                        int position, long id) {
				// Only the first tap per onCreateDialog() counts. The chosen class's chapter ids are written
				// here, before the delayed save, and they are queried by the class prefix, not by
				// a full level id.
				if (!selectionPending) {
					selectionPending = true;
					// Checks only the tapped row and redraws the list straight away, so the user
					// sees the choice during the 500 ms delay.
					adapter.setSelectedPosition(position);

					selectedLevel = classItems.get(position);
					
					FragmentActivity context=getActivity();
					if(context!=null){
						ChapterDao chapterDao=new ChapterDao(context);
						ArrayList<ChapterBean> chapterBeans=chapterDao.queryChaptersByLevel(selectedLevel.level_id);
						if(chapterBeans!=null){
							List<String> chapterIds= new ArrayList<String>();
							for(ChapterBean bean:chapterBeans){
								chapterIds.add(String.valueOf(bean.id));
							}
							chapterDao.close();
							Preferences.putString("SELECT_CHAPTER_ID", TextUtils.join(",", chapterIds));
						}
					}

					// The worker thread only posts a message timed on the uptime clock; all saving
					// and UI work happens in the handler.
					final Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {

							Message message = handler.obtainMessage();

							long currentTime = SystemClock.uptimeMillis();

							handler.sendMessageAtTime(message,
									currentTime + 500);
						}
					});
					thread.start();
				}
			}
		});
		return dialog;
	}

	/**
	 * Runs after the dialog exists and stretches its window to fill the screen in both directions.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Dialog dialog = getDialog();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(params);
	}

	public interface OnClassSelectedListener {
		public void onClassSelected(LevelBean level);
	}

	/**
	 * Caches one row's view lookups and the highlight color so that recycled rows skip
	 * findViewById and resource reads.
	 */
	private static class ClassRowHolder {
		LinearLayout rowContainer;
		TextView nameText;
		ImageView checkedIcon;

		int selectedColor;

		public ClassRowHolder(View row) {
			rowContainer = (LinearLayout) row
					.findViewById(R.id.class_select_row_container);
			nameText = (TextView) row
					.findViewById(R.id.class_select_row_lang);
			checkedIcon = (ImageView) row
					.findViewById(R.id.class_select_row_checked);

			selectedColor = rowContainer.getResources().getColor(
					R.color.selected_lang);
		}

		public void bind(ClassItem classItem) {
			nameText.setText(classItem.level_name);
			rowContainer.setBackgroundColor(classItem.selected ? selectedColor
					: Color.WHITE);
			// INVISIBLE rather than GONE keeps the icon's space, so the name does not shift when a
			// row is checked.
			checkedIcon
					.setVisibility(classItem.selected ? View.VISIBLE
							: View.INVISIBLE);
		}
	}

	private class ClassAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		private List<ClassItem> items;

		public ClassAdapter(Context context, List<ClassItem> items) {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		public ClassItem getClassItemAt(int position) {
			return items.get(position);
		}

		/**
		 * Sets selected on exactly the given index and clears every other row, so at most one row
		 * shows as checked.
		 */
		public void setSelectedPosition(int selection) {
			for (int i = 0; i < getCount(); i++) {
				getClassItemAt(i).selected = (i == selection);
			}
			notifyDataSetChanged();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return getClassItemAt(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View rowLayout;
			ClassRowHolder holder;

			// Inflates a row and attaches a new holder only when there is no recycled view;
			// otherwise the holder stored in the tag is reused and rebound.
			if (convertView == null) {
				rowLayout = inflater.inflate(
						R.layout.fragment_dialog_select_class_row, null);

				holder = new ClassRowHolder(rowLayout);
				rowLayout.setTag(holder);
			} else {
				rowLayout = convertView;
				holder = (ClassRowHolder) rowLayout.getTag();
			}

			ClassItem classItem = getClassItemAt(position);
			holder.bind(classItem);

			return rowLayout;
		}
	}
}
