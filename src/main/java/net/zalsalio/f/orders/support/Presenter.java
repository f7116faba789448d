/*
 * Fills an order row from an Order and the current Driver. It picks background and icon drawable
 * levels from the order state and the active theme, and hides details when other priority orders
 * should mask this one. The adapter gets a holder through getNewViewHolder and then calls
 * populateView for each row; rows with no order or no driver fall back to initHolder. Text sizes
 * come from preferences through resetTextSize and reach a holder only when its recorded size is
 * stale. Clicks and long clicks go, with the bound order and row position, to the listener given
 * at construction.
 */
package net.zalsalio.f.orders.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.LevelListDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.crash.FirebaseCrash;
import com.torlevio.toplionkin.mtc14448.R;

import java.util.Locale;

import net.zalsalio.ThemeEx;
import net.zalsalio.classes.CarType;
import net.zalsalio.classes.Driver;
import net.zalsalio.classes.Order;
import net.zalsalio.controller.Controller;
import net.zalsalio.preferences.Preferences;
import net.zalsalio.simple.support.library.anotations.Layout;
import net.zalsalio.simple.support.library.recycler.view.support.IClickListener;
import net.zalsalio.simple.support.library.recycler.view.support.IPresenter;
import net.zalsalio.simple.support.library.utils.Dates;

@Layout(R.layout.li_orders_line)
public class Presenter implements IPresenter<Order, OrderViewHolder> {

    @Nullable
    private Driver driver;

    private int fontSizeNormal;
    private int fontSizeLesser;
    /**
     * GONE when the make_grid_views_gone resource is true, otherwise INVISIBLE, which keeps the
     * space of a hidden view so row columns stay aligned. It is used for the icons, comment and
     * destination.
     */
    private final int hideVisibility;
    private IClickListener<Order> clickListener;

    public Presenter(@NonNull Context context, @Nullable Driver d, @NonNull IClickListener<Order> clickListener) {


        this.clickListener = clickListener;
        setDriver(d);

        resetTextSize();

        hideVisibility = context.getResources().getBoolean(R.bool.make_grid_views_gone) ?
                View.GONE : View.INVISIBLE;
    }


    public synchronized void setDriver(@Nullable Driver d) {
        this.driver = d;
    }

