/*
 * Keeps key-value pairs in a doubly linked list in insertion order, with a linear search by key.
 * Each iterator handed out is registered in a WeakHashMap as a ModificationListener. Before remove
 * unlinks a node, it notifies every listener so each iterator can move its position off that node.
 * ForwardIterator stops at the tail it saw when it was created, while ListenerIterator follows the
 * live links and so also reaches nodes appended later.
 */
package app.collect;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 挿入順を保つ双方向リンクリストによるマップ.
 *   - 発行したイテレータを弱参照で登録し、ノード削除時に通知する
 *   - そのため反復中に削除しても反復を続けられる
 */
public class WeakIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {

    public Node<K,V> head; //!< 先頭ノード
    public Node<K,V> tail; //!< 末尾ノード
    public int size = 0; //!< 現在の個数

    /**
     * 文字表現.
     * @return 文字表現
     */
    public String toString() {
        // Produces, for example, [a=1, b=2], with no separator after the last entry. Like equals
        // and hashCode, it registers a fresh iterator as a listener.
        StringBuilder b = new StringBuilder();
        b.append("[");
        Iterator<Map.Entry<K,V>> iterator = this.iterator();

        while(iterator.hasNext()) {
            b.append(iterator.next().toString());
            if(!iterator.hasNext()) {
                continue;
            }
            b.append(", ");
        }
        b.append("]");
        return b.toString();
    }

    /**
     * キーが無ければ末尾に追加する.
     * @param key 追加するキー
     * @param value 追加する値
     * @return 存在したら値、そうじゃなければnull
     */
    public V putIfAbsent(final K key, final V value) {
        // A present key returns its stored value and changes nothing. Otherwise the pair is
        // appended and null is returned.
        final Node<K,V> entry = this.find(key);
        if(entry != null) {
            return entry.getValue();
        }
        this.append(key, value);
        return null;
    }

    /**
     * 末尾にノードを追加する.
     * @param key 追加するキー
     * @param value 追加する値
     * @return 追加したノード
     */
    public Node<K,V> append(final K key, final V value) {
        // 準備
        final Node<K,V> newEntry = new Node<K, V>(key, value);
        // append does not check for the key, so calling it directly with an existing key adds a
        // second node, and find and remove then only reach the first one.
        ++this.size;
        // つなぎ変え
        if(this.tail == null) {
            this.head = newEntry;
        } else {
            this.tail.next = newEntry;
            newEntry.prev = this.tail;
        }
        this.tail = newEntry;
        return newEntry;
    }

    /**
     * キーに一致するノードを先頭から探す.
     * @param key 検索キー
     * @return 見つかったノード、無ければnull
     */
    public Node<K,V> find(final K key) {
        Node<K,V> current = this.head;
        while(current != null) {
            // Uses the stored key's equals, so the first node from head with an equal key wins.
            if(current.key.equals(key)) {
                break;
            }
            current = current.next;
        }
        return current;
    }

    /**
     * 対象ノードを消す.
     * @param key 検索するキー
     * @return 見つかれば値を、見つからなければnullを返す
     */
    public V remove(final K key) {

        Node<K,V> entry = this.find(key);
        if(entry == null) {
            return null;
        }
        --this.size;

        // Listeners are told before the node is unlinked, while entry.prev and entry.next still
        // point at its neighbours. The iterators step along those links, and after the clearing
        // below those links would be gone.
        if(!this.listeners.isEmpty()) {
            for(final ModificationListener<K, V> listener : this.listeners.keySet()) {
                listener.onNodeRemoved(entry);
            }
        }

        final Node<K,V> prev = entry.prev; // 前ノード
        final Node<K,V> next = entry.next; // 次ノード

        if(prev != null) {
            prev.next = next;
        } else {
            this.head = next;
        }
        if(entry.next != null) {
            entry.next.prev = prev;
        } else {
            this.tail = prev;
        }
        // 接続先をクリア
        entry.next = null;
        entry.prev = null;
        return entry.getValue();
    }

