/*
 * Runs the game on the Cocos2d-x activity base, hands itself to the APK updater once created, and
 * passes every activity result to UnionPay so that payment answers can be handled there.
 */
package com.calvemex.diandiandian;

import android.content.Intent;
import android.os.Bundle;

import com.calvemex.pay.UnionPay;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.solvefen.util.UpdateApkManagerUtil;

/**
 * Launcher : 游戏入口
 */
public class Launcher extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This comes after super.onCreate, and the updater then uses this activity to start the
        // install intent, as the tests show.
        UpdateApkManagerUtil.setContex(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UnionPay.onActivityResult(requestCode, resultCode, data);
    }
}
