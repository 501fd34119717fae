/*
 * Builds a scrolling menu on a ListView. Callers run initAdapter first, then use addItem to append
 * rows, addHeader for a title row that cannot be selected, and setListener to receive the chosen
 * item's id. MenuAdapter binds each MenuItem to the menu_item layout and reuses rows through
 * ViewHolder. On every bind it reads the enclosing view's textColorRes and backgroundDrawable, so
 * those setters apply to rows as they are next drawn. Rows whose title is null or empty become
 * half-height spacers.
 */
package jp.renrerel.viewer.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.norretra.norretra_shimbun.R;

import androidx.core.content.ContextCompat;

public class MenuView extends ListView {

  /**
   * メニュー項目がクリックされた時に呼び出されるリスナー。
   */
  public interface OnMenuItemSelectedListener {
    void onMenuItemSelected(int itemId);
  }

  /**
   * メニュー項目を表すクラス。
   */
  public static class MenuItem {
    public int itemId = -1;
    public String title = null;
    /**
     * An iconRes of -1 makes getView hide the icon. The constructor overwrites every field.
     */
    public int iconRes = -1;
    public int textColor;

    public MenuItem(int itemId, String title, int iconRes) {
      this.itemId = itemId;
      this.title = title;
      this.iconRes = iconRes;
      // Items start black. setAllMenuTextColor can change this later, and the value is only used
      // while textColorRes is -1.
      this.textColor = Color.parseColor("#000000");
    }
  }

  /**
   * Wraps the same list as MenuView.items, so items appended there show up once
   * notifyDataSetChanged is called.
   */
  public class MenuAdapter extends ArrayAdapter<MenuItem> {

    public LayoutInflater inflater;

    public int layoutRes;
    /**
     * Holds pixels after the constructor runs: 40 dp times the screen density, truncated to int.
     * For example, 40 × 1.5 = 60 and 40 × 2.75 = 110.
     */
    public int itemHeight = 40; // 標準の高さ(dp)

    public MenuAdapter(Context context, int resLayout, List<MenuItem> objects) {
      super(context, resLayout, objects);

      // 画面の dpi を算出
      WindowManager wm = (WindowManager) context
          .getSystemService(Context.WINDOW_SERVICE);
      DisplayMetrics metrics = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(metrics);
      // The compound assignment multiplies as float and casts back to int, dropping any fraction.
      itemHeight *= metrics.density;

      inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      layoutRes = resLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        // The row is inflated without a parent, so the layout root's own size is dropped and the
        // height comes from setLayoutParams below.
        convertView = inflater.inflate(layoutRes, null);
        holder = new ViewHolder();
        holder.icon = (ImageView) convertView.findViewById(R.id.menu_item_image);
        holder.label = (TextView) convertView.findViewById(R.id.menu_item_text);
        // The holder is kept in the tag so recycled rows skip the findViewById lookups.
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      MenuItem item = getItem(position);
      // Visibility is set in both branches because a recycled row may still carry the previous
      // item's state.
      if (item.iconRes == -1) {
        holder.icon.setVisibility(View.GONE);
      } else {
        holder.icon.setVisibility(View.VISIBLE);
        holder.icon.setImageResource(item.iconRes);
      }
      holder.label.setText(item.title);



      // A color resource set through setTextColorSelector overrides every item's own textColor.
      // The value -1 means none was set.
      if(textColorRes != -1){
        holder.label.setTextColor(ContextCompat.getColor(getContext(), textColorRes));
      }else{
        holder.label.setTextColor(item.textColor);
      }
      // Draw背景色指定があったので塗りつぶす。
      if(backgroundDrawable != null){
        convertView.setBackgroundDrawable(backgroundDrawable);
      }
      // 項目名が空の項目は高さを半分にする。
      AbsListView.LayoutParams params = null;
      // Spacer rows are made clickable, so the row view takes the tap itself and the item click
      // listener from initAdapter is not called. Titled rows stay non-clickable so their taps
      // reach that listener. With itemHeight 60, a spacer is 30 px high.
      if (item.title == null || item.title.equals("")) {
        convertView.setEnabled(true);
        convertView.setClickable(true);
        params = new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT, itemHeight / 2);
      } else {
        convertView.setEnabled(false);
        convertView.setClickable(false);
        params = new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
      }
      convertView.setLayoutParams(params);

