/*
 * Declares an empty abstract support-library fragment type that adds no members of its own.
 */
package com.garrebex.vlj_common.ezoeshiki;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
