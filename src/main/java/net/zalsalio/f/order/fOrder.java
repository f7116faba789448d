/*
 * Shows the active order from the Controller singleton as a grid of rows built by a Presenter,
 * plus a status button that offers the next allowed states and posts the chosen one to the server.
 * onCreate builds the presenter and adapter, which must exist before onAfterInflate attaches the
 * adapter to the grid. Local broadcasts then refresh the view: order updates rebuild every row,
 * location changes replace the first row, driver and theme changes rebind all rows, and a picked
 * state starts the request. A background loop started in onResume keeps the TIME row current.
 */
package net.zalsalio.f.order;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.torlevio.toplionkin.mtc14448.R;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import net.zalsalio.ThemeEx;
import net.zalsalio.classes.Consts;
import net.zalsalio.classes.Driver;
import net.zalsalio.classes.Order;
import net.zalsalio.classes.OrderState;
import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.classes.support.IDriver;
import net.zalsalio.controller.Controller;
import net.zalsalio.dialogs.DOrderStatePicker;
import net.zalsalio.f.order.support.AdapterItem;
import net.zalsalio.f.order.support.LineType;
import net.zalsalio.f.order.support.Presenter;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.listeners.ServiceResponceListener;
import net.zalsalio.service.ActiveOrderService;
import net.zalsalio.simple.support.library.SupportFragment;
import net.zalsalio.simple.support.library.anotations.ClickHandler;
import net.zalsalio.simple.support.library.anotations.Font;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.anotations.Layout;
import net.zalsalio.simple.support.library.anotations.SingleActionLocalReceiver;
import net.zalsalio.simple.support.library.recycler.view.RecyclerViewAdapter;
import net.zalsalio.simple.support.library.recycler.view.support.RecycleViewHolder;
import net.zalsalio.simple.support.library.tasks.UiRunner;
import net.zalsalio.support.ICallClient;
import net.zalsalio.tasks.Tasks;
import net.zalsalio.utils.Codes;
import net.zalsalio.utils.Player;
import net.zalsalio.utils.URLs;

import okhttp3.FormBody;
import okhttp3.Response;

@Font("Roboto-Regular")
@Layout(R.layout.f_order)
public class fOrder extends SupportFragment implements IDriver {

    @InflatableView(R.id.btnOrderStatus)
    private TextView btnOrderStatus;
    @InflatableView(R.id.lblNoOrder)
    private TextView lblNoOrder;
    @InflatableView(R.id.grid)
    private RecyclerView grid;
    /**
     * Shared by every refresh path: onCreate creates it with the order and driver known then, and
     * the handlers swap in newer ones before rows are rebuilt.
     */
    private Presenter presenter;
    /**
     * Rows shown in the grid, filled from presenter.populateAdapterListItems(); whole rebuilds go
     * through doUpdateFragment, while location and time refreshes replace a single position.
     */
    private RecyclerViewAdapter<AdapterItem> adapter;

    /**
     * Any change to the active order takes the full path through doUpdateFragment, which rebuilds
     * all rows and toggles the empty label.
     */
    @SingleActionLocalReceiver("INTENT_ACTIVE_ORDER_UPDATE")
    private void onIntentOrderUpdated(Context context, Intent intent, BroadcastReceiver receiver) {
        doUpdateFragment();
    }

    @SingleActionLocalReceiver("INTENT_LOCATION_CHANGED")
    private void onLocationChanged(Context context, Intent intent, BroadcastReceiver receiver) {
        try {
            Driver driver = getDriver();
            if (getCurrentOrder() != null) {
                presenter.setOrder(getCurrentOrder());

                // Works on a copy of the current rows, then hands the whole list back through
                // setItems.
                List<AdapterItem> items = new LinkedList<>(adapter.getItems());
                // An empty list means no rows were built yet, and set(0) on it would throw
                // IndexOutOfBoundsException.
                if (!items.isEmpty()) {
                    // Row 0 is overwritten with an ADDRESS line whatever its current type, so the
                    // address row has to stay first in the list the presenter builds.
                    items.set(0, LineType.ADDRESS.makeFor(context, getCurrentOrder(), driver));
                    adapter.setItems(items);
                    adapter.notifyItemChanged(0);
                }
            }
        } catch (ENoDriver eNoDriver) {
            // Without a driver the rows stay as they were, and the failure is only reported.
            FirebaseCrash.report(eNoDriver);
        }
    }

