/*
 * Fills a message row's time and text views from a Message, looking the views up by id on each
 * call.
 */
package ru.drasazo.ordermachine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.model.Message;

/**
 * One message of the order detail: its time and text.
 */
public class OrderMessageView extends LinearLayout {

    public OrderMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A message with no creation time gives "", which leaves the time view blank.
     */
    public void setMessage(Message message) {
        ((TextView) findViewById(R.id.order_message_time)).setText(message.getTimeString());
        ((TextView) findViewById(R.id.order_message_text)).setText(message.getText());
    }
}
