/*
 * Builds the quiz and poll screen from the local question table. Each row's JSON holds the
 * question text and an "options" array, drawn as a label over a radio group. A row already
 * answered shows its stored answer checked, with all options disabled. Tapping an option locks the
 * group, saves the answer locally and, when online, starts a task that sends it to the server.
 */
package com.rallelin.ceuteh.QuetionAnswer;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rallelin.ceuteh.AsyncTask.SendQuetionAnswerResultTask;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.db.CommonTables;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Quiz and polls: each stored question with its options; an answered one shows its answer, disabled. */
public class QuestionAnswerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_answer, container, false);
        LinearLayout questionContainer = (LinearLayout) view.findViewById(R.id.question_container);
        CommonTables tables = new CommonTables(getActivity());
        try {
            tables.open();
            Cursor cursor = tables.getQuestionAnswers();
            while (cursor.moveToNext()) {
                // Column 0 is the question id, 1 the question JSON, 2 the answered flag (1 means
                // answered) and 4 the stored answer. A row whose JSON fails to parse ends the loop
                // there, so rows after it aren't shown.
                addQuestion(questionContainer, cursor.getInt(0), new JSONObject(cursor.getString(1)),
                        cursor.getInt(2) == 1, cursor.getString(4));
            }
            cursor.close();
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
        }
        tables.close();
        // Each question adds two views, so any question lifts the count to at least two; the empty
        // text shows only when the count is exactly one.
        if (questionContainer.getChildCount() == 1) {
            view.findViewById(R.id.question_empty).setVisibility(View.VISIBLE);
        }
        return view;
    }

    private void addQuestion(LinearLayout questionContainer, final int questionId, JSONObject question,
                             boolean answered, String answer) {
        TextView questionText = new TextView(getActivity());
        questionText.setText(question.optString("question"));
        questionText.setPadding(0, AppConstant.dpToPx(16, getActivity()), 0, 0);
        questionContainer.addView(questionText);
        final RadioGroup group = new RadioGroup(getActivity());
        JSONArray options = question.optJSONArray("options");
        // A question without an "options" array gets an empty group.
        for (int i = 0; options != null && i < options.length(); i++) {
            final RadioButton option = new RadioButton(getActivity());
            option.setText(options.optString(i));
            group.addView(option);
            // The answered choice is found by matching option text against the stored answer, so
            // an option whose text changed no longer shows as checked.
            option.setChecked(answered && option.getText().toString().equals(answer));
            option.setEnabled(!answered);
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(questionId, option.getText().toString(), group);
                }
            });
        }
        questionContainer.addView(group);
    }

    private void answer(int questionId, String answer, RadioGroup group) {
        // Disabling every option first means one tap answers the question; disabled buttons take
        // no further taps.
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setEnabled(false);
        }
        CommonTables tables = new CommonTables(getActivity());
        try {
            tables.open();
            tables.saveAnswer(questionId, answer);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        tables.close();
        // Without a network the answer is only saved to the table here.
        if (AppConstant.isNetworkAvailable(getActivity())) {
            new SendQuetionAnswerResultTask(questionId, getActivity(), answer).execute();
        }
    }
}