    @Override
    public void populateView(
            @NonNull Context context,
            @NonNull OrderViewHolder holder,
            @Nullable final Order o, final int rowPosition) {
        int bg_level;
        int lvl, color;

        @SuppressWarnings("ConstantConditions")
        final View root = holder.itemView;


        // Restyles only when the holder was sized with another value. For example, if the
        // preference changes from 18 to 20 sp and resetTextSize runs, every row is resized on its
        // next bind.
        if (holder.basefontSize != fontSizeNormal) {
            holder.basefontSize = fontSizeNormal;
            updateFontSizes(holder);
        }

        lvl = context.getResources().getInteger(ThemeEx.getCurrent().getDrawableLevelResId());
        // White is the fallback when the theme's text color resource is missing. The failure is
        // logged and reported, and the row is still drawn.
        color = context.getResources().getColor(android.R.color.white);
        try {
            color = context.getResources().getColor(ThemeEx.getCurrent().getOrderTextColor());
        } catch (Resources.NotFoundException ex) {
            FirebaseCrash.log(String.format(Locale.US, "fOrders.Presenter.populateView text color not found. Current theme: %s; Idx of night color: %d ", ThemeEx.getCurrent().name(), Preferences.getInstance().prefNightTextColor));
            FirebaseCrash.report(ex);
        }


        // The divider takes the theme level before the priority branch below can switch lvl to the
        // day theme, so the divider always follows the current theme.
        holder.imgDivider.getDrawable().setLevel(lvl);
        if (o != null && driver != null) {
            // The checks run in a fixed order and the first match wins. A selected order that is
            // also priority gets 4 and keeps the current theme colors, because the priority branch
            // is never reached.
            if (o.isSelected()) {
                bg_level = 4;
            } else if (o.isPriority()) {
                bg_level = 3;
                // priority orders always use the day theme colors
                color = context.getResources().getColor(ThemeEx.DAY.getOrderTextColor());
                lvl = context.getResources().getInteger(ThemeEx.DAY.getDrawableLevelResId());
            } else if (o.isExpress()) {
                bg_level = 2;
            } else if (o.hasClient()) {
                bg_level = 1;
            } else {
                bg_level = 0;
            }

            // Setting the background level first selects the child drawable for the order state,
            // and getCurrent then returns that child so it can take the theme level. The cast
            // requires the row background to be a LevelListDrawable.
            root.getBackground().setLevel(bg_level);
            ((LevelListDrawable) root.getBackground()).getCurrent().setLevel(lvl);


            holder.lblAddress.setTextColor(color);


            // True only when the controller has priority orders, this order is not priority,
            // hideOrdersOnTicket is set and the driver is not a service driver. The address then
            // becomes the hidden text, and every optional element below is suppressed.
            boolean hideAll = Controller.getInstance().hasPriorityOrders() && !o.isPriority() && Controller.getInstance().hideOrdersOnTicket && !driver.isService();


            /* Address */
            String address = null;
            if (!hideAll) {
                address = o.getAddress(context);
            } else {
                address = context.getString(R.string.hidden);
            }

            // The distance is appended only when the preference is on and both the order and the
            // controller have a location. The raw distance is divided by 1000 before formatting,
            // so 2500 becomes 2.5.
            if (Preferences.getInstance().prefShowDistance && o.hasLocation() && Controller.getInstance().hasLocation() && !hideAll) {
                float dist = o.getLocation().distanceTo(Controller.getInstance().getLastKnownLocation()) / 1000;
                address += context.getString(R.string.distance_to_obj, dist);
            }
            holder.lblAddress.setText(address);

            holder.lblAddress.setSelected(true);


            /* Bonus */
            if (o.hasBonus() && !hideAll) {
                holder.imgBonus.setVisibility(View.VISIBLE);
                holder.imgBonus.getDrawable().setLevel(lvl);
            } else {
                holder.imgBonus.setVisibility(hideVisibility);
            }


            /* GPS */
            if (!o.hasLocation() && o.isPriority() && !hideAll) {
                holder.imgGps.setVisibility(View.VISIBLE);
                holder.imgGps.getDrawable().setLevel(lvl);
            } else {
                holder.imgGps.setVisibility(hideVisibility);
            }


            /* RAISE */
            if (o.isRaised() && !hideAll) {
                holder.imgRaise.setVisibility(View.VISIBLE);
                holder.imgRaise.getDrawable().setLevel(lvl);
            } else {
                holder.imgRaise.setVisibility(hideVisibility);
            }


            /* COMMENT */
            if (!o.getComment().isEmpty() && !hideAll) {
                holder.lblComment.setTextColor(color);
                holder.lblComment.setText(o.getComment());
                holder.lblComment.setVisibility(View.VISIBLE);
            } else {
                holder.lblComment.setVisibility(hideVisibility);
            }


            /* DESTINATION */
            boolean isTesting = Controller.getInstance().isTesting();
            // Shown when the driver may see destinations, the order allows it or the controller is
            // in testing mode, unless hideAll is set.
            if ((driver.canViewDestinations() || (o.canAllowViewDestination()) || isTesting) && !hideAll) {
                holder.lblDestination.setText(o.getDestinationSectorName().toLowerCase(Locale.getDefault()));
                holder.lblDestination.setTextColor(color);
                holder.lblDestination.setVisibility(View.VISIBLE);
            } else {
                holder.lblDestination.setVisibility(hideVisibility);
            }


            /* PRICE */
            if ((o.canViewPrice() || driver.isService()) && !hideAll) {
                holder.lblPrice.setVisibility(View.VISIBLE);
                holder.lblPrice.setText(context.getString(R.string.price_specified, o.getPrice()));
                holder.lblPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeLesser);
                holder.lblPrice.setTextColor(color);
            } else {
                holder.lblPrice.setVisibility(View.GONE);
            }


            /* TICKET */
            if (o.hasTicket() && !hideAll) {
                holder.lblTicket.setVisibility(View.VISIBLE);
                holder.lblTicket.setText(String.valueOf(o.getTicket()));
                // Index 0 of getCompoundDrawables is the left drawable, and its level follows the
                // theme like the icons do.
                holder.lblTicket.getCompoundDrawables()[0].setLevel(lvl);
                holder.lblTicket.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeLesser);
                holder.lblTicket.setTextColor(color);
            } else {
                holder.lblTicket.setVisibility(View.GONE);
            }


