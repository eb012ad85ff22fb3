/*
 * Fills an item row's name, amount and price views from an Item and the order's currency code. The
 * views are looked up on each call, so the row's layout must already be inflated.
 */
package ru.drasazo.ordermachine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.model.Item;
import ru.drasazo.ordermachine.util.LocaleCurrency;

/**
 * One item row of the order detail: name, amount and price with the currency symbol.
 */
public class OrderItemView extends LinearLayout {

    public OrderItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With a dot as the decimal separator, a price of 250.0 in RUB shows as "250.00 ₽".
     */
    public void setItem(Item item, String currencyCode) {
        ((TextView) findViewById(R.id.order_item_name)).setText(item.getName());
        ((TextView) findViewById(R.id.order_item_amount)).setText(String.format(Locale.getDefault(), "× %d", item.getAmount()));
        ((TextView) findViewById(R.id.order_item_price)).setText(String.format("%.2f %s",
                item.getItemPrice(), LocaleCurrency.getCurrencySymbol(currencyCode)));
    }
}
