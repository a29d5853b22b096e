/*
 * Backs a list of share targets, one row per ResolveInfo, showing the target activity's icon and
 * label. Rows use the platform's simple_list_item_1 layout and are reused when the list passes
 * back an old view. The row id is simply its position.
 */
package com.bravara.dvblink_android;

import android.annotation.SuppressLint;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;

public class ShareActivitiesAdapter extends BaseAdapter
{
    SherlockActivity context_;
    /**
     * May be null; getCount then reports zero rows, but get and getView expect a list.
     */
    ArrayList<ResolveInfo> share_resolvers_;

    public ShareActivitiesAdapter(SherlockActivity context, ArrayList<ResolveInfo> share_resolvers) {
        context_ = context;
        share_resolvers_ = share_resolvers;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ResolveInfo get(int position)
    {
        return share_resolvers_.get(position);
    }

    @Override
    public int getCount() {
        return share_resolvers_ == null ? 0 : share_resolvers_.size();
    }

    @SuppressLint("InflateParams")
	@SuppressWarnings({ "deprecation", "static-access" })
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused and only its icon and text are replaced.
        if (view == null)
            view = context_.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);

        TextView tv = (TextView)(view.findViewById(android.R.id.text1));
        tv.setCompoundDrawablesWithIntrinsicBounds(
                share_resolvers_.get(position).activityInfo.loadIcon(context_.getPackageManager()),
                null, null, null);
        // Converts 5 dp to pixels, rounding to nearest: density 1.5 gives 7.5 + 0.5 = 8 pixels.
        final int dp5 = (int)(5 * context_.getResources().getDisplayMetrics().density + 0.5f);
        tv.setCompoundDrawablePadding(dp5);
        tv.setText(share_resolvers_.get(position).activityInfo.loadLabel(context_.getPackageManager()));
        return view;
    }

    @Override
    public Object getItem(int position) {
        // Delegates to get, so an out-of-range position throws as ArrayList.get does.
        return get(position);
    }
}
