package com.garrebex.vlj_common.auth;

/**
 * 認証画面とダイアログに文言を提供する基底クラス。
 */
public abstract class AuthHost {

    /**
     * 識別子と言語コードから文言を返します。
     *
     * @param identifier 文言識別ラベル
     * @param lang       言語コード
     * @return 文言
     */
    public abstract String localize(String identifier, String lang);
}