    /**
     * 一致判定.
     * （個数とエントリを順に比較）
     */
    @Override
    public boolean equals(final Object obj) {
        if(obj == this) {
            return true;
        }

        if(!(obj instanceof WeakIterableMap)) {
            return false;
        }

        final WeakIterableMap<?,?> map = (WeakIterableMap<?, ?>) obj;

        // Requires equal sizes first, then compares entries pair by pair in list order, so the
        // same pairs in a different order count as unequal.
        if(this.size != map.size) {
            return false;
        }

        final Iterator<Map.Entry<K, V>> i1 = this.iterator();
        final Iterator<?> i2 = map.iterator();

        while(i1.hasNext() && i2.hasNext()) {
            final Map.Entry<?,?> e1 = i1.next();
            final Map.Entry<?,?> e2 = (Map.Entry<?,?>) i2.next();
            // エントリの比較
            if(e1 == null && e2 != null
                    || (e1 != null && ! e1.equals(e2))) {
                return false;
            }
        }

        return !(i1.hasNext() || i2.hasNext()); // どちらかにまだ残りがあれば不一致
    }

    @Override // 個々のハッシュ値の加算
    public int hashCode() {
        // Order does not change the sum, which keeps it consistent with equals, because equal maps
        // hold equal nodes.
        int h = 0;

        final Iterator<Map.Entry<K, V>> it = this.iterator();
        while(it.hasNext()) {
            h += it.next().hashCode();
        }
        return h;
    }

    @Override // Iterable
    public Iterator<Map.Entry<K, V>> iterator() {
        // Captures head and tail now. If the list is a, b and c is appended later, this pass still
        // ends at b. An empty map gives a null cursor, so hasNext is false at once.
        final ForwardIterator<K,V> it1 = new ForwardIterator<K, V>(this.head, this.tail);
        this.listeners.put(it1, Boolean.FALSE); // 削除通知を受けるため登録
        return it1;
    }

    /**
     * Weak keys let an iterator that is no longer used drop out after garbage collection without
     * explicit removal. The Boolean value carries no meaning.
     */
    public WeakHashMap<ModificationListener<K,V>, Boolean> listeners =
            new WeakHashMap<ModificationListener<K,V>, Boolean>();

    public WeakIterableMap<K, V>.ListenerIterator listenerIterator() {
        // Follows the live links, so nodes appended during the pass are also returned.
        final ListenerIterator it = new ListenerIterator();
        this.listeners.put(it, Boolean.FALSE); // 削除通知を受けるため登録
        return it;
    }

    /**
     * Entryの実装
     * @param <K> キーの型
     * @param <V> 値の型
     * リンクリストの前後ノードも持つ
     */
    public static class Node<K, V> implements Map.Entry<K, V> {
        public final K key;
        public final V value;

        public Node<K,V> next;
        public Node<K,V> prev;

        public Node(final K key, final V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return this.key;
        }

        @Override
        public V getValue() {
            return this.value;
        }

        @Override
        public V setValue(V object) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public String toString() {
            return key + "=" + value;
        }

        @Override // キーと値の両方で比較
        public boolean equals(Object o) {
            if(o == this) return true;
            // Only another Node can match, not any other Map.Entry implementation.
            if(!(o instanceof Node)) return false;
            final Node<?,?> node = (Node<?, ?>) o;

            if(!this.key.equals(node.key)) return false;
            if(!this.value.equals(node.value)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // XOR of the key and value hashes, the formula Map.Entry specifies, so equal nodes
            // hash alike.
            return this.key.hashCode() ^ this.value.hashCode();
        }
    }

