package com.cysatro.laguNatal;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A screen that lists the rows of a cursor in its layout's R.id.recycler. The subclass names the
 * row layout, fills a row and handles a tap on one.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {

    private final CursorAdapter adapter = new CursorAdapter();

    protected abstract int getRowLayout();

    protected abstract void bindRow(View row, Cursor cursor);

    protected abstract void onRowClick(Cursor cursor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(this.adapter);
    }

    /** Lists the cursor's rows; null empties the list. The old cursor is not closed: its loader owns it. */
    protected void swapCursor(Cursor cursor) {
        this.adapter.cursor = cursor;
        this.adapter.notifyDataSetChanged();
    }

    private class CursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Cursor cursor;

        @Override
        public int getItemCount() {
            return this.cursor == null ? 0 : this.cursor.getCount();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(getRowLayout(), parent, false);
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
            };
            row.setOnClickListener(v -> {
                if (this.cursor != null && this.cursor.moveToPosition(holder.getAdapterPosition())) {
                    onRowClick(this.cursor);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.cursor.moveToPosition(position);
            bindRow(holder.itemView, this.cursor);
        }
    }
}
