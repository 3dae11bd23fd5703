// Stand-in, own code from the app's callers, for the ActionSheet library's ActionSheet (no
// registry serves it): a support Fragment (tag "actionSheet") over the screen, a column of
// buttons with the titles, then the cancel button.
package com.baoyz.actionsheet;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ActionSheet extends Fragment {

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    private String cancelTitle;
    private String[] titles = {};
    private boolean cancelableOnTouchOutside;
    private ActionSheetListener listener;

    /**
     * The context is ignored in this stub; the ActionSheet library's builder keeps it and uses it
     * to create the fragment.
     */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(0x88000000);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelableOnTouchOutside) {
                    cancel();
                }
            }
        });
        LinearLayout buttons = new LinearLayout(inflater.getContext());
        buttons.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i <= titles.length; i++) {
            final int index = i;
            Button button = new Button(inflater.getContext());
            button.setText(i < titles.length ? titles[i] : cancelTitle);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index == titles.length) {
                        cancel();
                    } else {
                        dismiss();
                        listener.onOtherButtonClick(ActionSheet.this, index);
                    }
                }
            });
            buttons.addView(button);
        }
        root.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    public void dismiss() {
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    /**
     * This stub calls onDismiss only on cancel. The library also calls it after another button is
     * pressed (with isCancel false), and it checks that a listener is set, which this stub does
     * not.
     */
    private void cancel() {
        dismiss();
        listener.onDismiss(this, true);
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private final ActionSheet sheet = new ActionSheet();

        Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            sheet.cancelTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            sheet.titles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            sheet.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            sheet.listener = listener;
            return this;
        }

        public ActionSheet show() {
            fragmentManager.beginTransaction().add(android.R.id.content, sheet, "actionSheet").commit();
            return sheet;
        }
    }
}
