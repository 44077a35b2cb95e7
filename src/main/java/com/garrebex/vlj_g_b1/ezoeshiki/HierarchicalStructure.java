/*
 * Hosts a HierarchicalStructureFragment under the shared banner header and sets the header title
 * from a localized string. The fragment receives ready-made localized texts and a language code
 * restricted to ja or en. It is kept in a field so that window focus changes can be forwarded to
 * it through computeOffsets.
 */
package com.garrebex.vlj_g_b1.ezoeshiki;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.garrebex.vlj_common.ezoeshiki.HierarchicalStructureFragment;
import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.common.BaseActivity;

import jp.co.nttls.vlj.g.b2.R;

public class HierarchicalStructure extends BaseActivity {

    /**
     * Set in onCreate, which runs before any window focus callback arrives; onWindowFocusChanged
     * depends on this.
     */
    private HierarchicalStructureFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ezoeshiki_base);

        // ヘッダの設定
        setupHeader(R.drawable.banner, false,
                true, false, 0);

        // フラグメントの表示
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fragment = new HierarchicalStructureFragment();
        Bundle bundle = new Bundle();
        // Each text is resolved here from its numeric key through localize, so the fragment
        // receives finished strings.
        bundle.putString("baloonText", localize("129"));
        bundle.putString("strBtnTry", localize("130"));
        bundle.putString("strTxt", localize("131"));
        bundle.putString("translation", localize("135"));
        bundle.putString("lang", getSelectedLanguage());
        fragment.setArguments(bundle);
        ft.replace(R.id.contentsFragment,
                fragment, "contentsFragment");
        ft.commit();

        // ヘッダのタイトル設定
        TextViewAutoResizeFont txtTitle = (TextViewAutoResizeFont) findViewById(R.id.headerTxtTitle);
        txtTitle.setText(localize("122"));
    }

    // 選択言語を取得する（ja・en以外はen）
    private String getSelectedLanguage() {
        // A saved select_lang preference takes priority, and the device locale is used only when
        // nothing is saved. For example, a French device with no saved preference yields fr, which
        // then falls back to en.
        SharedPreferences preferences = getSharedPreferences("grammer", Context.MODE_PRIVATE);
        String defaultLanguage = LocaleProvider.getLocale().getLanguage();
        String selectedLanguage = preferences.getString("select_lang", defaultLanguage);
        if (!("ja".equals(selectedLanguage) || "en".equals(selectedLanguage))) {
            selectedLanguage = "en";
        }
        return selectedLanguage;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The fragment is told about both gaining and losing focus, and the flag is passed through
        // unchanged.
        super.onWindowFocusChanged(hasFocus);

        // フラグメントにフォーカスの変化を通知
        fragment.computeOffsets(hasFocus);
    }
}
