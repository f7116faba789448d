/*
 * Shows the detail rows of one order in a list and handles taps on their action icons.
 * populateAdapterListItems asks each LineType, in declaration order, whether it applies to the
 * current order and builds its item; populateView then copies an item's caption, text and detail
 * into the labels, applies theme colours and the preferred font size, and sets up an icon by row
 * type. The order and driver sit in mutable fields set through setOrder and setDriver, and a row
 * is filled only when both are present, otherwise it is cleared. Clicks read the AdapterItem
 * stored in the icon's tag, so the phone row calls back through ICallClient and the destination
 * row opens the map screen for the order id.
 */
package net.zalsalio.f.order.support;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.torlevio.toplionkin.mtc14448.R;

import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

import net.zalsalio.AMap;
import net.zalsalio.ThemeEx;
import net.zalsalio.classes.Driver;
import net.zalsalio.classes.Order;
import net.zalsalio.preferences.Preferences;
import net.zalsalio.simple.support.library.anotations.Font;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.anotations.Layout;
import net.zalsalio.simple.support.library.recycler.view.support.InflatedPresenter;
import net.zalsalio.simple.support.library.recycler.view.support.RecycleViewHolder;
import net.zalsalio.support.ICallClient;

/**
 * views presenter
 */
@Font("Roboto-Regular")
@Layout(R.layout.li_order_line)
public class Presenter extends InflatedPresenter<AdapterItem>
        implements View.OnClickListener
{
    @InflatableView(R.id.lblCaption)
    @Font("Roboto-Bold")
    private TextView lblCaption;
    @InflatableView(R.id.lblText1)
    private TextView lblText1;
    @InflatableView(R.id.lblText2)
    private TextView lblText2;
    @InflatableView(R.id.imgAction)
    private ImageView imgAction;

    /**
     * Read by populateView, onClick and populateAdapterListItems; replacing it does not rebuild
     * earlier items.
     */
    @Nullable
    private Order order;
    @Nullable
    private Driver driver;
    /**
     * Used to build items and as the source of the map Intent.
     */
    private final Context context;
    private final ICallClient callClientListener;

    /**
     * Context and listener are checked with junit Assert, which throws on null; order and driver
     * may be null and leave the list empty or the rows cleared.
     */
    public Presenter(@NonNull final Context context,
                     @Nullable final Order order,
                     @Nullable final Driver driver,
                     @NonNull final ICallClient callClientListener)
    {
        Assert.assertNotNull(context);
        Assert.assertNotNull(callClientListener);
        this.context = context;
        setOrder(order);
        setDriver(driver);
        this.callClientListener = callClientListener;
        populateAdapterListItems();
    }

    /**
     * Clears all three labels and removes the icon with GONE so a recycled row shows nothing of
     * the item it held before.
     */
    @Override
    public void reset(@NonNull final Context context,
                      @NonNull final RecycleViewHolder<AdapterItem> holder,
                      @Nullable final AdapterItem item,
                      final int position)
    {
        super.reset(context, holder, item, position);
        lblText1.setText("");
        lblText2.setText("");
        lblCaption.setText("");
        imgAction.setVisibility(View.GONE);
    }

    @Override
    public void populateView(@NonNull final Context context,
                             @NonNull final RecycleViewHolder<AdapterItem> holder,
                             @Nullable final AdapterItem item,
                             final int position)
    {
        super.populateView(context, holder, item, position);

        // A missing driver clears every row, including rows whose text does not use the driver.
        if (item == null || driver == null || order == null)
        {
            reset(context, holder, item, position);
            return;
        }

        // Colours are applied on each bind, so a theme change shows up when rows are bound again.
        lblCaption.setTextColor(context.getResources().getColor(ThemeEx.getCurrent().getOrderTextColor()));
        lblText1.setTextColor(context.getResources().getColor(ThemeEx.getCurrent().getOrderTextColor()));
        lblText2.setTextColor(context.getResources().getColor(ThemeEx.getCurrent().getOrderTextColor()));

        // Only the two text labels follow the font size preference; the caption keeps the layout's
        // size.
        lblText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.getInstance().fontSizeSp);
        lblText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.getInstance().fontSizeSp);

        // A header set by TIME replaces the default caption of the type.
        lblCaption.setText(item.header == null ? context.getString(item.type.getCaptionResourceId()) : item.header);
        lblText1.setText(item.text);
        // GONE collapses the second label entirely when the item has no detail.
        lblText2.setVisibility(item.detail != null ? View.VISIBLE : View.GONE);
        if (item.detail != null)
        {
            lblText2.setText(item.detail);
        }
        // INVISIBLE keeps the icon's space reserved on rows without an action; the tag lets the
        // shared onClick find the row's item.
        imgAction.setVisibility(View.INVISIBLE);
        imgAction.setOnClickListener(this);
        imgAction.setTag(item);

        switch (item.type)
        {

            case COMMENT:
                if (item.detail == null)
                {
                    lblText2.setVisibility(View.GONE);
                }
                // Comments are cut to two lines in the main label.
                lblText1.setMaxLines(2);
                break;
            case DESTINATION:
                // The map icon appears only when the order has a location.
                if (order.hasLocation())
                {
                    imgAction.setVisibility(View.VISIBLE);
                    imgAction.setImageResource(R.drawable.icon_gps_36);
                    // The drawable level comes from the theme's integer resource, the same way for
                    // every icon below.
                    imgAction.getDrawable()
                            .setLevel(context.getResources().getInteger(ThemeEx.getCurrent()
                                                                          .getDrawableLevelResId()));
                }
                break;
            case PHONE:
                imgAction.setVisibility(View.VISIBLE);
                imgAction.setImageResource(R.drawable.icon_call);
                imgAction.setOnClickListener(this);
                imgAction.getDrawable()
                        .setLevel(context.getResources().getInteger(ThemeEx.getCurrent()
                                                                      .getDrawableLevelResId()));
                break;
            case CLIENT:
                // The icon is set to GONE, and its image is chosen by ticket state: check for a
                // confirmed ticket, check_all for an unconfirmed one, edit without a ticket.
                imgAction.setVisibility(View.GONE);

                if (order.hasTicket())
                {
                    if (order.isTicketConfirmed())
                    {
                        imgAction.setImageResource(R.drawable.icon_check);
                    }
                    else
                    {
                        imgAction.setImageResource(R.drawable.icon_check_all);
                    }
                }
                else
                {
                    imgAction.setImageResource(R.drawable.icon_edit);
                }
                imgAction.getDrawable()
                        .setLevel(context.getResources().getInteger(ThemeEx.getCurrent()
                                                                            .getDrawableLevelResId()));
                break;
        }

        lblText1.requestFocus();
        // Focus and selection go to the main label on every bind.
        lblText1.setSelected(true);
    }

    @Override
    public void onClick(final View view)
    {
        // The tag was set in populateView; types other than PHONE and DESTINATION do nothing on
        // click.
        AdapterItem item = (AdapterItem) view.getTag();
        switch (item.type)
        {
            case PHONE:
                callClientListener.onCallClient();
                break;
            case DESTINATION:
                if (order == null)
                {
                    // With no order a non-fatal error is reported and no screen is opened.
                    FirebaseCrash.report(new AssertionError("No order"));
                    return;
                }
                Intent i = new Intent(context, AMap.class);
                // The map screen receives the order id as a long under "EXTRA_ORDER" and is
                // started from the clicked view's root context.
                i.putExtra("EXTRA_ORDER", order.getId().longValue());
                view.getRootView().getContext().startActivity(i);
                break;
        }
    }

    @NonNull
    public List<AdapterItem> populateAdapterListItems()
    {
        // A new list is returned on each call; callers must call again after setOrder or setDriver
        // to get items for the new values.
        List<AdapterItem> items = new LinkedList<>();

        if (order == null)
        {
            // Without an order the list is empty.
            return items;
        }

        // Iterating values() makes the enum declaration order the row order.
        for (LineType type : LineType.values())
        {
            if (type.isVisibleFor(order))
            {
                AdapterItem item = type.makeFor(context, order, driver);
                items.add(item);
            }
        }

        return items;
    }

    public void setOrder(@Nullable final Order order)
    {
        this.order = order;
    }

    public void setDriver(@Nullable final Driver driver)
    {
        this.driver = driver;
    }
}
