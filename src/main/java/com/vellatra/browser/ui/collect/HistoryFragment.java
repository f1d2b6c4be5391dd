/*
 * Lists browsing history from HistoryInfo, using the same CollectAdapter, bottom bar and view IDs
 * as the favorites tab but inflating fragment_history. A tap returns the row's URL as the activity
 * result and closes the activity. A long press toggles the select-all and delete bar. Delete
 * removes each checked entry from HistoryInfo and the shared list before the adapter is refreshed.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellatra.browser.R;
import com.vellatra.browser.adapter.CollectAdapter;
import com.vellatra.browser.db.HistoryInfo;
import com.vellatra.browser.listener.OnItemClickListener;
import com.vellatra.browser.model.CollectModel;

import java.util.List;

/**
 * 历史
 */
public class HistoryFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "CollectFragment";
    private RecyclerView recyclerView;
    private CollectAdapter mAdapter;
    /**
     * Bottom bar visibility, flipped on every long press.
     */
    private boolean isShow = false;
    private LinearLayout lyBottom;
    private TextView tvAll, tvDelete;
    /**
     * Built once in initData; it stays with the fragment instance.
     */
    private HistoryInfo info;
    /**
     * Shared by the adapter, the click handlers and the delete loop, so every position indexes
     * this one list.
     */
    private List<CollectModel> list;

    public HistoryFragment() {
    }

    public static HistoryFragment newInstance() {
        HistoryFragment fragment = new HistoryFragment();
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
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        init(view);
        return view;
    }


    /**
     * View lookups come first, since initData needs recyclerView.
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
            info = new HistoryInfo(getActivity());
        }
        list = info.getHistory();
        // false is passed where the favorites tab passes true.
        mAdapter = new CollectAdapter(list, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The row's URL travels as the action string of the result intent.
                Intent intent = new Intent(list.get(position).getUrl());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Any long press toggles the bar, whatever row was pressed.
                isShow = !isShow;
                lyBottom.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCollect_all:
                // Marks all rows checked and redraws them.
                mAdapter.setChecks(true);
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.tvCollect_delete:
                // A removal leaves index in place, because the next item slides into it; a kept
                // item advances index. Example: flags [false,true] over [A,B] keeps A (index 1),
                // then deletes B, leaving [A].
                int index = 0;
                for (Boolean pos : mAdapter.getChecks()) {
                    // This ends early if there are more flags than items left, skipping the
                    // refresh below.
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
                // The pruned list is given back to the adapter before the redraw.
                mAdapter.setList(list);
                mAdapter.notifyDataSetChanged();
                break;
        }
    }
}
