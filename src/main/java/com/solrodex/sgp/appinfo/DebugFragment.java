/*
 * Builds the analyze panel as one TextView made in code, with no layout resource: white text on a
 * translucent black background giving the version name and code, the SVNO and the heap in use.
 */
package com.solrodex.sgp.appinfo;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrodex.sgp.common.SgpResource;

import java.util.Locale;

/**
 * 解析用パネル (the "analyze" menu item): the app's version and build, its SVNO and the memory
 * that the process uses.
 */
public class DebugFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppInfo info = AppInfo.getInstance(getActivity());
        Runtime runtime = Runtime.getRuntime();
        TextView text = new TextView(getActivity());
        // An alpha of 160 out of 255 leaves the screen behind the panel partly visible.
        text.setBackgroundColor(Color.argb(160, 0, 0, 0));
        text.setTextColor(Color.WHITE);
        // Memory is heap in use (total minus free) against the most the VM will grow to, in KB;
        // for example a total of 12582912, 4194304 free and a max of 268435456 give 8192 / 262144
        // KB. Locale.US keeps the digits ASCII in every device locale.
        text.setText(String.format(Locale.US, "Version %s (build %d)\nSVNO %d\nMemory %d / %d KB",
                info.getVersionName(), info.getVersionCode(), new SgpResource(getActivity()).getSvno(),
                (runtime.totalMemory() - runtime.freeMemory()) / 1024, runtime.maxMemory() / 1024));
        return text;
    }
}
