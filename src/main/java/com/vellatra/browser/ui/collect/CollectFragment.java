/*
 * Shows saved favorites from CollectInfo in a RecyclerView through CollectAdapter. Tapping a row
 * sets the activity's result to an intent carrying that row's URL, then finishes the activity. A
 * long press toggles a bottom bar with select-all and delete buttons. Delete walks the adapter's
 * check flags in step with the shared list, removing each checked entry from storage and from the
 * list, then hands the list back to the adapter.
 */
package com.vellatra.browser.ui.collect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellatra.browser.R;
import com.vellatra.browser.adapter.CollectAdapter;
import com.vellatra.browser.db.CollectInfo;
import com.vellatra.browser.listener.OnItemClickListener;
import com.vellatra.browser.model.CollectModel;

import java.util.List;

/**
 * 收藏夹
 */
public class CollectFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "CollectFragment";
    private RecyclerView recyclerView;
    private CollectAdapter mAdapter;
    /**
     * Tracks whether the bottom bar is shown; each long press flips it.
     */
    private boolean isShow = false;
    private LinearLayout lyBottom;
    private TextView tvAll, tvDelete;
    /**
     * Created lazily in initData and reused if the view is rebuilt while this fragment instance
     * lives.
     */
    private CollectInfo info;
    /**
     * The same list object is used by the adapter, the click callbacks and the delete loop, so
     * positions in all three refer to the same items.
     */
    private List<CollectModel> list;

    public CollectFragment() {
    }

    /**
     * Arguments are an empty bundle; nothing is read from them.
     */
    public static CollectFragment newInstance() {
        CollectFragment fragment = new CollectFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collect, container, false);
        init(view);
        return view;
    }


    /**
     * The views must be looked up before initData runs, because initData sets up recyclerView.
     */
    private void init(View view) {
        recyclerView = view.findViewById(R.id.rvCollect);
        tvAll = view.findViewById(R.id.tvCollect_all);
        tvDelete = view.findViewById(R.id.tvCollect_delete);
        lyBottom = view.findViewById(R.id.lyCollect_bottom);
        initData();
        tvAll.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
    }

    private void initData() {
        if (info == null) {
            info = new CollectInfo(getActivity());
        }
        list = info.getCollect();
        // Favorites pass true here, while the history tab passes false to the same adapter.
        mAdapter = new CollectAdapter(list, true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The URL is placed as the intent's action string, and that intent becomes the
                // activity result.
                Intent intent = new Intent(list.get(position).getUrl());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // The tapped position is ignored; two long presses hide the bar again.
                isShow = !isShow;
                lyBottom.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCollect_all:
                // Every row is marked checked, and the notify redraws their check state.
                mAdapter.setChecks(true);
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.tvCollect_delete:
                // index points into the shrinking list while the flags keep their original order.
                // Example: flags [true,false,true] over [A,B,C] deletes A (list [B,C], index stays
                // 0), skips B (index 1), then deletes C at index 1, leaving [B].
                int index = 0;
                for (Boolean pos : mAdapter.getChecks()) {
                    // This stops if the flags outnumber the remaining items, returning before the
                    // adapter refresh below.
                    if (index == list.size()) {
                        return;
                    }
                    if (pos) {
                        info.deleteTable(list.get(index));
                        // the next item shifts into this index after removal
                        list.remove(index);
                    } else {
                        index++;
                    }
                }
                // The trimmed list is handed back so the adapter and the list agree again.
                mAdapter.setList(list);
                mAdapter.notifyDataSetChanged();
                Log.d(TAG, "onClick: " + mAdapter.getChecks());
                break;
        }
    }
}
