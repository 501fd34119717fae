/*
 * Uploads the stored user attributes, together with the given name, phone, email and file, through
 * a TypedRequest on whatever thread runs it. It then deletes the local file and marks the
 * attributes as sent if the server reports success.
 */
package app.attribute;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import app.api.StatusResponse;
import app.api.TypedRequest;

public class SendAttributeTask implements Runnable {
    public final Context context;
    public final String url;
    public final String filePath;
    public final String name;
    public final String phone;
    public final String email;
    public final int mode;


    public SendAttributeTask(int mode, Context context, String url, String filePath, String name, String phone, String email) {
        this.mode = mode;
        this.context = context;
        this.url = url;
        this.filePath = filePath;
        this.name = name;
        this.phone = phone;
        this.email = email;
    }

    @Override
    public void run() {
        // Only mode 2 sets the hash flag passed to the request.
        boolean hasHash = mode == 2;

        String birthday = UserInfo.getBirthday(context);
        if (birthday.equals("")) {
            // An unset birthday is sent as "0".
            birthday = "0";
        }
		StatusResponse result = (StatusResponse) new TypedRequest(
                context,
                url,
                filePath,
                name,
                phone,
                email,
                birthday,
                UserInfo.getAddress(context),
                UserInfo.getSex(context),
                UserInfo.getJob(context),
                UserInfo.getZipcode(context),
                hasHash
		).load();

        // The file is removed whether or not the upload succeeded, and any error while deleting it
        // is ignored.
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }

        // Only a result status of "1" sets has_sent, so a failed send is attempted again on the
        // next sendAttributesIfNeeded call.
        if (result.resultStatus.equals("1")) {
            SharedPreferences preference = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
            preference.edit().putBoolean("has_sent", true).commit();
        }
    }
}
