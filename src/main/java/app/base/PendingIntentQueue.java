/*
 * Static queue of screens to open next; poll is synchronized and returns null when the queue is
 * empty.
 */
package app.base;

import android.content.Intent;

import java.util.LinkedList;

/**
 * 今の画面を閉じたときに開く画面（バックナンバー一覧とビューアの行き来）
 */
public class PendingIntentQueue {

	public static final LinkedList<Intent> queue = new LinkedList<Intent>();

	public static synchronized Intent poll() {
		return queue.poll();
	}
}