    /**
     * 開始ノードから終端ノードまで巡回するイテレータの基底クラス.
     * @param <K> キーのクラス
     * @param <V> 値のクラス
     */
    public static abstract class LinkedIterator<K, V> implements Iterator<Map.Entry<K, V>>,
            ModificationListener<K, V> {

        public Node<K,V> end; // 巡回の終端ノード
        public Node<K,V> cursor; // 次に返すノード

        public LinkedIterator(final Node<K,V> head, final Node<K,V> tail) {
            this.end = tail;
            this.cursor = head;
        }

        @Override
        public boolean hasNext() {
            return this.cursor != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            // 終端に来たら以降はnull
            final Node<K,V> tmp = this.cursor;
            // Returns the cursor node and then advances, unless that node was the end node or end
            // has been cleared; in those cases the cursor becomes null and hasNext turns false.
            // Over a, b, c the calls return a, b, c, and then hasNext is false.
            this.cursor = this.cursor != this.end && this.end != null ? this.forwardStep(this.cursor) : null;
            return tmp;
        }

        /**
         * 巡回方向に一つ進んだノードの取得.
         */
        public abstract Node<K,V> forwardStep(Node<K,V> current);
        /**
         * 巡回方向と逆に一つ戻ったノードの取得.
         */
        public abstract Node<K,V> backStep(Node<K,V> current);

        /**
         * 削除されるノードに合わせて終端とカーソルを移す.
         */
        @Override
        public void onNodeRemoved(Node<K, V> entry) {
            // Worked cases over a, b, c with cursor b and end c. Removing b moves the cursor on to
            // c, since b.next is still set during the notification. Removing c moves end back to
            // b, so b is the last node returned. When cursor and end are both the removed node,
            // both become null and the pass ends.
            if(this.end == entry && entry == this.cursor) {
                this.end = this.cursor = null;
            }
            if(this.end == entry) {
                this.end = this.backStep(this.end);
            }
            if(this.cursor == entry) {
                this.cursor = this.cursor == this.end || this.end == null ? null : this.forwardStep(this.cursor);
            }
        }
    }

    /**
     * 先頭から末尾へ進むイテレータ.
     * @param <K>
     * @param <V>
     * @see LinkedIterator
     */
    public static class ForwardIterator<K, V> extends LinkedIterator<K, V> {
        public ForwardIterator(Node<K, V> start, Node<K, V> end) {
            super(start, end);
        }

        @Override
        public Node<K, V> forwardStep(Node<K, V> current) {
            return current.next;
        }

        @Override
        public Node<K, V> backStep(Node<K, V> current) {
            return current.prev;
        }
    }

    /**
     * 末尾から先頭へ進むイテレータ.
     * @see LinkedIterator
     */
    public static class BackwardIterator<K, V> extends LinkedIterator<K, V> {
        public BackwardIterator(Node<K, V> start, Node<K, V> end) {
            super(start, end);
        }

        @Override
        public Node<K, V> forwardStep(Node<K, V> current) {
            // Steps toward head. A full reverse pass is therefore built with tail as start and
            // head as end.
            return current.prev;
        }

        @Override
        public Node<K, V> backStep(Node<K, V> current) {
            return current.next;
        }
    }

    // 先頭から順に巡回し、巡回中の削除にも追従するイテレータ
    public class ListenerIterator implements Iterator<Node<K,V>>, ModificationListener<K, V> {
        // 最後に返したノード
        public Node<K,V> current;
        /**
         * True until the first call to next. It becomes true again when the last returned node is
         * removed and has no node before it, so the following next starts from head.
         */
        public boolean atStart = true;

        @Override
        public Node<K,V> next() {
            final Node<K,V> next;
            if(this.atStart) {
                this.atStart = false;
                next = WeakIterableMap.this.head;
            } else {
                // Reads current.next at call time rather than when current was returned, which is
                // how nodes appended later are reached.
                next = this.current != null ? this.current.next : null;
            }
            return this.current = next;
        }

        // 最後に返したノードが消されたら一つ前に戻す
        @Override
        public void onNodeRemoved(final Node<K, V> node) {
            // Stepping back makes the following next return the removed node's successor. With a,
            // b, c and current b, removing b sets current to a, and next then returns c once a is
            // relinked to c. Removing head a while current is a sets atStart, so next returns the
            // new head b.
            if(node == this.current) {
                this.current = this.current.prev;
                this.atStart = this.current == null;
            }
        }

        @Override
        public boolean hasNext() {
            if(this.atStart) {
                return WeakIterableMap.this.head != null;
            }
            return this.current != null && this.current.next != null;
        }

    }

    // ノード削除の通知を受ける
    public interface ModificationListener<K, V> {
        /**
         * Called by remove before the node is unlinked, so the node's prev and next still lead to
         * its neighbours.
         */
        void onNodeRemoved(Node<K,V> entry);
    }
}