    /**
     * With no order, only lblNoOrder shows, and the presenter and adapter keep their old contents.
     * With an order, the button is labelled with the state text and all rows are rebuilt and
     * redrawn.
     */
    private void doUpdateFragment() {
        boolean haveOrder = getCurrentOrder() != null;
        grid.setVisibility(haveOrder ? View.VISIBLE : View.GONE);
        btnOrderStatus.setVisibility(haveOrder ? View.VISIBLE : View.GONE);
        // The && short-circuits, so isCompleted() is reached only when an order exists; a
        // completed order keeps the button visible but disabled.
        btnOrderStatus.setEnabled(haveOrder && !getCurrentOrder().isCompleted());
        lblNoOrder.setVisibility(haveOrder ? View.GONE : View.VISIBLE);
        if (haveOrder) {
            presenter.setOrder(getCurrentOrder());
            btnOrderStatus.setText(getCurrentOrder().getState().getTextResourceId());
            adapter.setItems(presenter.populateAdapterListItems());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike the location handler, a missing driver here leaves the presenter's old driver in
     * place and nothing is reported.
     */
    @SingleActionLocalReceiver("INTENT_DRIVER_UPDATED")
    private void onIntentDriverUpdated(Context context, Intent intent, BroadcastReceiver receiver) {
        try {
            Driver driver = getDriver();
            presenter.setDriver(driver);
            adapter.notifyDataSetChanged();
        } catch (ENoDriver eNoDriver) {
        }
    }

    @SingleActionLocalReceiver("INTENT_THEME_CHANGE")
    private void onThemeChangeIntent(Context context, Intent intent, BroadcastReceiver receiver) {
        updateTheme();
    }

    @SingleActionLocalReceiver("INTENT_STATE_PICKED")
    private void onStatePicked(Context c, Intent intent, BroadcastReceiver l) {
        // The same EXTRA_STATE key carries a single OrderState here, while onOrderStatusClick puts
        // the whole list of choices under it for the picker.
        OrderState state = (OrderState) intent.getSerializableExtra("EXTRA_STATE");
        requestStatusChange(state);
    }

    @ClickHandler(R.id.btnOrderStatus)
    private void onOrderStatusClick(View v) {
        Order order = getCurrentOrder();
        if (order == null) {
            FirebaseCrash.report(new AssertionError("No order"));
            return;
        }

        Bundle bundle = new Bundle();

        List<OrderState> states = new LinkedList<>();
        // Maps the current state to the picker's choices: GIVEN gives CAR_IN_PLACE, EXECUTING and
        // FINISHED; EXECUTING gives only FINISHED; finished or rejected orders stop with a toast.
        // A state not named here leaves the list empty and still reaches the picker.
        switch (order.getState()) {
            case FINISHED:
            case REJECTED_CLIENT:
            case REJECTED_COMM:
            case REJECTED_OTHER:
            case REJECTED_SERVICE: {
                Toast.makeText(getActivity(), R.string.cannot_change_order_status, Toast.LENGTH_SHORT).show();
                return;
            }
            case GIVEN:
            case CAR_IN_PLACE:
            case ANNOUNCED_TO_CLIENT:
            case CLIENT_IS_EXITING:
                states.add(OrderState.CAR_IN_PLACE);
                states.add(OrderState.EXECUTING);
                states.add(OrderState.FINISHED);
                break;
            case EXECUTING:
                states.add(OrderState.FINISHED);
                break;
            case RECEIVED:
            case UNKNOWN:
                Toast.makeText(getActivity(), R.string.you_shouldnt_get_this_status, Toast.LENGTH_SHORT).show();
                return;
            default:
                break;
        }

        // LinkedList implements Serializable, so the cast holds for this list.
        bundle.putSerializable("EXTRA_STATE", (Serializable) states);
        final DOrderStatePicker dlg = new DOrderStatePicker();
        dlg.setArguments(bundle);
        dlg.show(getChildFragmentManager(), dlg.getClass().getSimpleName());
    }

    @Nullable
    private Order getCurrentOrder() {
        // Read from the singleton on each call, so every caller gets the order current at that
        // moment and may get null.
        return Controller.getInstance().getCurrentOrder();
    }

    @Override
    public void onAfterInflate(Bundle state) {
        super.onAfterInflate(state);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration, and rows run vertically.
        grid.setLayoutManager(new GridLayoutManager(getActivity(), getContext().getResources().getInteger(R.integer.f_order_columns), GridLayoutManager.VERTICAL, false));
        grid.setHasFixedSize(false);
        grid.setItemAnimator(new DefaultItemAnimator());
        grid.addItemDecoration(new DividerItemDecoration(grid.getContext(), DividerItemDecoration.VERTICAL));
        // Every recycled holder is passed back to the adapter's releaseViewHolder.
        grid.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                //noinspection unchecked
                adapter.releaseViewHolder((RecycleViewHolder) holder);
            }
        });
        grid.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The current theme is applied whenever the fragment returns to the foreground.
        updateTheme();
        // ticks once a second to refresh the time line of an active order
        Tasks.execute(new UiRunner(this) {
            @Override
            protected void doInBackground() throws Exception {
                while (alive()) {
                    // Checked on every pass, so with no order or a completed one the loop keeps
                    // waiting but requests no refresh.
                    if (getCurrentOrder() != null && !getCurrentOrder().isCompleted()) {
                        schedulePublishProgress();
                    }
                    await(1000);
                }
            }

            @Override
            public void onPublishProgress() {
                super.onPublishProgress();
                updateTimeItem();
            }
        });
        // Runs after the ticker starts, so the rows reflect the order as it is now.
        doUpdateFragment();
    }

    /**
     * Replaces only the first TIME row and notifies that one position; with no order or no TIME
     * row, nothing changes. The driver argument is null here, and the list from getItems is edited
     * without being copied first.
     */
    private void updateTimeItem() {
        Order order = getCurrentOrder();
        if (order != null) {
            List<AdapterItem> items = (List<AdapterItem>) adapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).type == LineType.TIME) {
                    items.set(i, LineType.TIME.makeFor(getActivity(), order, null));
                    adapter.setItems(items);
                    adapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    private void requestStatusChange(final OrderState state) {
        // Shows a progress dialog, posts the order id and the state's numeric value as form
        // fields, and closes the dialog on response or error. For order 42 and a state whose
        // getValue() is 5, the body is order=42&state=5.
        final Order order = getCurrentOrder();
        if (order != null) {

            final ProgressDialog dialog = new ProgressDialog(getActivity(), ThemeEx.getCurrent().getDialogStyle());
            dialog.setMessage(getActivity().getString(R.string.f_order_changing_state));
            dialog.setIndeterminate(true);
            // Not cancelable, so only the listener below can close it once the request ends.
            dialog.setCancelable(false);
            dialog.show();

            final String url = URLs.taxi("setOrderStatus");
            final FormBody body = new FormBody.Builder()
                    .add("order", String.valueOf(order.getId()))
                    .add("state", String.valueOf(state.getValue()))
                    .build();

            SupportRequest.post(url, body)
                    .setListener(new ServiceResponceListener() {
                        @Override
                        protected void onPostProcess(SupportRequest request, Response response, ServiceResponce responce) {
                            super.onPostProcess(request, response, responce);
                            try {
                                // On success the state text is toasted and
                                // ActiveOrderService.force is called. The rows change only when
                                // doUpdateFragment next runs, from the order broadcast or
                                // onResume.
                                if (response.code() == Codes.OK) {

                                    Toast.makeText(fOrder.this.getContext(), state.getTextResourceId(), Toast.LENGTH_SHORT).show();
                                    ActiveOrderService.force(fOrder.this.getContext());

                                } else {
                                    // ERROR_CANNOT_RECALL_NOW adds an audio cue before the same
                                    // server-message dialog.
                                    if (responce.error == Consts.ERROR_CANNOT_RECALL_NOW) {
                                        Player.getInstance().playAsset("errCannotRecallNow.mp3");
                                    }
                                    new AlertDialog.Builder(fOrder.this.getContext(), ThemeEx.getCurrent().getDialogStyle())
                                            .setMessage(responce.message)
                                            .setPositiveButton(R.string.ok, null)
                                            .show();
                                }
                            } finally {
                                // In finally so the progress dialog closes even if the toast or
                                // the alert throws.
                                dialog.dismiss();
                            }
                        }

                        @Override
                        protected void onError(SupportRequest request, Throwable e) {
                            super.onError(request, e);
                            // On a transport failure only the dialog is closed, and no message
                            // reaches the user.
                            dialog.dismiss();
                        }
                    }).queue(this);

        } else {
            // Without an order, no request is made.
            Toast.makeText(getActivity(), R.string.f_order_no_order, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies the current ThemeEx background, button level and text colors, then rebinds every
     * row.
     */
    public void updateTheme() {
        getRoot().setBackgroundResource(ThemeEx.getCurrent().getBackgoundResId());
        btnOrderStatus.getBackground().setLevel(ThemeEx.getCurrent().getDrawableLevel(getActivity()));
        btnOrderStatus.setTextColor(getResources().getColorStateList(ThemeEx.getCurrent().getButtonColorResId()));
        lblNoOrder.setTextColor(getResources().getColorStateList(ThemeEx.getCurrent().getButtonColorResId()));

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the options-menu callbacks below are called for this fragment.
        setHasOptionsMenu(true);
        // Stays null when the driver lookup fails, and the presenter is then built without one.
        Driver driver = null;
        try {
            driver = getDriver();
        } catch (ENoDriver eNoDriver) {
            FirebaseCrash.report(eNoDriver);
        }
        // The host activity must implement ICallClient, and getDriver needs it to implement
        // IDriver; otherwise these casts throw ClassCastException.
        presenter = new Presenter(getActivity(), getCurrentOrder(), driver, (ICallClient) getActivity());
        // The adapter is created here with the first rows so onAfterInflate can attach it to the
        // grid.
        adapter = new RecyclerViewAdapter<>(getActivity(), presenter.populateAdapterListItems(), presenter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.order, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @NonNull
    @Override
    public Driver getDriver() throws ENoDriver {
        // Without an attached activity, the gap is reported and ENoDriver thrown; every caller
        // here catches it and carries on.
        if (getActivity() == null) {
            FirebaseCrash.report(new AssertionError("No activity"));
            throw new ENoDriver();
        }
        return ((IDriver) getActivity()).getDriver();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The itmAddTicket item inflated from R.menu.order is hidden in this fragment.
        menu.findItem(R.id.itmAddTicket).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only the call-client item is handled here; every item, handled or not, is still
            // passed to super and its result returned.
            case R.id.itmCallClient:
                ((ICallClient) getActivity()).onCallClient();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
