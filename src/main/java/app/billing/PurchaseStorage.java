/*
 * Persists a list of strings in the private "p_pref" preferences under key "p", as one
 * comma-joined, Base64-encoded value. BillingManager.acknowledgePurchases saves the SKU strings of
 * each purchase update here, replacing whatever was stored before, and loadPurchaseTokens reverses
 * the encoding.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;

public class PurchaseStorage {

    public static ArrayList<String> loadPurchaseTokens(Context context) {

        ArrayList<String> purchaseTokens;

        SharedPreferences preferences = context.getSharedPreferences("p_pref",Activity.MODE_PRIVATE);
        String base64EncodedValue = preferences.getString("p", null);

        // No stored value means nothing was saved or the last save was empty, so an empty list
        // comes back; only a value that fails to decode returns null.
        if(base64EncodedValue == null){

            purchaseTokens = new ArrayList<String>();

            // ここで処理を終了します。
            return purchaseTokens;
        }

        {
            String s;
            try {

                // Base64 デコード
                s = new String(Base64.decode(base64EncodedValue, Base64.NO_WRAP));

            } catch (Exception e) {// IllegalArgumentException

                // ここで処理を終了します。
                return null;
            }

            // カンマ区切りで分割する
            String[] values = s.split(",");

            // The split drops trailing empty strings, and an entry that itself held a comma comes
            // back as two entries; for example ["a","b"] saves as "a,b" and loads as [a, b].
            purchaseTokens = new ArrayList<String>();
            for( int i = 0 ; i < values.length ; i++ ){

                purchaseTokens.add(values[i]);
            }

            return purchaseTokens;
        }
    }

    /**
     * Null or empty input removes the key instead of storing an empty value.
     */
    public static void savePurchaseTokens(Context context, ArrayList<String> purchaseTokens) {

        SharedPreferences preferences = context.getSharedPreferences("p_pref", Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor;

        // 空では無い、購入が存在する場合
        if (purchaseTokens != null && !purchaseTokens.isEmpty()) {

            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < purchaseTokens.size(); i++) {

                if (i > 0) {
                    builder.append(",");
                }

                builder.append(purchaseTokens.get(i));
            }



            // Base64でエンコードする
            String base64EncodedValue = Base64.encodeToString(builder.toString().getBytes(), Base64.NO_WRAP);

            editor = preferences.edit().putString("p", base64EncodedValue);

        } else {

            // 購入が１つもない場合
            editor = preferences.edit().remove("p");
        }

        {

            // commit writes synchronously before returning.
            editor.commit();
        }
    }
}