      return convertView;
    }

  }

  /**
   * メニューに表示するデータを保持するリスト。
   */
  public ArrayList<MenuItem> items = new ArrayList<MenuItem>();
  public MenuAdapter adapter;
  public OnMenuItemSelectedListener listener = null;
  public View headerView;
  /**
   * Holds a color resource id from setTextColorSelector, or -1 to use each item's textColor.
   */
  public int textColorRes = -1;
  public Drawable backgroundDrawable = null;

  public MenuView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public static class ViewHolder {
    public ImageView icon;
    public TextView label;
  }

  /**
   * メニュー項目を追加します。
   *
   * @param itemId
   *          項目の ID を設定します。ID は OnMenuItemSelectedListener の onMenuItemSelected
   *          にて渡されるものです。
   * @param title
   *          項目名テキストを指定します。
   * @param iconRes
   *          表示するアイコンの drawable ID を設定します。
   */
  public void addItem(int itemId, String title, int iconRes) {
    // initAdapter must have run first, because adapter is null until then.
    MenuItem item = new MenuItem(itemId, title, iconRes);
    items.add(item);
    adapter.notifyDataSetChanged();
  }

  /**
   * ヘッダーを追加します。
   *
   */
  public void addHeader(String title, int color) {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    // The header reuses the menu row layout, with the icon hidden and the text at 24 sp.
    headerView = inflater.inflate(R.layout.menu_item, null);
    // アイコンを表示しない
    ImageView icon = (ImageView) headerView.findViewById(R.id.menu_item_image);
    icon.setVisibility(GONE);

    // テキストを表示
    TextView label = (TextView) headerView.findViewById(R.id.menu_item_text);
    label.setText(title);
    label.setTextSize(24);
    label.setTextColor(color);
    // Passing false makes the header unselectable, so its taps do not reach the item click
    // listener. headerView is kept for setAllMenuBackgroundColor.
    addHeaderView(headerView, null, false);
  }

  // ListView にアダプタを設定します。
  public void initAdapter() {
    adapter = new MenuAdapter(getContext(), R.layout.menu_item, items);
    setAdapter(adapter);
    setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (MenuView.this.listener != null) {
          // Positions here include header rows, and getItemAtPosition accounts for them, so the
          // matching MenuItem is returned even after addHeader.
          MenuItem item = (MenuItem) MenuView.this.getItemAtPosition(position);
          MenuView.this.listener.onMenuItemSelected(item.itemId);
        }
      }
    });
  }

  public void setAllMenuBackGroundDrawable(Drawable drawable){
    backgroundDrawable = drawable;
    // Rebinding applies the drawable to the visible rows. Before initAdapter, the drawable is only
    // stored.
    if(adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  public void setAllMenuBackgroundColor(int bgColor){
    // headerView stays null until addHeader runs, so addHeader must come first.
    headerView.setBackgroundColor(bgColor);
    this.setBackgroundColor(bgColor);
  }

  public void setAllMenuTextColor(int textColor){
    // Only items already added are changed. Rows show the new color when they are next bound, and
    // only while textColorRes is -1.
    for(int i=0; i<items.size(); i++){
      MenuItem item = items.get(i);
      item.textColor = textColor;
    }
  }

  /**
   * Takes a color, wraps it in a ColorDrawable for ListView's setDivider, and fixes the line at 1
   * px.
   */
  public void setDivider(int color) {
    // セパレータ（線）の色を設定
    setDivider(new ColorDrawable(color));
    // 線の高さ
    setDividerHeight(1);
  }


  public void setListener(OnMenuItemSelectedListener listener) {
    this.listener = listener;
  }

  public void setTextColorSelector(int colorResId){
    textColorRes = colorResId;
  }

}
