/*
 * Shows one intro page made of an image and a caption label. newInstance() stores the drawable
 * resource id and the text in the fragment arguments, and onCreateView() reads them back to fill
 * the inflated intro_viewpager layout.
 */
package com.renvanix.l10s.pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvanix.l10s.R;

public class PageFragment extends Fragment {
    private static final String ARGS_IMG_RES_ID = "img_res_id";
    private static final String ARGS_LABEL_TEXT = "label_text";

    /**
     * Values go into the arguments bundle rather than fields because the bundle is kept when the
     * system recreates the fragment.
     */
    public static PageFragment newInstance(@DrawableRes int resId, String labelText) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_IMG_RES_ID, resId);
        args.putString(ARGS_LABEL_TEXT, labelText);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Relies on creation through newInstance(); a fragment created without arguments has no
        // bundle here.
        Bundle args = getArguments();
        int resId = args.getInt(ARGS_IMG_RES_ID);
        String labelText = args.getString(ARGS_LABEL_TEXT);

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.intro_viewpager, null);

        ImageView imageView = layout.findViewById(R.id.img);
        // Each view is filled only if the layout contains it, so a layout lacking img or label
        // still inflates.
        if (imageView != null) {
            imageView.setImageResource(resId);
        }

        TextView textView = layout.findViewById(R.id.label);
        if (textView != null) {
            textView.setText(labelText);
        }

        return layout;
    }

}
