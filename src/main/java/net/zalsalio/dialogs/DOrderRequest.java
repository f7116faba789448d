/*
 * Answers incoming order requests to the server and shows a countdown dialog for one of them.
 * onNewRequestsRecevied answers every request as busy while an uncompleted current order exists.
 * Otherwise it picks the first id that the Controller knows, answers the other ids as pass and
 * shows the dialog. The static exists holds the id being shown (0 for none); it is set after show
 * and cleared in dismiss, and no new dialog opens while it is non-zero. Inside the dialog a
 * 20-second progress bar counts down: a grid tap answers ok with that eta, the reject button
 * answers rejected, and reaching zero answers afk.
 */
package net.zalsalio.dialogs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlevio.toplionkin.mtc14448.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.zalsalio.ThemeEx;
import net.zalsalio.classes.Order;
import net.zalsalio.controller.Controller;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.simple.support.library.SupportFragment;
import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.simple.support.library.adapters.ListHolderAdapter;
import net.zalsalio.simple.support.library.anotations.Alert;
import net.zalsalio.simple.support.library.anotations.Font;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.wrappers.WrapperAdapterClickListener;
import net.zalsalio.utils.URLs;

import okhttp3.FormBody;

@Alert(layoutId = R.layout.d_order_request)
public class DOrderRequest extends SupportFragment {

    /**
     * 20000 ms, which is also used as the progress bar's maximum, so one unit equals one
     * millisecond.
     */
    private static final int ANIMATION_DURATION = 1000 * 20;
    /**
     * Shared across all instances and both entry paths; it is read and written from
     * onNewRequestsRecevied and dismiss.
     */
    private static final AtomicLong exists = new AtomicLong(0);

    public static void onNewRequestsRecevied(List<Long> orders, FragmentManager fragmentManager) {
        if (Controller.getInstance().hasCurrentOrder() && !Controller.getInstance().getCurrentOrder().isCompleted()) { // we already have current order and not completed
            answerOrderRequests(orders, Answer.busy, 0);
        } else {
            // orderId starts as the shown id, or 0 when none is shown. When a dialog is already
            // open, the check below fails and no second dialog is created.
            Long orderId = exists.get();
            // The primitive long boxes to Long, so this calls remove(Object) and drops the shown
            // id from the list; the caller's list must therefore be mutable.
            orders.remove(exists.get());
            // This runs only when no dialog is open. Example: for [5, 7, 9] with 5 unknown and 7
            // known, 7 is chosen and removed, then [5, 9] are answered pass. If no id is known,
            // all ids are passed and orderId stays 0. While a dialog is open, the remaining ids
            // are neither shown nor answered here.
            if (!orders.isEmpty() && exists.get() == 0) {
                Iterator<Long> iterator = orders.iterator();
                while (iterator.hasNext()) {
                    Long id = iterator.next();
                    Order order = Controller.getInstance().getOrders().lookup(id);
                    if (order == null) continue;
                    orderId = order.getId();
                    iterator.remove();
                    break;
                }
                answerOrderRequests(orders, Answer.pass, 0);
            }

            if (exists.get() <= 0 && orderId > 0) {
                DOrderRequest dlg = new DOrderRequest();
                Bundle args = new Bundle();
                args.putLong("id", orderId);
                dlg.setArguments(args);
                // Not cancelable, so back or an outside touch cannot close it without one of the
                // answers below.
                dlg.setCancelable(false);
                dlg.show(fragmentManager, DOrderRequest.class.getSimpleName());
                exists.set(orderId);
            }
        }
    }

    /**
     * Every id gets the same answer and eta. An empty list still produces a request with an empty
     * JSON array.
     */
    private static void answerOrderRequests(List<Long> orders, Answer answer, int eta) {
        List<OrderRequestAnswer> answers = new LinkedList<>();
        for (Long id : orders) {
            OrderRequestAnswer requestAnswer = new OrderRequestAnswer();
            requestAnswer.id = id;
            requestAnswer.answer = answer;
            requestAnswer.eta = eta;
            answers.add(requestAnswer);
        }

        // The answers are serialized to JSON by SupportGson and sent as the single form field
        // "results".
        FormBody body = new FormBody.Builder().add("results", SupportGson.get().toJson(answers)).build();
        String url = URLs.taxi("serOrderRequestAnswer");
        SupportRequest.post(url, body).queue(new Object());
    }

