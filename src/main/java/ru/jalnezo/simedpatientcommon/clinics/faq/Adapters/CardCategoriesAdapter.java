/*
 * Displays FAQ question and answer pairs as cards, inflating one card per item and filling it on
 * bind. Answer text becomes tappable, with web addresses and phone numbers turned into links. The
 * list reference is kept as given and read on every bind and count, so it must be non-null and
 * changes to it show only after the adapter is notified.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq.Adapters;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.util.LinkifyCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQQuestionDataModel;

public class CardCategoriesAdapter extends RecyclerView.Adapter<CardCategoriesAdapter.CardCategoriesHolder>{

    List<FAQQuestionDataModel> questions;
    Context context;

    public CardCategoriesAdapter(Context context,  List<FAQQuestionDataModel> questions){
        this.questions = questions;
        this.context = context;
    }

    @Override
    public CardCategoriesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.card_faq_question, parent, false);

        return new CardCategoriesHolder(view);
    }

    @Override
    public void onBindViewHolder(CardCategoriesHolder holder, int position) {
        // Question and answer come from the same position, which RecyclerView keeps within
        // 0..size-1 based on getItemCount.
        holder.question.setText(questions.get(position).getQuestion());
        holder.answer.setText(questions.get(position).getAnswer());
        // The link color is resolved through the adapter's own context, not the parent view's, so
        // that context must be non-null.
        holder.answer.setLinkTextColor(ContextCompat.getColor(context,R.color.colorPrimary));
        // Links are added after setText because Linkify marks spans in the text already present;
        // text set later would replace them.
        LinkifyCompat.addLinks(holder.answer, Linkify.WEB_URLS);
        // Phone matches get the "tel:" scheme; the match filter drops runs with too few digits and
        // the transform filter keeps only digits and '+', so "+1 (555) 010-2030" links to
        // "tel:+15550102030".
        LinkifyCompat.addLinks(holder.answer, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify. sPhoneNumberTransformFilter);
        // Without LinkMovementMethod the spans are drawn but taps on them do nothing.
        holder.answer.setMovementMethod(LinkMovementMethod. getInstance());
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    /**
     * Caches the two text views once per inflated card so rebinding skips findViewById.
     */
    public class CardCategoriesHolder  extends RecyclerView.ViewHolder {
        TextView question;
        TextView answer;


        public CardCategoriesHolder(View view){
            super(view);
            question = view.findViewById(R.id.question);
            answer = view.findViewById(R.id.answer);
        }
    }
}
