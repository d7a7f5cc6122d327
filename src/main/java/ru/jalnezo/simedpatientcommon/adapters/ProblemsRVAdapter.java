/*
 * Lists reported problems, one row each, with the message, a category name, the state name, a
 * comment count and an unread marker. Category ids are resolved to names through a map built once
 * in the constructor from the given array, so later category changes are not seen. A row tap goes
 * from its ViewHolder back to the adapter and then to an optional AdapterView-style listener. A
 * null problem list gives zero rows.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo;

public class ProblemsRVAdapter extends RecyclerView.Adapter<ProblemsRVAdapter.ViewHolder> {
    protected final String TAG = "ProblemsRVAdapter";
    private AdapterView.OnItemClickListener mOnItemClickListener;

    private List<ProblemInfo> problems;
    /**
     * Maps category id to name. For duplicate ids in the array, the last name put wins.
     */
    private HashMap<Integer, String> categories;

    public ProblemsRVAdapter(Context context, List<ProblemInfo> problems, ProblemCategory[] categoryArray) {
        this.problems = problems;
        categories = new HashMap<>();
        for (ProblemCategory problem: categoryArray) {
            categories.put(problem.id, problem.name);
        }
    }

    @Override
    public ProblemsRVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int inViewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_problem, parent, false);

        ProblemsRVAdapter.ViewHolder holder = new ProblemsRVAdapter.ViewHolder(itemView, this);
        return holder;
    }

    @Override
    public void onBindViewHolder(ProblemsRVAdapter.ViewHolder holder, final int position) {
        ProblemInfo info = problems.get(position);
        // Null entries leave the holder's views as they were.
        if (info == null)
            return;
        holder.titleView.setText(info.message);
        // An id missing from the map gives null, which is shown as empty text, the same as an
        // empty name.
        String category = categories.get(info.categoryId);
        if (!TextUtils.isEmpty(category))
            holder.categoryView.setText(category);
        else
            holder.categoryView.setText("");
        // state must be non-null for any non-null problem.
        holder.statusView.setText(info.state.stateName);
        // A null messages list counts as zero, so three comments give "Комментариев: 3".
        int countOfComments = 0;
        if (info.messages != null)
            countOfComments = info.messages.size();
        holder.commentsView.setText("Комментариев: " + countOfComments);
        // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not shift
        // between read and unread.
        if (info.hasUnread())
            holder.readStatus.setVisibility(View.VISIBLE);
        else
            holder.readStatus.setVisibility(View.INVISIBLE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleView;
        final TextView statusView;
        final TextView categoryView;
        final TextView commentsView;
        final ImageView readStatus;

        ProblemsRVAdapter mAdapter;

        ViewHolder(View view, ProblemsRVAdapter adapter) {
            super(view);
            view.setOnClickListener(this);
            titleView = view.findViewById(R.id.tv_title);
            statusView = view.findViewById(R.id.tv_status);
            categoryView = view.findViewById(R.id.tv_category);
            commentsView = view.findViewById(R.id.tv_comments);
            readStatus = view.findViewById(R.id.iv_unread);
            mAdapter = adapter;
        }

        @Override
        public void onClick(View view) {
            mAdapter.onItemHolderClick(this);
        }
    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener onClickListener) {
        mOnItemClickListener = onClickListener;
    }

    /**
     * The parent is null and the id is NO_ID because getItemId is not overridden. The position can
     * be -1 while a row is being removed.
     */
    private void onItemHolderClick(ProblemsRVAdapter.ViewHolder itemHolder) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getAdapterPosition(), itemHolder.getItemId());
        }
    }

    @Override
    public int getItemCount() {
        // Guards the null list the constructor may have been given.
        if (problems == null)
            return 0;
        return problems.size();
    }

}