    @Override
    protected int getStyleRes() {
        return ThemeEx.getCurrent().getDialogStyle();
    }

    @InflatableView(R.id.tvAddress)
    @Font("Roboto-Bold")
    TextView tvAddress;

    @InflatableView(R.id.tvComment)
    TextView tvComment;

    @InflatableView(R.id.progress)
    ProgressBar progressBar;

    @InflatableView(R.id.list)
    GridView grid;

    Order order = null;

    @Override
    protected Dialog onSetupDialog(AlertDialog.Builder builder, Bundle savedInstanceState) {
        // The positive slot carries the reject action, which routes through onRejectClick.
        builder.setPositiveButton(R.string.reject, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onRejectClick(null);
            }
        });
        builder.setTitle(R.string.time_request);
        return super.onSetupDialog(builder, savedInstanceState);
    }

    @Override
    public void dismiss() {
        // Clears the shared id before closing so the next request batch can open a new dialog.
        exists.set(0);
        super.dismiss();
    }

    @Override
    public void onAfterInflate(Bundle savedInstanceState) {
        super.onAfterInflate(savedInstanceState);

        // The id is read from the fragment arguments, not from the saved state.
        Long orderId = getArguments().getLong("id");
        order = Controller.getInstance().getOrders().lookup(orderId);

        // The order vanished from the Controller between scheduling and inflating, so the request
        // is passed and the dialog closes.
        if (order == null) {
            answerOrderRequests(Collections.singletonList(orderId), Answer.pass, 0);
            dismiss();
        } else {
            tvAddress.setText(order.getAddress(getActivity()));
            tvComment.setText(order.getComment());
            // Max and progress are both 20000, so the bar starts full.
            progressBar.setMax(ANIMATION_DURATION);
            progressBar.setProgress(ANIMATION_DURATION);

            grid.setAdapter(new ListHolderAdapter<Integer>(getActivity(), R.layout.li_dlg_minute_select, Arrays.asList(order.getCarTypeRequired().getAllowedMinutes())) {
                @InflatableView(android.support.design.R.id.text)
                private TextView text;

                @Override
                public void populateView(View root, Integer element, int position) {
                    super.populateView(root, element, position);

                    text.setText("" + element);
                }

                @Override
                public String getTypeface() {
                    return "Roboto-Regular";
                }
            });
            grid.setOnItemClickListener(new WrapperAdapterClickListener<Integer>() {
                @Override
                public void onItemClick(Integer eta) {
                    // The tapped minute value is sent as the eta, together with the ok answer.
                    answerOrderRequests(Collections.singletonList(order.getId()), Answer.ok, eta);
                    dismiss();
                }
            });
        }
    }

    private ObjectAnimator animator = null;

    @Override
    public void onResume() {
        // Animates from the current progress down to 0 over that many milliseconds. For example, a
        // bar paused or restored at 12000 gets a 12-second animation, so the total time stays 20
        // seconds.
        animator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), 0);
        animator.setDuration(progressBar.getProgress());

        animator.addListener(new Animator.AnimatorListener() {
            // A fresh flag exists per onResume. Cancelling an Animator also fires onAnimationEnd,
            // so without this flag every pause would count as a timeout and send afk.
            boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    answerOrderRequests(Collections.singletonList(order.getId()), Answer.afk, 0);
                    dismiss();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops the countdown; the bar keeps the value where it stopped, and onResume continues
        // from there.
        animator.cancel();
        super.onPause();
    }

    private void onRejectClick(View v) {
        answerOrderRequests(Collections.singletonList(order.getId()), Answer.rejected, 0);
        dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The remaining time is saved; onViewStateRestored puts it back on the bar before onResume
        // builds the new animator.
        outState.putInt("progress", progressBar.getProgress());
        outState.putLong("id", order.getId());
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            progressBar.setProgress(savedInstanceState.getInt("progress"));
        }
    }

    public enum Answer {
        ok, busy, rejected, pass, afk
    }

    /**
     * Holds one entry of the posted list; eta is non-zero only for the ok answer.
     */
    public static class OrderRequestAnswer {
        Answer answer;
        long id;
        int eta;
    }
}
