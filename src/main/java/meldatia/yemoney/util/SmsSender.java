package meldatia.yemoney.util;

import android.content.Context;
import android.telephony.SmsManager;

// sends a request as an SMS to the service's number
public class SmsSender {
    public void send(Context context, String message) {
        // No sent or delivered intents are passed, so the outcome is not reported. smsNumber is
        // read at each send.
        SmsManager.getDefault().sendTextMessage(AppUtils.smsNumber, null, message, null, null);
    }
}
