/*
 * Shows one page of the how-to guide. The "page" argument picks a drawable from PAGES, and that
 * drawable is passed as both images to the parent fragment before the parent builds the view.
 */
package jp.co.norretra.norretra_shimbun.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.home.helpers.HelpImageFragment;
import jp.co.norretra.norretra_shimbun.R;

/**
 * 使い方の1ページ（引数 "page"：縦 0〜3、横 4〜8）
 */
public class HowtoImageFragment extends HelpImageFragment {

	public static final int[] PAGES = { R.drawable.howto_page_0, R.drawable.howto_page_1, R.drawable.howto_page_2,
			R.drawable.howto_page_3, R.drawable.howto_page_4, R.drawable.howto_page_5, R.drawable.howto_page_6,
			R.drawable.howto_page_7, R.drawable.howto_page_8 };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A missing "page" argument reads as 0. An index outside 0–8 throws
		// ArrayIndexOutOfBoundsException, and arguments must have been set.
		int page = PAGES[getArguments().getInt("page")];
		setImageResources(page, page);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
