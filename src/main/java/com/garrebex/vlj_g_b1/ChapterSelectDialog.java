/*
 * Full-screen dialog that lets the user tick chapters of the current level and saves the chosen
 * chapter ids as a comma-separated string under SELECT_CHAPTER_ID in Preferences. newInstance puts
 * the initial ids and a language code into the arguments. onCreateDialog parses them into
 * selectedChapterIds and wires the OK button, onActivityCreated stretches the window and places
 * the group indicator, and onResume rebuilds the list through setupAdapter and loadChapterData.
 * Each child map in childData carries id, title and a checked flag of 1 or 0, which the click
 * handler and ChapterAdapter keep in step with selectedChapterIds.
 */
package com.garrebex.vlj_g_b1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_g_b1.bean.ChapterBean;
import com.garrebex.vlj_g_b1.bean.LevelBean;
import com.garrebex.vlj_g_b1.database.ChapterDao;
import com.garrebex.vlj_g_b1.localization.LocalizationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.nttls.vlj.g.b2.R;

public class ChapterSelectDialog extends DialogFragment {
	private ChapterListener listener;
	/**
	 * Language code passed to localize: taken from the arguments, else from the select_lang
	 * preference, else from the locale's language.
	 */
	private String selection;
	private SharedPreferences prefs;
	private ExpandableListView chapterListView;
	private ChapterAdapter adapter;
	private LocalizationManager strings;
	/**
	 * Ids of ticked chapters, with newly ticked ids appended at the end; it is created in
	 * onCreateDialog, which must run before onResume reaches loadChapterData.
	 */
	private List<String> selectedChapterIds;

	/**
	 * One map per group with a title key; it is cleared and refilled on every onResume, together
	 * with childData.
	 */
	private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	/**
	 * childData.get(g) holds the chapter maps of group g, each with id, title and checked keys.
	 */
	private List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

