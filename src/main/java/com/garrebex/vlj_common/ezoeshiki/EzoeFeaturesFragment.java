/*
 * Shows seven HTML feature pages in a swipeable pager for the language given in the "lang"
 * argument. Each page path is the app's files directory followed by a string resource formatted
 * with that language, and these paths sit in a list that the adapter and the page listener both
 * read. The adapter makes one HtmlFeatureFragment per path. While the user scrolls, the listener
 * shows or hides the previous and next arrows. When a swipe settles, it also reloads the current
 * page's web view, which it finds by its path tag. Tapping an arrow moves the pager one page.
 */
package com.garrebex.vlj_common.ezoeshiki;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.garrebex.vlj_common.util.Logger;

import java.io.File;
import java.util.ArrayList;

import jp.co.nttls.vlj.g.b2.R;

public class EzoeFeaturesFragment extends Fragment {

	/**
	 * Holds one path per page, indexed by page position. It must be filled before the adapter is
	 * set, because its size is the page count.
	 */
	private ArrayList<String> pagePaths;
	private static final String TAG = "c";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means any layout_* attributes on the layout's root are not
		// applied against a container.
		final View rootView = inflater.inflate(R.layout.fragment_ezoeshiki_features, null);

		// Requires arguments carrying "lang". The value is passed as the format argument of each
		// feature resource.
		String clang = getArguments().getString("lang");

		pagePaths = new ArrayList<String>();

		// The base path and the formatted resource are joined by plain concatenation, so any path
		// separator between them has to come from the resource text.
		String ezoePath = getActivity().getFilesDir().getPath();
		pagePaths.add(ezoePath + getActivity().getString(R.string.ezoe_feature1, clang));
		pagePaths.add(ezoePath + getActivity().getString(R.string.ezoe_feature2, clang));
		pagePaths.add(ezoePath + getActivity().getString(R.string.ezoe_feature3, clang));
		pagePaths.add(ezoePath + getActivity().getString(R.string.ezoe_feature4, clang));
		pagePaths.add(ezoePath + getActivity().getString(R.string.ezoe_feature5, clang));
		pagePaths.add(ezoePath + getActivity().getString(R.string.ezoe_feature6, clang));
		pagePaths.add(ezoePath + getActivity().getString(R.string.ezoe_feature7, clang));

		final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.featureViewPager);
		// The adapter reads pagePaths on demand, which is why the list is built above this line.
		viewPager.setAdapter(new FeaturePagerAdapter(getActivity().getSupportFragmentManager()));
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				Log.d(TAG, "onPageScrollStateChanged : " + arg0);

				// Arrows and content update once a swipe is settling.
				if (arg0 == ViewPager.SCROLL_STATE_SETTLING) {
					// The current item is the page index. For example, 0 hides the previous arrow,
					// 6 hides the next arrow, and 3 shows both.
					final int num = viewPager.getCurrentItem();

					final ImageView imgPrev = (ImageView) rootView.findViewById(R.id.featureImgPrev);
					final ImageView imgNext = (ImageView) rootView.findViewById(R.id.featureImgNext);

					// Index 6 is the last of the seven paths. Adding or removing pages means
					// changing this literal here and in onPageScrolled as well.
					if (num == 0) {
						imgPrev.setVisibility(View.INVISIBLE);
						imgNext.setVisibility(View.VISIBLE);
					} else if (6 == num) {
						imgPrev.setVisibility(View.VISIBLE);
						imgNext.setVisibility(View.INVISIBLE);
					} else {
						imgPrev.setVisibility(View.VISIBLE);
						imgNext.setVisibility(View.VISIBLE);
					}

					// Each page tags its web view with its file, so this finds the current page's
					// web view among the pages the pager holds and reloads it with that file.
					final WebView featureWebView = (WebView) rootView.findViewWithTag(pagePaths.get(num));
					featureWebView.getSettings().setAllowFileAccess(true);
					featureWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

					File htmlfilePath = new File(pagePaths.get(num));
					Logger.log("htmlfilePath : "+htmlfilePath.toString());
					featureWebView.loadUrl("file:///"+ htmlfilePath);

				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				Log.d(TAG, "onPageScrolled");

				// This uses the pager's current item rather than the scroll arguments, so it may
				// be called many times during a drag.
				int num = viewPager.getCurrentItem();

				final ImageView imgPrev = (ImageView) rootView.findViewById(R.id.featureImgPrev);
				final ImageView imgNext = (ImageView) rootView.findViewById(R.id.featureImgNext);

				if (num == 0) {
					imgPrev.setVisibility(View.INVISIBLE);
				} else if (6 == num) {
					imgPrev.setVisibility(View.VISIBLE);
					imgNext.setVisibility(View.INVISIBLE);
					return;
				} else {
					imgPrev.setVisibility(View.VISIBLE);
				}
				imgNext.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageSelected(int arg0) {
			}
		});

		((ImageView) rootView.findViewById(R.id.featureImgNext)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ViewPager clamps an out-of-range index, so past the last page this leaves the
				// pager where it is. The arrow is also hidden there.
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			}
		});
		((ImageView) rootView.findViewById(R.id.featureImgPrev)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
			}
		});

		return rootView;
	}

	/**
	 * Builds pages from pagePaths on request, and its count follows the list size.
	 */
	public class FeaturePagerAdapter extends FragmentPagerAdapter {

		public FeaturePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			// FragmentPagerAdapter calls this only when it holds no fragment for the position. The
			// path travels in the new fragment's arguments.
			return new HtmlFeatureFragment(pagePaths.get(arg0));
		}

		@Override
		public int getCount() {
			return pagePaths.size();
		}
	}

}
