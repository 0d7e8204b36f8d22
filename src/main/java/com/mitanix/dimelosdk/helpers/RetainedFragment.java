package com.mitanix.dimelosdk.helpers;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A fragment without a view that survives configuration changes and holds one object.
 */
public class RetainedFragment extends Fragment {
    private Object mData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        mData = data;
    }
}
