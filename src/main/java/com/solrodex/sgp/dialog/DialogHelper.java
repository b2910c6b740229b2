/*
 * Builds and shows AlertDialogs with a message and/or a custom view, an optional title and up to
 * three buttons, and reports button clicks through DialogCallback. Every public helper funnels
 * into showDialogWithView and fills in defaults: single-button helpers use the platform's OK text,
 * and the OK/Cancel helpers add the platform's Cancel text as a second button. The dialogs cannot
 * be dismissed with back or an outside touch, so pressing a button is the only way to close them.
 */
package com.solrodex.sgp.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.solrodex.sgp.logging.Logger;

/**
 * ダイアログ補助クラス
 * 
 * 
 */
public class DialogHelper {

    /**
     * ダイアログイベント用のインターフェース
     * 
     * 
     */
    public interface DialogCallback {
        /**
         * ダイアログ上のイベントハンドリング<br>
         * 
         * ボタンクリックをハンドリング
         * 
         * @param index ボタンのインデックス
         */
        public void onButtonClick(int index);
    }

    // デバッグ用TAG
    private static final String TAG = DialogHelper.class.getSimpleName();

    /**
     * メッセージ表示
     * 
     * @param aContext
     * @param aMessage
     * @return ダイアログ
     */
    public static AlertDialog showMessage(Activity aContext, String aMessage) {
        // Shows a message with no title, one OK button and no callback.
        return showMessageWithTitle(aContext, aMessage, null);
    }

    /**
     * タイトル付きメッセージ表示
     * 
     * @param aContext
     * @param aMessage
     * @param aTitle
     * @return ダイアログ
     */
    public static AlertDialog showMessageWithTitle(Activity aContext, String aMessage, String aTitle) {
        // The OK label comes from the platform string resource, so it follows the device language.
        return showDialog(aContext, null, aMessage, aTitle, new String[] { aContext.getApplicationContext()
                .getResources().getString(android.R.string.ok) });
    }

    /**
     * 確認メッセージ表示
     * 
     * @param aContext
     * @param aCallback
     * @param aMessage
     * @return ダイアログ
     */
    public static AlertDialog showConfirm(Activity aContext, DialogCallback aCallback, String aMessage) {
        // Shows only an OK button, and the callback is told when it is clicked.
        return showConfirmWithTitle(aContext, aCallback, aMessage, null);
    }

    /**
     * タイトル付き確認メッセージ表示
     * 
     * @param aContext
     * @param aCallback
     * @param aMessage
     * @param aTitle
     * @return ダイアログ
     */
    public static AlertDialog showConfirmWithTitle(Activity aContext, DialogCallback aCallback, String aMessage, String aTitle) {
        return showDialog(aContext, aCallback, aMessage, aTitle, new String[] { aContext.getApplicationContext()
                .getResources().getString(android.R.string.ok) });
    }

    /**
     * OKボタン及びKYANCELボダンのあるダイアログ
     * 
     * @param aContext
     * @param aCallback
     * @param aMessage
     */
    public static void showOkCancel(Activity aContext, DialogCallback aCallback, String aMessage) {
        // Unlike the message and confirm helpers, this returns nothing, so the caller gets no
        // handle on the dialog.
        showOkCancelWithTitle(aContext, aCallback, aMessage, null);
    }

    /**
     * OKボタン及びKYANCELボダンのあるダイアログ（タイトル付き）
     * 
     * @param aContext
     * @param aCallback
     * @param aMessage
     * @param aTitle
     */
    public static void showOkCancelWithTitle(Activity aContext, DialogCallback aCallback, String aMessage, String aTitle) {
        // OK becomes the positive button and Cancel the negative one; the callback tells them
        // apart by the which value.
        showDialog(aContext, aCallback, aMessage, aTitle,
                new String[] { aContext.getApplicationContext().getResources().getString(android.R.string.ok),
                        aContext.getApplicationContext().getResources().getString(android.R.string.cancel) });
    }

    /**
     * ダイアログ表示
     * 
     * @param aContext
     * @param aCallback
     * @param aMessage
     * @param aTitle
     * @param aButtonTextArray
     * @return ダイアログ
     */
    public static AlertDialog showDialog(Activity aContext, DialogCallback aCallback, String aMessage, String aTitle, String[] aButtonTextArray) {
        // Button labels map by position: index 0 is positive, 1 is negative, 2 is neutral, and any
        // further labels are ignored.
        return showDialogWithView(aContext, aCallback, aMessage, aTitle, aButtonTextArray, null);
    }

    /**
     * ダイアログ表示
     * 
     * @param aContext
     * @param aCallback
     * @param aMessage
     * @param aTitle
     * @param aButtonTextArray
     * @param aView
     * @return ダイアログ
     */
    public static AlertDialog showDialogWithView(Activity aContext, final DialogCallback aCallback, String aMessage, String aTitle, String[] aButtonTextArray, View aView) {
        Logger.info(TAG, "showDialog message = " + aMessage);
        AlertDialog alert = null;

        // メッセージ,[view]がない場合はダイアログを表示しない
        if (aMessage == null && aView == null) {
            // With neither a message nor a view, nothing is shown and null is returned.
            return alert;
        }
        // ビルダの生成
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(aContext);
            // タイトルが有るか？
            if (aTitle != null) {
                builder.setTitle(aTitle);
            }
            // ビューが有るか？
            if (aView != null) {
                builder.setView(aView);
            }
            // メッセージを設定
            if (aMessage != null) {
                builder.setMessage(aMessage);
            }
            // ボタンを設定
            if (aButtonTextArray == null) {
                // A null label array falls back to a single OK button. An empty array makes the
                // [0] access below throw inside the try, so the method prints the trace and
                // returns null.
                aButtonTextArray = new String[] { aContext.getApplicationContext().getResources().getString(android.R.string.ok) };
            }
            // プラスボタン
            builder.setPositiveButton(aButtonTextArray[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // コールバックを実行
                    if (aCallback != null) {
                        // The callback receives the platform's which value,
                        // DialogInterface.BUTTON_POSITIVE (-1), not the array index 0.
                        aCallback.onButtonClick(which);
                    }
                }
            });
            // マイナスボタン
            if (aButtonTextArray.length > 1) {
                builder.setNegativeButton(aButtonTextArray[1], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // コールバックを実行
                        if (aCallback != null) {
                            // Receives BUTTON_NEGATIVE (-2) for the second label.
                            aCallback.onButtonClick(which);
                        }
                    }
                });
            }
            // ニュートラルボタン
            if (aButtonTextArray.length > 2) {
                builder.setNeutralButton(aButtonTextArray[2], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // コールバックを実行
                        if (aCallback != null) {
                            // Receives BUTTON_NEUTRAL (-3) for the third label.
                            aCallback.onButtonClick(which);
                        }
                    }
                });
            }
            // ビルダ生成
            builder.setCancelable(false);
            // setCancelable(false) above and setCanceledOnTouchOutside(false) here stop back
            // presses and outside taps from closing the dialog.
            alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            // 表示
            alert.show();
        }
        // エラー処理
        catch (Exception e) {
            // Any failure is printed and swallowed. The caller then gets null, or the created
            // dialog if only show() failed.
            e.printStackTrace();
        }
        return alert;
    }

}
