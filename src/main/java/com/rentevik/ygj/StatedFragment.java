/*
 * Base Fragment that routes state handling to three hooks, all empty by default. onSaveState
 * receives the Bundle after super has written the fragment's own state into it, so subclasses add
 * their keys there and read them back in onRestoreState.
 */
package com.rentevik.ygj;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * 带状态保存的 Fragment：首次启动（无保存状态）时在视图建立后调用 onFirstTimeLaunched，
 * 重建时以保存的同一 Bundle 调用 onRestoreState
 */
public class StatedFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after the view is created, and the Bundle is null only on a fresh
        // start, not on recreation.
        if (savedInstanceState == null) {
            onFirstTimeLaunched();
        } else {
            onRestoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveState(outState);
    }

    protected void onFirstTimeLaunched() {
    }

    protected void onSaveState(Bundle outState) {
    }

    protected void onRestoreState(Bundle savedInstanceState) {
    }
}
