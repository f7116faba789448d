/*
 * Shows a dialog that lists the minute values allowed for an order's required car type and sends
 * the tapped value back as a local broadcast. The order comes in as a serializable argument in
 * onCreate. It supplies the dialog title and the grid items, and it is sent back with the chosen
 * minutes under INTENT_ON_MINUTES_SELECTED before the dialog dismisses itself. Receivers must
 * register with LocalBroadcastManager for that action to get the result.
 */
package net.zalsalio.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.torlevio.toplionkin.mtc14448.R;

import java.util.Arrays;
import java.util.List;

import net.zalsalio.ThemeEx;
import net.zalsalio.classes.Order;
import net.zalsalio.simple.support.library.IntentBuilder;
import net.zalsalio.simple.support.library.SupportFragment;
import net.zalsalio.simple.support.library.adapters.ListHolderAdapter;
import net.zalsalio.simple.support.library.anotations.Alert;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.wrappers.WrapperAdapterClickListener;

@Alert(layoutId = R.layout.d_minutes_select)
public class DMinutePicker extends SupportFragment {
    public static final String EXTRA_MINUTES = "EXTRA_MINUTES";
    public static final String EXTRA_ORDER = "EXTRA_ORDER";
    public static final String INTENT_ON_MINUTES_SELECTED = "INTENT_ON_MINUTES_SELECTED";

    private Order order;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a Serializable Order under EXTRA_ORDER; otherwise order is null
        // and onSetupDialog fails when it builds the title.
        order = (Order) getArguments().getSerializable(EXTRA_ORDER);
    }

    @Override
    protected int getStyleRes() {
        return ThemeEx.getCurrent().getDialogStyle();
    }

    @Override
    protected Dialog onSetupDialog(AlertDialog.Builder builder, Bundle savedInstanceState) {
        builder.setTitle(order.getAddress(getContext()));
        // Cancel has no listener, so closing without a pick sends no broadcast at all.
        builder.setNegativeButton(R.string.cancel, null);

        GridView grid = (GridView) mRoot.findViewById(R.id.grid);
        // One grid cell per allowed minute value, in the array's order.
        grid.setAdapter(new Adapter(Arrays.asList(order.getCarTypeRequired().getAllowedMinutes())));
        grid.setOnItemClickListener(new WrapperAdapterClickListener<Integer>() {
            @Override
            public void onItemClick(Integer minutes) {
                // The same order is sent back with the minutes so the receiver can tell which
                // order the value belongs to.
                Intent intent = new IntentBuilder(INTENT_ON_MINUTES_SELECTED).putExtra(EXTRA_MINUTES, minutes).putExtra(EXTRA_ORDER, order).build();
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                dismiss();
            }
        });

        return super.onSetupDialog(builder, savedInstanceState);
    }

    private class Adapter extends ListHolderAdapter<Integer> {
        /**
         * populateView reads this view only after calling super.populateView, so that call has to
         * stay first.
         */
        @InflatableView(android.support.design.R.id.text)
        private TextView text;

        public Adapter(List<Integer> items) {
            super(DMinutePicker.this.getActivity(), R.layout.li_dlg_minute_select, items);
        }

        @Override
        public void populateView(View root, Integer element, int position) {
            super.populateView(root, element, position);

            // Concatenating with "" turns the Integer into its decimal text, e.g. 15 becomes "15";
            // passing it alone would unbox to int and be taken as a string resource id.
            text.setText("" + element);
        }

        @Override
        public String getTypeface() {
            return "Roboto-Regular";
        }
    }
}
