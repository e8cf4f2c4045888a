/*
 * Shows the app's screens as a grid of titles and starts the activity whose class name sits at the
 * tapped row's position. The row count comes from the class-name array, and each row's text comes
 * from the title array at the same index. So the two arrays must list screens in the same order,
 * and the title array must be at least as long. A tap goes through openScreen, which is the only
 * path from this list to another screen.
 */
package com.mivorio.dev385961.app781303;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The home screen, activity 000: lists the app's screens and opens the one tapped. It is the
 * parent every screen names in R.array.activity_000_classes.
 */
public class Activity000 extends MivorioActivity
{
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_000);
        final String[] classNames = getResources().getStringArray(R.array.activity_000_screen_classes);
        final String[] titles = getResources().getStringArray(R.array.activity_000_screen_titles);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // ColumnGridLayoutManager lays the rows out; the adapter below supplies one row per class
        // name.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Each row is the platform's one-line list item, whose root view is the TextView
                // that onBindViewHolder casts itemView to.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                return new RecyclerView.ViewHolder(view) {};
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(titles[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the row is tapped rather than captured at bind
                        // time, so a recycled or moved row opens the class for where it stands
                        // now.
                        openScreen(classNames[holder.getAdapterPosition()]);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return classNames.length;
            }
        });
    }

    void openScreen(String className)
    {
        // setClassName with this context looks the class up in the app's own package, so each
        // array entry must be a fully qualified class name.
        Intent intent = new Intent().setClassName(this, className);
        // The gallery opens at its first photo.
        intent.putExtra("index_position", 0);
        startActivity(intent);
    }
}
