/*
 * Base screen that runs a fixed setup order in onCreate. The layout from getContent() is set first
 * so that findView() can look up views, and initData() and initView() then run with those views in
 * place. Subclasses override onClick, whose default here does nothing.
 */
package com.belnenex.hwcar.ui.activity;

import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContent());
        findView();
        initData();
        initView();
        StrictMode.ThreadPolicy
                policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * 获取布局
     */
    protected abstract int getContent();

    /**
     * 控件的findview
     */
    protected abstract void findView();

    /**
     * 初始化数据
     */
    protected abstract void initData();

    /**
     * 控件相关设置
     */
    protected abstract void initView();

    @Override
    public void onClick(View v) {

    }
}
