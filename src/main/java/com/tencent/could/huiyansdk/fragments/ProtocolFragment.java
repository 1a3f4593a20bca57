/*
 * Shows the users' protocol text. On first view creation it inflates the layout and wires the back
 * control to step back in the shared flow. It then renders the protocol string as HTML into a
 * TextView and lets BaseFragment return the cached rootView.
 */
package com.tencent.could.huiyansdk.fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.could.huiyansdk.R;
import com.tencent.could.huiyansdk.manager.FlowController;

public class ProtocolFragment extends BaseFragment {

    public static void onBackClick(View v) {
        // Back navigation goes through the flow controller, not the fragment manager.
        FlowController.INSTANCE.flow.back();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Skips re-inflation while the cached view is alive; BaseFragment clears it in
        // onDestroyView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.txy_huiyan_fragment_protocol_show, container, false);
            rootView.findViewById(R.id.txy_protocol_show_back).setOnClickListener(ProtocolFragment::onBackClick);
            TextView textView = rootView.findViewById(R.id.txy_protocol_context_text1);
            String content1 = getResources().getString(R.string.txy_users_protocol_content1);
            // The overload with a mode flag exists from API 24; older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textView.setText(Html.fromHtml(content1, Html.FROM_HTML_MODE_LEGACY));
            } else {
                textView.setText(Html.fromHtml(content1));
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