            /* CAR TYPE */
            if (o.getCarTypeRequired() != CarType.NORMAL && !hideAll) {

                holder.lblCarType.setVisibility(View.VISIBLE);
                holder.lblCarType.setTextColor(color);
                String carType = context.getString(o.getCarTypeRequired().getTextResourceId()).toUpperCase();
                holder.lblCarType.setText(carType);
            } else {
                holder.lblCarType.setVisibility(View.GONE);
            }

            /* PREDEFINED*/
            if (o.isPredefined() && !hideAll) {
                holder.lblPredefined.setVisibility(View.VISIBLE);
                holder.lblPredefined.setTextColor(color);
                holder.lblPredefined.getCompoundDrawables()[0].setLevel(lvl);

                holder.lblPredefined.setText(Dates.HHmm.format(o.getPredefinedTime()));
            } else {
                holder.lblPredefined.setVisibility(View.GONE);
            }
        } else {
            // A null order or a missing driver leaves the row blank, with the images and the
            // ticket hidden.
            initHolder(holder);
        }

        // The listeners are replaced on every bind, so they capture this bind's order and
        // position. Here o may be null when the row was cleared.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClicked(v, o, rowPosition);
            }
        });


        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning the listener's result lets the listener decide whether the long press
                // is consumed.
                return clickListener.onLongItemClicked(v, o, rowPosition);
            }
        });
    }

    /**
     * Address and car type use the normal size and the secondary labels use the smaller one. Price
     * and ticket are sized in populateView instead.
     */
    private void updateFontSizes(@NonNull OrderViewHolder holder) {
        holder.lblAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeNormal);
        holder.lblComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeLesser);
        holder.lblPredefined.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeLesser);
        holder.lblCarType.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeNormal);
        holder.lblDestination.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeLesser);
    }

    @Override
    public void initHolder(@NonNull OrderViewHolder holder) {
        // Clears the texts and hides the image icons and the ticket with GONE. The other labels
        // keep their visibility and only lose their text.
        updateFontSizes(holder);
        holder.lblAddress.setText("");
        holder.lblComment.setText("");
        holder.lblPrice.setText("");
        holder.lblDestination.setText("");
        holder.lblCarType.setText("");
        holder.lblPredefined.setText("");

        holder.imgBonus.setVisibility(View.GONE);
        holder.imgGps.setVisibility(View.GONE);
        holder.imgRaise.setVisibility(View.GONE);
        holder.lblTicket.setVisibility(View.GONE);

    }




    @Override
    public int getLayoutId() {
        // Matches the @Layout annotation on this class.
        return R.layout.li_orders_line;
    }

    @Override
    public OrderViewHolder getNewViewHolder(@NonNull Context context, @NonNull ViewGroup parent) {
        // Inflating with the parent but without attaching gives the row the parent's layout params
        // and leaves attaching to the list.
        return new OrderViewHolder(context, LayoutInflater.from(context).inflate(getLayoutId(), parent, false));
    }


    /**
     * Reloads sizes from preferences, with the smaller size four below normal, so 18 sp gives 14
     * sp. Rows pick up the change on their next bind through the basefontSize check.
     */
    public void resetTextSize() {
        fontSizeNormal = Preferences.getInstance().fontSizeSp;
        fontSizeLesser = fontSizeNormal - 4;
    }
}