	private void setupAdapter() {

		loadChapterData();
		// Group rows bind title to rowTxt; child rows bind id to idData and title to
		// language_select_row_lang, while ChapterAdapter draws the checked state itself.
		adapter = new ChapterAdapter(getActivity(), groupData, R.layout.row_ex_parrent, new String[] { "title" }, new int[] { R.id.rowTxt }, childData, R.layout.fragment_dialog_select_chapter_row, new String[] { "id", "title" }, new int[] {
				R.id.idData, R.id.language_select_row_lang });
		chapterListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		chapterListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// A chapter already in the list is removed and marked 0; otherwise it is appended
				// and marked 1. If an id appears twice, only its first copy is removed.
				Map<String, String> map = childData.get(groupPosition).get(childPosition);
				String chapterId = map.get("id");
				map.remove("checked");
				String checked = "";
				if (selectedChapterIds.contains(chapterId)) {
					selectedChapterIds.remove(chapterId);
					checked = "0";
				} else {
					selectedChapterIds.add(chapterId);
					checked = "1";
				}
				map.put("checked", checked);
				// The same map is removed and put back at its position, then notifyDataSetChanged
				// makes getChildView read the new flag.
				childData.get(groupPosition).remove(childPosition);
				childData.get(groupPosition).add(childPosition, map);
				adapter.notifyDataSetChanged();
				return false;
			}
		});
		// Must follow setAdapter, because the group count is read from the attached adapter.
		expandAllGroups(chapterListView);
	}

	/**
	 * Get level data from database and convert it to the map which will be used to update the list view
	 */
	private void loadChapterData() {
		ChapterDao chapterDao = new ChapterDao(getActivity());
		LevelBean level = com.garrebex.vlj_g_b1biz.TopActivity.getCurrentLevel(getActivity());
		// Only the part before the first dash is kept, so an id of x-y becomes x, and the trimmed
		// level is stored back through setCurrentLevel.
		level.level_id = level.level_id.split("-")[0];
		level.level_name = level.level_name.split("-")[0];
		com.garrebex.vlj_g_b1biz.TopActivity.setCurrentLevel(level);
		// When the level's flag is false nothing is added, the list stays empty, and the OK button
		// then closes the dialog without saving.
		if (level.flag) {
			ArrayList<ChapterBean> chapters = chapterDao.queryChaptersByLevel(level.level_id);
			ArrayList<String> chapterIds = new ArrayList<String>();
			List<Map<String, String>> children = new ArrayList<Map<String, String>>();
			for (ChapterBean chapter : chapters) {
				// Initialize map data
				Map<String, String> child = new HashMap<String, String>();
				child.put("id", String.valueOf(chapter.id));
				child.put("title", chapter.lessonGroupName);

				// Check the chapter as checked for initialization or not
				String checked = "1";
				// With no saved selection every chapter starts checked; otherwise only chapters
				// whose id is in selectedChapterIds start checked.
				if (!selectedChapterIds.isEmpty() && !selectedChapterIds.contains(String.valueOf(chapter.id))) {
					checked = "0";
				}
				child.put("checked", checked);

				chapterIds.add(String.valueOf(chapter.id));
				children.add(child);
			}

			// Initialize selected chapter ids if there is none selected
			if (selectedChapterIds.isEmpty()) {
				// An empty selection becomes all loaded chapter ids and is saved at once; chapters
				// 3 and 5 give 3,5, and a level with no chapters saves an empty string.
				selectedChapterIds = chapterIds;
				Preferences.put("SELECT_CHAPTER_ID", TextUtils.join(",", chapterIds));
			}

			// Update groupData
			Map<String, String> group = new HashMap<String, String>();
			group.put("title", level.level_name);
			groupData.add(group);

			// Update childData
			childData.add(children);
		}
		chapterDao.close();
	}

	/**
	 * Creates the dialog with the given comma separated chapter ids and language selection.
	 */
	public static ChapterSelectDialog newInstance(String selectedChapterIds, String selection) {
		// Reuses the empty Bundle made by createInstance and stores the ids under CHAPTER and the
		// language under SELECTION, the keys onCreateDialog reads.
		ChapterSelectDialog frag = createInstance();
		Bundle args = frag.getArguments();
		args.putString("SELECTION", selection);
		args.putString("CHAPTER", selectedChapterIds);
		frag.setArguments(args);
		return frag;
	}

	public static ChapterSelectDialog createInstance() {
		ChapterSelectDialog frag = new ChapterSelectDialog();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	public void setListener(ChapterListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
		Window window = dialog.getWindow();
		// Window features must be requested before setContentView, so removing the title bar comes
		// first.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.fragment_dialog_select_chapter);
		dialog.setCanceledOnTouchOutside(false);

		Bundle b = getArguments();
		String chapter = b.getString("CHAPTER");
		selectedChapterIds = new ArrayList<String>();
		// A null or empty CHAPTER leaves the list empty, which loadChapterData treats as
		// select-all; otherwise 3,5 becomes the ids 3 and 5.
		if (!TextUtils.isEmpty(chapter)) {
			this.selectedChapterIds.addAll(Arrays.asList(chapter.split(",")));
		}

		chapterListView = (ExpandableListView) dialog.findViewById(R.id.listView1);

		prefs = getActivity().getSharedPreferences("grammer", Context.MODE_PRIVATE);
		selection = b.getString("SELECTION");
		if (TextUtils.isEmpty(selection)) {
			selection = prefs.getString("select_lang", LocaleProvider.getLocale().getLanguage());
		}
		strings = LocalizationManager.getInstance(getActivity());

		final TextView chapterSelTitle = (TextView) dialog.findViewById(R.id.class_selection_title);
		chapterSelTitle.setText(strings.localize("206", selection));

		final ImageButton okButton = (ImageButton) dialog.findViewById(R.id.class_selection_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = null;
				// With nothing ticked, the dialog closes without saving when no chapters were
				// loaded, and otherwise shows a localized alert and stays open.
				if (selectedChapterIds == null || selectedChapterIds.size() == 0) {
					if (childData.size() == 0) {
						dismissDialog();
						return;
					} else {
						builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(strings.localize("207", selection));
						builder.setPositiveButton("OK", null).show();
						return;
					}

				}
				// Joining without a separator gives an empty string only when every id is empty;
				// in that case the same alert is shown instead of saving.
				if (!TextUtils.isEmpty(TextUtils.join("", selectedChapterIds))) {
					Preferences.put("SELECT_CHAPTER_ID", TextUtils.join(",", selectedChapterIds));
					dismissDialog();
				} else {
					builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(strings.localize("207", selection));
					builder.setPositiveButton("OK", null).show();
					return;
				}
			}
		});
		return dialog;
	}

	private void dismissDialog() {
		dismiss();
	}

	private int getScreenWidth() {
		return getActivity().getWindowManager().getDefaultDisplay().getWidth();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Dialog dialog = getDialog();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// Stretches the dialog window to fill its parent in both directions.
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		dialog.getWindow().setAttributes(params);
		// The indicator sits in the rightmost 70 pixels, so a 720-pixel-wide screen gives bounds
		// 650 to 720; API 18 and later use the relative variant, which follows the layout
		// direction.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			int width = getScreenWidth();
			chapterListView.setIndicatorBounds(width - 70, width);
		} else {
			int width = getScreenWidth();
			chapterListView.setIndicatorBoundsRelative(width - 70, width);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (chapterListView != null) {
			// Detaching and clearing first lets setupAdapter rebuild the lists from the database
			// on each resume, while selectedChapterIds keeps earlier toggles.
			chapterListView.setAdapter((ExpandableListAdapter) null);
		}
		adapter = null;

		if (groupData != null) {
			groupData.clear();
		}
		if (childData != null) {
			childData.clear();
		}
		setupAdapter();
	}

	private void expandAllGroups(ExpandableListView listView) {
		int groupCount = listView.getExpandableListAdapter().getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			listView.expandGroup(i);
		}
	}

	/**
	 * Adds the check state on top of the id and title binding that SimpleExpandableListAdapter
	 * does.
	 */
	private class ChapterAdapter extends SimpleExpandableListAdapter {

		protected LayoutInflater inflater;

		public ChapterAdapter(Context context, List<? extends Map<String, ?>> groupData, int groupLayout, String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData, int childLayout, String[] childFrom,
				int[] childTo) {
			super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			if (v == null) {
				v = inflater.inflate(R.layout.fragment_dialog_select_chapter_row, null);
			}
			// Every child map gets a checked entry in loadChapterData and in the click handler, so
			// the parse has a 1 or 0 to read.
			Map<String, String> childElement = childData.get(groupPosition).get(childPosition);
			int checked = Integer.valueOf(childElement.get("checked"));

			LinearLayout container = (LinearLayout) v.findViewById(R.id.language_select_row_container);
			TextView lang = (TextView) v.findViewById(R.id.language_select_row_lang);
			ImageView check = (ImageView) v.findViewById(R.id.language_select_row_checked);

			// Checked rows get a tinted background and a visible tick; unchecked rows turn white,
			// and the tick becomes INVISIBLE, keeping its space in the layout.
			container.setBackgroundColor(checked == 1 ? Color.rgb(214, 187, 218) : Color.WHITE);
			check.setVisibility(checked == 1 ? View.VISIBLE : View.INVISIBLE);

			return v;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
			if (v == null) {
				v = inflater.inflate(R.layout.row_ex_parrent, null);
			}
			return v;
		}
	}

	public interface ChapterListener {

	}
}
