package utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts of the app: a plain notice, and an error that stays longer.
 */
public class ToastUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showErrorToast(Context context, String text) {
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
}
