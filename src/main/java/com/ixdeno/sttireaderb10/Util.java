/*
 * Static helpers the screens call directly: keyboard focus, dialog button tinting, color lookup
 * across API levels, text formatting for padded numbers, dates, durations and phone numbers, and
 * Base64 conversion of images. The only shared state is language, which initLocale fills and
 * formatExposureTime reads. initLocale must run first, or contains on a null language throws
 * NullPointerException.
 */
package com.ixdeno.sttireaderb10;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;

public class Util {
    /**
     * Two-letter language code of the configured locale; null until initLocale is called.
     */
    public static String language;

    /**
     * Focuses the field first, then forces the input method to show so the keyboard appears
     * without a tap.
     */
    public static void requestFocus(EditText editText) {
        editText.requestFocus();
        ((InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void clearFocus(Activity activity) {
        // Hide the keyboard only if a view has focus
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the dialog before fetching its buttons, since getButton returns null until then; the
     * builder must set both a positive and a negative button or one setTextColor call hits null.
     */
    public static void alertDialogShow(AlertDialog.Builder alert) {
        final AlertDialog alertDialog = alert.create();
        alertDialog.show();
        Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button btnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        btnPositive.setTextColor(Util.getColor(alert.getContext(), R.color.colorPrimary));
        btnNegative.setTextColor(Util.getColor(alert.getContext(), R.color.colorPrimary));
    }

    /**
     * From API 23 the color comes through ContextCompat; older devices use Resources.getColor
     * without a theme argument.
     */
    public final static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.getColor(context, id);
        } else {
            return context.getResources().getColor(id);
        }
    }


    /**
     * Pads with '0' up to digits characters, in front or behind; longer strings return unchanged,
     * e.g. ("7", 3, true) gives "007", ("7", 3, false) gives "700".
     */
    public static String fillZero(String str, int digits, boolean front) {
        int count = digits - str.length();
        if (count <= 0) {
            return str;
        }

        String s = "";
        for (int i = 0; i < count; i++) {
            s += "0";
        }

        if (front) {
            str = s + str;
        } else {
            str = str + s;
        }

        return str;
    }

    public static String formatDate(String date) {
        // The "-0" replacement must run first to drop leading zeros: "12-05" becomes "12. 5",
        // while replacing "-" first would give "12. 05".
        return date.replaceAll("-0", ". ").replaceAll("-", ". ");
    }

    public static void initLocale(Context context) {
        language = context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Both arguments are minutes, as days are counted per 60 * 24. Up to 20 returns a fixed
     * phrase; otherwise non-zero parts are appended with trailing spaces, e.g. 1500 gives 1 day
     * and 60 / 60 = 1 hour, so "1 dy 1 hr ". Reaching maxTime adds a Korean suffix or an English
     * "More than " prefix.
     */
    public static String formatExposureTime(int maxTime,  int exposureTime) {
        String s = "";
        if (exposureTime <= 20) {
            if (language.contains("ko")) {
                s = "20분 이하";
            } else {
                s = "Less than 20 minutes";
            }
            return s;
        }

        int dy = exposureTime / (60 * 24);
        int hr = (exposureTime % (60 * 24)) / 60;
        int min = (exposureTime % (60 * 24)) % 60;

        if (dy > 0) {
            if (language.contains("ko")) {
                s += dy + " 일 ";
            } else {
                s += dy + " dy ";
            }
        }

        if (hr > 0) {
            if (language.contains("ko")) {
                s += hr + " 시간 ";
            } else {
                s += hr + " hr ";
            }
        }
        if (min > 0) {
            if (language.contains("ko")) {
                s += min + " 분 ";
            } else {
                s += min + " min ";
            }
        }

        if (exposureTime >= maxTime) {
            if (language.contains("ko")) {
                s += "이상";
            } else {
                s = "More than " + s;
            }
        }
        return s;
    }

    /**
     * Trims and removes dashes, then splits by length: up to 4 digits unchanged, 5 to 8 as prefix
     * plus last four, 9 as 2-3-4, 10 as 2-4-4 after "02" else 3-3-4, longer as prefix plus 4-4.
     * Only 10 or more digits are masked, keeping the first middle digit, e.g. "12345678901" gives
     * "123-4567-8901" or "123-4***-8901".
     */
    public static String formatPhone(String phone, boolean secret) {
        String p = phone.trim().replaceAll("-", "");

        if (p.length() <= 4) {
            return p;
        }

        switch (p.length()) {
            case 5: p = String.format("%s-%s", p.substring(0, 1), p.substring(1, 5));
                break;
            case 6: p = String.format("%s-%s", p.substring(0, 2), p.substring(2, 6));
                break;
            case 7: p = String.format("%s-%s", p.substring(0, 3), p.substring(3, 7));
                break;
            case 8: p = String.format("%s-%s", p.substring(0, 4), p.substring(4, 8));
                break;
            case 9: p = String.format("%s-%s-%s", p.substring(0, 2), p.substring(2, 5), p.substring(5, 9));
                break;
            case 10:
                if (p.charAt(0) == '0' && p.charAt(1) == '2') {
                    if (secret) {
                        p = String.format("%s-%s-%s", p.substring(0, 2), p.substring(2, 3) + "***", p.substring(6, 10));
                    } else {
                        p = String.format("%s-%s-%s", p.substring(0, 2), p.substring(2, 6), p.substring(6, 10));
                    }
                } else {
                    if (secret) {
                        p = String.format("%s-%s-%s", p.substring(0, 3), p.substring(3, 4) + "**", p.substring(6, 10));
                    } else {
                        p = String.format("%s-%s-%s", p.substring(0, 3), p.substring(3, 6), p.substring(6, 10));
                    }
                }
                break;
            default:
                if (secret) {
                    p = String.format("%s-%s-%s", p.substring(0, p.length() - 8), p.substring(p.length() - 8, p.length() - 7) + "***", p.substring(p.length() - 4, p.length()));
                } else {
                    p = String.format("%s-%s-%s", p.substring(0, p.length() - 8), p.substring(p.length() - 8, p.length() - 4), p.substring(p.length() - 4, p.length()));
                }
                break;
        }

        return p;
    }

    /**
     * Reads the file into an array sized by File.length and encodes it with Base64.DEFAULT, which
     * inserts line breaks; any exception, such as a missing file, yields an empty string.
     */
    public static String image2String(String filePath) {
        try {
            File file = new File(filePath);
            int size = (int) file.length();
            byte[] bytes = new byte[size];
            FileInputStream fileInputStream = new FileInputStream(filePath);
            fileInputStream.read(bytes);
            fileInputStream.close();

            return Base64.encodeToString(bytes, Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Reverses image2String; BitmapFactory returns null when the decoded bytes are not an image.
     */
    public static Bitmap string2Bitmap(String string) {
        byte[] bytes = Base64.decode(string, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
