package app.api;

/**
 * 紙面 JSON を新しく取得したときに contents_db を更新する相手（CacheSession）
 */
public interface ContentsDbListener {
}
