/*
 * Posts one quiz or poll answer with its question id as the signed-in user. Only when the server
 * returns a reply does onPostExecute, on the main thread, mark that question as sent in
 * CommonTables.
 */
package com.rallelin.ceuteh.AsyncTask;

import android.content.Context;
import android.os.AsyncTask;

import com.rallelin.ceuteh.Util.JSONParser;
import com.rallelin.ceuteh.db.CommonTables;

import org.json.JSONObject;

/** Sends one answer of the quiz and polls; the server's flag marks it sent. */
public class SendQuetionAnswerResultTask extends AsyncTask<Void, Void, Boolean> {

    private final int questionId;
    private final Context context;
    private final String answer;

    public SendQuetionAnswerResultTask(int questionId, Context context, String answer) {
        this.questionId = questionId;
        this.context = context;
        this.answer = answer;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Any non-null reply counts as sent; a null reply or an exception leaves the answer
            // unmarked, so it is not flagged as sent.
            return new JSONParser(context).postAsUser("https://api.conference.example:1344/api/v1/answer",
                    new JSONObject().put("question_id", questionId).put("answer", answer)) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        if (sent) {
            CommonTables tables = new CommonTables(context);
            try {
                tables.open();
                tables.setAnswerSent(questionId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // close sits outside the try, so it runs even when open or setAnswerSent throws.
            tables.close();
        }
    }
}
