/*
 * Shows log text in a fragment by inflating its layout and setting a TextView to each value
 * StunnelIntentService.logData publishes.
 */
package com.galvivo.supervpn.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvivo.supervpn.R;
import com.galvivo.supervpn.service.StunnelIntentService;

public class LogFragment extends Fragment {
    static LogFragment newInstance() {
        return new LogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_log, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        TextView textview = view.findViewById(R.id.logtext);
        if (getActivity() == null)
            return;
        // Bound to the view lifecycle owner, not the fragment, so observation ends with the view
        // and a recreated view registers afresh.
        StunnelIntentService.logData.observe(getViewLifecycleOwner(), textview::setText);
    }
}
