/*
 * Attaches the fragment's adapter to its grid when run. LoadBacknumberItemsTask posts it to the
 * fragment's handler.
 */
package app.home.helpers;

/**
 * GridViewにアダプターを設定するRunnable
 */
public class SetBacknumberAdapterRunnable implements Runnable {
	public final BacknumberGridFragment fragment;
	public SetBacknumberAdapterRunnable(BacknumberGridFragment f) {
		fragment = f;
	}
	@Override
	public void run() {
		fragment.gridView.setAdapter(fragment.adapter);
	}

}
