/*
 * Holds the views of one order row so Presenter can fill them by field. Each @InflatableView field
 * names a view id in the row layout. The constructor hands the holder and its view to
 * InflateHelper, which sets these fields before any binding.
 */
package net.zalsalio.f.orders.support;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.classes.Order;
import net.zalsalio.simple.support.library.anotations.Font;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.inflation.InflateHelper;
import net.zalsalio.simple.support.library.recycler.view.support.RecycleViewHolder;

@Font("Roboto-Regular")
public class OrderViewHolder extends RecycleViewHolder<Order> {


    @InflatableView(R.id.lblDestination)
    TextView lblDestination;

    @InflatableView(R.id.lblComment)
    TextView lblComment;

    @InflatableView(R.id.lblCarType)
    TextView lblCarType;

    @InflatableView(R.id.lblAddress)
    @Font("Roboto-Medium")
    TextView lblAddress;

    @InflatableView(R.id.lblPrice)
    TextView lblPrice;

    @InflatableView(R.id.lblPredefined)
    TextView lblPredefined;

    @InflatableView(R.id.lblTicket)
    TextView lblTicket;

    /**
     * Text size last applied to this row. Presenter compares it with its current normal size and
     * restyles the row only when they differ, so a new holder, starting at 0, is restyled on its
     * first bind.
     */
    int basefontSize;

    @InflatableView(R.id.imgBonus)
    ImageView imgBonus;

    @InflatableView(R.id.imgDivider)
    AppCompatImageView imgDivider;

    @InflatableView(R.id.imgGps)
    ImageView imgGps;

    @InflatableView(R.id.imgRaise)
    ImageView imgRaise;


    public OrderViewHolder(Context context, View view) {
        super(context, view);
        InflateHelper.injectViewsAndFragments(this, view, null, getClass());
    }


}
