/*
 * Scans the body of each part of an incoming SMS for the first standalone run of four to six
 * digits. It rebroadcasts that run with action "SmsBroadcast" and extra "code", then stops at the
 * first match.
 */
package com.rallelin.ceuteh.loginandupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Hands the code of an incoming OTP message to OtpActivity as "SmsBroadcast". */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * \b on both sides rejects longer digit runs: "code 1234567" has no match, while "code 4821."
     * yields "4821".
     */
    private static final Pattern CODE = Pattern.compile("\\b(\\d{4,6})\\b");

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher matcher = CODE.matcher(message.getMessageBody());
            if (matcher.find()) {
                context.sendBroadcast(new Intent("SmsBroadcast").putExtra("code", matcher.group(1)));
                return;
            }
        }
    }
}
