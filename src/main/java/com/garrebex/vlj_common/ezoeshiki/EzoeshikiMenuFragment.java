/*
 * Builds a menu of four framed buttons around a centre panel and picks its look from the
 * fragment's arguments. When "isSelectedJapanese" is false, each button and the centre get an
 * alternate background. In that case each matching text view is also made visible, with text read
 * from the argument whose key shares the view's name. When the flag is true, the text views keep
 * their layout state, and only the centre background changes, and only if "isGrammer" is true. The
 * view is returned without any click listeners set here.
 */
package com.garrebex.vlj_common.ezoeshiki;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrebex.vlj_common.view.FrameButtonPlus;

import jp.co.nttls.vlj.g.b2.R;

public class EzoeshikiMenuFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_ezoeshikim_menu, null);

		// Bundle.getBoolean yields false for a missing key, so an absent flag selects the
		// alternate-background branch.
		Boolean isSelectedJapanese = getArguments().getBoolean("isSelectedJapanese");
		if (!isSelectedJapanese) {
			((FrameButtonPlus) rootView.findViewById(R.id.ezoeshikiFeatures))
					.setBackgroundResource(R.drawable.btn_ezoeshiki_top_normal_e);
			final TextView topText = (TextView) rootView.findViewById(R.id.ezoeshikiFeaturesTextView);
			topText.setVisibility(View.VISIBLE);
			// Each label comes from the caller's arguments, keyed by the same word as the button's
			// view id.
			topText.setText(getArguments().getString("ezoeshikiFeatures"));

			((FrameButtonPlus) rootView.findViewById(R.id.kindOfPartOfSpeech))
					.setBackgroundResource(R.drawable.btn_ezoeshiki_left_normal_e);
			final TextView leftText = (TextView) rootView.findViewById(R.id.kindOfPartOfSpeechTextView);
			leftText.setVisibility(View.VISIBLE);
			leftText.setText(getArguments().getString("kindOfPartOfSpeech"));

			((FrameButtonPlus) rootView.findViewById(R.id.typeOfParticle))
					.setBackgroundResource(R.drawable.btn_ezoeshiki_right_normal_e);
			final TextView rightText = (TextView) rootView.findViewById(R.id.typeOfParticleTextView);
			rightText.setVisibility(View.VISIBLE);
			rightText.setText(getArguments().getString("typeOfParticle"));

			((FrameButtonPlus) rootView.findViewById(R.id.hierarchicalStructure))
					.setBackgroundResource(R.drawable.btn_ezoeshiki_bottom_normal_e);
			final TextView bottomText = (TextView) rootView.findViewById(R.id.hierarchicalStructureTextView);
			bottomText.setVisibility(View.VISIBLE);
			bottomText.setText(getArguments().getString("hierarchicalStructure"));

			((FrameLayout) rootView.findViewById(R.id.ezoeshikiCenterFrameLayout))
					.setBackgroundResource(R.drawable.img_ezoeshiki_center_e);
			final TextView centerText = (TextView) rootView.findViewById(R.id.ezoeshikiCenterTextView);
			centerText.setVisibility(View.VISIBLE);
			centerText.setText(getArguments().getString("ezoeshikiCenter"));
		} else {
			// 文法編か単語編かで中央の画像を変えるようにする
			if (getArguments().getBoolean("isGrammer", false)) {
				((FrameLayout) rootView.findViewById(R.id.ezoeshikiCenterFrameLayout))
						.setBackgroundResource(R.drawable.img_ezoeshiki_center_j_g);
			}
		}

		// In the Japanese branch without "isGrammer", the centre keeps whatever background the
		// layout defines.
		return rootView;
	}

}
